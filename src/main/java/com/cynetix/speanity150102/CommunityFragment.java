/*
 * Shows a two-tab community feed in a pull-to-refresh list, loading posts through app.graphRequest
 * and keeping per-post script and share state on a separate server through the single HttpRequest
 * in http. A feed load starts in loadFeed and its answer arrives in feedHandler. parseFeed then
 * filters the posts into WritingItem rows through addItem and calls checkWrites with the time
 * range of the kept posts, whose answer fills scriptIds and shareLinks through settingsHandler and
 * loadSettings. Each user action (write, delete, like, share, comment) sends a request whose
 * answer reaches a matching Handler, which splits a comma-joined "tag" to recover the list
 * position and ids involved. Author pictures are fetched one at a time through the pendingImageIds
 * queue, loadNextImage and imageHandler, with bytes kept in imageCache. onCreateView builds the
 * state in a fixed order: progress dialog, views, list, tabs, then the first load.
 */
package com.cynetix.speanity150102;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.cynetix.speanity150102.ImageUploadDialog;
import com.cynetix.speanity150102.net.AppState;
import com.cynetix.speanity150102.net.CircleCrop;
import com.cynetix.speanity150102.net.HttpRequest;
import com.cynetix.speanity150102.net.Tracer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows live in adapter, and a trailing null row marks the end of a fully loaded list; several
 * methods skip or remove that null row.
 */
public class CommunityFragment extends Fragment {
	
	/**
	 * One client serves every call to the community server and every picture download, so each
	 * sender waits until it is idle before resetting its url and params.
	 */
	HttpRequest http = new HttpRequest();
	
	AppState app = AppState.getInstance();

	int loadCount;
	/**
	 * loadingImage is true while one picture download is in flight; openedOutside asks onResume to
	 * open the like dialog for openedPostId once.
	 */
	boolean loadingImage, openedOutside = false;

	PullToRefreshListView listView;
	
	WritingAdapter adapter;
	
	
	/**
	 * Queue of image ids, head first; ids from 1000000 up stand for author pictures of row id -
	 * 1000000.
	 */
	ArrayList pendingImageIds;
	/**
	 * imageCache maps a picture url to its downloaded bytes; smallImages marks urls whose first
	 * answer was 100 bytes or less.
	 */
	HashMap imageCache, smallImages;
	
	Dialog progressDialog;
	
	/**
	 * Set from the "&until=" part of the paging next url after a full load.
	 */
	String nextUntil;	
	/**
	 * Posts with this id are skipped in parseFeed, and an empty value makes new posts insert at
	 * the top.
	 */
	String excludeId;
	
	private String pendingTime;
	
	/**
	 * scriptIds holds write ids with a script mark (value true); shareLinks maps write ids to
	 * their share link. Both are filled by loadSettings and optionHandler.
	 */
	HashMap scriptIds, shareLinks;
	
	/**
	 * Set by writeIdHandler; parseFeed registers a newly listed post whose id contains it.
	 */
	public String writeId;
	
	private View rootView;	
	
	private WriteFragment writeDialog;
	private LikeChoiceDialog likeDialog;
	private QualityChoiceDialog qualityDialog;
	private ShareLikeDialog choiceDialog;

	private ImageButton writeButton;		
	private TextView[] tabViews;

	/**
	 * -1 when no level is stored, which lets addItem accept every "Speanity" post without category
	 * checks.
	 */
	private int userLevel;
	private String[] userSelect;			
	String listType;
	String myUserId;	
	String openedPostId;
	ArrayList feedItems;
	
	/**
	 * Url to Bitmap; showImageDialog only shows urls present here.
	 */
	Map bitmapCache;
	CircleCrop circleCrop;
	
	/**
	 * Starts on the contents page type; onCreateView resets the tab state again each time the view
	 * is built.
	 */
	public CommunityFragment() {
		bitmapCache = new HashMap();
		circleCrop = new CircleCrop();
		
		openedPostId = "";
		
		feedItems = new ArrayList();

		listType = StudyActivity.communityContentsPage;
	}
	
	/**
	 * Receives the new write id from WriteFragment, switches to the second tab (contentsTabShown
	 * false) and loads the first page with newItemsOnly true, so parseFeed only inserts posts not
	 * yet listed and can match this writeId.
	 */
	Handler writeIdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			writeId = msg.getData().getString("WriteId");
			
			AppState.getInstance().contentsTabShown = false;
			updateTabs(AppState.getInstance().contentsTabShown);

