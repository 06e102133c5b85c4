/*
 * Shows the friends the user has a talk history with, and opens a talk dialog for the one tapped.
 * onCreateView builds a root layout, an image loader and a ListView whose adapter wraps the shared
 * friends list. Each onResume posts a talk-list request, and responseHandler rebuilds friends from
 * the JSON reply and refreshes the adapter. A tap copies that friend's id, picture and name into
 * the shared AppState before showing the dialog. onStop closes the image cache and drops the
 * loader, which only onCreateView recreates.
 */
package com.cynetix.speanity150102;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cynetix.speanity150102.adapter.FriendItem;
import com.cynetix.speanity150102.adapter.FriendListAdapter;
import com.cynetix.speanity150102.bitmap.ImageCacheParams;
import com.cynetix.speanity150102.bitmap.ImageLoader;
import com.cynetix.speanity150102.net.AppState;
import com.cynetix.speanity150102.net.HttpRequest;
import com.cynetix.speanity150102.net.Tracer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class FriendListFragment extends Fragment {
	private AppState appState = AppState.getInstance();
	FriendListAdapter friendAdapter;
	private ImageLoader imageLoader;
	private LinearLayout.LayoutParams listParams;
	private LinearLayout rootLayout;
	ArrayList friends = new ArrayList();
	private HttpRequest httpRequest = new HttpRequest();
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this fragment.
	 * Replies arrive as messages whose bundle holds a boolean "result" and a string "data".
	 */
	private Handler responseHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.getData().getBoolean("result")) {
				String data = msg.getData().getString("data");					
								
				Tracer.trace(data);
				try {
					JSONArray arr = new JSONArray(data);
					
					// Cleared before parsing, so a JSONException partway through leaves only the
					// entries added so far, and those are shown.
					friends.clear();
					for (int i = 0; i < arr.length(); i++)
					{
						JSONObject tmp = arr.getJSONObject(i);
						
						String id = tmp.getString("user_id");						
						String name = tmp.getString("user_name");
						String img = tmp.getString("user_img");
						String date = null;
						String contents = null;
						int type = 0;

						// Friends without any talk history are not listed
						if (!tmp.isNull("date"))
						{
							date = tmp.getString("date");	
							contents = tmp.getString("contents");							
							type = tmp.getInt("type");
						} 
						else
						{
							continue;
						}
						
						// Type 1 and type 2 replace the text with localized labels, and any other
						// type keeps the raw contents.
						if (type == 1)
							contents = getActivity().getString(R.string.talk_list_voice);
						else if (type == 2)
							contents = getActivity().getString(R.string.talk_list_img);
						
						FriendItem item = new FriendItem(id, name, img, date, contents);
						
						friends.add(item);
					}					
					

				} catch(JSONException e) {
					e.printStackTrace();
				}
			} 
			
			// Runs even when result is false or parsing failed, so the list always redraws from
			// whatever friends now holds.
			friendAdapter.notifyDataSetChanged();
		}
	};
	
	
	private void initListView() {
		listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		this.rootLayout.setLayoutParams(this.listParams);
		// A fresh params object for the list, so its top margin does not alter the root layout's
		// params set above.
		this.listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// For example, screen width 1080 gives scaleToScreen(15) = 22, and density 2.0 gives
		// dpToPx(40) = 80, so the margin is 102 px.
		this.listParams.topMargin = (scaleToScreen(15) + dpToPx(40));
		ListView listView = new ListView(getActivity());
		listView.setLayoutParams(this.listParams);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDividerHeight(0);
		listView.setSelector(new PaintDrawable(Color.TRANSPARENT));
		this.rootLayout.addView(listView);
		LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The adapter shares the same friends list, which responseHandler changes in place and
		// then reports through notifyDataSetChanged.
		this.friendAdapter = new FriendListAdapter(getActivity(), R.layout.model_friend_list, friends, vi, imageLoader, this, appState.screenWidth);
		listView.setAdapter(this.friendAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				openTalkDialog(position);
			}
		});
	}
	
	private int dpToPx(int dp) {
		 DisplayMetrics displayMetrics =
				getResources().getDisplayMetrics();
		 // Adding 0.5 before truncation rounds to the nearest pixel: 41 dp at density 1.5 is 61.5,
		 // plus 0.5 gives 62.
		 return (int)(dp * displayMetrics.density + .5f);
	}		
	
	private void requestTalkList() {		
		while (httpRequest.isRunning());
		this.httpRequest.setUrl("http://app-server.example/app/talk/", "new/", "talking.php?tr=200");
		this.httpRequest.clearParams();
		this.httpRequest.addParam("myId", appState.userId);
		this.httpRequest.addParam("key", "YOUR_API_KEY");
		this.httpRequest.requestString("utf-8", "POST", this.responseHandler);
	}
	
	// Scales a value from a 720 base, never exceeding the original value
	private int fitToScreen(int value) {
		// Integer division: width 480 with value 150 gives 100, which is kept, while width 1080
		// gives 225, so 150 is returned.
		int scaled = this.appState.screenWidth * value / 720;
		if (value >= scaled)
			value = scaled;
		return value;
	}
	
	// Scales a value from a 720 base, keeping the original when the result is 0
	private int scaleToScreen(int value) {
		// Width 480 with value 1 gives 0, so 1 is returned instead.
		int scaled = this.appState.screenWidth * value / 720;
		if (scaled != 0)
			value = scaled;
		return value;
	}
	
	public void openTalkDialog(int index) {		
		// Position maps straight into friends because the adapter shows that list in the same
		// order.
		appState.talkUserId = ((FriendItem)this.friends.get(index)).getUserId();
		appState.talkUserPicture = ((FriendItem)this.friends.get(index)).getPicture();
		appState.talkUserName = ((FriendItem)this.friends.get(index)).getName();		
		// A single TalkDialog is kept in AppState and reused on later taps.
		if (appState.talkDialog == null) {
			appState.talkDialog = new TalkDialog();
		}
		appState.talkDialog.show(getFragmentManager(), "Talk Dialog");
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootLayout = new LinearLayout(getActivity());			
		
		ImageCacheParams cacheParams = new ImageCacheParams(getActivity(), "user_profile_img");
		cacheParams.setMemCacheSizePercent(0.1f);
		// Decoded profile images are capped at 150 px per side, and less on screens narrower than
		// 720.
		this.imageLoader = new ImageLoader(getActivity(), this.fitToScreen(150), this.fitToScreen(150));
		this.imageLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
		this.imageLoader.setImageFadeIn(false);
		StudyActivity.logEvent(StudyActivity.talkHistoryPage, "list");
		initListView();
		return rootLayout;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StudyActivity.logEvent(StudyActivity.talkHistoryPage, "back");
		if (this.imageLoader != null) {
			// Loading is paused while the fragment is not in front, and resumes in onResume.
			this.imageLoader.setPauseWork(true);
			this.imageLoader.flushCache();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (this.imageLoader != null) {
			this.imageLoader.setPauseWork(false);
		}
		// Requested on every resume, including the first after onCreateView, so the list is
		// refetched each time the page returns.
		requestTalkList();
	}
	
	@Override
	public void onStop() {
		if (this.imageLoader != null) {
			this.imageLoader.closeCache();
		}
		// Nulled so the null checks in onPause and onResume skip the closed loader.
		this.imageLoader = null;
		super.onStop();
	}
}
