/*
 * Shows the comments on one piece of content in a dialog, loads them from the graph API in pages
 * of 20, lets the user post a new one, and fills in pictures row by row. onCreateView reads the
 * Position, Id and userId arguments and calls loadComments; CommentsHandler parses the reply into
 * the PostItemView adapter, then runs checkNotices and loadNextImage. Image keys wait in
 * pendingPositions and are fetched one at a time through the shared httpClient, and ImageHandler
 * stores each result and starts the next. Posting a comment or a positive notice state sets
 * shouldNotify, and onDestroyView then reports Position and Id to the parent handler.
 */
package com.cynetix.speanity150102;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;
import com.cynetix.speanity150102.net.AppState;
import com.cynetix.speanity150102.net.HttpRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsFragment extends DialogFragment {
	/**
	 * Reply handlers, created in each constructor and bound to the thread that builds the
	 * fragment; commentsHandler and postHandler take graph replies, while noticeHandler,
	 * likeHandler and imageHandler take httpClient replies.
	 */
	public Handler commentsHandler;
	public Handler postHandler;
	public Handler noticeHandler;
	public Handler replyHandler;
	public Handler likeHandler;
	public Handler imageHandler;
	EditText inputText;
	private ProgressBar loadingBar;
	private int position;
	ListView listView;
	/**
	 * Queue of image keys; the head is the key being loaded or about to be, and only dequeueImage
	 * removes it.
	 */
	ArrayList pendingPositions;
	/**
	 * Image bytes by lookup key; it is created fresh in onCreateView, so it lasts only as long as
	 * the view.
	 */
	HashMap imageCache;
	/**
	 * Paging cursor from the last parsed page; CommentsHandler resets it and beforeCursor to null
	 * when a page request fails.
	 */
	String afterCursor;
	private String beforeCursor;
	/**
	 * True while a fetch for the queue head is outstanding; it keeps loadNextImage from starting a
	 * second one.
	 */
	boolean loadingImage;
	/**
	 * When true, onDestroyView reports Position and Id to parentHandler.
	 */
	boolean shouldNotify;
	private String contentId;
	private Handler parentHandler;
	AppState appState;
	HttpRequest httpClient;
	Dialog progressDialog;
	private String friendId;

	/**
	 * Used when the system recreates the dialog; parentHandler stays null here and onCreateView
	 * looks it up from the parent fragment.
	 */
	public CommentsFragment() {
		this.appState = AppState.getInstance();
		this.httpClient = new HttpRequest();
		this.friendId = "";
		this.commentsHandler = new CommentsHandler();
		this.postHandler = new PostHandler();
		this.noticeHandler = new NoticeHandler();
		this.replyHandler = new ReplyHandler();
		this.likeHandler = new LikeHandler();
		this.imageHandler = new ImageHandler();
	}

	public CommentsFragment(Handler parentHandler) {
		this.appState = AppState.getInstance();
		this.httpClient = new HttpRequest();
		this.friendId = "";
		this.commentsHandler = new CommentsHandler();
		this.postHandler = new PostHandler();
		this.noticeHandler = new NoticeHandler();
		this.replyHandler = new ReplyHandler();
		this.likeHandler = new LikeHandler();
		this.imageHandler = new ImageHandler();
		this.parentHandler = parentHandler;
	}

	// keys below 1000000 are item pictures, keys from 1000000 on are the author's profile picture
	void queueImageLoad(int key) {
		// Duplicates are ignored, and a key is queued only when its row exists and its bytes are
		// still missing; e.g. 1000003 checks profileBytes of row 3, while 3 checks pictureBytes of
		// row 3.
		if(!this.pendingPositions.contains(Integer.valueOf(key))) {
			if(key < 1000000) {
				CommentItem item = (CommentItem)((PostItemView)this.listView.getAdapter()).getItem(key);
				if(item != null && item.pictureBytes == null) {
					this.pendingPositions.add(Integer.valueOf(key));
				}
			} else {
				CommentItem item = (CommentItem)((PostItemView)this.listView.getAdapter()).getItem(key - 1000000);
				if(item != null && item.profileBytes == null) {
					this.pendingPositions.add(Integer.valueOf(key));
				}
			}
		}

	}

	/**
	 * Waits until the shared httpClient is idle, then requests the bytes tagged with the key as
	 * text so ImageHandler can find the row again; e.g. key 1000003 goes out as tag "1000003".
	 */
	private void fetchImage(int key, String url) {
		while(this.httpClient.isRunning()) {
			;
		}

		this.httpClient.setUrl(url, "", "");
		this.httpClient.clearParams();
		this.httpClient.requestBytesTagged("utf-8", "GET", "" + key, this.imageHandler);
	}

	private void setupWriteButton(View view) {
		TextView writeText = (TextView)view.findViewById(R.id.WriteTextView);
		writeText.setOnClickListener(new WriteClickListener());
		writeText.setOnTouchListener(new WriteTouchListener());
	}

	/**
	 * Shows the spinner, then sends the message to the content's comments edge; the first call
	 * passes path and parameters, and the second names postHandler as receiver.
	 */
	private void postComment(String message) {
		this.showLoading();
		Bundle params = new Bundle();
		params.putString("message", message);
		this.appState.graphRequest.request(this.contentId + "/comments", params, 1);
		this.appState.graphRequest.request(this.postHandler, null);
	}

	/**
	 * Waits for httpClient to be free, then posts the comment id, the reply value as text and the
	 * session's access token; likeHandler gets the reply.
	 */
	private void likeComment(String id, int reply) {
		while(this.httpClient.isRunning()) {
			;
		}

		this.httpClient.setUrl("https://app-server.example/app/service/", "community/", "likes.php");
		this.httpClient.clearParams();
		this.httpClient.addParam("id", id);
		this.httpClient.addParam("write_id", "");
		this.httpClient.addParam("likes", "0");
		this.httpClient.addParam("reply", "" + reply);
		this.httpClient.addParam("access_token", this.appState.facebookSession.getAccessToken());
		this.httpClient.addParam("key", "YOUR_API_KEY");
		this.httpClient.requestString("utf-8", "POST", this.likeHandler);
	}

	void loadComments(String after, boolean showProgress) {
		if(showProgress) {
			this.showLoading();
		}

		// With a cursor the field expression pages forward, e.g. after "abc" gives
		// comments.limit(20).summary(true).after(abc).fields(...); with null it starts at the
		// first page.
		String afterPart = after == null ? "" : ".after(" + after + ")";

		Bundle params = new Bundle();
		params.putString("fields", "comments.limit(20).summary(true)" + afterPart
			+ ".fields(message,created_time,from.fields(name,picture.type(normal)))");
		this.appState.graphRequest.request(this.contentId, params, 0);
		// The tag "0" is what CommentsHandler checks before it handles the reply.
		this.appState.graphRequest.request(this.commentsHandler, "0");
	}

	/**
	 * Appends one CommentItem per entry of comments.data and keeps one null row at the end of the
	 * list: the old null row is removed first, and a new one is added only when this page had
	 * entries.
	 */
	private void parseComments(JSONObject result, boolean firstPage) {
		PostItemView adapter = (PostItemView)this.listView.getAdapter();

		try {
			JSONObject comments = result.getJSONObject("comments");
			JSONArray data = comments.getJSONArray("data");
			adapter.remove(null);
			int length = data.length();

			for(int i = 0; i < length; ++i) {
				JSONObject comment = data.getJSONObject(i);
				adapter.add(new CommentItem(this, comment));
			}

			if(length > 0) {
				adapter.add(null);
			}

			// Missing paging data throws after the rows were already added; the catch then drops
			// the trailing null row, so the list ends without it.
			JSONObject cursors = comments.getJSONObject("paging").getJSONObject("cursors");
			this.afterCursor = cursors.getString("after");
			this.beforeCursor = cursors.getString("before");
		} catch (Exception e) {
			e.printStackTrace();
			adapter.remove(null);
		}

	}

	/**
	 * Swaps "_s.jpg" for "_b.jpg" wherever it occurs; URLs without it come back unchanged.
	 */
	final String toHighResUrl(String url) {
		return url.replace("_s.jpg", "_b.jpg");
	}

	/**
	 * Parses a timestamp of the form year-month-dayThh:mm:ss and returns relative wording when it
	 * falls in the current month or later, and a dotted date otherwise.
	 */
	final String formatTime(String time, boolean withClock) {
		// getRawOffset is in milliseconds and leaves out daylight saving, so a +9 h zone yields 9
		// after integer division.
		int offsetHours = TimeZone.getDefault().getRawOffset() / 3600000;
		Calendar now = Calendar.getInstance();
		// shift the local time back by the zone offset to compare with the timestamp
		now.add(Calendar.HOUR, -offsetHours);
		int nowYear = now.get(Calendar.YEAR);
		int nowMonth = now.get(Calendar.MONTH) + 1;
		int nowDay = now.get(Calendar.DAY_OF_MONTH);
		int nowHour = now.get(Calendar.HOUR_OF_DAY);
		int nowMinute = now.get(Calendar.MINUTE);
		int nowSecond = now.get(Calendar.SECOND);
		String[] parts = time.split("T");
		String[] dateParts = parts[0].split("-");
		// Only the first eight characters after T, hh:mm:ss, are read, so any fraction or zone
		// suffix is ignored.
		String[] clockParts = parts[1].substring(0, 8).split(":");
		int year = Integer.parseInt(dateParts[0]);
		int month = Integer.parseInt(dateParts[1]);
		int day = Integer.parseInt(dateParts[2]);
		int hour = Integer.parseInt(clockParts[0]);
		int minute = Integer.parseInt(clockParts[1]);
		int second = Integer.parseInt(clockParts[2]);
		String result;
		// Passes when the timestamp's year and month are not before now's; elapsed then needs only
		// the day-of-month and clock fields.
		if(year >= nowYear && (year != nowYear || month >= nowMonth)) {
			// E.g. on the same day, 10:00:00 to 11:01:40 gives 3700 seconds, shown as "1 hour
			// ago"; 7300 seconds would give "2 hours ago".
			int elapsed = 86400 * nowDay + nowHour * 3600 + nowMinute * 60 + nowSecond
				- (86400 * day + hour * 3600 + minute * 60 + second);
			// The Korean locale gets Korean suffixes with no plural forms; every other locale gets
			// English, with singular wording for 1 hour and 1 day.
			if(this.appState.locale.equals(Locale.KOREA)) {
				if(elapsed < 60) {
					result = elapsed + "초 전";
				} else if(elapsed < 3600) {
					result = (elapsed / 60) + "분 전";
				} else if(elapsed < 86400) {
					result = (elapsed / 3600) + "시간 전";
				} else {
					result = (elapsed / 86400) + "일 전";
				}
			} else if(elapsed < 60) {
				result = elapsed + " sec ago";
			} else if(elapsed < 3600) {
				result = (elapsed / 60) + " min ago";
			} else if(elapsed < 86400) {
				int hours = elapsed / 3600;
				if(hours > 1) {
					result = hours + " hours ago";
				} else {
					result = hours + " hour ago";
				}
			} else {
				int days = elapsed / 86400;
				if(days > 1) {
					result = days + " days ago";
				} else {
					result = days + " day ago";
				}
			}
		} else if(withClock) {
			// Hour and minute are padded to two digits but month and day are not; e.g. hour 7 and
			// minute 5 give 07:05.
			result = year + "." + month + "." + day + " " + (hour < 10 ? "0" + hour : "" + hour) + ":"
				+ (minute < 10 ? "0" + minute : "" + minute);
		} else {
			result = year + "." + month + "." + day;
		}

		return result;
	}

	/**
	 * Builds a dim-behind dialog with a transparent window around the progress layout; touches
	 * outside do not cancel it.
	 */
	private void createProgressDialog() {
		this.progressDialog = new Dialog(this.getActivity());
		Window window = this.progressDialog.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.progressDialog.setContentView(R.layout.progress);
		this.progressDialog.setCanceledOnTouchOutside(false);
	}

	private void showLoading() {
		this.loadingBar.setVisibility(View.VISIBLE);
	}

	final void hideLoading() {
		this.loadingBar.setVisibility(View.GONE);
	}

	/**
	 * Works on the queue head until it must wait for the network. A cached image is applied and
	 * dequeued and the loop goes on; a cache miss starts one fetch and stops. A head whose row is
	 * null stops the loop without being removed, and a JSON error drops the head and continues.
	 */
	final void loadNextImage() {
		boolean keepGoing = true;

		while(keepGoing) {

			try {
				if(!this.loadingImage && this.pendingPositions.size() > 0) {
					int key = ((Integer)this.pendingPositions.get(0)).intValue();
					PostItemView adapter = (PostItemView)this.listView.getAdapter();
					if(key < 1000000) {
						CommentItem item = (CommentItem)adapter.getItem(key);
						if(item != null) {
							String url = this.toHighResUrl(item.data.getString("full_picture"));
							byte[] bytes = (byte[])this.imageCache.get(url);
							if(bytes == null) {
								this.loadingImage = true;
								this.fetchImage(key, url);
								keepGoing = false;
								continue;
							}

							item.pictureBytes = bytes;
							adapter.notifyDataSetChanged();
							keepGoing = this.dequeueImage();
							continue;
						}
					} else {
						CommentItem item = (CommentItem)adapter.getItem(key - 1000000);
						if(item != null) {
							String url = this.toHighResUrl(item.data.getJSONObject("from").getJSONObject("picture")
								.getJSONObject("data").getString("url"));
							byte[] bytes = (byte[])this.imageCache.get(url);
							if(bytes == null) {
								this.loadingImage = true;
								this.fetchImage(key, url);
								keepGoing = false;
								continue;
							}

							item.profileBytes = bytes;
							adapter.notifyDataSetChanged();
							keepGoing = this.dequeueImage();
							continue;
						}
					}
				}

				keepGoing = false;
			} catch (Exception e) {
				e.printStackTrace();
				keepGoing = this.dequeueImage();
			}
		}

	}

	/**
	 * Drops the head and clears loadingImage; it returns false on an empty queue, which ends
	 * loadNextImage's loop.
	 */
	private boolean dequeueImage() {
		boolean removed = false;
		if(this.pendingPositions.size() > 0) {
			this.loadingImage = false;
			this.pendingPositions.remove(0);
			removed = true;
		}

		return removed;
	}

	/**
	 * Waits for httpClient, then posts the user id, friend id and content id; NoticeHandler reads
	 * the reply.
	 */
	final void checkNotices() {
		while(this.httpClient.isRunning()) {
			;
		}

		this.httpClient.setUrl("https://app-server.example/app/service/", "new/", "commentnotice.php");
		this.httpClient.clearParams();
		this.httpClient.addParam("myid", this.appState.userId);
		this.httpClient.addParam("friend_facebook_id", this.friendId);
		this.httpClient.addParam("contents_id", this.contentId);
		this.httpClient.addParam("key", "YOUR_API_KEY");
		this.httpClient.requestString("utf-8", "POST", this.noticeHandler);
	}

	/**
	 * Needs parentHandler, which comes either from the constructor or from the lookup in
	 * onCreateView.
	 */
	public void notifyParent() {
		Message message = this.parentHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putInt("Position", this.position);
		data.putString("Id", this.contentId);
		message.setData(data);
		this.parentHandler.sendMessage(message);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Clears the dialog window's background so that only the inflated layout shows.
		this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// State is reset each time the view is created, so paging, cache and queue start empty.
		this.createProgressDialog();
		View view = inflater.inflate(R.layout.comments, null);
		this.pendingPositions = new ArrayList();
		this.imageCache = new HashMap();
		this.loadingImage = false;
		this.afterCursor = null;
		this.beforeCursor = null;
		this.shouldNotify = false;
		this.loadingBar = (ProgressBar)view.findViewById(R.id.LoadingProgressBar);
		this.listView = (ListView)view.findViewById(R.id.ListView);
		PostItemView adapter = new PostItemView(this, this.getActivity(), R.layout.comments_row, new ArrayList());
		this.listView.setAdapter(adapter);
		((ProfilePictureView)view.findViewById(R.id.ProfilePictureView)).setProfileId(this.appState.facebookUserId);
		this.inputText = (EditText)view.findViewById(R.id.EditText);
		this.setupWriteButton(view);
		// recreated by the system: the parent to notify is the restored fragment that shows this one
		if(this.parentHandler == null) {
			// Only ProfileFragment and CommunityFragment parents are handled; any other parent
			// fails the cast.
			this.parentHandler = this.getParentFragment() instanceof ProfileFragment ? ((ProfileFragment)this.getParentFragment()).commentHandler
				: ((CommunityFragment)this.getParentFragment()).commentsChangedHandler;
		}

		Bundle arguments = this.getArguments();
		if(arguments != null) {
			this.position = arguments.getInt("Position");
			this.contentId = arguments.getString("Id");
			this.friendId = arguments.getString("userId");
			// Without arguments no content id is known, so nothing is loaded.
			this.loadComments(null, true);
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(this.shouldNotify) {
			this.notifyParent();
		}

	}

	class ImageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// The tag carries the key given by fetchImage, and the same offset rule as
			// queueImageLoad picks picture or profile bytes.
			int key = Integer.parseInt(data.getString("tag"));
			String tag = data.getString("tag");
			byte[] bytes = data.getByteArray("data");
			CommentsFragment.this.imageCache.put(tag, bytes);
			PostItemView adapter = (PostItemView)CommentsFragment.this.listView.getAdapter();
			if(key < 1000000) {
				CommentItem item = (CommentItem)adapter.getItem(key);
				if(item != null) {
					item.pictureBytes = bytes;
				}
			} else {
				CommentItem item = (CommentItem)adapter.getItem(key - 1000000);
				if(item != null) {
					item.profileBytes = bytes;
				}
			}

			// Dequeueing before loadNextImage removes the finished head and clears loadingImage,
			// so the next key can start.
			CommentsFragment.this.hideLoading();
			adapter.notifyDataSetChanged();
			CommentsFragment.this.dequeueImage();
			CommentsFragment.this.loadNextImage();
		}
	}

	class LikeHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			CommentsFragment.this.hideLoading();
			// The list is redrawn only on status 200; the spinner hides either way.
			if(200 == data.getInt("ResultKeyStatus")) {
				((PostItemView)CommentsFragment.this.listView.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	class ReplyHandler extends Handler {
	}

	class NoticeHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// The result flag is checked first; bad JSON is logged and leaves shouldNotify
			// unchanged.
			if(data.getBoolean("result")) {
				try {
					// a positive state means there are new comment notices
					if(new JSONObject(data.getString("data")).getInt("state") > 0) {
						CommentsFragment.this.shouldNotify = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class PostHandler extends Handler {

		/**
		 * A failed reply (no data) only hides the spinner. On success the list reloads from the
		 * start and the parent is marked for notification.
		 */
		@Override
		public void handleMessage(Message msg) {
			if(msg.getData().getString("data") == null) {
				CommentsFragment.this.hideLoading();
			} else {
				((PostItemView)CommentsFragment.this.listView.getAdapter()).clear();
				// Reloads the first page without showing the spinner, which postComment already
				// shows; the adapter is cleared first so rows are not repeated.
				CommentsFragment.this.loadComments(null, false);
				CommentsFragment.this.inputText.setText("");
				CommentsFragment.this.shouldNotify = true;
			}

		}
	}

	class CommentsHandler extends Handler {

		/**
		 * The reply is GraphRequest's "data" (null on failure) with the tag "0" loadComments sends.
		 * Each page also triggers the notice check. Parse errors still hide the spinner.
		 */
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String type = data.getString("tag");
			if(type.equals("0")) {
				if(data.getString("data") == null) {
					CommentsFragment.this.afterCursor = null;
					CommentsFragment.this.beforeCursor = null;
					CommentsFragment.this.hideLoading();
					return;
				}

				try {
					JSONObject json = new JSONObject(data.getString("data"));
					CommentsFragment.this.parseComments(json, true);
					CommentsFragment.this.checkNotices();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				CommentsFragment.this.hideLoading();
				CommentsFragment.this.loadNextImage();
			}

		}
	}

	class WriteTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Returning false lets the touch go on to the click listener.
			return false;
		}
	}

	class WriteClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// The first tap reveals and focuses the input, and a post is sent only when the input
			// already holds text.
			CommentsFragment.this.inputText.setVisibility(View.VISIBLE);
			CommentsFragment.this.inputText.requestFocus();
			if(CommentsFragment.this.inputText.getText().length() > 0) {
				CommentsFragment.this.postComment(CommentsFragment.this.inputText.getText().toString());
			}
		}
	}
}