			progressDialog.show();
			loadFeed(null, true, true);
		}
	};
	
	/**
	 * Ends both the progress dialog and the pull-to-refresh spinner before reading the answer, so
	 * they stop on failure too. The tag "1" set by loadFeed selects newItemsOnly in parseFeed; a
	 * null answer shows network_error and bad JSON shows network_fail.
	 */
	private Handler feedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.cancel();
			listView.onRefreshComplete();
			String data = msg.getData().getString("data");
			Tracer.trace("       facebook      contents " + data + " / " + msg.getData() + " / " + msg);
			
			if (data == null) {
				Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject jsonObject = new JSONObject(data);
					
					parseFeed(jsonObject, null, "1".equals(msg.getData().getString("tag")));
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
				}				
			}			
		}
	};
	
	public Handler itemDetailHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String data;
			progressDialog.cancel();
			data = msg.getData().getString("data");
			
			// Starts far below zero so a missing or non-numeric tag fails the position >= 0 check
			// and the answer is dropped without a message.
			int position = -1000000;
			
			try {
				position = Integer.parseInt(msg.getData().getString("tag"));
			} catch (Exception e) {}
			
			if (data != null && position >= 0) {
				try {
					JSONObject jsonObject = new JSONObject(data);
					
					setItemJson(jsonObject, position);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/**
	 * Handles the answer to deleteWriting, whose tag is "position,writeId". On any non-null answer
	 * the row is removed and the server is told with postWriteOption option 1.
	 */
	public Handler deleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String data;
			progressDialog.cancel();
			data = msg.getData().getString("data");		
						
			String arg;
			int position;
			String writeId;
			String[] args;
			
			if (data == null) {
				Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
			} else {
				arg = msg.getData().getString("tag");			
				args = arg.split(",");				
				position = Integer.parseInt(args[0]);
				writeId = args[1];
				
				// The row is located by the position captured in the tag when deleteWriting was
				// called.
				adapter.remove((WritingItem)adapter.getItem(position));

				postWriteOption(app.userId, writeId, 1, app.today);					

			}			
		}
	};
	
	/**
	 * Parses only when the request succeeded and the answer's "result" is "success", always as a
	 * full load (newItemsOnly false).
	 */
	public Handler feedPageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean result;
			result = msg.getData().getBoolean("result");
			if (result) {
				String data = msg.getData().getString("data");
				
				try {
					JSONObject jsonObject = new JSONObject(data);					
								
					String resultString = jsonObject.getString("result");
					
					if (resultString.equals("success")) {
						parseFeed(jsonObject, null, false); 
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
				}				
				
			} else {
				Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
			}
			
			progressDialog.cancel();			
		}
	};
	
	/**
	 * A "success" result needs no action; any other result, bad JSON or a failed request shows a
	 * toast, and the dialog closes in every case.
	 */
	public Handler writeResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean result;
			String data;
			result = msg.getData().getBoolean("result");
			if (result) {
				data = msg.getData().getString("data");
				
				try {
					JSONObject jsonObject = new JSONObject(data);
					
					String resultString = jsonObject.getString("result");
					
					if (resultString.equals("success")) {
								
					} else {
						Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
					
				}
			} else {
				Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
			}

			progressDialog.cancel();
		}
	};
	
	/**
	 * Receives answers from both postFeedMessage (option 0) and deleteShare (option 1), then
	 * records a type 2 write on the server with postWriting, which keeps the progress dialog open
	 * until optionHandler closes it.
	 */
	public Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String data, arg;
			data = msg.getData().getString("data");		
			
			String[] args;
			String position, contentsId;
			int option;

			// The tag is "position,contentsId,option". If the answer has no "id", the write is
			// still posted, with no linked id.
			arg = msg.getData().getString("tag");			
			args = arg.split(",");
			
			// A null or empty answer means the share call failed, so only a toast is shown and the
			// dialog closed.
			if (data != null && data.length() > 0) {
				try {
					JSONObject jsonObject = new JSONObject(data);
					
					String linkedId = jsonObject.getString("id");
					position = args[0];
					contentsId = args[1];
					option = Integer.parseInt(args[2]);
					
					postWriting(app.userId, contentsId, linkedId, option, app.today, position, 2);					
				} catch (Exception e) {
					e.printStackTrace();
					
					position = args[0];
					contentsId = args[1];
					option = Integer.parseInt(args[2]);
					
					postWriting(app.userId, contentsId, null, option, app.today, position, 2);					
				}				
			} else {
				Toast.makeText(getActivity(), R.string.error_share_facebook_msg, Toast.LENGTH_SHORT).show();				
				progressDialog.cancel();
			}
		}
	};
	
	public Handler likeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any exception, such as a tag with fewer than four parts or a non-numeric position,
			// shows network_fail; on success the dialog stays open until likesCountHandler closes
			// it.
			try {
				String data = msg.getData().getString("data");
				
				Tracer.traceWithTag("MyLog", "mLikesResultHandler: " + data);

				String arg = msg.getData().getString("tag");			
				// The tag is "postId,position,method,authorId", as built in requestLikes.
				String[] args = arg.split(",");

				if (data == null) {
					Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
					progressDialog.cancel();
				} else {
					String postId = args[0];
					int position = Integer.parseInt(args[1]);
					int method = Integer.parseInt(args[2]);
					String authorId = args[3];
					
					// A method of 1 (POST) sends a like of +1, and any other value sends -1. The vote
					// carries method - 1.
					int like = method - 1 != 0 ? -1 : 1; 
					postLikeVote(authorId, postId, like, 0, position, method - 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();				
			}
		}
	};
	
	/**
	 * Handles answers to postWriting and keeps the two maps in step with the server's "option".
	 */
	public Handler optionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean result;
			String data;
			result = msg.getData().getBoolean("result");
			if (result) {
				data = msg.getData().getString("data");
				String arg = msg.getData().getString("tag");			
				// The tag is "position,option,writeId,type", as built in postWriting. Type 0
				// updates scriptIds, and other types update shareLinks. An option of 0 adds the
				// entry and any other value removes it.
				String[] args = arg.split(",");
								
				try {
					JSONObject jsonObject = new JSONObject(data);
					
					String resultString = jsonObject.getString("result");
					
					if (resultString.equals("success")) {									
						int type = Integer.parseInt(args[3]);
						int option;
						
						if (type == 0) {
							option = jsonObject.getInt("option");
							
							if (option == 0) {
								scriptIds.put(args[2], true);
								
							} else {
								scriptIds.remove(args[2]);
							}	
						} else {
							option = jsonObject.getInt("option");
							
							if (option == 0) {
								shareLinks.put(args[2], jsonObject.getString("link"));									
							} else {
								shareLinks.remove(args[2]);
							}															
						}
						
						// Rows redraw so their script and share state follow the updated maps.
						adapter.notifyDataSetChanged();
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
			}

			progressDialog.cancel();
		}
	};
	
	/**
	 * Tag is "position,unlike" from postLikeVote, and only the position is read. On success the
	 * answer's "data" object replaces that row's json.
	 */
	public Handler likesCountHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean result;
			String data;
			result = msg.getData().getBoolean("result");
			if (result) {
				data = msg.getData().getString("data");
				
				Tracer.traceWithTag("MyLog", "mLikesCountResultHandler: " + data);
				String arg = msg.getData().getString("tag");			
				String[] args = arg.split(",");
								
				try {
					JSONObject jsonObject = new JSONObject(data);					
								
					String resultString = jsonObject.getString("result");
					
					if (resultString.equals("success")) {									
						int position = Integer.parseInt(args[0]);
						
						JSONObject dataObject = jsonObject.getJSONObject("data");
						
						setItemJson(dataObject, position);						
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
			}

			progressDialog.cancel();
		}
	};
	
	/**
	 * Receives the answer to checkWrites, which carries no tag; on "success" loadSettings adds the
	 * saved ids and links.
	 */
	public Handler settingsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean result;
			result = msg.getData().getBoolean("result");
			if (result) {
				String data = msg.getData().getString("data");
								
				try {
					JSONObject jsonObject = new JSONObject(data);
					String resultString = jsonObject.getString("result");
					
					if (resultString.equals("success")) {									
						loadSettings(jsonObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
				}				
				
			} else {
				Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
			}
			
			progressDialog.cancel();
		}
	};
	
	/**
	 * Passed to CommentsFragment in showCommentDialog. A message with "Position" and "Id" reloads
	 * that one post so its row shows fresh comments and likes.
	 */
	public Handler commentsChangedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int position;
			String contentsId;
			
			try {
				position = msg.getData().getInt("Position");
				contentsId = msg.getData().getString("Id");
			
				loadContents(contentsId, position);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();				
			}
		}
	};
	
	/**
	 * The tag is the queue id given to requestPicture: below 1000000 it refers to the post picture
	 * of that row, from 1000000 up to the author picture of row id - 1000000.
	 */
	public Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean result, removePending = true;
			result = msg.getData().getBoolean("result");
			int imageId = Integer.parseInt(msg.getData().getString("tag"));
			
			if (result) {
				try {
					byte[] bytes = msg.getData().getByteArray("data");
					
					// For a post picture, the first answer of 100 bytes or less for a url is noted
					// in smallImages and the queue head is kept, so that entry is tried again; a
					// second small answer for the same url lets the head be removed.
					if (imageId < 1000000) {
						WritingItem item = (WritingItem)adapter.getItem(imageId);
						
						if (item != null) {
							String url = getPictureUrl(item.json);
							
							// A tiny first answer keeps the request pending
							if (bytes.length <= 100 && smallImages.get(url) == null) {
								smallImages.put(url, true);
								removePending = false;
							}		
						}								
					} else {
						// Undo the author-picture offset: id 1000003 becomes row 3.
						imageId -= 1000000;
						
						WritingItem item = (WritingItem)adapter.getItem(imageId);
						if (item != null && bytes.length > 0) {
							item.imageBytes = bytes;
							
							adapter.notifyDataSetChanged();								
							
							try {
								JSONObject userObject = item.json.getJSONObject("from");
								JSONObject pictureObject = userObject.getJSONObject("picture");
								JSONObject dataObject = pictureObject.getJSONObject("data");
								
								String photo =  logUrl(dataObject.getString("url"));
								
								// Cached under the author picture url so later rows by the same
								// author take these bytes in loadNextImage without a new download.
								imageCache.put(photo, bytes);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
				} catch (Exception e) { 
					e.printStackTrace();
					removePending = true;
				} 
			} else {
				removePending = true;
			}
			
			// Unless kept above, the finished entry leaves the head of the queue; clearing
			// loadingImage then lets loadNextImage start the next download.
			if (removePending && pendingImageIds.size() > 0) {
				pendingImageIds.remove(0);
			}			
			
			loadingImage = false;
			loadNextImage();	
		}
	};
	
	/**
	 * Reads MessageDialog answers: request 0 with SelectButton 1 confirms a delete whose tag is
	 * "position,writeId".
	 */
	public Handler dialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int request = msg.getData().getInt("Request");
			int selectButton = msg.getData().getInt("SelectButton");
						
			if (request == 0 && selectButton == 1) {
				String arg = msg.getData().getString("Tag");			
				String[] args = arg.split(",");
				int position = Integer.parseInt(args[0]);
				String writeId = args[1];

				// Post 삭제
				deleteWriting(position, writeId);
				
				StudyActivity.logEventWithValue(listType, listType, "delete");
			}			
		}
	};	
	
	/**
	 * The dialog is kept in writeDialog, and a finished write comes back through writeIdHandler.
	 */
	private void showWriteDialog(int type) {
		WriteFragment dialog = new WriteFragment(writeIdHandler);								
		Bundle args = new Bundle();
		args.putInt("Type", type);
		dialog.setArguments(args);
		dialog.show(getChildFragmentManager(), "dialog");	
		
		writeDialog = dialog;
	}
	
	/**
	 * The dialog gets every argument in its Bundle and reports through dialogHandler, which reads
	 * Request, SelectButton and Tag.
	 */
	void showMessageDialog(int request, int titleImageId, String message, String buttonText1, String buttonText2, String tag) {
		MessageDialog dialog = new MessageDialog(dialogHandler);																		
		Bundle args = new Bundle();
		args.putInt("Request", request);			
		args.putInt("TitleImageId", titleImageId);					
		args.putString("Message", message);
		args.putString("FirstButtonText", buttonText1);
		args.putString("SecondButtonText", buttonText2);
		args.putString("Tag", tag);
		dialog.setArguments(args);
		dialog.show(getChildFragmentManager(), "dialog");			
	}	
	
	
	/**************
	 * 글삭제
	 **************/		
	private void deleteWriting(int position, String writeId) {
		// Sends method 2 on the post id; deleteHandler gets the answer with the tag
		// "position,writeId".
		progressDialog.show();
		
		app.graphRequest.request(writeId, null, 2);

        app.graphRequest.request(deleteHandler, position + "," + writeId);
	}		
	
	
	/**************
	 * 페이스북 Share
	 **************/	
	void deleteShare(int position, String contentsId, String sharedId) {
		progressDialog.show();
        
		app.graphRequest.request(sharedId, null, 2);
		
        app.graphRequest.request(shareHandler, position + "," + contentsId + "," + 1);
	}	
	
	/**
	 * Returning false leaves the event unconsumed, so click listeners on the view still run; only
	 * the background changes on press, release and cancel.
	 */
	void setPressHighlight(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.parseColor("#dddddd"));
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.TRANSPARENT);
					break;
				}
				return false;
			}
		});	
	}
	
	
	/**
	 * One LikeChoiceDialog is reused, and a visible one is not shown again, so repeated calls
	 * don't stack dialogs.
	 */
	private void showLikeDialog(String writeId) {

		if (likeDialog == null) {
			likeDialog = new LikeChoiceDialog();
		}
		
		if (!likeDialog.isVisible()) {
			likeDialog.listener = this;
			likeDialog.setTargetFragment(this, 0);
			likeDialog.contentsId =  writeId;
			likeDialog.show(getFragmentManager(), "researchContentsLikeDialogFragment");
		}
	}	
	
	
	/**
	 * Requests one post with the same fields as loadFeed, so setItemJson can swap the row's json
	 * in place; itemDetailHandler gets the answer tagged with the position.
	 */
	private void loadContents(String writeId, int position) {
		progressDialog.show();
		Tracer.trace("contents " + writeId + "::" + position);
		Bundle parameters = new Bundle();
		parameters.putString("fields", "name,message,description,link,type,source,from.fields(name,picture.type(normal)),full_picture,comments.limit(5000).summary(true),likes.limit(5000).summary(true)");

        app.graphRequest.request(writeId, parameters, 0);
        app.graphRequest.request(itemDetailHandler, position + "");
        
	}
	
	
	/**
	 * The method goes both to the graph request and into the tag, so likeHandler can send the
	 * matching +1 or -1 vote after the like call returns.
	 */
	void requestLikes(String postId, int position, int method, String authorId) {
		progressDialog.show();
		
		app.graphRequest.request(postId + "/likes", null, method);
			
        app.graphRequest.request(likeHandler, postId + "," + position + "," + method + "," + authorId);

	}
	
	/**
	 * CommentsFragment gets the post id, the user id and the row position, and reports changes to
	 * commentsChangedHandler.
	 */
	void showCommentDialog(String writeId, int position, String userId) {		
		CommentsFragment dialog = new CommentsFragment(commentsChangedHandler);								
		Bundle args = new Bundle();
		args.putString("Id", writeId);
		args.putString("userId", userId);
		args.putInt("Position", position);
		dialog.setArguments(args);
		dialog.show(getChildFragmentManager(), "dialog");		
	}
	
	/**
	 * Records a like vote on the community server; likesCountHandler receives the answer tagged
	 * "position,unlike" and refreshes the row.
	 */
	private void postLikeVote(String id, String writeId, int likes, int reply, int position, int unlike) {
		// Busy-waits until the shared client has finished its current request, since its url and
		// params are about to be replaced.
		while (http.isRunning()) {
			
		}		
		http.setUrl("https://community-app.example/app/service/", "community/", "likes.php");
		http.clearParams();
		
		http.addParam("id", id);
		http.addParam("write_id", writeId);
		http.addParam("likes", likes + "");
		http.addParam("reply", reply + "");
		
		http.addParam("access_token", app.facebookSession.getAccessToken());
		http.addParam("key", "YOUR_API_KEY");
		
		http.requestStringTagged("utf-8", "POST", position + "," + unlike, likesCountHandler);	
	}
	
	/**
	 * Sends a type 1 write option: parseFeed sends option 0 when the user's new write shows up,
	 * and deleteHandler sends 1 after a delete. The tag holds only the option, which
	 * writeResultHandler does not read.
	 */
	private void postWriteOption(String id, String writeId, int option, String date) {
		while (http.isRunning()) {
			
		}		
				
		http.setUrl("https://community-app.example/app/service/", "community/", "write.php");
		http.clearParams();
		
		http.addParam("id", id);
		http.addParam("write_id", writeId);		
		http.addParam("type", 1 + "");
		http.addParam("option", "" + option);
		http.addParam("date", date);
		
		http.addParam("access_token", app.facebookSession.getAccessToken());		
		http.addParam("key", "YOUR_API_KEY");
	
		http.requestStringTagged("utf-8", "POST", "" + option, writeResultHandler);			
	}
	
	/**
	 * Sends the newest and oldest created_time of the listed posts as start and end; the answer
	 * reaches settingsHandler.
	 */
	private void checkWrites(String userId, String newest, String oldest) {
		while (http.isRunning()) {
			
		}		
				
		http.setUrl("https://community-app.example/app/service/", "community/", "check.php");
		http.clearParams();
		
		http.addParam("id", userId);
		http.addParam("start", newest);
		http.addParam("end", oldest);
		
		http.addParam("key", "YOUR_API_KEY");
	
		http.requestString("utf-8", "POST", settingsHandler);					

	}
	
	/**
	 * Posts message and link to userId's feed with method 1; shareHandler gets the answer with
	 * option 0 and records the new post id as link_write_id.
	 */
	final void postFeedMessage(String userId, String message, String link, int position, String contentsId) {
	    progressDialog.show();
	    
	    Bundle args = new Bundle();
	    args.putString("message", message);
	    args.putString("link", link);
	    
        app.graphRequest.request(userId + "/feed", args, 1);
        app.graphRequest.request(shareHandler, position + "," + contentsId + "," + 0);
	}
	  
	/**
	 * Shows progress, waits for the shared client, then sends the write; link_write_id is left out
	 * when linkWriteId is null. optionHandler gets the tag "position,option,writeId,type".
	 */
	final void postWriting(String id, String writeId, String linkWriteId, int option, String date, String position, int type) {
	    progressDialog.show();

		while (http.isRunning()) {
			
		}
		
		http.setUrl("https://community-app.example/app/service/", "community/", "write.php");
		http.clearParams();
		
		http.addParam("id", id);
		http.addParam("write_id", writeId);
		if (linkWriteId != null) {
			http.addParam("link_write_id", linkWriteId);
		}		
		http.addParam("type", type + "");
		http.addParam("option", option + "");
		http.addParam("date", date);
		
		http.addParam("access_token", app.facebookSession.getAccessToken());		
		http.addParam("key", "YOUR_API_KEY");
	
		http.requestStringTagged("utf-8", "POST", position + "," + option + "," + writeId + "," + type, optionHandler);	
	}	

	
	/**
	 * The tab where contentsTabShown is true reads "/posts", and the other tab reads "/feed". With no
	 * until, the first page is loaded. The tag tells feedHandler whether only new items are wanted.
	 */
	void loadFeed(String until, boolean showDialog, boolean newItemsOnly) {
        if (showDialog) {
			progressDialog.show();
        }
		String request;		
		
		request = "/feed";
	
		if (AppState.getInstance().contentsTabShown) {
			request = "/posts";
		}
	
		String fields = "name,message,description,link,type,source,from.fields(name,picture.type(normal)),full_picture,comments.limit(5000).summary(true),likes.limit(5000).summary(true)";				
					
		Bundle parameters = new Bundle();	
	
		if (until != null) {
			parameters.putString("until", until);
		}
	
		// Each page asks for up to 250 posts, each with comment and like summaries.
		parameters.putString("limit", "250");	
		parameters.putString("fields", fields);	
		
	    app.graphRequest.request(app.facebookPageId + request, parameters, 0);	
	    // The tag "1" or "0" is read back by feedHandler as newItemsOnly.
	    app.graphRequest.request(feedHandler, newItemsOnly ? "1" : "0");
	}
	
	/**
	 * The position must point at a real row and not the trailing null row; only the row's json
	 * changes, then the list redraws.
	 */
	private void setItemJson(JSONObject jsonObject, int position) {
		WritingItem item = (WritingItem)adapter.getItem(position);		
		item.json = jsonObject;
		adapter.notifyDataSetChanged();		
	}
	
	/**
	 * Walks the posts in order, skips excludeId and posts with no message, picture, name or
	 * description, and adds the rest. It records the created_time of the first and last kept post
	 * as newest and oldest for checkWrites.
	 */
	private void parseFeed(JSONObject jsonObjectParent, JSONArray feeds, boolean newItemsOnly) {		
		try {
			boolean includeAll = false;
			JSONArray array;		
			if (feeds == null) {	
				if (AppState.getInstance().contentsTabShown) {
				}
				array = jsonObjectParent.getJSONArray("data");				
			} else {
				array = feeds;
				includeAll = true;
			}	
		
			// A full load first removes the trailing null row so new rows go before it; it is
			// added back after the loop.
			if (!newItemsOnly) {
				adapter.remove(null);
			}
			
			String newest = "", oldest = "";
			String id;
			boolean include = true;
			int index = 1, size = array.length();
			for (int i = 0; i < size; i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				
				id = jsonObject.getString("id");
				if (id.equals(excludeId)) {
					continue;
				}
				
				// With newItemsOnly, include becomes false at the first post already in the list
				// and is never checked again, so that post and every later one are skipped.
				if (newItemsOnly && include) {
					include = !containsItem(adapter, id);
				}
				
				String message = null;
				try {
					message = jsonObject.getString("message");
				} catch (Exception e) {
					message = null;
				}

				String picture = null;
				try {
					picture = getPictureUrl(jsonObject);
				} catch (Exception e) {
					picture = null;
				}

				String name = null;
				try {
					name = jsonObject.getString("name");
				} catch (Exception e) {
					name = null;
				}

				String description = null;
				try {
					description = jsonObject.getString("description");
				} catch (Exception e) {
					description = null;
				}			

				if (((message != null && message.length() > 0) || (picture != null && picture.length() > 0) || (name != null && name.length() > 0) || (description != null && description.length() > 0)) && include) {
					if (includeAll) {
						addItem(jsonObject);
					} else if (newItemsOnly) {
						
						// With an empty excludeId each new post goes to the top; otherwise it goes
						// at index, which counts kept posts from 1, so row 0 stays first and new
						// posts keep their feed order after it.
						if (excludeId == null || excludeId.length() <= 0) {
							adapter.insert(new WritingItem(this, jsonObject), 0);							
						} else {					
							adapter.insert(new WritingItem(this, jsonObject), index);							
						}						
						
						// A kept post whose id contains writeId is the user's new write, and the
						// server is told with option 0.
						if (id.indexOf(writeId) > -1) {
							postWriteOption(app.userId, id, 0, app.today);
						}
						
					} else {
						addItem(jsonObject);							
					}
					
					// index starts at 1, so only the first kept post sets newest; oldest is
					// overwritten each time and ends at the last kept post.
					if (index++ == 1) {
						newest = jsonObject.getString("created_time");
					}
					
					oldest = jsonObject.getString("created_time");
				}
			}
			
			// A full load ends the list with a null row again; containsItem skips it, and the next
			// full load or a parse error removes it.
			if (!newItemsOnly) {
				if (index > 0) {
					adapter.add(null);			
				}
				
				// The until value is everything after "&until=" in the paging next url; for
				// "...&until=123" it is "123". A missing paging object throws and takes the catch
				// path.
				JSONObject pagingObject = jsonObjectParent.getJSONObject("paging");
				String nextString = pagingObject.getString("next");
				int index1 = nextString.indexOf("&until=");
				if (index1 > -1) {
					nextUntil = nextString.substring(index1 + "&until=".length());
				}				
			}
						
			if (pendingTime != null) {				
				String pendingDate = pendingTime;
				
				if (isNewer(pendingDate, newest) || newest.length() == 0) {
					newest = pendingDate;
				}
				
				if (isNewer(oldest, pendingDate) || pendingDate.length() == 0) {
					oldest = pendingDate;
				} 							
				
				pendingTime = null;
			}
			
			// Runs after every parse, even when no post was kept, in which case both bounds are
			// empty strings.
			checkWrites(app.userId, newest, oldest);
			
			
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the trailing null row is removed.
			adapter.remove(null);
		}
	}
	
	/**
	 * firstTab true highlights tab 0 and hides the write button; otherwise tab 1 is highlighted
	 * and the write button shown.
	 */
	private void updateTabs(boolean firstTab) {
		if (firstTab) {
			writeButton.setVisibility(View.GONE);
			
			tabViews[0].setTextColor(0xff03b5c6);
			tabViews[0].setBackgroundResource(R.drawable.topbar_bg_left);

			tabViews[1].setTextColor(0xff6d6e71);
			tabViews[1].setBackgroundColor(Color.TRANSPARENT);			
		} else {
			writeButton.setVisibility(View.VISIBLE);
			

			tabViews[0].setTextColor(0xff6d6e71);
			tabViews[0].setBackgroundColor(Color.TRANSPARENT);

			tabViews[1].setTextColor(0xff03b5c6);
			tabViews[1].setBackgroundResource(R.drawable.topbar_bg_right);			
			
			// The tutorial opens the first time the second tab is shown; the "Speanity" preference
			// defaults to true and is then set false and committed.
			if (app.preferences.getBoolean("Speanity", true)) {
				// Any locale other than Korea gets the English tutorial image.
				int imageId = !app.locale.equals(Locale.KOREA) ? R.drawable.speanity_tutorial_e : R.drawable.speanity_tutorial;
				openTutorial(imageId);
				app.preferencesEditor.putBoolean("Speanity", false);
				app.preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Linear scan by post id that skips the trailing null row; a row without an "id" throws to the
	 * caller.
	 */
	private boolean containsItem(WritingAdapter adapter, String postId) throws JSONException {
		int size;		
				
		boolean result = false;
		
		size = adapter.getCount();		
		for (int i = 0; i < size; i++) {
			WritingItem item = (WritingItem)adapter.getItem(i);
			
			if (item == null) {
				continue;
			}
			
			if (item.json.getString("id").equals(postId)) {
				return true;
			}
		}
				
		return result;
	}
	
	/**
	 * Compares two times shaped like yyyy-MM-ddTHH:mm:ss field by field, year first, reading only
	 * the first eight characters after "T". With equal dates, 10:00:05 against 10:00:04 gives
	 * true, and equal times give false.
	 */
	private boolean isNewer(String dateTime1, String dateTime2) {
		String[] args, args2, args3;
		
		args = dateTime1.split("T");
		args2 = args[0].split("-");
		args3 = args[1].substring(0, 8).split(":");
		int dateTime1Year = Integer.parseInt(args2[0]);
		int dateTime1Month = Integer.parseInt(args2[1]);
		int dateTime1Day = Integer.parseInt(args2[2]);
		int dateTime1Hour = Integer.parseInt(args3[0]);
		int dateTime1Minute = Integer.parseInt(args3[1]);
		int dateTime1Second = Integer.parseInt(args3[2]);
		
		args = dateTime2.split("T");
		args2 = args[0].split("-");
		args3 = args[1].substring(0, 8).split(":");
		int dateTime2Year = Integer.parseInt(args2[0]);
		int dateTime2Month = Integer.parseInt(args2[1]);
		int dateTime2Day = Integer.parseInt(args2[2]);
		int dateTime2Hour = Integer.parseInt(args3[0]);
		int dateTime2Minute = Integer.parseInt(args3[1]);
		int dateTime2Second = Integer.parseInt(args3[2]);

		boolean rc = false;
		
	    rc = rc || dateTime1Year > dateTime2Year;
	    rc = rc || dateTime1Year == dateTime2Year && dateTime1Month > dateTime2Month;
	    rc = rc || dateTime1Year == dateTime2Year && dateTime1Month == dateTime2Month && dateTime1Day > dateTime2Day;
	    rc = rc || dateTime1Year == dateTime2Year && dateTime1Month == dateTime2Month && dateTime1Day == dateTime2Day && dateTime1Hour > dateTime2Hour;
	    rc = rc || dateTime1Year == dateTime2Year && dateTime1Month == dateTime2Month && dateTime1Day == dateTime2Day && dateTime1Hour == dateTime2Hour && dateTime1Minute > dateTime2Minute;
	    rc = rc || dateTime1Year == dateTime2Year && dateTime1Month == dateTime2Month && dateTime1Day == dateTime2Day && dateTime1Hour == dateTime2Hour && dateTime1Minute == dateTime2Minute && dateTime1Second > dateTime2Second;
		
		return rc;		
	}
	
	/**
	 * Same search as containsItem but over a raw JSON array; an element without "id" throws to the
	 * caller.
	 */
	boolean containsId(JSONArray array, String postId) throws JSONException {
		int i, size;		
				
		boolean result = false;
		
		size = array.length();		
		for (i = 0; i < size; i++) {
			JSONObject jsonObject = array.getJSONObject(i);
			
			if (postId.equals(jsonObject.getString("id"))) {
				return true;
			}
		}
				
		return result;	
	}
	
	/**
	 * Returns full_picture, or "" when it is missing. For a "Speanity" post whose url holds
	 * encoded "/" and "?" and whose message has no "[category]" tag from the first three rows of
	 * app.categories, a png or jpg file name cut from the encoded url replaces it with a url on a
	 * fixed image host.
	 */
	String getPictureUrl(JSONObject jsonObject) {
		String name;
		try {
			JSONObject userObject = jsonObject.getJSONObject("from");
			name = userObject.getString("name");				
		} catch (JSONException e) {
			e.printStackTrace();
			name = "";
		}
		
		String message;
		try {
			message = jsonObject.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
			message = "";
		}
		
		String picture;
		try {				
			picture = jsonObject.getString("full_picture");

			if (name.equals("Speanity") && picture.contains("%2F") && picture.contains("%3F")) {				
				int start, end;
				boolean acceptContents = true;
				
				// Any match in the first three category rows keeps the plain full_picture url;
				// break only leaves the inner loop, which is enough since acceptContents stays
				// false.
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < app.categories[i].length; j++) {
						if (message.contains("[" + app.categories[i][j] + "]")) {
							acceptContents = false;
							break;
						}							
					}
				}
				if (acceptContents) {
					// Take the URL-encoded file name and point it at the photo CDN
					start = picture.lastIndexOf("%2F");
					start += 3;
					end = picture.indexOf("%3F");

					if (start < end) {
						String fileName = picture.substring(start, end);	
						if (fileName.contains("png") || fileName.contains("jpg")) {
							return "http://sphotos-e.ak.fbcdn.net/hphotos-ak-snc6/" + fileName;
						}
					}
				}
			}
			
		} catch (JSONException e2) {
			e2.printStackTrace();
			picture = "";
		}			
		
		return picture;
	}
	
	/**
	 * The image resource goes as ImageId, and the tutorial enters with its own animations.
	 */
	private void openTutorial(int imageId) {
		Intent intent = new Intent(getActivity(), TutorialActivity.class);
		intent.putExtra("ImageId", imageId);
		startActivityForResult(intent, 0);		
		getActivity().overridePendingTransition(R.anim.tutorial_enter, R.anim.tutorial_lock);		
	}	
	
	/**
	 * Downloads raw bytes with GET; the tag is the queue id that imageHandler decodes.
	 */
	private void requestPicture(int position, String url) {	

		while (http.isRunning()) {
			
		}
		
		http.setUrl(url, "", "");
		http.clearParams();		
		
		http.requestBytesTagged("utf-8", "GET", position + "", imageHandler);		
	}
		
	void showRecordDialog(String path) {
		// PlayerFragment receives the path as "Path".
		Tracer.trace("path" + path);
	
		PlayerFragment dialog = new PlayerFragment();
		Bundle bundle = new Bundle();
		bundle.putString("Path", path);
		dialog.setArguments(bundle);    		
		dialog.show(getChildFragmentManager(), "dialog");
	}
	
	/**
	 * True once any comment's from.id equals id; comments lacking "from" or "id" are skipped.
	 */
	boolean hasCommentFrom(JSONArray comments, String id) {
		boolean result = false;
		int size = comments.length();
		for (int i = 0; i < size; i++) {
			try {
				JSONObject userObject = comments.getJSONObject(i).getJSONObject("from");
				if (id.equals(userObject.getString("id"))) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}		
	
	/**************
	 * 레벨 선택 페이지로 이동
	 **************/	
	public void showLevelDialog() {
		// One LevelSelectDialog is kept in AppState and reused across calls.
		if (app.levelSelectDialog == null) {
			app.levelSelectDialog = new LevelSelectDialog();
		}
		
    	app.levelSelectDialog.show(getFragmentManager(), "selectLevelDialog");
    }
    
	/**
	 * Tab 0 sets contentsTabShown true and tab 1 false; each clears the list and reloads from the
	 * first page, since loadFeed and addItem both read that flag.
	 */
	private void bindTabs() {
		tabViews = new TextView[2];		
		tabViews[0] = (TextView)rootView.findViewById(R.id.TopTextView0);
		tabViews[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listType = StudyActivity.communityContentsPage;
				AppState.getInstance().contentsTabShown = true;
				updateTabs(AppState.getInstance().contentsTabShown);
				
				progressDialog.show();
				adapter.clear();			
				reload();				
			}
		});	
		tabViews[1] = (TextView)rootView.findViewById(R.id.TopTextView1);
		tabViews[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				listType = StudyActivity.communityExpressionPage;
				AppState.getInstance().contentsTabShown = false;
				updateTabs(AppState.getInstance().contentsTabShown);
				
				progressDialog.show();
				adapter.clear();			
				reload();				
			}
		});			
	}
	
	void prefetchImage(int i) {
		// An id already queued is not added twice.
		if (pendingImageIds.contains(i)) {
			return;
		}

		// Ids from 1000000 up stand for the author picture of item (id - 1000000)
		if (i < 1000000) {
			WritingItem item = (WritingItem)adapter.getItem(i);
		} else {			
			WritingItem item = (WritingItem)adapter.getItem(i - 1000000);
			
			// Only author pictures not yet loaded are queued; downloads start when loadNextImage
			// runs.
			if (item != null && item.imageBytes == null) {
				pendingImageIds.add(i);
			}
		}

	}
	
	
	/**
	 * Only a bitmap already in bitmapCache is shown: it is recompressed as JPEG at quality 100 and
	 * handed to ImageUploadDialog as bytes. An unknown url does nothing.
	 */
	void showImageDialog(String url) {		
		if (bitmapCache.containsKey(url)) {									
			Bitmap bitmap = (Bitmap)bitmapCache.get(url);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos); 
			byte[] byteArray = bos.toByteArray();				

			ImageUploadDialog dialog = new ImageUploadDialog();
			Bundle args = new Bundle();
			args.putByteArray("data", byteArray);
			dialog.setArguments(args);    		
			dialog.show(getChildFragmentManager(), "dialog");
		}
	}
	
	/**
	 * Adds a post if it belongs to the current tab. On the tab where contentsTabShown is true, only
	 * "Speanity" posts are kept. When userLevel is 0 or more, a post must also carry a "[key]" for
	 * one of the user's selected categories. Empty messages are dropped. A "[NOTICE]" post is not
	 * listed but is saved as eventJson. On the other tab, only non-"Speanity" posts are kept, and
	 * the saved notice is placed first when the list is empty.
	 */
	private void addItem(JSONObject jsonObject) {
		String message, name;
		boolean include = false;

		try {
			JSONObject userObject = jsonObject.getJSONObject("from");
			name = userObject.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
			name = "";
		}
		
		try {
			message = jsonObject.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
			message = "";
		}
		
		if (AppState.getInstance().contentsTabShown) {
			if (name.equals("Speanity")) {
				if (userLevel >= 0) {
					String key = "";				
					// Each entry of userSelect is an index into the category row for userLevel;
					// with userLevel 1 and userSelect "0,2", a message with the tag from
					// categories[1][0] or categories[1][2] is accepted.
					for (String select : userSelect) {
						key = app.categories[userLevel][Integer.parseInt(select)];
						if (message.contains("[" + key + "]")) {
							include = true;
							
							break;						
						}
					}									
				} else {
					include = true;
				}
				
				if (message.contains("[NOTICE]")) {
					include = false;
					app.preferencesEditor.putString("eventJson", jsonObject.toString());
					app.preferencesEditor.commit();
				}
				
				if (message.equals("")) {
					include = false;
				}		
			}
		} else{
			if (!name.equals("Speanity")) {
				include = true;
			}
		}
		
		if (include) {
			// The saved notice goes first only when the second tab's list is empty; an empty or
			// unparsable saved string is skipped.
			if (!AppState.getInstance().contentsTabShown && adapter.getCount() == 0) {
				String json = app.preferences.getString("eventJson", "");
				try {
					JSONObject jsonObject2 = new JSONObject(json);				
					adapter.add(new WritingItem(this, jsonObject2));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			adapter.add(new WritingItem(this, jsonObject));
		}		
	}
	
	/**
	 * Traces the url and returns it unchanged.
	 */
	final String logUrl(String url) {
		Tracer.traceStep("imgvew " + url);
		return url;
	}
	
	/**
	 * A transparent dialog that dims the screen behind it, shows the progress layout and does not
	 * close on outside touches; request methods show it and handlers cancel it.
	 */
	private void createProgressDialog() {
		Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.progress);
        dialog.setCanceledOnTouchOutside(false);

        progressDialog = dialog;
	}	
	
	/**
	 * Turns a created_time into a relative label in Korean or English, or into year.month.day for
	 * older posts.
	 */
	final String timeAgo(String timeString) {
		
		// The raw offset in whole hours is taken off the current time; a +9 hour zone turns 18:00
		// local into 09:00, and a +5:30 zone moves by 5 hours only, due to integer division.
		int gmt = (TimeZone.getDefault().getRawOffset()) / (60 * 60 * 1000);
		
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR, -gmt);
		
		int currentYear, currentMonth, currentDay, currentHour, currentMinute, currentSecond;		
		currentYear = calendar.get(Calendar.YEAR);
		currentMonth = calendar.get(Calendar.MONTH) + 1;
		currentDay = calendar.get(Calendar.DAY_OF_MONTH);		
		currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		currentMinute = calendar.get(Calendar.MINUTE);
		currentSecond = calendar.get(Calendar.SECOND);
		
		String[] args, args2, args3;
		int nowSeconds, postSeconds, gap;
				
		args = timeString.split("T");

		args2 = args[0].split("-");		
		args3 = args[1].substring(0, 8).split(":");							
		int year = Integer.parseInt(args2[0]);
		int month = Integer.parseInt(args2[1]);
		int day = Integer.parseInt(args2[2]);
		int hour = Integer.parseInt(args3[0]);
		int minute = Integer.parseInt(args3[1]);
		int second = Integer.parseInt(args3[2]);

		String result;
		// Relative labels are used when the post's year and month are not earlier than now; a post
		// from an earlier month or year shows its date.
		if (year >= currentYear && (year != currentYear || month >= currentMonth)) {		
			// The gap is measured in seconds. For example, now at day 5 10:00:30
			// and a post at day 5 09:58:00 give 150, shown as "2 min ago".
			nowSeconds = currentDay * 24 * 60 * 60 + currentHour * 60 * 60 + currentMinute * 60 + currentSecond;
			postSeconds = day * 24 * 60 * 60 + hour * 60 * 60 + minute * 60 + second;
				
			gap = nowSeconds - postSeconds;
			
			if (app.locale.equals(Locale.KOREA)) {
				if (gap < 60) {
					result = gap + "초 전";
				} else if (gap < 60 * 60) {
					result = gap / 60 + "분 전";
				} else if (gap < 24 * 60 * 60) {
					result = gap / 3600 + "시간 전";
				} else {
					result = gap / (3600 * 24) + "일 전";
				}
			} else {
				if (gap < 60) {
					result = gap + " sec ago";
				} else if (gap < 60 * 60) {
					result = gap / 60 + " min ago";
				} else if (gap < 24 * 60 * 60) {
					// English labels use "hour" and "day" for 0 and 1 and the plural above that.
					gap = gap / 3600; 
					if (gap > 1) {
						result = gap + " hours ago";
					} else {
						result = gap + " hour ago";
					}
				} else {
					gap  = gap / (3600 * 24);
					if (gap > 1) {
						result = gap + " days ago";	
					} else {
						result = gap + " day ago";	
					}	
				}
			}	
		} else {
			// Fields are printed without zero padding, so month 3 and day 7 show as "3.7" after
			// the year.
			result = year + "." + month + "." + day;
		}
		
		return result;
	}
	
	
	/**
	 * Resets every per-list store and the image queue, and creates the adapter over an empty list;
	 * a pull to refresh clears the adapter and reloads the first page.
	 */
	private void initList() {
		pendingImageIds = new ArrayList();
		imageCache = new HashMap();
		smallImages = new HashMap();
		loadingImage = false;
		nextUntil = null;
		// An empty excludeId makes parseFeed insert new posts at the top.
		excludeId = "";
		pendingTime = null;
		
		scriptIds = new HashMap();
		shareLinks = new HashMap();
		
		myUserId = app.facebookUserId;
		
		listView = (PullToRefreshListView)rootView.findViewById(R.id.ListView);		
		adapter = new WritingAdapter(this, getActivity(), R.layout.writings_row, new ArrayList<WritingItem>());		
		listView.setAdapter(adapter);		

	    listView.setOnRefreshListener(new OnRefreshListener() {

	        @Override
	        public void onRefresh(PullToRefreshBase refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            	refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);				  

				adapter.clear();
				reload();						      
	        }
	    });						
	}

	/**
	 * Stretches BgLayout to the screen width, opens WriteFragment type 0 from the write button,
	 * and starts login from the login button.
	 */
	private void initViews() {
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		int width = metrics.widthPixels;

		rootView.findViewById(R.id.BgLayout).getLayoutParams().width = width;
		
		writeButton = (ImageButton)rootView.findViewById(R.id.WriteImageButton);
		writeButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View arg0) {
				showWriteDialog(0);
				
				StudyActivity.logEventWithValue(listType, listType, "write_dialog");
			}
		});

		ImageButton likeButton = (ImageButton)rootView.findViewById(R.id.FacebookLoginImageButton);
		likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				StudyActivity.registered = true;
				app.graphRequest.login(getActivity());				
			}
		});
		
		// Without a user id, the login layout shows and writing is hidden.
		if (app.facebookUserId == null) {
			rootView.findViewById(R.id.FacebookLoginLayout).setVisibility(View.VISIBLE);
			writeButton.setVisibility(View.GONE);			
		}
	}
		
	/**
	 * The feed loads whether or not the user is logged in; only with a user id are the login
	 * layout hidden and the write button shown.
	 */
	private void showLoginView() {
		reload();
		
		if (app.facebookUserId == null) return;
		rootView.findViewById(R.id.FacebookLoginLayout).setVisibility(View.GONE);
		rootView.findViewById(R.id.WriteImageButton).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clears feedItems and requests the first page with the progress dialog and a full parse.
	 */
	final void reload() {
		feedItems.clear();
		
		loadFeed(null, true, false);
	}

	/**
	 * Works through pendingImageIds from the head while no download runs: a cached author picture
	 * is applied at once and dropped, and the loop moves on; an uncached one starts requestPicture
	 * and ends the loop, and imageHandler calls back here when that download ends. Any exception
	 * drops the head entry and continues.
	 */
	final void loadNextImage() {
		boolean ended = false;
		
		while (!ended) {
			try {
				if (!loadingImage && pendingImageIds.size() > 0) {				
					int i = (Integer)pendingImageIds.get(0);

					if (i < 1000000) {
						WritingItem item = (WritingItem)adapter.getItem(i);
						if (item != null) {
							String url = null;
							
							try {
								if (smallImages.get(getPictureUrl(item.json)) != null) {
									url = getPictureUrl(item.json);
								} else {
									url = logUrl(getPictureUrl(item.json));
								}								
							} catch (Exception e) {
								url = item.json.getString("picture");					
							}
							
													
							byte[] bytes = (byte[])imageCache.get(url);
	
							if (bytes == null) {
								loadingImage = true;
								ended = true;
							} else {
								adapter.notifyDataSetChanged();
								ended = !removeFirstPending();
							}
						} else {
							ended = true;
						}
					} else {
						WritingItem item = (WritingItem)adapter.getItem(i - 1000000);
						
						if (item != null) {
							String photo;
							try {							
								JSONObject userObject = item.json.getJSONObject("from");
								JSONObject pictureObject = userObject.getJSONObject("picture");
								JSONObject dataObject = pictureObject.getJSONObject("data");								
								photo =  logUrl(dataObject.getString("url"));
							} catch (Exception e) {
								// Falls back to the item's "photo" field when the nested
								// from.picture.data.url is missing.
								photo = item.json.getString("photo");					
							}							
													
							byte[] bytes = (byte[])imageCache.get(photo);
	
							if (bytes == null) {
								loadingImage = true;
								requestPicture(i, photo);								
								ended = true;
							} else {
								item.imageBytes = bytes;
								adapter.notifyDataSetChanged();
							
								ended = !removeFirstPending();
							}
						} else {
							ended = true;
						}					
					}
				} else {
					ended = true;
				}			
			} catch (Exception e) {
				ended = !removeFirstPending();
			}
		}
	}
	
	/**
	 * Drops the queue head and clears loadingImage; returns false on an empty queue, which ends
	 * the loop in loadNextImage.
	 */
	private boolean removeFirstPending() {
		boolean result = false;
				
		if (pendingImageIds.size() > 0) {				
			loadingImage = false;

			pendingImageIds.remove(0);
			result = true;
		}			
		
		return result;
	}
	
	/**
	 * Crops the centred square of bitmap and draws it inside a circle on a new ARGB_8888 bitmap,
	 * leaving the corners transparent. For 200x100 the side is 100 and the source rect spans x 50
	 * to 150.
	 */
	public Bitmap toCircle(Bitmap bitmap) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		
		Rect rectSrc = new Rect(0, 0, bitmapWidth, bitmapHeight);
		
		int width, height;
		if (bitmapWidth > bitmapHeight) {
			width = height = bitmapHeight;
			
			int axis = (bitmapWidth - height) / 2;						
			rectSrc.set(axis, 0, axis + height, height);			
		} else if (bitmapWidth < bitmapHeight) {
			width = height = bitmapWidth;
			
			int axis = (bitmapHeight - width) / 2;						
			rectSrc.set(0, axis, width, axis + width);
		} else {
			width = bitmapWidth;
			height = bitmapHeight;
		}

		Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas();
		canvas.setBitmap(target);		
		Path path = new Path();
		canvas.translate(0, 0);		
		path.reset();
		
		canvas.clipPath(path);
		path.addCircle(width / 2, height / 2, width / 2, Path.Direction.CCW);
		// REPLACE makes the circle the only clip, so the empty-path clip applied before it has no
		// lasting effect.
		canvas.clipPath(path, Region.Op.REPLACE);
		canvas.drawBitmap(bitmap, rectSrc, new Rect(0, 0, width, height), null);
		
		// The input bitmap is recycled here, so the caller must not draw it afterwards.
		bitmap.recycle();		
		
		return target;
	}
	
    public void showResearchChoice() {
		// One ShareLikeDialog is reused, and it is not shown again while visible.
		if (choiceDialog == null) {
			choiceDialog = new ShareLikeDialog();
		}
		
		if (!choiceDialog.isVisible()) {
			choiceDialog.listener = this;
			choiceDialog.setTargetFragment(this, 0);
			choiceDialog.show(getFragmentManager(), "researchChoiceDialogFragment");
		}    	
    }
	
	public void showQualityDialog(String writeId, boolean share) {

		// One QualityChoiceDialog is reused; its contentsId and flag are overwritten before each
		// showing.
		if (qualityDialog == null) {
			qualityDialog = new QualityChoiceDialog();
		}
		
		if (!qualityDialog.isVisible()) {
			qualityDialog.contentsId =  writeId; 
			qualityDialog.flag =  share; 
			qualityDialog.listener = this;
			qualityDialog.setTargetFragment(this, 0);
			qualityDialog.show(getFragmentManager(), "researchContentsQualityDialogFragment");
		}    	
	}
	
	/**
	 * Counts like answers other than the like dialog's first option (firstLikeOption false), and
	 * difficulty answers 1 or 2 in preferences. Each counter stops at 2. The next qualifying answer
	 * resets both counters to 0 and opens the research choice dialog, so the dialog appears on
	 * every third such answer.
	 */
	public void updateLikeCount(String contentsId, boolean firstLikeOption, int difficulty) {
		int likeCount = app.preferences.getInt("likeCount", 0);
		int difficultyCount = app.preferences.getInt("difficultyCount", 0);
		
		boolean showingDialog = false;
		if (!firstLikeOption) {
			if (likeCount >= 2) {
				showingDialog = true;
			} else {
				app.preferencesEditor.putInt("likeCount", ++likeCount);
			}
		}
		
		if (difficulty == 1 || difficulty == 2) {
			Tracer.trace("contentsId difficultyCount 1" + difficultyCount);
		
			if (difficultyCount >= 2) {
				showingDialog = true;
			} else {
				Tracer.trace("contentsId difficultyCount 2" + difficultyCount);
				app.preferencesEditor.putInt("difficultyCount", ++difficultyCount);
			}
		}
		
		Tracer.trace("contentsId " + difficultyCount + "  " + likeCount);
		if (showingDialog) {

			app.preferencesEditor.putInt("likeCount", 0);
			app.preferencesEditor.putInt("difficultyCount", 0);
			showResearchChoice();
		}
		
		// The editor is committed in every case, saving either the raised counters or the reset.
		app.preferencesEditor.commit();
	}
	
	
	/**
	 * Adds each id in datas.script to scriptIds and each {id, link} in datas.share to shareLinks;
	 * existing entries stay, since nothing is cleared first.
	 */
	public void loadSettings(JSONObject jsonObject) throws JSONException {
		JSONObject datasObject, optionObject;
		JSONArray array;
		
		datasObject = jsonObject.getJSONObject("datas");		
		array = datasObject.getJSONArray("script");
		int size = array.length();
		for (int i = 0; i < size; i++) {
			String id = array.getString(i);
			scriptIds.put(id, true);
		}
		
		array = datasObject.getJSONArray("share");
		size = array.length();
		for (int i = 0; i < size; i++) {
			optionObject = array.getJSONObject(i);
			shareLinks.put(optionObject.getString("id"), optionObject.getString("link"));
		}
		
		adapter.notifyDataSetChanged();		
	}	
		
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		userLevel = app.preferences.getInt("userLevel", -1);
		
		// Defaults to the single index "0" when no selection is stored.
		String select = app.preferences.getString("userSelect", "0");		
		userSelect = select.split(",");		
		
		rootView = inflater.inflate(R.layout.community, container, false);		

		openedOutside = false;		
		// Each newly built view starts on tab 0.
		AppState.getInstance().contentsTabShown = true;
		
		openedPostId = "";
		
		// Order matters: initViews creates writeButton, initList the adapter and listView,
		// bindTabs the tabViews, and showLoginView calls reload, which needs the progress dialog
		// and the adapter.
		createProgressDialog();		
		initViews();
		initList();
		bindTabs();
		showLoginView();
		
		StudyActivity.logEvent(listType, listType);
		
		return rootView;
	}
		
	@Override
	public void onResume() {
		super.onResume();		
		
		// A post opened in another app while the fragment was away opens the like dialog for that
		// post once.
		if (openedOutside) {
			showLikeDialog(openedPostId);
			openedPostId = "";
		}
		openedOutside = false;
		
		// Restores the tab colours and write button for the current tab on every resume.
		updateTabs(AppState.getInstance().contentsTabShown);
	}
	

}
