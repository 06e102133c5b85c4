/*
 * Shows up to 100 recommended users from the server in a scrolling list, and lets the user follow
 * them, open their page or start a talk. onCreateView builds the image loader, then setupList
 * creates a ListView over a FriendAdapter bound to the friends list and calls loadRecommended. Its
 * reply reaches listHandler, which refills that list and refreshes the adapter. A follow tap goes
 * through toggleFollow and requestFollow, and that reply reaches reloadHandler, which fetches the
 * whole list again so follow states come from the server.
 */
package com.cynetix.speanity150102;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cynetix.speanity150102.adapter.Friend;
import com.cynetix.speanity150102.adapter.FriendAdapter;
import com.cynetix.speanity150102.bitmap.ImageCacheParams;
import com.cynetix.speanity150102.bitmap.ImageLoader;
import com.cynetix.speanity150102.net.AppState;
import com.cynetix.speanity150102.net.HttpRequest;
import com.cynetix.speanity150102.net.Tracer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class RecommendedListFragment extends Fragment{
	private LinearLayout listContainer;
	private LinearLayout.LayoutParams listParams;
	private HttpRequest request;
	AppState appState = AppState.getInstance();
	/**
	 * The same list object is handed to FriendAdapter, so it is cleared and refilled in place
	 * rather than replaced.
	 */
	ArrayList friends = new ArrayList();
	private ImageLoader imageLoader;
	FriendAdapter adapter;

	public RecommendedListFragment() {
		request = new HttpRequest();
	}

	/**
	 * Expects a bundle with a boolean "result" and, when it is true, a JSON array string under
	 * "data"; a false result leaves the list unchanged but still cancels the progress dialog.
	 */
	public Handler listHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (appState.progressDialog.isShowing()) {
				appState.progressDialog.cancel();
			}

			if (msg.getData().getBoolean("result")) {
				String resultData = msg.getData().getString("data");
				Tracer.traceStep("asdfasdfasdf2" + resultData);
				// Cleared before parsing, so a JSON error midway keeps only the entries read
				// before it, and the adapter is still notified below.
				friends.clear();
				JSONArray friendArray;
				try {
					friendArray = new JSONArray(resultData);
					for(int i = 0; i < friendArray.length(); i++){
				        JSONObject object = friendArray.getJSONObject(i);
						String rowId = object.getString("rowid");
						String name = object.getString("name");
						String picture = object.getString("picture");
						String genderText = object.getString("gender");
						String nation = object.getString("nation");
						String isFollow = object.getString("isFollow");
						String intro = object.getString("intro");
						boolean isOnline = object.getBoolean("isOnline");
						int level = object.getInt("level");
						String userId = object.getString("id");

						// Empty text gives -1, "male" gives 0 and any other text, such as
						// "female", gives 1; FriendAdapter reads 0 as male, below zero as no
						// gender and the rest as female.
						int gender = -1;
						if(genderText.equals("")){
							gender = -1;
						} else if(genderText.equals("male")){
							gender = 0;
						} else {
							gender = 1;
						}
						boolean following = false;
						
						if(isFollow.equals("true")){
							following = true;
						}
						
						Friend f = new Friend(rowId, name, picture, isOnline, following, intro, level, gender, nation);
						f.setUserId(userId);
						friends.add(f);
						
						// Checked after adding, so the list stops at exactly 100 entries.
						if(friends.size() >= 100){
							break;
						}
					};
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				adapter.notifyDataSetChanged();
			}
		}
	};

	public Handler reloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			loadRecommended();
		}
	};

	private void setupList() {
		listParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		listContainer.setLayoutParams(listParams);

		listParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		// For example, a 1080 px screen at density 3 gives 22 + 120 = 142 px.
		listParams.topMargin = this.scaleToScreen(15) + dpToPx(40);

		ListView listView = new ListView(getActivity());
		listView.setLayoutParams(listParams);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDividerHeight(0);
		
		listView.setSelector(new PaintDrawable(Color.TRANSPARENT));
		listContainer.addView(listView);

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Passing null as the listener makes FriendAdapter send taps to this fragment and hide the
		// talk button; imageLoader must already exist, which onCreateView ensures.
		adapter = new FriendAdapter(getActivity(), R.layout.model_friend_list,
				friends, inflater, imageLoader, null, this, appState.screenWidth);
		listView.setAdapter(adapter);
		
		loadRecommended();
	}

	/**
	 * Shows the progress dialog, which listHandler cancels once the reload that follows this
	 * request returns.
	 */
	private void requestFollow(String target) {
		appState.progressDialog.show();
		// A previous request still running keeps its own HttpRequest; this one takes a new one, so
		// the running request's URL, params and handler are not replaced.
		if (request.isRunning()) request = new HttpRequest();
		request.setUrl("http://app-server.example/app/speanity/", "new/",
				"follow.php");
		request.clearParams();
		request.addParam("myid", appState.userId);
		request.addParam("friendid", target);
		request.addParam("key", "YOUR_API_KEY");
		request.requestString("utf-8", "POST", reloadHandler);
	}

	/**
	 * Posts the user id to recommend.php with listHandler as the reply target; it reuses the one
	 * request object, so it must not change it while a call is in flight.
	 */
	final void loadRecommended() {
		Tracer.traceStep("asdfasdfasdf1");
		// Wait until the previous request has finished
		while (request.isRunning()) {
		}
		
		request.setUrl("http://app-server.example/app/speanity/", "new/",
				"recommend.php");
		request.clearParams();
		request.addParam("myId", appState.userId);
		request.addParam("key", "YOUR_API_KEY");
		request.requestString("utf-8", "POST", listHandler);
	}

	/**
	 * Adds 0.5 before truncating so the result rounds; 40 dp at density 1.5 gives 60.5, so 60 px.
	 */
	private int dpToPx(int dp) {
		return (int) (dp
				* getResources().getDisplayMetrics().density + 0.5f);
	}

	// Scales a size given for a 720 px wide screen, never growing it
	private int scaleClamped(int source) {
		// For source 150, a 480 px screen gives 100, which is returned, while a 1080 px screen
		// gives 225, so 150 is kept.
		int scaledValue = appState.screenWidth * source / 720;
		if (source >= scaledValue) {
			return scaledValue;
		} else {
			return source;
		}
	}

	// Scales a size given for a 720 px wide screen, keeping it when the result is zero
	 private int scaleToScreen(int source) {
	 // Integer division gives zero for small sources, as with 1 on a 480 px screen (480 / 720 =
	 // 0), and then 1 is returned unscaled.
	 return (appState.screenWidth * source / 720 != 0) ? (appState.screenWidth
	 * source / 720) : source;
	 }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		listContainer = new LinearLayout(getActivity());
		ImageCacheParams cacheParams = new ImageCacheParams(getActivity(),
				"user_profile_img");
		cacheParams.setMemCacheSizePercent(0.1f);
		// Decode size is 150 px, scaled down on screens narrower than 720 px but never up.
		imageLoader = new ImageLoader(getActivity(), scaleClamped(150),
				scaleClamped(150));
		imageLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
		imageLoader.setImageFadeIn(false);

		StudyActivity.logEvent(StudyActivity.talkRecommendedPage, "list");
		setupList();
		return listContainer;
	}

	/**
	 * The same follow request is sent either way; only the logged event differs, and it is chosen
	 * from the follow state before the reload.
	 */
	public void toggleFollow(int which) {
		requestFollow(((Friend) friends.get(which)).getRowId());
		if(((Friend) friends.get(which)).isFollowing()){
			StudyActivity.logEvent(StudyActivity.talkRecommendedPage, "unfollow");
		} else {
			StudyActivity.logEvent(StudyActivity.talkRecommendedPage, "follow");
		}
	}
	
	/**
	 * Creates the shared TalkDialog on first use and stores the entry's row id, picture and name
	 * in AppState before showing it.
	 */
	public void showTalkDialog(int which) {
		if(appState.talkDialog == null) {
			appState.talkDialog = new TalkDialog();
		}
		appState.talkUserId = ((Friend) friends.get(which)).getRowId();
		appState.talkUserPicture = ((Friend) friends.get(which)).getPicture();
		appState.talkUserName = ((Friend) friends.get(which)).getName();
		appState.talkDialog.show(getFragmentManager(), "Talk Dialog");
	}
	
	/**
	 * Uses the "id" field, which defaults to empty; for a non-empty id it stores the target in
	 * AppState and switches the StudyActivity host to tab 1.
	 */
	public void openFriendPage(int which) {
		String userName = ((Friend) friends.get(which)).getUserId();
		if(!userName.equals("")){
	        appState.selectedUserId = userName;
			((StudyActivity) getActivity()).setTab(1);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (imageLoader != null) {
			imageLoader.setExitTasksEarly(true);
			imageLoader.flushCache();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (imageLoader != null) {
			imageLoader.setExitTasksEarly(false);
		}
	}

	@Override
	public void onDestroyView() {
		if (imageLoader != null) {
			imageLoader.closeCache();
		}
		// Cleared after closing so onPause and onResume skip the loader once its view is gone.
		imageLoader = null;
		super.onDestroyView();
	}
}
