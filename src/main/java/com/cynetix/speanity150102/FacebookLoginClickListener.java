/*
 * Login-screen click listener that passes the owner fragment's activity to the shared state's
 * graphRequest login.
 */
package com.cynetix.speanity150102;

import android.view.View;

class FacebookLoginClickListener implements View.OnClickListener {
	final LoginFragment owner;

	FacebookLoginClickListener(LoginFragment owner_) {
		owner = owner_;
	}

	@Override
	public void onClick (View view) {
		owner.appState.graphRequest.login(owner.getActivity());
	}	
}
