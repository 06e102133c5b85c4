/*
 * Settings screen built in code and sized with scale against a 720-pixel design width: a title
 * image and a row of two half-width buttons. The level button opens the LevelSelectDialog instance
 * kept in AppState, creating it only the first time. The second button's image and action depend
 * on the stored LoginType. A value of 1 shows the logout image, and pressing it switches LoginType
 * to 2, stores the device's Google account name as Email and restarts the app. Any other value
 * starts the graphRequest login.
 */
package com.cynetix.speanity150102;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynetix.speanity150102.net.AppState;

public class SettingFragment extends  Fragment{

	private LinearLayout rootLayout;
	private LinearLayout.LayoutParams layoutParams;
	
	Button facebookButton;
	
	/**
	 * Read from preferences when the view is created; -1 means nothing is stored, and only 1 is
	 * told apart.
	 */
	int loginType; 
			
	
	AppState appState = AppState.getInstance();
	
	public SettingFragment() {
		super();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		rootLayout = new LinearLayout(getActivity());

		// Must be read before buildLayout, which picks the second button's image from it.
		loginType = appState.preferences.getInt("LoginType", -1);
		
		
		buildLayout();
		
		return rootLayout;
	}

	// Scales a size given for a 720-pixel-wide layout; falls back to the raw value when the result is 0
	private int scale(int value){
		if(appState.screenWidth*value/720 != 0)
			return appState.screenWidth*value/720 ;
			
		return value;
	}
	
	private void buildLayout() {
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(layoutParams);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setBackgroundColor(Color.WHITE);
		
		//Constructing Title
		layoutParams = new LinearLayout.LayoutParams(scale(720), scale(79));
		layoutParams.bottomMargin = scale(15);
		
		ImageView titleImage = new ImageView(getActivity());
		titleImage.setLayoutParams(layoutParams);
		titleImage.setImageResource(R.drawable.setting_title);
		titleImage.setScaleType(ImageView.ScaleType.FIT_XY);
		
		rootLayout.addView(titleImage);
		
		//Constructing Button
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(162));
		
		LinearLayout buttonLayout = new LinearLayout(getActivity());
		buttonLayout.setLayoutParams(layoutParams);
	
		rootLayout.addView(buttonLayout);
		
		// Two 360-wide buttons fill the 720-wide row.
		layoutParams = new LinearLayout.LayoutParams(scale(360), scale(162));
		
		Button levelButton = new Button(getActivity());
		levelButton.setLayoutParams(layoutParams);	
		levelButton.setBackgroundResource(R.drawable.btn_setting_level);
		levelButton.setOnClickListener(levelClickListener);
		
		buttonLayout.addView(levelButton);
		
		layoutParams = new LinearLayout.LayoutParams(scale(360), scale(162));
		
		facebookButton = new Button(getActivity());
		facebookButton.setLayoutParams(layoutParams);
		facebookButton.setOnClickListener(facebookClickListener);
		
		buttonLayout.addView(facebookButton);
		if(loginType == 1) {
			facebookButton.setBackgroundResource(R.drawable.btn_setting_facebook_logout);
		}
		else {
			facebookButton.setBackgroundResource(R.drawable.btn_setting_facebook);
		}
	}
	
	public View.OnClickListener levelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// The dialog instance is shared through AppState, so fields its onCreate does not
        	// reset, such as selectedItems, carry over between openings.
        	if(appState.levelSelectDialog == null) {
        		
        		appState.levelSelectDialog = new LevelSelectDialog();
        		
        	}

  			appState.levelSelectDialog.show(getFragmentManager(), "selectLevelDialog");
  			StudyActivity.logEvent("setting_category", "setting_category");
        	
        }
    };
    
    public View.OnClickListener facebookClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// Re-read at click time because the stored value can change after the view was built,
        	// for example when a login is accepted.
        	loginType = appState.preferences.getInt("LoginType", -1);
        	if(loginType == 1) {
        		appState.preferencesEditor.putInt("LoginType", 2);
        		// commit writes synchronously, so the new values are stored before the restart
        		// below.
        		appState.preferencesEditor.putString("Email", getGoogleAccount());
        		appState.preferencesEditor.commit();
        		
        		((StudyActivity)getActivity()).restartApp();
        		
        		StudyActivity.logEvent("setting_facebook", "setting_facebook");
        	}
        	else {
        		// The button switches to the logout image once the link is accepted (StudyActivity's
        		// loginHandler).
        		appState.graphRequest.login();
        	}
  			
        }
    };
    
    /**
     * Returns the name of the last account whose type is "com.google", or null when there is none.
     */
    final String getGoogleAccount(){
        final Account[] accounts = AccountManager.get(getActivity().getApplicationContext()).getAccounts();
        String googleAccount = null;
        for (Account account : accounts) {
            if (account.type.equals("com.google")){
            	googleAccount = account.name;
            }
        }
        return googleAccount;
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
}
