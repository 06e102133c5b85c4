/*
 * Turns each Notice in the shared list into a row inflated from model_notice_list, sizing children
 * from a 720 px design width scaled to the screen width as FriendAdapter does. Each row shows the
 * sender's picture and name, the kind of notice, how many days ago it was sent and the full date.
 * A tap on the row is passed by position to the NoticeDialogFragment.
 */
package com.cynetix.speanity150102.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynetix.speanity150102.NoticeDialogFragment;
import com.cynetix.speanity150102.R;
import com.cynetix.speanity150102.bitmap.ImageLoader;
import com.cynetix.speanity150102.bitmap.RecyclingImageView;

import java.util.ArrayList;

public class NoticeAdapter extends ArrayAdapter {
	public LayoutInflater inflater = null;
	private ArrayList notices;
	private ImageLoader imageLoader;
	/**
	 * Called without a null check when a row is tapped, so it must be set for rows to be
	 * clickable.
	 */
	NoticeDialogFragment listener;
	private Context context;
	
	private LinearLayout.LayoutParams itemParams;
	private int screenWidth;

	public NoticeAdapter(Context context, int resource,
			ArrayList notices, LayoutInflater _inflater, ImageLoader imageLoader, NoticeDialogFragment listener, int screenWidth) {
		super(context, resource, notices);
		inflater = _inflater;
		this.notices = notices;
		this.imageLoader = imageLoader;
		this.listener = listener;
		this.screenWidth = screenWidth;
		this.context = context;
	}

	/**
	 * Integer math with the multiply first: on a 1080 px screen scale(30) = 45 and scale(17) = 25.
	 */
	private int scale(int source) {
		return screenWidth * source / 720;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Notice notice = null;
		// A recycled row is rebound below, since it still holds the previous notice's texts and
		// image.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.model_notice_list, null);
		}

		// Positions past the end of the list return the view unbound.
		if (notices.size() > position) {
			notice = (Notice) notices.get(position);

		}

		if (notice == null) {
			return convertView;
		}

		final LinearLayout layout = (LinearLayout) convertView
				.findViewById(R.id.model_notice_layout);
		final FrameLayout imgFrame = (FrameLayout) convertView
				.findViewById(R.id.model_notice_img_frame);
		final RecyclingImageView profileImage = (RecyclingImageView) convertView
				.findViewById(R.id.model_notice_profile_imgView);
		final TextView nameText = (TextView) convertView
				.findViewById(R.id.model_notice_textView);
		final TextView statusText = (TextView) convertView
				.findViewById(R.id.model_notice_textView2);
		final TextView statusText2 = (TextView) convertView
				.findViewById(R.id.model_notice_textView3);
		final ImageView statusImage = (ImageView) convertView
				.findViewById(R.id.model_notice_date_imgView);
		final TextView detailText = (TextView) convertView
				.findViewById(R.id.model_notice_textView4);

		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, (scale(120)));
		// Gives the first child left and right padding of 30 design pixels, which is 45 px on a
		// 1080 px screen.
		layout.getChildAt(0).setPadding(scale(30), 0, scale(30), 0); 
		layout.setLayoutParams(layoutParams);
		
		itemParams = new LinearLayout.LayoutParams(scale(100), scale(100));
		itemParams.rightMargin = scale(20);
		imgFrame.setLayoutParams(itemParams);

		itemParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		itemParams.rightMargin = scale(6);
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(24));
		statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(20));
		
		itemParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		itemParams.topMargin = scale(15);
		itemParams.bottomMargin = scale(4);
		statusText2.setLayoutParams(itemParams);
		statusText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(18));

		itemParams = new LinearLayout.LayoutParams(scale(17), scale(17));
		itemParams.rightMargin = scale(8);
		statusImage.setLayoutParams(itemParams);
		
		detailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(16));
		
		// Returns false so the click listener still runs; on press it switches the clock icon to
		// its pressed image, and it restores it on release or cancel.
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
		        case(MotionEvent.ACTION_DOWN):
		        	statusText.setTextColor(0xFF03b5c6);
		        	statusText2.setTextColor(0xFF03b5c6);
		        	detailText.setTextColor(0xFF03b5c6);
		            statusImage.setImageResource(R.drawable.notice_popup_time_down);
		            layout.setBackgroundColor(0xFFe0fbff);
		            
		            break;
		 
		        case(MotionEvent.ACTION_CANCEL):
		        	statusText.setTextColor(0xFF6d6e71);
		        	statusText2.setTextColor(0xFF6d6e71);
		        	detailText.setTextColor(0xFF6d6e71);
		            statusImage.setImageResource(R.drawable.notice_popup_time);
		            layout.setBackgroundColor(0xFFf2f2f2);
		            break;
		            
		        case(MotionEvent.ACTION_UP):
		        	statusText.setTextColor(0xFF6d6e71);
		        	statusText2.setTextColor(0xFF6d6e71);
		        	detailText.setTextColor(0xFF6d6e71);
		            statusImage.setImageResource(R.drawable.notice_popup_time);
		            layout.setBackgroundColor(0xFFf2f2f2);
		            break;
		    }
	        return false;
			}
		});
		
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onNoticeClicked(position);
				
			}
		});

		// The literal text "null" counts as no picture; clearing the drawable keeps a recycled row
		// from showing the previous sender's image.
		if (notice.getPicture() != null
				&& !notice.getPicture().equals("null")) {
			// Load the profile picture into the image view
			imageLoader.loadImage(notice.getPicture(),
					profileImage);
		} else {
			profileImage.setImageDrawable(null);
		}
		nameText.setText(notice.getUserName());
		// Type 0 is a message, where messageType "0" shows text, "1" shows voice and anything else
		// shows image; type 1 is a friend add and type 2 a comment, while any other type leaves
		// the text untouched.
		if(notice.getType() == 0){
			if(notice.getMessageType().equals("0")){
				statusText.setText(context.getString(R.string.text_msg));
			} else if(notice.getMessageType().equals("1")){
				statusText.setText(context.getString(R.string.voice_msg));
			} else {
				statusText.setText(context.getString(R.string.img_msg));
			}
		} else if(notice.getType() == 1){
			statusText.setText(context.getString(R.string.add_friend));
		} else if(notice.getType() == 2){
			statusText.setText(context.getString(R.string.add_comment));
		}
		// The count is joined to the string with no space; befor_second is used from 2 days on, so
		// 0 and 1 both use befor, and 3 gives "3" followed by befor_second.
		if(notice.getDaysAgo() > 1){
			statusText2.setText(notice.getDaysAgo() + context.getString(R.string.befor_second));
		} else {
			statusText2.setText(notice.getDaysAgo() + context.getString(R.string.befor));
		}
		
		detailText.setText(notice.getFormattedDate());

		return convertView;
	}
}
