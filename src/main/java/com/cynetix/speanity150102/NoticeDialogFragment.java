/*
 * Shows the user's notices in a dialog built in code and sized from a 720-wide design.
 * onCreateDialog builds the layout, binds a NoticeAdapter to the notices list and asks the server
 * for the list. listHandler later refills that list from the JSON reply and refreshes the adapter.
 * Tapping a notice opens a talk, reloads a profile or scrolls the parent, then deletes that notice
 * on the server, lowers the parent's count and closes. One request client serves both calls, and
 * each call waits until the previous request has finished.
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cynetix.speanity150102.adapter.Notice;
import com.cynetix.speanity150102.adapter.NoticeAdapter;
import com.cynetix.speanity150102.bitmap.ImageCacheParams;
import com.cynetix.speanity150102.bitmap.ImageLoader;
import com.cynetix.speanity150102.net.AppState;
import com.cynetix.speanity150102.net.HttpRequest;
import com.cynetix.speanity150102.net.Tracer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class NoticeDialogFragment extends DialogFragment {

	private LinearLayout mainLayout;
	private LinearLayout.LayoutParams layoutParams;

	/**
	 * Created in onCreateDialog and used by listHandler. loadNotices is called at the end of
	 * onCreateDialog, so the adapter exists before any reply.
	 */
	NoticeAdapter adapter;
	
	// Shared data across activities
	AppState appData = AppState.getInstance();
	
	// A reference to the parent fragment
	private ProfileFragment listener;
	
	private ImageLoader imageLoader;

	// List of notices
	ArrayList notices = new ArrayList();
	
	/**
	 * Shared by the list load and deletes. Callers wait on isRunning before reusing it, because
	 * setUrl and clearParams change its state.
	 */
	private HttpRequest requestClient = new HttpRequest();

	/**
	 * Called when the list request finishes. It closes the shared progress dialog whether or not
	 * the request succeeded.
	 */
	private Handler listHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (appData.progressDialog.isShowing()) {
				appData.progressDialog.cancel();
			}
			
			// On failure nothing else happens, so the previous list stays on screen.
			boolean result = msg.getData().getBoolean("result");
			if (result) {
				String data = msg.getData().getString("data");
				Tracer.traceStep("datadata" + data);
				// The list is cleared before parsing, so a JSON error partway keeps only the
				// notices read before it. The adapter is refreshed either way.
				notices.clear();
				try {
					String user_name, user_img, date, notice_id, user_id;
					int type;
					String contents_id;
					
					JSONArray jsonArr = new JSONArray(data);
					
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject json_notice = jsonArr.getJSONObject(i);
						user_id = json_notice.getString("user_id");
						user_name = json_notice.getString("user_name");
						user_img = json_notice.getString("user_img");
						date = json_notice.getString("date");
						// type selects the tap action in onNoticeClicked: 0 opens a talk, 1
						// reloads a profile, and any other value scrolls the parent.
						type = json_notice.getInt("type");
						notice_id = json_notice.getString("id");
						contents_id = json_notice.getString("contents_id");
						
						Notice notice = new Notice(notice_id, type, date, user_id, user_name, user_img, contents_id);
						notices.add(notice);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Put a blank handler
	 */
	private Handler emptyHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
		}
	};


	// The system recreates the fragment with this; the profile comes back as its target fragment.
	public NoticeDialogFragment() {
	}

	public NoticeDialogFragment(ProfileFragment profileFragment) {
		setTargetFragment(profileFragment, 0);
	}
	
	

	/**
	 * Delete the notice from the data server
	 * @param id
	 */
	private void deleteNotice(String id) {
		
		// Wait until the previous network operation is ended.
		while (requestClient.isRunning());
		
		// Reached only after the previous request has ended. The url and params are both reset
		// here, so nothing from the list request carries over.
		requestClient.setUrl("http://lessons.example/app/speanity/", "new/", "notice_delete.php");
		requestClient.clearParams();
		requestClient.addParam("notice_id", id);
		requestClient.addParam("key", "YOUR_SERVICE_KEY");
		// The reply goes to emptyHandler and the local list is not changed, since the dialog
		// closes right after.
		requestClient.requestString("utf-8", "POST", emptyHandler);
	}
	
	/**
	 * Convert a size to the screen-specific size.
	 * @param org original size in this design
	 * @return	return the converted size
	 */
	private int scaleToScreen(int org) {
		// Scales a size laid out for a 720-wide design to the current width, e.g. 100 with
		// screenWidth 1080 gives 150. The multiply comes first so integer division does not round
		// small sizes to zero.
		return appData.screenWidth * org / 720;
	}
    
	/**
	 * Load all messages from the server
	 */
	private void loadNotices() {

		
		// Wait until the previous network operation is ended.
		while (requestClient.isRunning());
		
		requestClient.setUrl("http://lessons.example/app/speanity/", "new/", "noticeList.php");
		requestClient.clearParams();
		// The server selects notices by the current user's id from the shared app state.
		requestClient.addParam("myid", appData.userId);
		requestClient.addParam("key", "YOUR_SERVICE_KEY");
		// The reply arrives in listHandler, which fills notices and refreshes the adapter.
		requestClient.requestString("utf-8", "POST", listHandler);


	}
    
	/**
	 * Creates the loader for profile pictures 100 design units square, with a cache under its own
	 * name. onCreateDialog calls it before building the adapter, which needs it.
	 */
	private void initImageLoader() {

		// Initialize the bitmap loader

		if (imageLoader == null) {
			imageLoader = new ImageLoader(getActivity(), 
					scaleToScreen(100), scaleToScreen(100));

			// The image loader is made once and kept until onDestroyView releases it and sets it to null.
			imageLoader.addImageCache(getActivity().getSupportFragmentManager(), new ImageCacheParams(getActivity(), "user_profile_img"));

			// Pictures appear at once, without fading.
			imageLoader.setImageFadeIn(false);
		}
	}
	
	/**
	 * Builds the whole dialog in code: a title bar with the title between two weighted spacers and
	 * a close button, a list that takes the remaining height, and a bottom shadow. It then starts
	 * loading notices. The listener is read from the target fragment first, because
	 * onNoticeClicked uses it.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create the Dialog here
		listener = (ProfileFragment) getTargetFragment();
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_CustomProgressTheme);  
		dialog.setContentView(R.layout.dialog_notice); 
		
		// Initialize the bitmap loader
		initImageLoader();

		
		
		// The outer layout is 720 by 1200 design units, e.g. 1080 by 1800 pixels on a 1080-wide
		// screen.
		layoutParams = new LinearLayout.LayoutParams(
				scaleToScreen(720),
				scaleToScreen(1200)
				);
		
		mainLayout = (LinearLayout)dialog.findViewById(R.id.dialog_notice_main_layout);
		mainLayout.setLayoutParams(layoutParams);

		
		// layoutParams is reused: each new object is given to one view before the field is
		// replaced.
		layoutParams = new LinearLayout.LayoutParams(
				scaleToScreen(720),
				scaleToScreen(94)
				);
				
		LinearLayout topLayout = new LinearLayout(getActivity());
		topLayout.setLayoutParams(layoutParams);
		topLayout.setBackgroundResource(R.drawable.notice_toptitle_bg);
		topLayout.setPadding(scaleToScreen(20), 0, scaleToScreen(20), 0);
		topLayout.setGravity(Gravity.CENTER_VERTICAL);
		mainLayout.addView(topLayout);
		
		
		// Zero width with weight 1 on both spacers splits the spare title-bar width evenly around
		// the title, within the width left beside the close button.
		layoutParams = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.MATCH_PARENT,
				1);

		LinearLayout centreDummy = new LinearLayout(getActivity());
		centreDummy.setLayoutParams(layoutParams);
		topLayout.addView(centreDummy);
		
		
		
		layoutParams = new LinearLayout.LayoutParams(
				scaleToScreen(115),
				scaleToScreen(33)
				);
				
		ImageView titleImage = new ImageView(getActivity());
		titleImage.setLayoutParams(layoutParams);
		titleImage.setImageResource(R.drawable.notice_title);
		titleImage.setScaleType(ImageView.ScaleType.FIT_XY);
		topLayout.addView(titleImage);
		
		


		layoutParams = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.MATCH_PARENT,
				1);

		LinearLayout btnDummy = new LinearLayout(getActivity());
		btnDummy.setLayoutParams(layoutParams);
		topLayout.addView(btnDummy);




		
		layoutParams = new LinearLayout.LayoutParams(
				scaleToScreen(54),
				scaleToScreen(54)
				);
				
		Button btnClose = new Button(getActivity());
		btnClose.setLayoutParams(layoutParams);
		btnClose.setBackgroundResource(R.drawable.btn_friend_list_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					NoticeDialogFragment.this.dismiss();
			}
		});
		topLayout.addView(btnClose);
		
		
		
		
		
		// Zero height with weight 1 lets the list take whatever height the title bar and bottom
		// shadow leave.
		layoutParams = new LinearLayout.LayoutParams(
				scaleToScreen(720),
				0,
				1);
		
		ListView mainList = new ListView(getActivity());
		mainList.setLayoutParams(layoutParams);
		mainList.setCacheColorHint(Color.TRANSPARENT);
		mainList.setDividerHeight(0);
		mainList.setBackgroundColor(0xfff2f2f2);
		
		// A transparent selector and cache hint keep rows from showing a coloured highlight or
		// dark fill when tapped or scrolled.
		mainList.setSelector(new PaintDrawable(Color.TRANSPARENT));

		mainLayout.addView(mainList);

		

			 
		LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Shares the notices list and the image loader with this fragment, and gets the screen
		// width for its own sizing.
		adapter = new NoticeAdapter(getActivity(), R.layout.model_friend_list, 
				notices, mInflater, imageLoader, this, appData.screenWidth);

		mainList.setAdapter(adapter);


		
		layoutParams = new LinearLayout.LayoutParams(
				scaleToScreen(720),
				scaleToScreen(16)
				);
		// The margin is taken from the 1200-unit height before the list's weighted height is
		// worked out.
		layoutParams.bottomMargin = scaleToScreen(190);

		ImageView bottomShadow = new ImageView(getActivity());
		bottomShadow.setBackgroundResource(R.drawable.friends_popup_bottom);
		bottomShadow.setLayoutParams(layoutParams);
		bottomShadow.setScaleType(ImageView.ScaleType.FIT_XY);
		mainLayout.addView(bottomShadow);

		// Called last, so the adapter exists before listHandler can use it.
		loadNotices();
		
		return dialog;
    }
    
    
    /**
     * Reads the tapped notice by list position, so pos must be within notices. Type 0 stores the
     * sender in shared app state and shows the single shared talk dialog, created on first use.
     * Type 1 selects the user and reloads the parent profile. Every branch then deletes the notice
     * on the server and lowers the parent's count before closing.
     */
    public void onNoticeClicked(int pos) {
    	int type = ((Notice)notices.get(pos)).getType();
    	String messageType = ((Notice)notices.get(pos)).getMessageType();
    	
    	if (type == 0) {
    		appData.talkUserId = ((Notice)notices.get(pos)).getUserId();
    		appData.talkUserPicture = ((Notice)notices.get(pos)).getPicture();
    		appData.talkUserName = ((Notice)notices.get(pos)).getUserName();
    		
    		
        	if (appData.talkDialog == null) {
        		appData.talkDialog = new TalkDialog();
        	}
            appData.talkDialog.show(getFragmentManager(), "Talk Dialog");
    	} else if (type == 1) {
    		appData.selectedUserId = ((Notice)notices.get(pos)).getUserId();
    		
			// Reload the profile
			listener.reloadProfile();
    	} else {
    		if (listener != null) {
	            listener.scrollToItem(messageType);
    		}
    	}

		// deleteNotice first waits for any request still running on the shared client.
		deleteNotice(((Notice)notices.get(pos)).getId());

        // decrease the number of notices
		listener.decrementNotice();
		
        dismiss();
    }

	/**
	 * Stops the loader's background work and writes its cache out while the dialog is hidden.
	 * onResume lets work go on.
	 */
	@Override  
	public void onPause() {  
	    super.onPause();  
	
	    if (imageLoader != null) {
	    	imageLoader.setPauseWork(true);

	    	imageLoader.flushCache();
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (imageLoader != null) {
			imageLoader.setPauseWork(false);
		}
	}
	


	/**
	 * Closes the cache and drops the loader before the view goes, so the next onCreateDialog
	 * builds a fresh one through initImageLoader.
	 */
	@Override  
	public void onDestroyView() {  
	
	    if (imageLoader != null) {
	    	imageLoader.closeCache();
	    }
	    imageLoader = null;
	    
	    super.onDestroyView();  
	}
	
}
