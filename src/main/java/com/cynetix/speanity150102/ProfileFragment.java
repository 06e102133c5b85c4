/*
 * Shows one user's profile: a header with counts, name, picture, friend thumbnail, intro replay
 * and follow and talk buttons, and under it a ListView of that user's feed posts. onResume,
 * reloadProfile and profileHandler call loadProfile, whose reply reaches profileResponseHandler
 * and then showProfile; showProfile fills the header, resets the feed state and starts a thread
 * that fetches each post and passes it to feedHandler, which appends it on the main thread. Likes,
 * shares, deletes, comments and uploads each send a request through serverRequest or
 * appState.graphRequest with a comma-separated tag, and the matching Handler splits that tag by
 * position to find the index and ids and then updates the maps or the item. A single
 * progressDialog is shown before requests and closed by the handlers, and feedLoads and
 * profileUserId let feedHandler drop posts from an earlier load.
 */
package com.cynetix.speanity150102;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynetix.speanity150102.adapter.FeedPost;
import com.cynetix.speanity150102.bitmap.ImageCacheParams;
import com.cynetix.speanity150102.bitmap.ImageLoader;
import com.cynetix.speanity150102.bitmap.RecyclingImageView;
import com.cynetix.speanity150102.ImageUploadDialog;
import com.cynetix.speanity150102.net.AppState;
import com.cynetix.speanity150102.net.CircleCrop;
import com.cynetix.speanity150102.net.HttpRequest;
import com.cynetix.speanity150102.net.LayoutHelper;
import com.cynetix.speanity150102.net.Logger;
import com.cynetix.speanity150102.net.OnlineClient;
import com.cynetix.speanity150102.net.Tracer;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

	/**
	 * Shared singleton read throughout for the signed-in userId, the selectedUserId being shown,
	 * screen size, today, the graph request helper, the session token and talk dialog state.
	 */
	AppState appState = AppState.getInstance();
	private LayoutHelper uiHelper = LayoutHelper.getInstance();

	private View profileView;
	private RelativeLayout rootLayout;
	private ListView listView;
	private LinearLayout headerLayout;
	private RecyclingImageView friendImageView;

	private Button talkButton;
	/**
	 * One HttpRequest serves every server call; each call resets its URL and parameters with
	 * setUrl and clearParams before sending, so calls made one after another reuse the same
	 * object.
	 */
	HttpRequest serverRequest = new HttpRequest();
	/**
	 * An empty value means no intro is recorded, which the replay button tests by length. It is
	 * set from the profile's intro file and from a successful upload.
	 */
	String introPath = "";
	String pictureUrl;
	String userName;
	/**
	 * Id of the profile on screen, set near the end of showProfile. Feed messages that carry any
	 * other id are dropped.
	 */
	String profileUserId = "";

	/**
	 * Backing list of FeedPost items for the adapter. It is changed only on the main thread:
	 * feedHandler appends to it and both showProfile and feedHandler message 2 clear it.
	 */
	ArrayList feedItems = new ArrayList();
	StudyFeedAdapter adapter;

	/**
	 * Write id to a boolean taken from the feed's isScript field, then replaced from optionHandler
	 * replies. It is synchronized because the download thread writes it while the main thread
	 * reads and clears it, and shareLinkMap below is shared the same way.
	 */
	Map likesMap = Collections.synchronizedMap(new HashMap());
	/**
	 * Write id to share link, present only while a share exists: optionHandler adds or removes
	 * entries and the download thread fills it from each feed entry's shareLink.
	 */
	Map shareLinkMap = Collections.synchronizedMap(new HashMap());

	/**
	 * Url to Bitmap; showBitmapDialog opens a dialog only for a url found here.
	 */
	Map bitmapCache = new HashMap();
	Dialog progressDialog;
	private ImageLoader userImageFetcher;
	ImageLoader friendImageFetcher;
	OnlineClient dataStore = new OnlineClient();
	/**
	 * Write id to the post JSON fetched by the download thread. feedHandler adds a post only while
	 * its id is still here, so clearing the map also drops posts whose messages are still queued.
	 */
	Map feedJsonMap = Collections.synchronizedMap(new HashMap());
	CircleCrop bitmapDiskCache = new CircleCrop();

	ArrayList loadedIds = new ArrayList();
	/**
	 * Static, so it is shared by every instance. loadProfile sets it false, which stops a running
	 * download at its next entry; showProfile sets it true again before starting a new one, so an
	 * older thread that has not checked it yet keeps going, and feedLoads covers that case.
	 */
	static boolean keepLoading = true;
	/**
	 * Incremented for each download started. Every message 1 carries the number of its load, and
	 * feedHandler drops any whose number is not the latest.
	 */
	int feedLoads;

	/**
	 * Handles the follow.php reply from followUser by reloading the selected profile; the reply
	 * itself is not read. Type 0 is used when the selected user is the signed-in user, 1
	 * otherwise.
	 */
	public Handler profileHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (appState.selectedUserId.equals(appState.userId))
				loadProfile(appState.selectedUserId, 0, currentDate());
			else
				loadProfile(appState.selectedUserId, 1, currentDate());
		}
	};

	/**
	 * Handles the profile.php reply sent by loadProfile. On success showProfile takes over and
	 * closes the dialog itself, so the early return skips the dismiss at the end, while every
	 * failure path shows a toast and dismisses.
	 */
	public Handler profileResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The result flag in the message data reports whether the request itself went through
			// (network_error when it did not); the JSON result field then reports whether the
			// server accepted it (network_fail when it did not).
			if (msg.getData().getBoolean("result")) {
				String responseData = msg.getData().getString("data");
				JSONObject resultJson;
				try {
					resultJson = new JSONObject(responseData);
					Tracer.trace("testtest" + resultJson.toString());
					if (resultJson.getString("result").equals("success")) {
						showProfile(resultJson);
						return;
					} else
						Toast.makeText(getActivity(),
								R.string.network_fail, Toast.LENGTH_SHORT)
								.show();

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(),
							R.string.network_fail, Toast.LENGTH_SHORT)
							.show();
				}
			} else
				Toast.makeText(getActivity(),
						R.string.network_error, Toast.LENGTH_SHORT)
						.show();
			// no profile to show: close the dialog loadProfile opened
			progressDialog.dismiss();
		}
	};

	/**
	 * Runs on the main thread for the download thread's messages: what 1 is one post ready, 2
	 * means the loop stopped because keepLoading went false, and 0 is the end of the loop, which
	 * only closes the dialog. Because the dialog is dismissed first for every message, it closes
	 * as soon as the first post arrives.
	 */
	Handler feedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			if (msg.what == 1) {
				String writeid = msg.getData().getString("writeid");
				String thisProfileUserId = msg.getData().getString(
						"thisUserId");

				// Messages from a thread started for an earlier profile, or for an earlier load of
				// this one, carry that profile's id and that load's number and are dropped here.
				if (  feedJsonMap.containsKey(writeid)
						&& thisProfileUserId.equals(profileUserId) && msg.getData().getInt("load") == feedLoads) {

					// Builds the row from the cached post JSON; feedJsonMap keeps the entry, so it
					// stays available to later lookups.
					FeedPost feedPost = new FeedPost((JSONObject) feedJsonMap
							.get(writeid), writeid);
					feedItems.add(feedPost);
					adapter.notifyDataSetChanged();
				}

			} else if (msg.what == 2) {
				// Clears all feed state, whichever load is current at that moment, and redraws the
				// now empty list.
				feedItems.clear();
				likesMap.clear();
				shareLinkMap.clear();
				loadedIds.clear();
				feedJsonMap.clear();
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Handles write.php replies from postWriteItem, whose tag is
	 * "imgUrl,writeType,writeId,option", so index 2 is the write id and index 3 the option. Option
	 * 0 updates likesMap and any other value, such as the 2 from facebookShareHandler, updates
	 * shareLinkMap. For example, tag "x,0,123,2" with a reply option of 0 and link L stores 123 to
	 * L, and a reply option of 1 removes 123.
	 */
	public Handler optionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.getData().getBoolean("result")) {
				String responseData = msg.getData().getString("data");
				String tag = msg.getData().getString("tag");
				String[] tagArray = tag.split(",");

				JSONObject resultJson;
				try {
					resultJson = new JSONObject(responseData);

					if (resultJson.getString("result").equals("success")) {
						// Fields are found by position after the split, so no field may contain a
						// comma.
						if (Integer.parseInt(tagArray[3]) == 0) {
							likesMap.remove(tagArray[2]);
							if (resultJson.getInt("option") == 0) {
								likesMap.put(tagArray[2], true);
							} else {
								likesMap.put(tagArray[2], false);
							}
						} else {
							if (resultJson.getInt("option") == 0) {
								shareLinkMap.put(tagArray[2], resultJson
										.getString("link"));
							} else {
								shareLinkMap.remove(tagArray[2]);
							}
						}

						adapter.notifyDataSetChanged();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(),
							R.string.network_fail, Toast.LENGTH_SHORT).show();
				}
			} else
				Toast.makeText(getActivity(),
						R.string.network_error, Toast.LENGTH_SHORT)
						.show();
			// Closes the dialog that postWriteItem opened.
			progressDialog.cancel();
		}
	};

	/**
	 * Receives the file path reported by the RecordFragment opened in showEditDialog. A null Path
	 * means nothing was recorded and nothing is uploaded; otherwise the file goes up under the
	 * signed-in user with today's date.
	 */
	public Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			String videoPath = msg.getData().getString("Path");
			if (videoPath != null) {
				uploadFile(appState.userId, currentDate(), videoPath);
			}

		}
	};

	/**
	 * Handles the uploadfile.php reply. On success the returned path goes into introPath, so the
	 * replay button plays the new intro without reloading the profile.
	 */
	public Handler uploadResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.getData().getBoolean("result")) {
				String responseData = msg.getData().getString("data");
				JSONObject resultJson;
				try {
					resultJson = new JSONObject(responseData);
					if (resultJson.getString("result").equals("success")) {
						JSONObject resultDataJson = resultJson
								.getJSONObject("datas");
						introPath = resultDataJson.getString("path");

						Toast.makeText(getActivity(),
								R.string.finish_upload_msg_1, Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(getActivity(),
								R.string.network_fail, Toast.LENGTH_SHORT)
								.show();

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(),
							R.string.network_fail, Toast.LENGTH_SHORT)
							.show();
				}
			} else
				Toast.makeText(getActivity(),
						R.string.network_error, Toast.LENGTH_SHORT)
						.show();

			progressDialog.dismiss();
		}
	};

	/**
	 * Handles the graph reply for a share or a cancelled share. Whether or not the reply parses
	 * and has an id, postWriteItem still records the action with type 2; the graph id is passed as
	 * link_write_id only when it could be read.
	 */
	public Handler facebookShareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			String responseData = msg.getData().getString("data");
			String tag = msg.getData().getString("tag");
			// The tag is "writeType,writeId,0 or 1" from shareToFacebook or cancelShare.
			String[] tagData = tag.split(",");

			if (responseData != null && responseData.length() > 0) {
				JSONObject resultJson;
				try {
					resultJson = new JSONObject(responseData);
					postWriteItem(appState.userId, tagData[1], resultJson
							.getString("id"), Integer.parseInt(tagData[2]),
							appState.today, tagData[0], 2);
				} catch (Exception e) {
					e.printStackTrace();
					postWriteItem(appState.userId, tagData[1], null, Integer
							.parseInt(tagData[2]), appState.today,
							tagData[0], 2);
				}
			} else {
				Toast.makeText(getActivity(),
						R.string.error_share_facebook_msg, Toast.LENGTH_SHORT)
						.show();
				// postWriteItem on the next line shows the dialog again while the record is sent.
				progressDialog.cancel();
				postWriteItem(appState.userId, tagData[1], null, Integer
						.parseInt(tagData[2]), appState.today,
						tagData[0], 2);
			}
		}
	};

	/**
	 * Handles the graph reply to sendLike, whose tag is "writeId,likeIndex,writeType,imgUrl". Only
	 * a null reply counts as failure, and in that case the dialog is cancelled here; otherwise the
	 * dialog stays open until likeResultHandler cancels it.
	 */
	public Handler likeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				String responseData = msg.getData().getString("data");
				String tag = msg.getData().getString("tag");
				String[] tagArray = tag.split(",");

				if (responseData == null) {
					Toast.makeText(getActivity(),
							R.string.network_error, Toast.LENGTH_SHORT)
							.show();
					progressDialog.cancel();
				} else {
					// writeType 1 gives option +1 and every other value gives -1, so with
					// writeType 2 the count is sent as -1 and likeType as 1.
					int writeType = Integer.parseInt(tagArray[2]) - 1;
					int option = 0;
					if (writeType == 0)
						option = 1;
					else
						option = -1;

					// The fourth tag field is sent as postLikes' userId, the write id as its
					// writeId and the list index is carried on in the tag.
					postLikes(tagArray[3], tagArray[0], option, 0, Integer
							.parseInt(tagArray[1]), Integer
							.parseInt(tagArray[2]) - 1);

				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(),
						R.string.network_fail, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Handles likes.php replies, whose tag is "index,likeType" from postLikes; on success the row
	 * at that index is refreshed from the returned data object.
	 */
	public Handler likeResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.getData().getBoolean("result")) {
				String responseData = msg.getData().getString("data");
				String tag = msg.getData().getString("tag");
				String[] tagArray = tag.split(",");

				JSONObject resultJson;
				try {
					resultJson = new JSONObject(responseData);

					if (resultJson.getString("result").equals("success")) {
						updateFeedItem(resultJson.getJSONObject("data"),
								Integer.parseInt(tagArray[0]));
						resultJson.getInt("likes");
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(),
							R.string.network_fail, Toast.LENGTH_SHORT)
							.show();
				}
			} else
				Toast.makeText(getActivity(),
						R.string.network_error, Toast.LENGTH_SHORT)
						.show();

			progressDialog.cancel();
		}
	};

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel: 40 dp at density 1.5 gives 60.5
	 * and therefore 60, while at density 2 it gives 80.
	 */
	private int dpToPixels(int dp) {
		return (int) ((dp * getResources().getDisplayMetrics().density) + 0.5f);
	}

	/**
	 * Receives the button chosen in a MessageDialog. Request 0 is the delete confirmation, and
	 * only SelectButton 1 goes on to delete, using the "index,writeId" tag given to
	 * showMessageDialog.
	 */
	public Handler dialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			int requestType = msg.getData().getInt("Request");
			int selection = msg.getData().getInt("SelectButton");

			if (requestType == 0) {
				if (selection == 1) {
					String deleteTag = msg.getData().getString("Tag");
					String[] deleteTags = deleteTag.split(",");

					deletePost(Integer.parseInt(deleteTags[0]), deleteTags[1]);
				}
			}
		}
	};

	/**
	 * Arguments are packed into a Bundle for MessageDialog; the tag comes back unchanged to
	 * dialogHandler with the choice.
	 */
	void showMessageDialog(int requestType, int titleImageId,
			String message, String buttonText1, String buttonText2, String tag) {
		MessageDialog dialog = new MessageDialog(dialogHandler);
		Bundle args = new Bundle();
		args.putInt("Request", requestType);
		args.putInt("TitleImageId", titleImageId);
		args.putString("Message", message);
		args.putString("FirstButtonText", buttonText1);
		args.putString("SecondButtonText", buttonText2);
		args.putString("Tag", tag);
		dialog.setArguments(args);
		dialog.show(getChildFragmentManager(), "dialog");
	}

	/**
	 * Handles the graph reply to deletePost. A non-null reply removes the row at the tagged index
	 * from the adapter, then postOption records the delete on the server with option 1.
	 */
	public Handler deleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			progressDialog.cancel();
			String responseData = msg.getData().getString("data");
			if (responseData == null) {
				Toast.makeText(getActivity(),
						R.string.network_error, Toast.LENGTH_SHORT)
						.show();
			} else {
				String tag = msg.getData().getString("tag");
				String[] tagArray = tag.split(",");

				int deleteIndex = Integer.parseInt(tagArray[0]);
				// Relies on the tagged index still being that post's position when the reply
				// arrives.
				FeedPost deleteItem = (FeedPost) adapter.getItem(deleteIndex);
				adapter.remove(deleteItem);

				postOption(appState.userId, tagArray[1], 1,
						appState.today);
			}
		}
	};

	/**
	 * Each graph request here is made as a pair of calls: first the path, parameters and a mode
	 * number, then the handler and the tag that handler gets back. Delete uses mode 2.
	 */
	private void deletePost(int deleteIndex, String deleteWriteId) {

		progressDialog.show();

		appState.graphRequest.request(deleteWriteId, null, 2);
		appState.graphRequest.request(deleteHandler, "" + deleteIndex + ","
				+ deleteWriteId);
	}

	/**
	 * Uses the same mode 2 as a delete, aimed at the share link, and tags the reply
	 * "index,writeId,1" for facebookShareHandler.
	 */
	void cancelShare(int shareIndex, String shareWriteId, String shareLink) {

		progressDialog.show();
		appState.graphRequest.request(shareLink, null, 2);
		appState.graphRequest.request(facebookShareHandler, ""
				+ shareIndex + "," + shareWriteId + "," + 1);
	}

	// Highlights a touched view while it is pressed.
	void setTouchHighlight(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(0xDDDDDD);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.TRANSPARENT);
					break;
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so click listeners on the view
				// still fire.
				return false;
			}
		});
	}

	/**
	 * Handles the write.php reply to postOption. Only a failure is reported, since the row was
	 * already removed before the request went out.
	 */
	public Handler writeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.getData().getBoolean("result")) {
				String responseData = msg.getData().getString("data");
				JSONObject resultJson;
				try {
					resultJson = new JSONObject(responseData);
					if (!resultJson.getString("result").equals("success"))
						Toast.makeText(getActivity(),
								R.string.network_fail, Toast.LENGTH_SHORT)
								.show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(),
							R.string.network_fail, Toast.LENGTH_SHORT)
							.show();
				}
			} else
				Toast.makeText(getActivity(),
						R.string.network_error, Toast.LENGTH_SHORT)
						.show();

			progressDialog.cancel();
		}
	};

	/**
	 * Receives the Position and Id that CommentsFragment reports back, and reloads that post from
	 * the graph so its counts and comments refresh.
	 */
	public Handler commentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {

				int index = msg.getData().getInt("Position");
				String writeId = msg.getData().getString("Id");

				loadFacebookPost(writeId, index);

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(),
						R.string.network_fail, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Handles the reply to loadFacebookPost and refreshes the row at the tagged position from the
	 * full post JSON; updateFeedItem drops the result when that row now holds another post.
	 */
	public Handler profileFeedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.cancel();
			String responseData = msg.getData().getString("data");
			// The tag is the adapter position passed to loadFacebookPost.
			int index = Integer.parseInt(msg.getData().getString("tag"));

			if (responseData == null)
				Toast.makeText(getActivity(),
						R.string.network_error, Toast.LENGTH_SHORT)
						.show();
			else {
				JSONObject resultJson;
				try {
					resultJson = new JSONObject(responseData);
					updateFeedItem(resultJson, index);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(),
							R.string.network_fail, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	};

	/**
	 * Fragments are recreated through a public no-argument constructor, so this one must stay.
	 */
	public ProfileFragment() {

	}

	/**
	 * Builds the whole view in code. Two image loaders with separate caches, each allowed 10% of
	 * memory, serve the user picture at 150 and the friend thumbnail at 100 reference pixels, each
	 * size passed through limitScaledWidth. No profile is requested here, because onResume does
	 * that.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootLayout = new RelativeLayout(getActivity());

		createProgressDialog();

		ImageCacheParams cacheParams = new ImageCacheParams(getActivity(),
				"user_img");

		cacheParams.setMemCacheSizePercent(0.1f);

		userImageFetcher = new ImageLoader(getActivity(),
				limitScaledWidth(150), limitScaledWidth(150));
		userImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
				cacheParams);
		userImageFetcher.setExitTasksEarly(false);

		cacheParams = new ImageCacheParams(getActivity(), "profile_img");

		cacheParams.setMemCacheSizePercent(0.1f);

		friendImageFetcher = new ImageLoader(getActivity(), limitScaledWidth(100), limitScaledWidth(100));
		friendImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
		friendImageFetcher.setExitTasksEarly(false);

		initialUserId = appState.facebookUserId;
		initViews();

		StudyActivity.logEvent(StudyActivity.manageNetworkPage,
				StudyActivity.manageNetworkPage);

		return rootLayout;
	}

	String initialUserId;

	NoticeDialogFragment noticeListDialog;

	/**
	 * The top padding adds 40 dp to a scaled 15 to leave room above the list. The header holds
	 * profileView, 356 reference pixels tall, followed by the follow row, and is added as a
	 * ListView header so it scrolls with the feed.
	 */
	private void initViews() {

		rootLayout.setPadding(scaleByScreenWidth(10), dpToPixels(40) + scaleByScreenWidth(15), scaleByScreenWidth(10), 0);

		listView = new ListView(getActivity());

		headerLayout = new LinearLayout(getActivity());
		headerLayout
				.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						scaleByScreenWidth(356)));

		profileView = ((LayoutInflater) getActivity().getSystemService(
				getActivity().LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.network_profile, null);

		uiHelper.scaleLayout(profileView);

		friendImageView = (RecyclingImageView) profileView
				.findViewById(R.id.button_friend);

		friendImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// One FriendListDialog is reused; the profile to list is handed over in
				// friendListUserId just before each show.
				if (friendListDialog == null)
					friendListDialog = new FriendListDialog();

				friendListDialog.profileFragment = ProfileFragment.this;
				appState.friendListUserId = profileUserId;
				friendListDialog.show(getFragmentManager(), "Friend List Dialog");
			}
		});

		Button editButton = (Button) profileView
				.findViewById(R.id.button_edit);
		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog();
				StudyActivity.logEvent(StudyActivity.manageNetworkPage, "edit");
			}
		});

		// Plays the intro when there is one. Without one, the user's own profile opens the
		// recorder and any other profile shows a toast.
		Button replayButton = (Button) profileView
				.findViewById(R.id.button_replay);
		replayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (introPath.length() > 0) {
					showPlayerDialog(introPath);
					StudyActivity.logEvent(StudyActivity.manageNetworkPage,
							"introduce");
				} else {
					if (profileUserId.equals(appState.userId)) {
						showEditDialog();
						StudyActivity.logEvent(StudyActivity.manageNetworkPage,
								"introduce_record");
					} else
						Toast.makeText(getActivity(),
								R.string.not_selfintro_record, Toast.LENGTH_SHORT).show();
				}
			}
		});

		headerLayout.setOrientation(LinearLayout.VERTICAL);
		// profileView takes the header's full 356, so the follow row below it only gets room when
		// showProfile raises the header to 460.
		headerLayout.addView(profileView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, scaleByScreenWidth(356)));

		LinearLayout followLayout = new LinearLayout(getActivity());
		followLayout.setGravity(Gravity.CENTER);
		Button followButton = new Button(getActivity());
		followButton.setBackgroundResource(R.drawable.btn_follow);
		followButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				followUser();
			}
		});

		followLayout.addView(followButton, new LinearLayout.LayoutParams(
				scaleByScreenWidth(240), scaleByScreenWidth(90)));
		headerLayout.addView(followLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		listView.addHeaderView(headerLayout);
		listView.setDividerHeight(0);

		// The adapter wraps feedItems itself, so changes to that list appear after
		// notifyDataSetChanged.
		adapter = new StudyFeedAdapter(this, getActivity(), R.layout.writings_row,
				feedItems);
		listView.setAdapter(adapter);
		rootLayout.addView(listView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// Floating talk button, 120 reference pixels square, placed 850 down on the 1280-high
		// reference and 580 across on the 720-wide one. It stays hidden until showProfile finds
		// the profile belongs to someone else.
		talkButton = new Button(getActivity());
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				scaleByScreenWidth(120), scaleByScreenWidth(120));

		buttonParams.topMargin =  scaleByScreenHeight(850);
		buttonParams.leftMargin = scaleByScreenWidth(580);
		talkButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// A single TalkDialog is kept in appState and reused; the profile's id, picture
				// and name are handed over through appState just before each show.
				if (appState.talkDialog == null)
					appState.talkDialog = new TalkDialog();

				appState.talkUserId = profileUserId;
				appState.talkUserPicture = pictureUrl;
				appState.talkUserName = userName;

				appState.talkDialog.show(getFragmentManager(),
						"Talk Dialog");

			}

		});
		talkButton.setLayoutParams(buttonParams);
		talkButton.setBackgroundResource(R.drawable.button_talk);
		talkButton.setVisibility(View.GONE);

		RecyclingImageView imageView = (RecyclingImageView) profileView
				.findViewById(R.id.user_imageview);

		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The notice list opens only on the user's own profile and only while there are
				// notices; a click on the count text below follows the same rule.
				if (appState.selectedUserId.equals(appState.userId)
						&& noticeCount > 0) {

					if (noticeListDialog == null)
						noticeListDialog = new NoticeDialogFragment(ProfileFragment.this);

					noticeListDialog.show(getFragmentManager(),
							"Notice List Dialog");
				}
			}
		});

		noticeCountText = (TextView) profileView
				.findViewById(R.id.profile_friends_count_text);

		noticeCountText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (appState.selectedUserId.equals(appState.userId)
						&& noticeCount > 0) {

						if (noticeListDialog == null)
							noticeListDialog = new NoticeDialogFragment(ProfileFragment.this);
	
						noticeListDialog.show(
								getFragmentManager(), "Notice List Dialog");
					}

			}
		});

		rootLayout.addView(talkButton);
	}

	/**
	 * Posts the signed-in user and the shown profile to follow.php. profileHandler answers by
	 * reloading the profile, and loadProfile keeps the dialog open until the new profile arrives.
	 */
	final void followUser() {
		progressDialog.show();

		serverRequest.setUrl(
				"https://service.example/app/speanity/", "new/", "follow.php");

		serverRequest.clearParams();
		serverRequest.addParam("myid", appState.userId);
		serverRequest.addParam("friendid", profileUserId);
		serverRequest.addParam("key", "YOUR_API_KEY");
		serverRequest.requestString("utf-8", "POST", profileHandler);
	}

	/**
	 * Today's date as year-month-day in the device's time zone, sent with profile loads and
	 * uploads.
	 */
	final String currentDate() {
		Date date = Calendar.getInstance().getTime();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(date);
	}

	/**
	 * Scales a size from a 720-wide reference, e.g. 10 becomes 15 when screenWidth is 1080. When
	 * the product rounds down to 0, for example because screenWidth is 0, the unscaled size is
	 * returned instead.
	 */
	private int scaleByScreenWidth(int size) {
		if ((size * appState.screenWidth) / 720 != 0)
			return (size * appState.screenWidth) / 720;
		else
			return size;
	}

	/**
	 * Same rule against a 1280-high reference using screenHeight; 90 on a 1920 screen becomes 135.
	 */
	private int scaleByScreenHeight(int size) {
		if ((size * appState.screenHeight) / 1280 != 0)
			return (size * appState.screenHeight) / 1280;
		else
			return size;
	}

	/**
	 * Scales from the 720 reference but only ever shrinks: 150 becomes 100 at width 480, while at
	 * 1080 the scaled 225 is larger, so 150 is kept. Unlike scaleByScreenWidth, a screenWidth of
	 * 0 yields 0.
	 */
	private int limitScaledWidth(int size) {
		int scaledWidth = (appState.screenWidth * size) / 720;

		if (size >= scaledWidth)
			return scaledWidth;
		else
			return size;
	}

	/**
	 * One dialog is reused by every request. It dims the screen behind it and has a transparent
	 * window so only the progress layout shows. Tapping outside does not close it, although Back
	 * still can because setCancelable is left at its default.
	 */
	private void createProgressDialog() {
		progressDialog = new Dialog(getActivity());

		Window window = progressDialog.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setContentView(R.layout.progress);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Entry point for other classes; it makes the same own-or-other choice as onResume.
	 */
	public void reloadProfile() {
		loadProfile(appState.selectedUserId, appState.selectedUserId.equals(appState.userId) ? 0 : 1, currentDate());
	}

	/**
	 * The list position is index + 1 because the header occupies position 0: a post at feedItems
	 * index 2 scrolls to position 3. Only the first matching id is used, and if no id matches
	 * nothing happens.
	 */
	public void scrollToItem(String itemId) {

		for (int index = 0; index < feedItems.size(); index++) {
			if (((FeedPost) feedItems.get(index)).getId().equals(itemId)) {
				if (listView.getCount() > (index + 1)) {
					listView.smoothScrollToPosition(index + 1);
				}
				break;
			}
		}
	}

	/**
	 * Asks the graph for the post with name, message, link, author picture, and up to 5000
	 * comments and likes with their summaries, using mode 0. This method does not open the dialog,
	 * but profileFeedHandler cancels it when the reply arrives.
	 */
	public void loadFacebookPost(String writeId, int position) {
		Bundle params = new Bundle();
		Tracer.trace("     facebook      page writing ");
		params
				.putString(
						"fields",
						"name,message,description,link,type,from.fields(name,picture.type(normal)),full_picture,comments.limit(5000).summary(true),likes.limit(5000).summary(true)");
		appState.graphRequest.request(writeId, params, 0);

		appState.graphRequest.request(profileFeedHandler, ""	+ position);
	}

	/**
	 * commentHandler receives the Position and Id given here, so the row can be reloaded
	 * afterwards.
	 */
	final void showReplyDialog(String networkId, int index, String authorId) {
		CommentsFragment commentsDialog = new CommentsFragment(
				commentHandler);
		Bundle args = new Bundle();
		args.putString("Id", networkId);
		args.putString("userId", authorId);
		args.putInt("Position", index);
		commentsDialog.setArguments(args);
		commentsDialog.show(getChildFragmentManager(), "dialog");
	}

	/**
	 * The row is taken through adapter.getItem after the check against feedItems, which holds
	 * because the adapter was built over feedItems. An index of 5 in a list of 5 fails the size
	 * test and returns.
	 */
	private void updateFeedItem(JSONObject responseJson, int index) {
		// A reply that comes after another profile's feed replaced the list finds another post, or
		// none, at its index and is dropped.
		if (index >= feedItems.size() || !((FeedPost) feedItems.get(index)).getId().equals(responseJson.optString("id")))
			return;
		FeedPost feedItem = (FeedPost) adapter.getItem(index);
		feedItem.refresh(responseJson);

		adapter.notifyDataSetChanged();
	}

	/**
	 * Asks the graph to like the post at writeId/likes, using writeType as the mode number, and
	 * tags the reply for likeHandler with the write id, list index, type and image url.
	 */
	public void sendLike(String writeId, int likeIndex, int writeType,
			String imgUrl) {

		progressDialog.show();
		appState.graphRequest.request(writeId + "/likes", null, writeType);

		appState.graphRequest.request(likeHandler, ""	+ writeId + "," + likeIndex + "," + writeType + ","
		+ imgUrl);
	}

	private void postLikes(String userId, String writeId, int likes,
			int reply, int index, int likeType) {
		// Waits until the previous request has finished.
		while (serverRequest.isRunning()) {
		}
		serverRequest
				.setUrl(
						"https://service.example/app/speanity/",
						"community/", "likes.php");
		serverRequest.clearParams();
		serverRequest.addParam("id", userId);
		serverRequest.addParam("write_id", writeId);
		serverRequest.addParam("likes", "" + likes);
		serverRequest.addParam("reply", "" + reply);
		serverRequest.addParam("access_token", appState.facebookSession.getAccessToken());
		serverRequest.addParam("key", "YOUR_API_KEY");
		// The reply is tagged "index,likeType" so likeResultHandler knows which row to refresh.
		serverRequest.requestStringTagged("utf-8", "POST", "" + index + "," + likeType, likeResultHandler);
	}

	/**
	 * Records a delete on write.php as type 1; option goes both as a parameter and as
	 * writeHandler's tag. deleteHandler is the only caller here, and it passes option 1.
	 */
	private void postOption(String userId, String writeId, int option,
			String date) {
		while (serverRequest.isRunning()) {
		}
		serverRequest
				.setUrl(
						"https://service.example/app/speanity/",
						"community/", "write.php");
		serverRequest.clearParams();
		serverRequest.addParam("id", userId);
		serverRequest.addParam("write_id", writeId);

		serverRequest.addParam("type", "1");
		serverRequest.addParam("option", "" + option);
		serverRequest.addParam("date", date);
		serverRequest.addParam("access_token", appState.facebookSession.getAccessToken());
		serverRequest.addParam("key", "YOUR_API_KEY");
		serverRequest.requestStringTagged("utf-8", "POST", "" + option, writeHandler);
	}

	/**
	 * Sends the recorded file as type 3 with the user id and date; the path is the tag, and the
	 * reply goes to uploadResultHandler.
	 */
	private void uploadFile(String userId, String date, String path) {
		progressDialog.show();

		while (serverRequest.isRunning()) {
		}
		serverRequest.setUrl(
				"https://service.example/app/speanity/", "study/",
				"uploadfile.php");
		serverRequest.clearParams();
		serverRequest.addParam("id", userId);
		serverRequest.addParam("date", date);
		serverRequest.addParam("type", "3");
		serverRequest.addFileParam("file", path, true);
		serverRequest.addParam("key", "YOUR_API_KEY");
		serverRequest.requestStringTagged("utf-8", "POST", path, uploadResultHandler);
	}

	/**
	 * Posts the message and link to the given feed with mode 1. The tag's first field is
	 * writeType, and facebookShareHandler later passes that field to postWriteItem as imgUrl.
	 */
	final void shareToFacebook(String feedId, String message, String linkUrl, int writeType, String writeId) {
		progressDialog.show();

		Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("link", linkUrl);
		appState.graphRequest.request(""	+ feedId + "/feed", params, 1);
		// The trailing 0 marks a share started here; cancelShare sends 1 in the same position.
		appState.graphRequest.request(facebookShareHandler, ""	+ writeType + "," + writeId + "," + 0);
	}

	/**
	 * Parameter names cross over: writeType is sent as the server's option and option as its type.
	 * link_write_id is sent only when shareWriteId is not null. The tag carries imgUrl, writeType,
	 * writeId and option in that order for optionHandler.
	 */
	final void postWriteItem(String userId, String writeId, String shareWriteId, int writeType, String date, String imgUrl, int option) {
		progressDialog.show();
		while (serverRequest.isRunning()) {
		}
		serverRequest
				.setUrl(
						"https://service.example/app/speanity/",
						"community/", "write.php");
		serverRequest.clearParams();
		serverRequest.addParam("id", userId);
		serverRequest.addParam("write_id", writeId);
		if (shareWriteId != null)
			serverRequest.addParam("link_write_id", shareWriteId);

		serverRequest.addParam("type", "" + option);
		serverRequest.addParam("option", "" + writeType);
		serverRequest.addParam("date", date);
		serverRequest.addParam("access_token", appState.facebookSession.getAccessToken());
		serverRequest.addParam("key", "YOUR_API_KEY");
		serverRequest.requestStringTagged("utf-8", "POST", "" + imgUrl + "," + writeType + "," + writeId + "," + option, optionHandler);
	}

	/**
	 * Opens the recorder with request type 0; a recorded path comes back through uploadHandler,
	 * which uploads it.
	 */
	final void showEditDialog() {
		RecordFragment editDialog = new RecordFragment(
				uploadHandler);
		Bundle args = new Bundle();
		args.putInt("RequestType", 0);
		editDialog.setArguments(args);
		editDialog.show(getChildFragmentManager(), "dialog");
	}

	/**
	 * Any missing key throws into the outer catch, which skips every remaining step silently,
	 * including setting profileUserId and starting the feed load, and only closes the dialog.
	 */
	private void showProfile(JSONObject profileJson)
	{
		try {
			JSONObject resultJson = profileJson.getJSONObject("user");

			TextView recordView = (TextView) profileView.findViewById(R.id.profile_bottom_text0);
			TextView speakingView = (TextView) profileView.findViewById(R.id.profile_bottom_text1);
			TextView writingView = (TextView) profileView.findViewById(R.id.profile_bottom_text2);
			TextView studyTimeView = (TextView) profileView.findViewById(R.id.profile_bottom_text3);
			TextView nameView = (TextView) profileView.findViewById(R.id.profile_name_text);

			TextView dateView = (TextView) profileView.findViewById(R.id.profile_date_text);
			TextView friendCountView = (TextView) profileView.findViewById(R.id.profile_friends_text);

			RecyclingImageView imageView = (RecyclingImageView) profileView
					.findViewById(R.id.user_imageview);

			recordView.setText(resultJson.getString("likes"));
			speakingView.setText(resultJson.getString("record"));
			writingView.setText(resultJson.getString("upload"));
			// Integer division drops the remainder, so a run value of 125 shows as 2.
			studyTimeView.setText("" + resultJson.getInt("run") / 60);
			userName = resultJson.getString("name");
			nameView.setText(userName);

			noticeCount = resultJson.getInt("notice_num");

			// Counts above 99 are shown as "+99" so the badge text stays short.
			if (noticeCount > 99)
				noticeCountText.setText("+99");
			else
				noticeCountText.setText("" + noticeCount);

			Tracer.trace("testtest" + appState.selectedUserId + " " + appState.userId + " " + noticeCount);
			// Notices are shown only on the user's own profile, where selectedUserId and userId are
			// equal.
			if (noticeCount > 0 && appState.selectedUserId.equals(appState.userId))
				noticeCountText.setVisibility(View.VISIBLE);
			else
				noticeCountText.setVisibility(View.INVISIBLE);

			// A type 2 profile gets a taller header, 460 instead of 356 reference pixels, to fit
			// the follow button row. Only the height changes: the header keeps the params the
			// ListView marked as a header's, so it never goes into the recycled rows.
			if ( resultJson.getInt("type") == 2)
				headerLayout.getLayoutParams().height = scaleByScreenWidth(460);
			else
				headerLayout.getLayoutParams().height = scaleByScreenWidth(356);
			// Changing the params' height alone does not re-measure the view, so a new layout pass
			// is requested.
			headerLayout.requestLayout();

			Tracer.trace("type" + resultJson.getInt("type"));

			// kk is the hour from 1 to 24. The date is shown again as year.month.day with the
			// month not padded. If it fails to parse, the date view keeps its previous text and
			// the rest still runs.
			SimpleDateFormat parser = new SimpleDateFormat(
					"yyyy-MM-dd kk:mm:ss", Locale.KOREA);
			try {
				Date date = parser
						.parse(resultJson.getString("date"));

				DateFormat format = new SimpleDateFormat("yyyy.M.dd",
						Locale.KOREA);
				String newDateString = format.format(date);
				dateView.setText(newDateString);
			} catch (Exception e) {
			}

			 // Kept in a field because the talk button passes it to the talk dialog.
			 pictureUrl = resultJson.getString("picture");

			userImageFetcher.loadImage(pictureUrl, imageView);

			JSONObject friendJson = profileJson.getJSONObject("friend");
			friendCountView.setText("+" + friendJson.getString("count"));

			String friendImgUrl = friendJson.getString("friend_img");
			Logger.logDebug("friendImgUrl" + friendImgUrl);

			// A JSON null arrives here as the text null. Both that and an empty value clear the
			// image, so the previous profile's thumbnail does not stay on screen.
			if (friendImgUrl != null && !friendImgUrl.equals("") && !friendImgUrl.equals("null"))
				friendImageFetcher.loadImage(friendImgUrl,
						friendImageView);
			else
				friendImageView.setImageDrawable(null);

			// Replaces any earlier intro; an empty file name makes the replay button fall back to
			// the recorder or the toast.
			introPath = profileJson.getJSONObject("intro").getString("file");

			// Set only after the header is filled; from here on, feed messages for this load match
			// it.
			profileUserId = resultJson.getString("id");

			if (profileUserId.equals(appState.userId))
				talkButton.setVisibility(View.GONE);
			else
				talkButton.setVisibility(View.VISIBLE);

			// All feed state is cleared before the new thread starts, so posts from the previous
			// profile vanish and their queued messages fail the containsKey test.
			feedItems.clear();
			likesMap.clear();
			shareLinkMap.clear();
			loadedIds.clear();
			feedJsonMap.clear();

			// When there is no feed no thread runs, so no message 0 will come and the dialog is
			// closed here.
			if (!profileJson.isNull("feed")) {
				final JSONArray feedJsonArray = profileJson.getJSONArray("feed");
				keepLoading = true;

				Tracer.trace("feedJsonArray" + feedJsonArray.length() );

				// Captured as finals so every message names the profile and the load it was made
				// for.
				final String loadId = profileUserId;
				final int load = ++feedLoads;
				Thread downloadThread = new Thread() {
					@Override
					public void run() {
					if ( feedJsonArray.length() > 0) {

						    // For each entry the thread stores the like flag and any share link,
						    // fetches the post through dataStore unless it is already cached, and
						    // reports only posts it has. The fetch runs on this background thread,
						    // not on the main thread.
						    for (int index = 0; index < feedJsonArray.length(); index++) {
						    	if (!keepLoading) {
									// Reports the stop so feedHandler clears the list.
									feedHandler.sendEmptyMessage(2);
									break;
								}
								// Per-entry catch: an entry that lacks write_id, isScript or
								// shareLink, or whose fetched text is not JSON, is skipped and the
								// loop goes on.
								try {

									JSONObject feedJson = feedJsonArray.getJSONObject(index);
									Tracer.trace("json " + feedJson.toString());
									String writeId = feedJson.getString("write_id");
									boolean likes = feedJson.getBoolean("isScript");
									String shareLink =  feedJson.getString("shareLink");

									likesMap.put(writeId, likes);

									if (shareLink != null && !shareLink.equals("") && !shareLink.equals("null"))
										shareLinkMap.put(writeId, shareLink);

									if (!feedJsonMap.containsKey(writeId)) {
										String loadResult = dataStore.fetchFacebookPost(writeId);

										if (loadResult != null && !loadResult.equals("")) {
											JSONObject postJson = new JSONObject(loadResult);
											feedJsonMap.put(writeId, postJson);

										}

									}

									if ( feedJsonMap.containsKey(writeId)) {

										 Message msg = feedHandler.obtainMessage();
										 Bundle bundle = new Bundle();
										 bundle.putString("writeid", writeId);
										 bundle.putString("thisUserId", loadId);
										 bundle.putInt("load", load);
										 msg.what = 1;
										 msg.setData(bundle);
										 feedHandler.sendMessage(msg);

								    }
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
					}

					 // Sent after the loop whether it finished, stopped or had nothing to do, so
					 // the dialog always closes.
					 feedHandler.sendEmptyMessage(0);

				  }
				};
				downloadThread.start();
			} else {
				adapter.notifyDataSetChanged();
				progressDialog.dismiss();
			}

		} catch (Exception e) {
			// Closes the dialog that loadProfile opened; the header may be left partly filled.
			e.printStackTrace();
			progressDialog.dismiss();
		}
	}

	/**
	 * profileType 0 loads the user's own profile and 1 another user's; selectedUserId is updated first
	 * because the other handlers compare it with userId to decide which one is shown.
	 */
	public void loadProfile(String userId, int profileType, String date) {
		appState.selectedUserId = userId;
		// Stops any download still running for the previous profile before the new one is
		// requested.
		keepLoading = false;
		progressDialog.show();

		serverRequest
				.setUrl("https://service.example/app/speanity/",
						"new/", "profile.php");
		serverRequest.clearParams();
		// id is the signed-in viewer and id1 the profile being asked for.
		serverRequest.addParam("id", appState.userId);
		serverRequest.addParam("id1", userId);
		serverRequest.addParam("type", "" + profileType);
		serverRequest.addParam("date", date);
		serverRequest.addParam("key", "YOUR_API_KEY");
		serverRequest.requestString("utf-8", "POST", profileResponseHandler);
	}

	/**
	 * PlayerFragment receives the intro path as its Path argument.
	 */
	void showPlayerDialog(String path) {
		PlayerFragment introDialog = new PlayerFragment();
		Bundle args = new Bundle();
		args.putString("Path", path);
		introDialog.setArguments(args);
		introDialog.show(getChildFragmentManager(), "dialog");
	}

	/**
	 * Compresses the cached bitmap to JPEG at quality 100 and passes the bytes in the dialog's
	 * arguments; a url not in bitmapCache does nothing.
	 */
	void showBitmapDialog(String urlImg) {
		if (bitmapCache.containsKey(urlImg)) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			Bitmap bitmap = (Bitmap) bitmapCache.get(urlImg);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			ImageUploadDialog dialog = new ImageUploadDialog();
			Bundle args = new Bundle();
			args.putByteArray("data", byteArray);
			dialog.setArguments(args);
			dialog.show(getChildFragmentManager(), "dialog");
		}
	}

	TextView noticeCountText;
	int noticeCount;

	/**
	 * Lowers the notice count by one but not below zero: 1 becomes 0 and hides the count, and 0
	 * stays 0. The activity's badge is updated with the new value. Hiding uses GONE, and the next
	 * showProfile makes the count visible again when notices exist.
	 */
	public void decrementNotice() {

		noticeCount = noticeCount - 1;

		if (noticeCount < 0)
			noticeCount = 0;

		if (noticeCount > 99)
			noticeCountText.setText("+99");
		else {
			if ( noticeCount > 0 )
				noticeCountText.setText("" + noticeCount);
			else
				noticeCountText.setVisibility(View.GONE);
		}

		appState.studyActivity.updateBadgeCount(noticeCount);
	}

	/**
	 * Reloads on every resume, so returning to this fragment refreshes both the header and the
	 * feed.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Tracer.trace("mNetWorkViewId" + appState.selectedUserId
				+ "mData.mUserId" + appState.userId);

		if (appState.selectedUserId.equals(appState.userId))
			loadProfile(appState.selectedUserId, 0, currentDate());
		else
			loadProfile(appState.selectedUserId, 1, currentDate());
	}

	/**
	 * Created on the first tap on the friend image and reused for later taps.
	 */
	FriendListDialog friendListDialog;
}
