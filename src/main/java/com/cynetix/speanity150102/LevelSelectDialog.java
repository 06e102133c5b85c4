/*
 * Full-screen dialog for picking a study level (one of three tabs) and the categories within it,
 * built in code and sized through scale against a 720-pixel design width. onCreate reads the saved
 * level and comma-separated category indices from preferences. buildLayout creates every view and
 * calls refreshList(0) to show the saved choice. Tab taps, item toggles through the adapter and
 * reset each re-run refreshList with a different mode. Finish writes the chosen level and
 * categories back to preferences, posts them to the server, switches the activity's tab and
 * dismisses.
 */
package com.cynetix.speanity150102;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cynetix.speanity150102.adapter.LevelAdapter;
import com.cynetix.speanity150102.adapter.LevelItem;
import com.cynetix.speanity150102.net.AppState;
import com.cynetix.speanity150102.net.HttpRequest;

import java.util.ArrayList;

public class LevelSelectDialog extends  DialogFragment{

	AppState appState = AppState.getInstance();
	
	private LinearLayout rootLayout;
	private LinearLayout levelContainer;
	private LinearLayout noticeContainer;
	private Button finishButton;
	private Button resetButton;
	private LinearLayout.LayoutParams layoutParams;
	private LevelAdapter levelAdapter;
	private String[] userCategories;

	/**
	 * Index of the shown tab, 0 to 2; it is also the level that finish saves.
	 */
	int currentLevel = 0;
	/**
	 * Last toggled list position per tab, written by toggleItem and set back to -1 by reset.
	 */
	int[] selectedLevels = {-1,-1,-1};
	
	private Button[] levelButtons = new Button[3];
	private int[] upImages = {R.drawable.levelselect_btn_menu1_up, R.drawable.levelselect_btn_menu2_up, R.drawable.levelselect_btn_menu3_up};
	private int[] selectImages = {R.drawable.levelselect_btn_menu1_select, R.drawable.levelselect_btn_menu2_select, R.drawable.levelselect_btn_menu3_select};
		
	/**
	 * List model shared with levelAdapter; refreshList rebuilds it in place, so the adapter keeps
	 * the same list reference.
	 */
	ArrayList levelItems = new ArrayList();
	
	boolean needsRefresh = true;
	private HttpRequest requester = new HttpRequest();
	
	public LevelSelectDialog() {
		super();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing preference gives -1, which is clamped to the first tab below.
		currentLevel = appState.preferences.getInt("userLevel", -1);
		
		if(currentLevel < 0) {
			currentLevel = 0;
		}
		
		// Saved categories as index strings; with no saved value, split yields one empty string,
		// which matches no index.
		userCategories = appState.preferences.getString("userSelect", "").split(",");
		
		setStyle(STYLE_NORMAL, android.R.style.Theme_NoTitleBar);
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		rootLayout = new LinearLayout(getActivity());

		buildLayout();
		
		return rootLayout;
	}
	
	
	/**
	 * Redraws the tab buttons and rebuilds levelItems from appState.categories[currentLevel]. The
	 * mode picks which items start selected: 0 uses the indices saved in preferences, 1 uses
	 * selectedItems but only on the tab where they were made (lastLevel), and any other value,
	 * such as reset's 2, selects none. Every view it touches is created in buildLayout, so it must
	 * not run before that.
	 */
	final void refreshList(int mode) {
		// Tab indices are 0 to 2, so only a stored level of 3 or more takes the else branch, which
		// changes nothing but the finish image.
		if (currentLevel < 3) {
			
			levelContainer.setVisibility(View.VISIBLE);
			noticeContainer.setVisibility(View.GONE);
			resetButton.setVisibility(View.GONE);
			
			for(int i = 0; levelButtons.length > i; i++){
				if(i != currentLevel){
					levelButtons[i].setBackgroundResource(upImages[i]);
				}
				else{
					levelButtons[i].setBackgroundResource(selectImages[i]);
				}
			}
			
			// Example: if categories[1] holds four names, the list becomes items "0" to "3", each
			// selected when its index is in the chosen source.
			levelItems.clear();
			for(int i = 0; appState.categories[currentLevel].length > i; i++){				

				boolean selected = false;
				if(mode == 0) {
					for ( int j=0; j<userCategories.length; j++){
						// Compares the saved text with the index as text, so "2" selects the third
						// item.
						if (userCategories[j].equals(i+"")){
							selected = true;
						}
					}
				}
				
				if(mode == 1 && currentLevel == lastLevel){
					for(int k = 0; k < selectedItems.size(); k++){
						if(i == (Integer)selectedItems.get(k)){
							selected = true;
						}
					}
				}
				LevelItem levelItem =new LevelItem((i) + "", appState.categories[currentLevel][i], selected);
				levelItems.add(levelItem);
				
			}

			
			levelAdapter.notifyDataSetChanged();
			finishButton.setBackgroundResource(R.drawable.button_finish);	
			
		}
		else{
			finishButton.setBackgroundResource(R.drawable.button_finish);
		}
	}
	
