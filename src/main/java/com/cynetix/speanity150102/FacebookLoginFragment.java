package com.cynetix.speanity150102;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cynetix.speanity150102.net.AppState;

/**
 * Asks for a Facebook login before a page that needs one (community, profile, talk). The button
 * starts the session login and closes the dialog.
 */
public class FacebookLoginFragment extends DialogFragment {
	AppState appState = AppState.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The dialog's whole view is this one button, and its background image is its only label.
		Button loginButton = new Button(getActivity());
		loginButton.setBackgroundResource(R.drawable.button_login_facebook);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes at once, without waiting for the session result.
				appState.graphRequest.login(getActivity());
				dismiss();
			}
		});
		return loginButton;
	}
}
