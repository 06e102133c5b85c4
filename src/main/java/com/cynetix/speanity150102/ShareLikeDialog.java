/*
 * Confirmation dialog for a like: it sets and scales its XML layout and wires two buttons. Cancel
 * just closes it. OK closes it and asks the owning CommunityFragment to open its level dialog
 * through showLevelDialog.
 */
package com.cynetix.speanity150102;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cynetix.speanity150102.net.AppState;
import com.cynetix.speanity150102.net.LayoutHelper;

public class ShareLikeDialog extends  DialogFragment{

	private AppState settings = AppState.getInstance();
	private LayoutHelper layoutHelper =  LayoutHelper.getInstance();
	/**
	 * Must be set by the caller before showing (a recreated dialog takes its target fragment); OK
	 * dereferences it with no null check.
	 */
	public CommunityFragment listener ;

	
	public ShareLikeDialog() {
		super();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialog = new Dialog(getActivity(), R.style.Theme_CustomProgressTheme);
    	dialog.setContentView(R.layout.dialog_choice_like);
    	// recreated by the system: the listener is the restored target fragment
    	if (listener == null)
    		listener = (CommunityFragment) getTargetFragment();

  		// Looks up the main layout by the same id name the like-choice dialog uses, so
  		// dialog_choice_like must contain a view with that id.
  		LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.dialog_research_contents_like_main_layout);
    	layoutHelper.scaleLayout(mainLayout);
    	

    	Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_button);
    	Button okBtn = (Button) dialog.findViewById(R.id.ok_button);
    	
		cancelBtn.setOnClickListener(cancelListener);
		okBtn.setOnClickListener(okListener);
    	return dialog;
    }


	private View.OnClickListener cancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	private View.OnClickListener okListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismisses first, then hands control to the fragment; no result value is passed.
				dismiss();
				
				listener.showLevelDialog();
			}
	};
	
	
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
