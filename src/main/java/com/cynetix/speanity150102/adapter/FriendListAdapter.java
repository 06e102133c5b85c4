package com.cynetix.speanity150102.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynetix.speanity150102.FriendListFragment;
import com.cynetix.speanity150102.R;
import com.cynetix.speanity150102.bitmap.ImageLoader;
import com.cynetix.speanity150102.bitmap.RecyclingImageView;

import java.util.ArrayList;

/**
 * Talk-history rows (partner name and picture, date, last message) in the friend row layout;
 * sizes are given for a 720 px wide layout and scaled to the width passed in. A row tap is left
 * to the list's item click listener (FriendListFragment.openTalkDialog), so the row's buttons
 * are hidden and the fragment is not kept.
 */
public class FriendListAdapter extends ArrayAdapter {
	public LayoutInflater inflater = null;
	private ArrayList talks;
	private ImageLoader imageLoader;
	private LinearLayout.LayoutParams itemParams;
	private int screenWidth;

	public FriendListAdapter(Context context, int resource,
			ArrayList talks, LayoutInflater _inflater, ImageLoader imageLoader, FriendListFragment fragment, int screenWidth) {
		super(context, resource, talks);
		inflater = _inflater;
		this.talks = talks;
		this.imageLoader = imageLoader;
		this.screenWidth = screenWidth;
	}

	/**
	 * Scales a size given for a 720 px wide layout. On a 1080 px screen, scale(120) is 180.
	 * Multiplying first keeps integer precision, and the result rounds down.
	 */
	private int scale(int source) {
		return screenWidth * source / 720;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendItem talk = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.model_friend_list, null);
		}

		// A position past the end of talks leaves talk null.
		if (talks.size() > position) {
			talk = (FriendItem) talks.get(position);
		}

		// An out-of-range position returns the view unbound.
		if (talk == null) {
			return convertView;
		}

		LinearLayout layout = (LinearLayout) convertView
				.findViewById(R.id.model_friend_list_layout);
		ImageView levelImage = (ImageView) convertView
				.findViewById(R.id.model_friend_list_level_imgView);
		FrameLayout imgFrame = (FrameLayout) convertView
				.findViewById(R.id.model_friend_list_img_frame);
		RecyclingImageView profileImage = (RecyclingImageView) convertView
				.findViewById(R.id.model_friend_list_profile_imgView);
		TextView nameText = (TextView) convertView
				.findViewById(R.id.model_friend_list_textView);
		ImageView statusImage = (ImageView) convertView
				.findViewById(R.id.model_friend_list_status_imgView);
		TextView statusText = (TextView) convertView
				.findViewById(R.id.model_friend_list_status_textView);
		ImageView statusImage2 = (ImageView) convertView
				.findViewById(R.id.model_friend_list_status_imgView2);
		TextView statusText2 = (TextView) convertView
				.findViewById(R.id.model_friend_list_status_textView2);
		Button followButton = (Button) convertView
				.findViewById(R.id.model_friend_list_follow_button);
		Button talkButton = (Button) convertView
				.findViewById(R.id.model_friend_list_talk_button);

		// Same sizes as FriendAdapter's rows.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				(scale(120)));
		// Right padding of the row's first child: 20 px at 720, 30 px at 1080.
		layout.getChildAt(0).setPadding(0, 0, scale(20), 0);
		layout.setLayoutParams(layoutParams);

		// itemParams is only scratch space. Each view gets a fresh LayoutParams object, so no two
		// views share one.
		itemParams = new LinearLayout.LayoutParams(scale(100), scale(100));
		itemParams.rightMargin = scale(20);
		imgFrame.setLayoutParams(itemParams);

		// Sizes are in pixels, so text scales with screen width, not density or the font setting.
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(30));
		nameText.setText(talk.getName());

		itemParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		itemParams.rightMargin = scale(30);
		statusText.setLayoutParams(itemParams);
		statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(24));
		statusText.setText(talk.getDate());

		// The message goes last, so a long one cannot push the date out of the row.
		statusText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(22));
		statusText2.setText(talk.getContents());

		// A talk has no level, online state or follow state. With no visible button the row stays
		// unfocusable, so the list's item click listener gets the tap.
		levelImage.setVisibility(View.GONE);
		statusImage.setVisibility(View.GONE);
		statusImage2.setVisibility(View.GONE);
		followButton.setVisibility(View.GONE);
		talkButton.setVisibility(View.GONE);

		// The server may send the literal text "null" for a missing picture.
		if (talk.getPicture() != null && !talk.getPicture().equals("null")) {
			// With no usable URL, no load starts for this view.
			imageLoader.loadImage(talk.getPicture(), profileImage);
		}

		return convertView;
	}
}
