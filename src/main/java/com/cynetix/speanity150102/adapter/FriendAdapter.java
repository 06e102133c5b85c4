/*
 * Turns each Friend in the shared list into a row inflated from model_friend_list, sizing every
 * child from a 720 px design width scaled to the screen width. Row, picture, follow and talk taps
 * go to the FriendListDialog listener when one is given, otherwise to the RecommendedListFragment.
 * The talk button is hidden when no listener is given. The current user's id from AppState hides
 * the follow button on that user's own row.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynetix.speanity150102.FriendListDialog;
import com.cynetix.speanity150102.RecommendedListFragment;
import com.cynetix.speanity150102.R;
import com.cynetix.speanity150102.bitmap.ImageLoader;
import com.cynetix.speanity150102.bitmap.RecyclingImageView;
import com.cynetix.speanity150102.net.AppState;

import java.util.ArrayList;

public class FriendAdapter extends ArrayAdapter {
	public LayoutInflater inflater = null;
	private ArrayList friends;
	private ImageLoader imageLoader;
	/**
	 * Either may be null; every click handler tries listener first and falls back to fragment.
	 */
	FriendListDialog listener;
	RecommendedListFragment fragment;
	private Context context;
	/**
	 * Indexed by getLevel() - 1, so only stored levels 1 to 3, which are server levels 0 to 2,
	 * have an icon.
	 */
	private int[] levelIcons = { R.drawable.friends_lv1,
			R.drawable.friends_lv2, R.drawable.friends_lv3 };
	
	/**
	 * Reassigned to a new object before each use, because each view keeps the LayoutParams
	 * instance it is given.
	 */
	private LinearLayout.LayoutParams itemParams;
	private int screenWidth;
	private AppState appState = AppState.getInstance();

	public FriendAdapter(Context context, int resource,
			ArrayList friends, LayoutInflater _inflater, ImageLoader imageLoader, FriendListDialog listener, RecommendedListFragment fragment, int screenWidth) {
		super(context, resource, friends);
		inflater = _inflater;
		this.context = context;
		this.friends = friends;
		this.imageLoader = imageLoader;
		this.listener = listener;
		this.fragment = fragment;
		this.screenWidth = screenWidth;
	}

	/**
	 * Multiplies before dividing to keep precision in integer math; a 1080 px screen gives
	 * scale(120) = 180, and a 480 px screen gives scale(22) = 14.
	 */
	private int scale(int source) {
		return screenWidth * source / 720;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Friend friend = null;
		// A recycled row keeps the previous entry's sizes, texts and listeners, so everything
		// below is set again on each call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.model_friend_list, null);
		}

		// Positions past the end of the list return the view without binding any entry.
		if (friends.size() > position) {
			friend = (Friend) friends.get(position);

		}

		if (friend == null) {
			return convertView;
		}

		// The casts fix the view types that model_friend_list must use for these ids.
		final LinearLayout layout = (LinearLayout) convertView
				.findViewById(R.id.model_friend_list_layout);
		final ImageView levelImage = (ImageView) convertView
				.findViewById(R.id.model_friend_list_level_imgView);
		final FrameLayout imgFrame = (FrameLayout) convertView
				.findViewById(R.id.model_friend_list_img_frame);
		final RecyclingImageView profileImage = (RecyclingImageView) convertView
				.findViewById(R.id.model_friend_list_profile_imgView);
		final TextView nameText = (TextView) convertView
				.findViewById(R.id.model_friend_list_textView);
		final ImageView statusImage = (ImageView) convertView
				.findViewById(R.id.model_friend_list_status_imgView);
		final TextView statusText = (TextView) convertView
				.findViewById(R.id.model_friend_list_status_textView);
		final ImageView statusImage2 = (ImageView) convertView
				.findViewById(R.id.model_friend_list_status_imgView2);
		final TextView statusText2 = (TextView) convertView
				.findViewById(R.id.model_friend_list_status_textView2);
		final Button followButton = (Button) convertView
				.findViewById(R.id.model_friend_list_follow_button);
		final Button talkButton = (Button) convertView
				.findViewById(R.id.model_friend_list_talk_button);

		// Row height is 120 design pixels, which is 180 px on a 1080 px screen.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				(scale(120)));
		layout.getChildAt(0).setPadding(0, 0, scale(20), 0); 
		layout.setLayoutParams(layoutParams);
		
		itemParams = new LinearLayout.LayoutParams(scale(40), scale(55));
		itemParams.rightMargin = scale(10);
		levelImage.setLayoutParams(itemParams);
		
		itemParams = new LinearLayout.LayoutParams(scale(100), scale(100));
		itemParams.rightMargin = scale(20);
		imgFrame.setLayoutParams(itemParams);

		// The unit is pixels, so text size follows the same 720 px scaling as the layout.
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(30));
		nameText.setText(friend.getName());

		itemParams = new LinearLayout.LayoutParams(scale(22), scale(22));
		itemParams.rightMargin = scale(6);
		statusImage.setLayoutParams(itemParams);
		
		itemParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		itemParams.rightMargin = scale(30);
		statusText.setLayoutParams(itemParams);
		statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(24));
		
		itemParams = new LinearLayout.LayoutParams(scale(22), scale(22));
		itemParams.rightMargin = scale(6);
		statusImage2.setLayoutParams(itemParams);
		statusText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(22));

		itemParams = new LinearLayout.LayoutParams(scale(97), scale(74));
		followButton.setLayoutParams(itemParams);

		itemParams = new LinearLayout.LayoutParams(scale(97), scale(74));
		itemParams.leftMargin = scale(10);
		talkButton.setLayoutParams(itemParams);

		// A server level of 2 is stored as 3 and shows levelIcons[2].
		levelImage.setImageResource(levelIcons[friend.getLevel() - 1]);
		if (friend.isOnline()) {
			statusImage.setImageResource(R.drawable.friends_online);
			statusText.setText("Online");
		} else {
			statusImage.setImageResource(R.drawable.friends_offline);
			statusText.setText("Offline");
		}
		// Gender 0 shows the nation followed by ". " and the male string, a negative value shows
		// the nation alone, and any other value shows the nation with the female string.
		if(friend.getGender() == 0) {
			statusText2.setText(friend.getNation() + ". " + context.getString(R.string.male));
		} else if(friend.getGender() < 0) {
			statusText2.setText(String.valueOf(friend.getNation()));
		} else {
			statusText2.setText(friend.getNation() + ". " + context.getString(R.string.female));
		}
		if (friend.isFollowing()) {
			followButton.setBackgroundResource(R.drawable.btn_friend_list_unfollow);
        } else {
        	followButton.setBackgroundResource(R.drawable.btn_friend_list_follow);
        }
		
		// Both branches set visibility because a recycled row may have hidden the button for the
		// user's own entry.
		if(friend.getRowId().equals(appState.userId)){
			followButton.setVisibility(View.GONE);
		} else {
			followButton.setVisibility(View.VISIBLE);
		}
		
		if(listener == null)
			talkButton.setVisibility(View.GONE);
		
		// Only recolors the row while it is pressed and restores it on release or cancel;
		// returning false lets the click listeners below still fire.
		layout.setOnTouchListener(new View.OnTouchListener() {		
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
			        case(MotionEvent.ACTION_DOWN):
			        	nameText.setTextColor(0xFF03b5c6);
			        	statusText2.setTextColor(0xFF03b5c6);
			        	statusText.setTextColor(0xFF03b5c6);
						layout.setBackgroundColor(0xFFe0fbff);
			            
			            break;
			 
			        case(MotionEvent.ACTION_CANCEL):
			        	nameText.setTextColor(0xFF787e85);
			        	statusText2.setTextColor(0xFF787e85);
			        	statusText.setTextColor(0xFF787e85);
						layout.setBackgroundColor(0xFFf2f2f2);
			            break;
			            
			        case(MotionEvent.ACTION_UP):
			        	nameText.setTextColor(0xFF787e85);
			        	statusText2.setTextColor(0xFF787e85);
			        	statusText.setTextColor(0xFF787e85);
						layout.setBackgroundColor(0xFFf2f2f2);
			            break;
			    }
		        return false;
			}
		});
		
		// Tapping the row or the picture frame opens the profile either way; follow and talk have
		// their own handlers.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onProfileClicked(position);
				} else if(fragment != null) {
					fragment.openFriendPage(position);
				}
			}
		});
		
		// Passes the position, not the entry; the fragment looks it up again in its own list,
		// which is the same list this adapter holds.
		followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onFollowClicked(position);
				} else if(fragment != null) {
					fragment.toggleFollow(position);
				}
			}
		});
		
		imgFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onProfileClicked(position);
				} else if(fragment != null) {
					fragment.openFriendPage(position);
				}
			}
		});
		
		talkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onTalkClicked(position);
				} else if(fragment != null) {
					fragment.showTalkDialog(position);
				}
			}
		});

		// The literal text "null" is treated as no picture, and clearing the drawable stops a
		// recycled row from showing the previous entry's image.
		if (friend.getPicture() != null
				&& !friend.getPicture().equals("null")) {
			// Load the profile picture into the image view
			imageLoader.loadImage(friend.getPicture(),
					profileImage);
		} else {
			profileImage.setImageDrawable(null);
		}

		return convertView;
	}
}
