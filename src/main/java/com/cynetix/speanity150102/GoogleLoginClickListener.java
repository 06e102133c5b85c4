/*
 * On tap, logs in to the server with the Google account email found by LoginFragment, using login
 * type 2, and saves that type and email to preferences; with no email it shows a toast instead.
 */
package com.cynetix.speanity150102;

import android.view.View;
import android.widget.Toast;

class GoogleLoginClickListener implements View.OnClickListener {
	final LoginFragment owner;

	GoogleLoginClickListener(LoginFragment owner_) {
		owner = owner_;
	}

	@Override
	public void onClick (View view)  {
    	if (owner.appState.googleEmail != null && owner.appState.googleEmail.length() > 0) {
            ((StudyActivity)owner.getActivity()).loginToServer(owner.appState.googleEmail, null, 2, owner.appState.today);
            owner.appState.preferencesEditor.putInt("LoginType", 2);
            owner.appState.preferencesEditor.putString("Email", owner.appState.googleEmail);
            owner.appState.preferencesEditor.commit();
    	}
    	else 	                                Toast.makeText(owner.getActivity(), R.string.not_google_id, Toast.LENGTH_SHORT).show();
	}	
}
