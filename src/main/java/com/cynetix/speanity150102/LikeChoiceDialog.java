/*
 * Two-option dialog shown for a community post: it sets its content from XML, scales it with
 * LayoutHelper and lets the user check one option. Each option layout's id is replaced by its
 * index, so one shared click listener can read the choice from the view id. OK closes the dialog
 * and hands the post's contentsId, plus whether the first option was chosen, to
 * CommunityFragment.showQualityDialog.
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

/**
 * Two-option choice dialog; the chosen index and the post's contentsId are passed on to
 * CommunityFragment.showQualityDialog.
 */
public class LikeChoiceDialog extends  DialogFragment{

	private AppState settings = AppState.getInstance();
	
	LinearLayout[] optionLayouts = new LinearLayout[2];
	ImageView[] optionImages = new ImageView[2];
	
	/**
	 * Starts at 0, so pressing OK without a tap reports the first option, even though neither
	 * check box image has been changed.
	 */
	int selectedIndex = 0;
	
	/**
	 * Must be assigned before OK is pressed (a recreated dialog takes its target fragment); it is
	 * used without a null check.
	 */
	public CommunityFragment listener ;
	public String contentsId = "";
	private LayoutHelper layoutHelper =  LayoutHelper.getInstance();
	
	public LikeChoiceDialog() {
		super();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialog = new Dialog(getActivity(), R.style.Theme_CustomProgressTheme);
    	dialog.setContentView(R.layout.dialog_research_contents_like);
    	// recreated by the system: the listener is the restored target fragment
    	if (listener == null)
    		listener = (CommunityFragment) getTargetFragment();

  		LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.dialog_research_contents_like_main_layout);
    	layoutHelper.scaleLayout(mainLayout);
    	
    	optionLayouts[0] = (LinearLayout) dialog.findViewById(R.id.dialog_research_contents_like_layout0);
    	optionLayouts[1] = (LinearLayout) dialog.findViewById(R.id.dialog_research_contents_like_layout1);
    	optionImages[0] = (ImageView) dialog.findViewById(R.id.dialog_research_contents_like_imgView0);
    	optionImages[1] = (ImageView) dialog.findViewById(R.id.dialog_research_contents_like_imgView1);
    	
    	for(int i = 0; optionLayouts.length > i; i++){
    		// Overwrites the layout's XML id with 0 or 1 so the click listener can use it as an
    		// index.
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
      
        	// Example: tapping the second option sets 1, checks its box and unchecks the first.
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
				dismiss();
				
				// Passes true only when the first option, index 0, is chosen.
				listener.showQualityDialog(contentsId , selectedIndex == 0);
				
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
