/*
 * Three-option dialog that reports a choice for a post: it sets and scales its XML layout, tracks
 * one checked option, and on OK reports contentsId, flag and the chosen index to
 * CommunityFragment.updateLikeCount. flag is set by the caller before showing. onSaveInstanceState
 * writes flag, so a recreated dialog reads it back in onCreateDialog.
 */
package com.cynetix.speanity150102;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynetix.speanity150102.net.AppState;
import com.cynetix.speanity150102.net.LayoutHelper;
import com.cynetix.speanity150102.net.Tracer;

/**
 * Three-option choice dialog; OK reports the post's contentsId, flag and chosen index to
 * CommunityFragment.updateLikeCount.
 */
public class QualityChoiceDialog extends  DialogFragment{

	private AppState settings = AppState.getInstance();
	
	LinearLayout[] optionLayouts = new LinearLayout[3];
	ImageView[] optionImages = new ImageView[3];
	
	/**
	 * Default 0, so pressing OK without tapping reports the first option.
	 */
	int selectedIndex = 0;
	
	public CommunityFragment listener ;
	public String contentsId = "";
	/**
	 * Passed unchanged to updateLikeCount.
	 */
	public boolean flag = true;
	private LayoutHelper layoutHelper =  LayoutHelper.getInstance();
	
	public QualityChoiceDialog() {
		super();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialog = new Dialog(getActivity(), R.style.Theme_CustomProgressTheme);
    	dialog.setContentView(R.layout.dialog_research_contents_quality);
    	// recreated by the system: the listener is the restored target fragment, the flag the saved one
    	if (listener == null)
    		listener = (CommunityFragment) getTargetFragment();
    	if (savedInstanceState != null)
    		flag = savedInstanceState.getBoolean("flag");

  		LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.dialog_research_contents_quality_main_layout);
    	layoutHelper.scaleLayout(mainLayout);
    	
    	optionLayouts[0] = (LinearLayout) dialog.findViewById(R.id.dialog_research_contents_quality_layout0);
    	optionLayouts[1] = (LinearLayout) dialog.findViewById(R.id.dialog_research_contents_quality_layout1);
    	optionLayouts[2] = (LinearLayout) dialog.findViewById(R.id.dialog_research_contents_quality_layout2);
    	optionImages[0] = (ImageView) dialog.findViewById(R.id.dialog_research_contents_quality_imgView0);
    	optionImages[1] = (ImageView) dialog.findViewById(R.id.dialog_research_contents_quality_imgView1);
    	optionImages[2] = (ImageView) dialog.findViewById(R.id.dialog_research_contents_quality_imgView2);
    	
    	for(int i = 0; optionLayouts.length > i; i++){
    		// Replaces the XML id with the index 0 to 2 so the shared listener can read the choice
    		// from getId.
    		optionLayouts[i].setId(i);
    		optionLayouts[i].setOnClickListener(optionClickListener);
    	}
    	
    	Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_button);
    	Button okBtn = (Button) dialog.findViewById(R.id.ok_button);
    	cancelBtn.setOnClickListener(cancelListener);
		okBtn.setOnClickListener(okListener);
    	
    	return dialog;
    }

	private View.OnClickListener optionClickListener = new View.OnClickListener() {
        public void onClick(View v) {
      
        	// Example: tapping the third option sets 2 and checks only its box.
        	selectedIndex = v.getId();
    		 
    		for(int i = 0; optionLayouts.length > i; i++){
    			if(selectedIndex == i){
    				optionImages[i].setImageResource(R.drawable.check_box_checked);
    				
    			}
    			else{
    				optionImages[i].setImageResource(R.drawable.check_box_unchecked);
    			}
    		}
        	
        }
    };

    
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	private View.OnClickListener okListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Tracer.trace("onClick OkBtnOnClick");
				// The listener is called before dismiss, while this dialog is still attached.
				listener.updateLikeCount(contentsId, flag, selectedIndex);
				dismiss();
				
			}
		};
	
	
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreateDialog when the dialog is recreated.
		outState.putBoolean("flag", flag);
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