	// Scales a size given for a 720-pixel-wide layout; falls back to the raw value when the result is 0
	private int scale(int value) {
		// Example: with screenWidth 1080, scale(90) = 1080*90/720 = 135. When integer division
		// gives 0, the unscaled value is returned instead.
		if(appState.screenWidth*value/720 != 0)
			return appState.screenWidth*value/720 ;
			
		return value;
			
	}
	
	/**
	 * Builds, top to bottom, the title, the level container (three tab buttons, a category header
	 * and the list, taking leftover height), a notice area that also has weight 1 but is hidden by
	 * refreshList for tabs 0 to 2, and the reset and finish buttons. The adapter and all buttons
	 * must exist before the closing refreshList(0).
	 */
	private void buildLayout() {
		
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(layoutParams);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setBackgroundColor(Color.WHITE);
		
		//Constructing Title
		layoutParams = new LinearLayout.LayoutParams(scale(720), scale(90));
		
		LinearLayout titleLayout = new LinearLayout(getActivity());
		titleLayout.setLayoutParams(layoutParams);
		titleLayout.setBackgroundResource(R.drawable.levelselect_title);
		
		rootLayout.addView(titleLayout);
		
		//Constructing Container
		layoutParams = new LinearLayout.LayoutParams(scale(720), 0, 1);
		layoutParams.topMargin = scale(45);
		
		levelContainer = new LinearLayout(getActivity());
		levelContainer.setLayoutParams(layoutParams);
		levelContainer.setOrientation(LinearLayout.VERTICAL);

		rootLayout.addView(levelContainer);	
		
		//Constructing Level Button Group
		layoutParams = new LinearLayout.LayoutParams(scale(720), scale(100));
		layoutParams.bottomMargin = scale(7);
		
		LinearLayout buttonGroupLayout = new LinearLayout(getActivity());
		buttonGroupLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		buttonGroupLayout.setLayoutParams(layoutParams);
		
		levelContainer.addView(buttonGroupLayout);
		
		// Tab widths sum to 680 design pixels, centered in the 720-wide row.
		int[] levelButtonWidths = { scale(224), scale(232), scale(224)};
		
		for(int i = 0; levelButtons.length > i; i++){
			
			layoutParams = new LinearLayout.LayoutParams(levelButtonWidths[i], scale(100));
			
			levelButtons[i] = new Button(getActivity());
			levelButtons[i].setLayoutParams(layoutParams);
			
			// Copied to a final local so each listener keeps its own tab index.
			final int index = i;
			
			levelButtons[i].setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						currentLevel = index;

						// Mode 1 restores the in-progress toggles only if this is the tab they
						// were made on.
						refreshList(1);
						
						
					}
				});
			
			
			buttonGroupLayout.addView(levelButtons[i]);
		}

		
		//Constructing Title Layout

		layoutParams = new LinearLayout.LayoutParams(scale(680), scale(94));
		layoutParams.leftMargin = scale(20);
		
		LinearLayout categoryTitleLayout = new LinearLayout(getActivity());
		categoryTitleLayout.setLayoutParams(layoutParams);
		categoryTitleLayout.setBackgroundResource(R.drawable.levelselect_category_title);
		
		levelContainer.addView(categoryTitleLayout);
		
		//Constructing ListView Layout

		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
		layoutParams.leftMargin = scale(20);
		layoutParams.rightMargin = scale(20);
		
		ListView listView = new ListView(getActivity());
		listView.setLayoutParams(layoutParams);
		
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDividerHeight(0);
		listView.setSelector(new PaintDrawable(Color.TRANSPARENT));
		
		levelContainer.addView(listView);
		
		layoutParams = new LinearLayout.LayoutParams(scale(720), 0, 1);
		
		noticeContainer = new LinearLayout(getActivity());
		noticeContainer.setLayoutParams(layoutParams);
		noticeContainer.setGravity(Gravity.CENTER);

		rootLayout.addView(noticeContainer);
		
		//Constructing notice Image
		layoutParams = new LinearLayout.LayoutParams(scale(600), scale(792));
		
		ImageView noticeImage = new ImageView(getActivity());
		noticeImage.setLayoutParams(layoutParams);
		noticeImage.setImageResource(R.drawable.levelselect_notice);
		noticeImage.setScaleType(ImageView.ScaleType.FIT_XY);
		
		noticeContainer.addView(noticeImage);
		
		//Constructing ListAdapter
		LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// The adapter receives this dialog, whose public toggleItem and getLastIndex it can call.
		levelAdapter = new LevelAdapter(getActivity(), R.layout.model_select_level, levelItems, mInflater , LevelSelectDialog.this);
		listView.setAdapter(levelAdapter);
		
		
		//Constructing Buttons
		layoutParams = new LinearLayout.LayoutParams(scale(720), scale(186));

		LinearLayout buttonLayout = new LinearLayout(getActivity());
		buttonLayout.setLayoutParams(layoutParams);
		buttonLayout.setGravity(Gravity.CENTER);
		
		rootLayout.addView(buttonLayout);
		
		layoutParams = new LinearLayout.LayoutParams(scale(237), scale(84));
		layoutParams.rightMargin = scale(146);
		
		resetButton = new Button(getActivity());
		resetButton.setLayoutParams(layoutParams);
		resetButton.setOnClickListener(resetListener);
		resetButton.setBackgroundResource(R.drawable.btn_select_level_reset);
		
		buttonLayout.addView(resetButton);
		
		layoutParams = new LinearLayout.LayoutParams(scale(237), scale(84));
		
		finishButton = new Button(getActivity());
		finishButton.setLayoutParams(layoutParams);
		finishButton.setBackgroundResource(R.drawable.button_finish);
		finishButton.setOnClickListener(finishListener);
		
		buttonLayout.addView(finishButton);
		
		// Fills the list with the saved selection once all views exist.
		refreshList(0);
		
	}
	
	
	/**
	 * Collects the selected indices of the shown tab into a comma list and logs each chosen
	 * category name. For example, with items 1 and 3 selected the list is "1,3".
	 */
	public View.OnClickListener finishListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String category = "";
			
			for(int i = 0; i < levelItems.size(); i++ ){
				if (((LevelItem)levelItems.get(i)).isSelected()){
					if (currentLevel >=0 && currentLevel < appState.categories.length)
						StudyActivity.logEvent("setting_category", appState.categories[currentLevel][i]);
					
					if (category.equals(""))
						category = i + "";
					else
						category += "," + i;
				}
			}
			
			// With nothing selected on the shown tab, this falls back to the tab and selections
			// last toggled, and the level then saved is lastLevel.
			if (category.equals("")){
				currentLevel = lastLevel;
				for (int i = 0; i < selectedItems.size(); i++) {
					if (category.equals(""))
						category += selectedItems.get(i);
					else
						category += "," + selectedItems.get(i);
				}
			}
			
			// Preferences and server are only updated when some category is chosen; the dialog
			// still closes otherwise.
			if ( !category.equals("") ){
				appState.preferencesEditor.putInt("userLevel", currentLevel);
				appState.preferencesEditor.putString("userSelect", category+"");
				appState.preferencesEditor.commit();
				
				sendLevelUpdate(currentLevel+"", category);
				
			}
			
			// The first finish sends the activity to tab 0 and clears the flag; later ones go to
			// tab 2.
			if (appState.preferences.getBoolean("isFirst", true)){
				((StudyActivity)getActivity()).setTab(0);
				appState.preferencesEditor.putBoolean("isFirst", false);
				appState.preferencesEditor.commit();
			} else {
				((StudyActivity)getActivity()).setTab(2);
			}
			dismiss();
		}
	};
	
	/**
	 * Posts the level and category list to the server; the reply goes to handler, which does
	 * nothing with it.
	 */
	private void sendLevelUpdate(String level, String category) {
		// Spins until any earlier request on the shared requester has finished, because its URL
		// and parameters are overwritten below.
		while(requester.isRunning()){
			//wait
		}
		requester.setUrl("http://api.example/app/study/", "new/", "updatelevel.php");
		requester.clearParams();
		requester.addParam("myId", appState.userId);
		requester.addParam("level", level);
		requester.addParam("category", category);
		requester.addParam("key", "YOUR_API_KEY");
		requester.requestString("utf-8", "POST", handler);
		
	}
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {

		}
	};
	
	/**
	 * Clears every selection, returns to the first tab and rebuilds the list with no item selected
	 * (mode 2).
	 */
	public View.OnClickListener resetListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			needsRefresh = true;
			
			for(int i = 0; selectedLevels.length > i; i++){
				selectedLevels[i] = -1;
			}
			selectedItems.clear();
			
			currentLevel = 0;
			refreshList(2);
		}
	};
	
	/**
	 * Toggles the item at pos on the shown tab and mirrors it in selectedItems. Moving to a
	 * different tab first drops the previous tab's selections, so selectedItems only holds indices
	 * of lastLevel.
	 */
	public void toggleItem(int pos) {
		
		if (lastLevel != currentLevel){
			lastLevel = currentLevel;
			selectedItems.clear();
		}
		
		selectedLevels[currentLevel] = pos;
		((LevelItem)levelItems.get(pos)).toggle();

		if (((LevelItem)levelItems.get(pos)).isSelected())
			selectedItems.add( pos);
		else{
			// Boxed so that ArrayList.remove(Object) removes the value; remove(int) would treat
			// pos as a position, e.g. removing 5 from [2,5] would throw.
			selectedItems.remove((Integer)pos);
		}
		levelAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Indices toggled on tab lastLevel, kept across tab switches for refreshList mode 1 and the
	 * finish fallback.
	 */
	ArrayList selectedItems = new ArrayList();
	
	/**
	 * Tab whose selections selectedItems holds.
	 */
	int lastLevel = 0;
	
	public int getLastIndex() {
		// Gives -1 when the list is empty.
		return this.levelItems.size() - 1;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	
		needsRefresh = true;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
}
