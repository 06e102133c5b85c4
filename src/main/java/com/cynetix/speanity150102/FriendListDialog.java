/*
 * Shows a friend list for appState.friendListUserId in a dialog built in code, with sizes scaled
 * from a 720-pixel design width. Creating the dialog builds the title bar, list and shadow, then
 * posts a request whose reply FriendListHandler parses into the friends list shared with
 * FriendAdapter. A follow tap posts a request whose reply, through RefreshHandler, reloads the
 * list. Talk taps open the shared talk dialog, and profile taps load profileFragment and close
 * this dialog. The image loader lives from dialog creation until onStop.
 */
package com.cynetix.speanity150102;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;

import com.cynetix.speanity150102.adapter.Friend;
import com.cynetix.speanity150102.adapter.FriendAdapter;
import com.cynetix.speanity150102.bitmap.ImageCacheParams;
import com.cynetix.speanity150102.bitmap.ImageLoader;
import com.cynetix.speanity150102.net.AppState;
import com.cynetix.speanity150102.net.HttpRequest;
import com.cynetix.speanity150102.net.Tracer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FriendListDialog extends DialogFragment {

	AppState appState = AppState.getInstance();

	/**
	 * Passed by reference to friendAdapter and refilled by FriendListHandler; positions given to
	 * the click methods index into it.
	 */
	ArrayList<Friend> friends = new ArrayList<Friend>();
	FriendAdapter friendAdapter;
	/**
	 * Null until onCreateDialog and again after onStop, hence the null checks in the lifecycle
	 * methods.
	 */
	private ImageLoader profileImageLoader;
	
	public ProfileFragment profileFragment;
	

	/**
	 * Single request object for both follow and friend-list calls; URL and params are reset before
	 * each use.
	 */
	private HttpRequest httpRequest = new HttpRequest();
	public Handler friendListHandler = new FriendListHandler(this);
	/**
	 * Gets the follow reply and only reloads the list, so a follow shows after the new list
	 * arrives.
	 */
	public Handler refreshHandler = new RefreshHandler(this);
	
	private LinearLayout mainLayout;
	private LayoutParams layoutParams;

	
	/**
	 * Sends the same request whether or not the friend is currently followed; only the event
	 * logged in onFollowClicked differs.
	 */
	private void followFriend(String thisUserId) {
		appState.progressDialog.show();

		httpRequest.setUrl("http://server.example/app/api/", "new/", "follow.php");
		httpRequest.clearParams();
		httpRequest.addParam("myid", appState.userId);
		httpRequest.addParam("friendid", thisUserId);
		httpRequest.addParam("key", "API_KEY_PLACEHOLDER");
		httpRequest.requestString("utf-8", "POST", refreshHandler);
	}
	
	/**
	 * Maps a length from the 720-pixel design width: with screenWidth 1080, scale(100) =
	 * 1080*100/720 = 150, multiplying before the integer division.
	 */
	private int scale(int v) {
        return (appState.screenWidth * v) / 720;
	}
	
	/**
	 * Asks for the list of appState.friendListUserId as seen by appState.userId, with the reply
	 * going to friendListHandler; runs on dialog creation and after each follow reply.
	 */
	final void loadFriendList() {
		Tracer.traceStep("asdfasdfasdf1");
		
		// wait until the previous request has finished
		while (httpRequest.isRunning());
		
		httpRequest.setUrl("http://server.example/app/api/", "new/", "friendlist.php");
		httpRequest.clearParams();
		httpRequest.addParam("myId", appState.userId);
		httpRequest.addParam("thisUserId", appState.friendListUserId);
		httpRequest.addParam("key", "API_KEY_PLACEHOLDER");
		httpRequest.requestString("utf-8", "POST", friendListHandler);
	}

	private String getToday() {
		Date date = Calendar.getInstance().getTime();
		SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(date);
	}

    /**
     * Built once per dialog lifetime, sized 100 design pixels square, with a memory cache fraction
     * of 0.1 and fade-in off.
     */
    private void initProfileImage() {
        if (profileImageLoader == null) {
                ImageCacheParams cacheParams = new ImageCacheParams(getActivity(), "user_profile_img");

                cacheParams.setMemCacheSizePercent(0.1f);

                profileImageLoader = new ImageLoader(getActivity(), scale(100), scale(100));
                profileImageLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
                profileImageLoader.setImageFadeIn(false);

        }
	}
	
	// main operations

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Dialog dialog = new Dialog(getActivity(), R.style.Theme_CustomProgressTheme);
    	dialog.setContentView(R.layout.dialog_friend_list);
    	
    	initProfileImage();

    	layoutParams = new LinearLayout.LayoutParams(scale(720), scale(1200));
    	mainLayout = (LinearLayout)dialog.findViewById(R.id.dialog_friend_list_main_layout);
    	mainLayout.setLayoutParams(layoutParams);
    	
    	layoutParams = new LinearLayout.LayoutParams(scale(720), scale(94));
    	LinearLayout titleLayout = new LinearLayout(getActivity());
    	titleLayout.setLayoutParams(layoutParams);
    	titleLayout.setBackgroundResource(R.drawable.notice_toptitle_bg);
    	titleLayout.setPadding(scale(20), 0, scale(20), 0);
    	titleLayout.setGravity(Gravity.CENTER_VERTICAL);
    	mainLayout.addView(titleLayout);
    	
    	
    	// Zero-width weight-1 spacers on both sides center the title image in the space left of
    	// the close button.
    	layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
    	LinearLayout titlePad1 = new LinearLayout(getActivity());
    	titlePad1.setLayoutParams(layoutParams);
    	titleLayout.addView(titlePad1);

    	layoutParams = new LinearLayout.LayoutParams(scale(128), scale(34));
    	ImageView titleImage = new ImageView(getActivity());
    	titleImage.setLayoutParams(layoutParams);
    	titleImage.setImageResource(R.drawable.friends_title);
    	titleImage.setScaleType(ScaleType.FIT_XY);
    	titleLayout.addView(titleImage);

    	layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
    	LinearLayout titlePad2 = new LinearLayout(getActivity());
    	titlePad2.setLayoutParams(layoutParams);
    	titleLayout.addView(titlePad2);
    	
    	layoutParams = new LinearLayout.LayoutParams(scale(54), scale(54));
    	Button closeButton = new Button(getActivity());
    	closeButton.setLayoutParams(layoutParams);
    	closeButton.setBackgroundResource(R.drawable.btn_friend_list_close);
    	closeButton.setOnClickListener(new CloseClickListener(this));
    	titleLayout.addView(closeButton);
    	
    	// Zero height with weight 1 lets the list fill what the title bar and shadow leave.
    	layoutParams = new LinearLayout.LayoutParams(scale(720), 0,1.0f);
    	ListView friendListView = new ListView(getActivity());
    	friendListView.setLayoutParams(layoutParams);
    	friendListView.setCacheColorHint(Color.TRANSPARENT);
    	friendListView.setDividerHeight(0);
    	friendListView.setSelector(new PaintDrawable(Color.TRANSPARENT));
    	friendListView.setBackgroundColor(0xFFF2F2F2);
    	mainLayout.addView(friendListView);
    	
    	LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
    	// The adapter holds friends by reference, so later changes show after
    	// notifyDataSetChanged; it also gets this dialog and the image loader.
    	friendAdapter = new FriendAdapter(getActivity(), R.layout.model_friend_list, friends, inflater, profileImageLoader, this, null, appState.screenWidth);
    	friendListView.setAdapter(friendAdapter);
    	
        layoutParams = new LinearLayout.LayoutParams(scale(720), scale(16));
        layoutParams.bottomMargin = scale(190);
        
        ImageView listShadow = new ImageView(getActivity());
        listShadow.setBackgroundResource(R.drawable.friends_popup_bottom);
        listShadow.setLayoutParams(layoutParams);
        listShadow.setScaleType(ScaleType.FIT_XY);
        mainLayout.addView(listShadow);
    	
    	
    	friends.clear();
    	friendAdapter.notifyDataSetChanged();

    	loadFriendList();
    	
    	return dialog;
    }

	// event capture

	public void onFollowClicked(int pos) {
		// The event is chosen from the follow state before the reply, so tapping a followed friend
		// logs unfollow.
		followFriend(friends.get(pos).getRowId());
		if (friends.get(pos).isFollowing()) StudyActivity.logEventWithValue(StudyActivity.manageNetworkPage, "friend_list", "unfollow");
		else StudyActivity.logEventWithValue(StudyActivity.manageNetworkPage, "friend_list", "follow");
	}
	
	public void onTalkClicked(int pos) {

		// Created lazily and kept in shared state, so the same talk dialog is reused.
		if (appState.talkDialog == null) appState.talkDialog = new TalkDialog();

		appState.talkUserId = friends.get(pos).getRowId();
		appState.talkUserPicture = friends.get(pos).getPicture();
		appState.talkUserName = friends.get(pos).getName();

		appState.talkDialog.show(getFragmentManager(), "Talk Dialog");
		
		StudyActivity.logEventWithValue(StudyActivity.manageNetworkPage, "friend_list", "talk");
    }
	
	public void onProfileClicked(int pos) {
		// Passes the friend's row id, the constant 1 and today's date to profileFragment, then
		// closes; profileFragment must be set first.
		profileFragment.loadProfile(friends.get(pos).getRowId(), 1, getToday());
		dismiss();
    }

	// navigation

	@Override
	public void onPause() {
		super.onPause();
		
        if (profileImageLoader != null) {
                // Pauses loader work and flushes its cache while the dialog is not in front;
                // onResume unpauses it.
                profileImageLoader.setPauseWork(true);
                profileImageLoader.flushCache();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		
        if (profileImageLoader != null) {
                profileImageLoader.setPauseWork(false);
        }
	}

	@Override
	public void onStop()  {
        // Closing and nulling the loader makes the next onCreateDialog build a fresh one through
        // initProfileImage.
        if (profileImageLoader != null) {
                profileImageLoader.closeCache();
        }
        profileImageLoader = null;
		super.onStop();
	}

}
