/*
 * Renders the rows of a level selection list for a LevelSelectDialog. getView reuses a recycled
 * row or inflates a new one and sizes its parts from a 720 px design width using
 * AppState.screenWidth. It picks the checkbox image and background from the item's selection and
 * from whether the row is at the dialog's last index. Taps go back to the dialog's toggleItem with
 * the row position.
 */
package com.cynetix.speanity150102.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynetix.speanity150102.R;
import com.cynetix.speanity150102.LevelSelectDialog;
import com.cynetix.speanity150102.net.AppState;

import java.util.ArrayList;

public class LevelAdapter extends ArrayAdapter{

	public LayoutInflater inflater = null;
	private ArrayList items;
	/**
	 * The dialog that owns the list; it gives the last row index for the closing background and
	 * handles taps.
	 */
	LevelSelectDialog listener;
	private LinearLayout.LayoutParams itemParams;
	private AppState appState = AppState.getInstance();
	
	public LevelAdapter(Context context, int viewId, ArrayList items, LayoutInflater inflater, LevelSelectDialog listener) {
		super(context, viewId, items);
		
		this.inflater = inflater;
		this.items = items;
		this.listener = listener;
	}
	
	// scales a size given for a 720 px wide screen
	private int scale(int size){
		// Uses appState.screenWidth as the screen width in pixels; integer division rounds down,
		// e.g. 90 on a 1080 px screen gives 135.
		return (size*appState.screenWidth)/720;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// The list recycles rows, so a new row is inflated only when none is passed in.
		if (view == null)
		{
			view = inflater.inflate(R.layout.model_select_level, null);
		}
		LevelItem item = null;
		// A position past the end of the list leaves item null, and the row is returned without
		// being filled.
		if(items.size()>position)item = (LevelItem)items.get(position);
		
		if (item != null)
		{
        	LinearLayout layout = (LinearLayout)view.findViewById(R.id.model_select_level_layout);
        	ImageView img = (ImageView)view.findViewById(R.id.model_select_level_imageView);
        	TextView text = (TextView)view.findViewById(R.id.model_select_level_textView);
        	
        	// The row height is 90 at 720 px wide; at 480 px wide it becomes 60.
        	layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, scale(90)));
        	layout.setPadding(scale(30), 0, scale(30), 0);
        	
        	// This field is replaced with a new params object on every bind, so no two rows share
        	// one.
        	itemParams = new LinearLayout.LayoutParams(scale(40), scale(41));
        	itemParams.rightMargin = scale(20);
        	img.setLayoutParams(itemParams);
        	// There are four backgrounds: selected or not, each with a separate end drawable for
        	// the row at getLastIndex.
        	if(item.isSelected()){
        		img.setImageResource(R.drawable.levelselect_list_chackbox_select);
        		if (position != listener.getLastIndex())
        			layout.setBackgroundResource(R.drawable.levelselect_list_down);
        		else
        			layout.setBackgroundResource(R.drawable.levelselect_listend_down);
        	}else{
        		img.setImageResource(R.drawable.levelselect_list_chackbox_up);
        		if (position != listener.getLastIndex())
        			layout.setBackgroundResource(R.drawable.levelselect_list_up);
        		else
        			layout.setBackgroundResource(R.drawable.levelselect_listend_up);
        	}
        	
        	text.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(26));
        	text.setText(item.getName());    
        	// A new listener is set on each bind, so a recycled row toggles its current position
        	// rather than the one it showed before.
        	layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.toggleItem(position);
				}
			});
	  	}

		return view;
	}

}
