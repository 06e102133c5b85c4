/*
 * Full-screen login dialog drawn in code: a background image with Facebook and Google buttons
 * placed on a 720 by 1280 design grid. Building the view first records the device's Google account
 * email in shared state, which GoogleLoginClickListener later reads; the Facebook button goes
 * through the shared graph request.
 */
package com.cynetix.speanity150102;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.cynetix.speanity150102.net.AppState;

public class LoginFragment extends DialogFragment {

	private RelativeLayout rootLayout;

	AppState appState = AppState.getInstance();

    /**
     * Horizontal scale from 720 design pixels; 1080 wide gives scaleWidth(500) = 750.
     */
    private int scaleWidth(int v) {
            return (appState.screenWidth * v) / 720;
    }
    /**
     * Vertical scale from 1280 design pixels; 1920 high gives scaleHeight(885) = 1327 after
     * truncation.
     */
    private int scaleHeight(int v) {
            return (appState.screenHeight * v) / 1280;
    }

	private void addLoginButtons() {

    	ImageView bgImage = new ImageView(getActivity());
    	bgImage.setScaleType(ScaleType.FIT_CENTER);
    	bgImage.setImageResource(R.drawable.login_new);
    	rootLayout.addView(bgImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    	// Button height uses scaleWidth so its aspect ratio follows the width, while its top uses
    	// scaleHeight to track screen height.
    	RelativeLayout.LayoutParams fbButtonParams = new RelativeLayout.LayoutParams(scaleWidth(500), scaleWidth(94));
    	fbButtonParams.leftMargin = scaleWidth(110);
    	fbButtonParams.topMargin = scaleHeight(885);
    	Button fbLoginButton = new Button(getActivity());
    	fbLoginButton.setLayoutParams(fbButtonParams);
    	fbLoginButton.setBackgroundResource(R.drawable.button_login_facebook);
    	fbLoginButton.setOnClickListener(new FacebookLoginClickListener(this));
    	rootLayout.addView(fbLoginButton);
    	
    	
    	RelativeLayout.LayoutParams googleButtonParams = new RelativeLayout.LayoutParams(scaleWidth(500), scaleWidth(94));
    	googleButtonParams.leftMargin = scaleWidth(110);
    	googleButtonParams.topMargin = scaleHeight(1000);
    	Button googleLoginButton = new Button(getActivity());
    	googleLoginButton.setLayoutParams(googleButtonParams);
    	googleLoginButton.setBackgroundResource(R.drawable.button_login_google);
    	googleLoginButton.setOnClickListener(new GoogleLoginClickListener(this));
    	rootLayout.addView(googleLoginButton);
	}

	private String getGoogleAccount() {
		AccountManager manager = AccountManager.get(getActivity().getApplicationContext());
		Account[] accounts = manager.getAccounts();

		String possibleEmail = null;

		for (Account account : accounts) {
			// Keeps the last account of type com.google; null when there is none, which the Google
			// button treats as no id.
			if(account.type.equals("com.google")) possibleEmail = account.name;
		}

		return possibleEmail;
	}
	
	// main operations

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full-screen theme with no title bar for the dialog.
		setStyle(STYLE_NORMAL, android.R.style.Theme_NoTitleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootLayout = new RelativeLayout(getActivity());
		rootLayout.setBackgroundColor(0xFF4FC1E9);
		
		// Read each time the view is built, so it reflects the accounts at that moment.
		appState.googleEmail = getGoogleAccount();
		
		addLoginButtons();
		return rootLayout;
	}
}
