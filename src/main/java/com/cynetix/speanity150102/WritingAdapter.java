package com.cynetix.speanity150102;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynetix.speanity150102.net.HttpRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter for the community feed (layout writings_row); the twin of StudyFeedAdapter, bound
 * to CommunityFragment and WritingItem. Click listeners are attached once, when a row is inflated,
 * and read the row position back from the view tag set at bind time. A null item is the footer
 * row: it shows the loading bar and asks CommunityFragment for the next page.
 */
class WritingAdapter extends ArrayAdapter {

	final CommunityFragment fragment;
	private Context context;
	private int layoutResource;

	/**
	 * Collapsed height of a long message, read from the layout whenever a row is inflated. Every
	 * inflated row yields the same value, so overwriting it is harmless.
	 */
	private int messageHeight;

	// Post picture URLs already asked for, so that binds do not start the same download twice.
	private ArrayList requestedUrls = new ArrayList();

	// true while a row binds: the list is laying itself out then and would drop a redraw
	private boolean binding;

	/**
	 * objects is the list the adapter shows. A null entry is the footer row.
	 */
	public WritingAdapter(CommunityFragment fragment, Context context, int layoutResource, List objects) {
		super(context, layoutResource, objects);
		this.fragment = fragment;
		this.context = context;
		this.layoutResource = layoutResource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view;

		// A new row gets its listeners only here. They find their post through the position tag
		// that bindItem sets on every bind, so a recycled row needs no new listeners.
		if (convertView == null) {
			view = new LinearLayout(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated into a LinearLayout wrapper, so a recycled convertView can always be cast
			// back to LinearLayout.
			inflater.inflate(layoutResource, view, true);
			setListeners(view);

			// The layout's height of the message is the collapsed height of a long message.
			messageHeight = view.findViewById(R.id.MessageTextView).getLayoutParams().height;
		} else {
			view = (LinearLayout) convertView;
		}

		WritingItem item = (WritingItem) getItem(position);

		if (item == null) {
			view.findViewById(R.id.ContentsLayout).setVisibility(View.GONE);
			view.findViewById(R.id.LoadingProgressBar).setVisibility(View.VISIBLE);

			// The footer asks once for the page before nextUntil; parseFeed sets the next value,
			// or drops the footer when the answer has no next page.
			if (fragment.nextUntil != null) {
				String until = fragment.nextUntil;
				// Cleared before the call, so binding the footer again while the page is loading
				// does not send the same request twice.
				fragment.nextUntil = null;
				fragment.loadFeed(until, false, false);
			}
		} else {
			view.findViewById(R.id.ContentsLayout).setVisibility(View.VISIBLE);
			view.findViewById(R.id.LoadingProgressBar).setVisibility(View.GONE);

			bindItem(view, item, position);
		}

		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		// Calls made while bindItem runs the image queue are dropped. The row being bound still
		// reads imageBytes right after the queue runs, so it shows bytes that arrived at once.
		if (!binding)
			super.notifyDataSetChanged();
	}

	/**
	 * Handlers never capture an item. Each one parses the clicked view's tag, which bindItem
	 * resets on every bind, so a handler stays right when its row shows another post.
	 */
	private void setListeners(View view) {
		view.findViewById(R.id.DeleteImageButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag "position,postId" comes back to dialogHandler, which deletes the post.
				fragment.showMessageDialog(0, R.drawable.notice_title, fragment.getString(R.string.delete_msg),
						fragment.getString(R.string.cancel_1), fragment.getString(R.string.ok_1), v.getTag().toString());
			}
		});

		View linkMessageTextView = view.findViewById(R.id.LinkMessageTextView);
		linkMessageTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WritingItem item = itemAt(v);
				// A missing "link" gives an empty URI. If no app takes it, openOutside returns
				// false and the toast shows.
				if (!openOutside(new Intent(Intent.ACTION_VIEW, Uri.parse(item.json.optString("link"))), item)) {
					Toast.makeText(fragment.getActivity(), R.string.not_link, Toast.LENGTH_SHORT).show();
				}
			}
		});
		fragment.setPressHighlight(linkMessageTextView);

		OnClickListener commentClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = Integer.parseInt(v.getTag().toString());
				WritingItem item = (WritingItem) getItem(position);

				// The dialog gets the post id, the row position and the author id, which is ""
				// when the post has no "from".
				fragment.showCommentDialog(item.json.optString("id"), position, fromId(item));
				logEvent("comment");
			}
		};
		View likesCommentsTextView = view.findViewById(R.id.LikesCommentsTextView);
		likesCommentsTextView.setOnClickListener(commentClick);
		fragment.setPressHighlight(likesCommentsTextView);

		View commentsLayout = view.findViewById(R.id.CommentsLayout);
		commentsLayout.setOnClickListener(commentClick);
		fragment.setPressHighlight(commentsLayout);

		View scriptLayout = view.findViewById(R.id.ScriptLayout);
		scriptLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = Integer.parseInt(v.getTag().toString());
				String id = ((WritingItem) getItem(position)).json.optString("id");

				// Option 1 unmarks a marked post and 0 marks it; optionHandler then updates scriptIds.
				boolean marked = fragment.scriptIds.get(id) != null;
				fragment.postWriting(fragment.app.userId, id, null, marked ? 1 : 0, fragment.app.today,
						position + "", 0);
				logEvent(marked ? "script_cancel" : "script");
			}
		});
		fragment.setPressHighlight(scriptLayout);

		View likeLayout = view.findViewById(R.id.LikeLayout);
		likeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = Integer.parseInt(v.getTag().toString());
				WritingItem item = (WritingItem) getItem(position);

				// 2 unlikes a liked post and 1 likes it. The post author's id goes on to likes.php.
				boolean liked = isLiked(item);
				fragment.requestLikes(item.json.optString("id"), position, liked ? 2 : 1, fromId(item));
				logEvent(liked ? "like_cancel" : "like");
			}
		});
		fragment.setPressHighlight(likeLayout);

		View shareLayout = view.findViewById(R.id.ShareLayout);
		shareLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = Integer.parseInt(v.getTag().toString());
				WritingItem item = (WritingItem) getItem(position);
				String id = item.json.optString("id");

				// shareLinks maps a post id to the link of its shared copy. Any entry means the
				// post is already shared, so a second tap undoes the share.
				String shareLink = (String) fragment.shareLinks.get(id);
				if (shareLink != null) {
					// Deletes the shared copy; shareHandler then unmarks the post.
					fragment.deleteShare(position, id, shareLink);
					logEvent("facebookshare_cancel");
				} else {
					// A post with a link shares the link, any other post its message.
					String link = item.json.optString("link");
					String message = item.json.optString("message");
					if (message.startsWith("[EVENT]")) {
						message = message.substring("[EVENT]".length());
					}

					// optString gives "" for a missing key, so a post without "link" shares its
					// message.
					if (link.length() > 0) {
						fragment.postFeedMessage(fragment.app.facebookUserId, "", link, position, id);
					} else {
						fragment.postFeedMessage(fragment.app.facebookUserId, message, "", position, id);
					}
					logEvent("facebookshare");
				}
			}
		});
		fragment.setPressHighlight(shareLayout);

		view.findViewById(R.id.MoreTextView).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expands the message to wrap_content on the next bind.
				itemAt(v).shortMessage = true;
				// Rebinds the rows, so bindItem applies the WRAP_CONTENT height and hides More.
				notifyDataSetChanged();
			}
		});

		View pictureLayout = view.findViewById(R.id.PictureLayout);
		pictureLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The press highlight is drawn on the overlay; false lets the click run.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// ARGB black with alpha 0x44, about 27% opacity (68 of 255).
					v.findViewById(R.id.PictureCurverImageView).setBackgroundColor(0x44000000);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.findViewById(R.id.PictureCurverImageView).setBackgroundColor(Color.TRANSPARENT);
					break;
				}
				return false;
			}
		});
		pictureLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WritingItem item = itemAt(v);
				// media gives { type, source }. For a voice post this is "record" and the
				// recording URL.
				String[] media = media(item);
				String type = media[0];
				String source = media[1];

				if (type.equals("video")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(source), "video/*");
					if (!openOutside(intent, item)
							&& !openOutside(new Intent(Intent.ACTION_VIEW, Uri.parse(source)), item)) {
						Toast.makeText(fragment.getActivity(), R.string.not_link, Toast.LENGTH_SHORT).show();
					}
				} else if (type.equals("photo")) {
					// A photo opens the post picture URL, not media's source.
					fragment.showImageDialog(fragment.getPictureUrl(item.json));
				} else if (type.equals("record")) {
					fragment.showRecordDialog(source);
					logEvent("record_play");
				} else if (type.equals("link")) {
					if (!openOutside(new Intent(Intent.ACTION_VIEW, Uri.parse(source)), item)) {
						Toast.makeText(fragment.getActivity(), R.string.not_link, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Fills a recycled row for one post. Every view a post can change is set both ways on each
	 * bind, so nothing carries over from the post the row showed before.
	 */
	private void bindItem(View view, WritingItem item, int position) {
		JSONObject json = item.json;
		String id = json.optString("id");
		String userId = fromId(item);
		// The position as text, parsed back by every click handler.
		String tag = position + "";

		// The author picture comes from CommunityFragment's image queue, which fills imageBytes at
		// once when they are already downloaded.
		ImageView profileImageView = (ImageView) view.findViewById(R.id.ProfileImageView);
		if (item.imageBytes == null) {
			binding = true;
			fragment.prefetchImage(position + 1000000);
			fragment.loadNextImage();
			binding = false;
		}
		// The bytes may not decode (null), in which case the empty profile picture shows.
		Bitmap profileBitmap = item.imageBytes == null ? null
				: BitmapFactory.decodeByteArray(item.imageBytes, 0, item.imageBytes.length);
		if (profileBitmap != null) {
			profileImageView.setImageBitmap(fragment.toCircle(profileBitmap));
		} else {
			profileImageView.setImageResource(R.drawable.profile_empty_1);
		}

		JSONObject from = json.optJSONObject("from");
		((TextView) view.findViewById(R.id.NameTextView)).setText(from == null ? "" : from.optString("name"));

		View likePageLayout = view.findViewById(R.id.LikePageLayout);
		// The layout may have no LikePageLayout, so it is looked up and hidden only when present.
		if (likePageLayout != null) {
			likePageLayout.setVisibility(View.GONE);
		}

		TextView dateTextView = (TextView) view.findViewById(R.id.DateTextView);
		try {
			// A missing created_time, or any failure in timeAgo, gives an empty date. This keeps a
			// recycled row from showing the previous post's date.
			dateTextView.setText(fragment.timeAgo(json.getString("created_time")));
		} catch (Exception e) {
			dateTextView.setText("");
		}

		// A leading "[EVENT]" is cut off and shows the event badge instead.
		String message = json.optString("message");
		boolean event = message.startsWith("[EVENT]");
		if (event) {
			message = message.substring("[EVENT]".length());
		}
		view.findViewById(R.id.EventTextView).setVisibility(event ? View.VISIBLE : View.GONE);

		// A voice post shows its text without the "[url][RECORD]" end, and always in full.
		int recordStart = recordStart(message);
		if (recordStart >= 0) {
			message = message.substring(0, recordStart);
			item.shortMessage = true;
		}

		TextView messageTextView = (TextView) view.findViewById(R.id.MessageTextView);
		messageTextView.setText(message);
		// Set on every bind: WRAP_CONTENT for a message shown in full, the collapsed layout height
		// otherwise.
		messageTextView.getLayoutParams().height = item.shortMessage ? LayoutParams.WRAP_CONTENT : messageHeight;

		TextView moreTextView = (TextView) view.findViewById(R.id.MoreTextView);
		moreTextView.setTag(tag);
		moreTextView.setVisibility(item.shortMessage ? View.GONE : View.VISIBLE);

		// Picture area: the listen icon for a voice post, otherwise the post picture once it is in
		// bitmapCache (hidden until then).
		View pictureLayout = view.findViewById(R.id.PictureLayout);
		ImageView pictureImageView = (ImageView) view.findViewById(R.id.PictureImageView);
		View curverImageView = view.findViewById(R.id.PictureCurverImageView);
		pictureLayout.setTag(tag);

		int screenWidth = fragment.app.screenWidth;
		String pictureUrl = fragment.getPictureUrl(json);
		if (recordStart >= 0) {
			// The listen icon is a fifth of the screen width high.
			int height = (int) (screenWidth * 0.2f);
			pictureImageView.setImageResource(R.drawable.listen_voice);
			pictureImageView.setScaleType(ScaleType.FIT_CENTER);
			pictureImageView.getLayoutParams().height = height;
			curverImageView.getLayoutParams().height = height;
			pictureLayout.setVisibility(View.VISIBLE);
		} else if (pictureUrl.length() == 0) {
			pictureLayout.setVisibility(View.GONE);
		} else {
			// loadImage skips a URL it has already requested, so repeated binds before the
			// download ends start nothing new.
			if (!fragment.bitmapCache.containsKey(pictureUrl)) {
				loadImage(pictureUrl);
			}

			Bitmap bitmap = (Bitmap) fragment.bitmapCache.get(pictureUrl);
			// The picture stays hidden until PictureTask puts it in bitmapCache and redraws the
			// list.
			if (bitmap == null) {
				pictureImageView.setImageBitmap(null);
				pictureLayout.setVisibility(View.GONE);
			} else {
				// Full screen width, the height from the bitmap's aspect ratio, at most a square.
				int height = (int) (screenWidth * ((float) bitmap.getHeight() / bitmap.getWidth()));
				// Example on a 720 px screen: 800x600 gives 540 px. 600x900 gives 1080 px, capped
				// to 720.
				if (height > screenWidth) {
					height = screenWidth;
				}

				pictureImageView.setScaleType(ScaleType.CENTER_CROP);
				pictureImageView.setImageBitmap(bitmap);
				pictureImageView.getLayoutParams().height = height;
				curverImageView.getLayoutParams().height = height;
				pictureLayout.setVisibility(View.VISIBLE);
			}
		}

		// The play mark shows only for type "video", never for a voice post.
		view.findViewById(R.id.PlayImageView).setVisibility(media(item)[0].equals("video") ? View.VISIBLE : View.GONE);

		// Read back as "position,postId" by the delete dialog.
		view.findViewById(R.id.DeleteImageButton).setTag(position + "," + id);

		TextView linkMessageTextView = (TextView) view.findViewById(R.id.LinkMessageTextView);
		linkMessageTextView.setText(json.optString("description"));
		linkMessageTextView.setTag(tag);

		ImageView likeImageView = (ImageView) view.findViewById(R.id.LikeImageView);
		likeImageView.setImageResource(isLiked(item) ? R.drawable.heart_1_active : R.drawable.heart_1);

		// Zero and one take the singular, e.g. "0 like   1 comment   ".
		int likeCount = totalCount(json, "likes");
		int commentCount = totalCount(json, "comments");
		TextView likesCommentsTextView = (TextView) view.findViewById(R.id.LikesCommentsTextView);
		likesCommentsTextView.setText(likeCount + (likeCount <= 1 ? " like   " : " likes   ")
				+ commentCount + (commentCount <= 1 ? " comment   " : " comments"));
		likesCommentsTextView.setTag(tag);

		// Own posts show the delete button instead of the script action.
		boolean own = fragment.app.facebookUserId != null && fragment.app.facebookUserId.equals(userId);
		View scriptLayout = view.findViewById(R.id.ScriptLayout);
		scriptLayout.setVisibility(own ? View.GONE : View.VISIBLE);
		scriptLayout.setTag(tag);
		view.findViewById(R.id.ScriptLineImageView).setVisibility(own ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.DeleteImageButton).setVisibility(own ? View.VISIBLE : View.GONE);
		((ImageView) view.findViewById(R.id.ScriptImageView)).setImageResource(
				fragment.scriptIds.get(id) != null ? R.drawable.script_active : R.drawable.script);

		view.findViewById(R.id.LikeLayout).setTag(tag);
		view.findViewById(R.id.CommentsLayout).setTag(tag);

		boolean commented = false;
		try {
			// A post without comments or comments.data counts as not commented.
			commented = fragment.hasCommentFrom(json.getJSONObject("comments").getJSONArray("data"),
					fragment.app.facebookUserId);
		} catch (JSONException e) {
			commented = false;
		}
		((ImageView) view.findViewById(R.id.CommentsImageView)).setImageResource(
				commented ? R.drawable.comments_active : R.drawable.comments);

		((ImageView) view.findViewById(R.id.ShareImageView)).setImageResource(
				fragment.shareLinks.get(id) != null ? R.drawable.share_active : R.drawable.share);
		view.findViewById(R.id.ShareLayout).setTag(tag);

		// Always hidden in this list.
		view.findViewById(R.id.TakeImageButton).setVisibility(View.GONE);
	}

	/**
	 * Item of the row whose view v is, found through the position tag set in bindItem.
	 */
	private WritingItem itemAt(View v) {
		return (WritingItem) getItem(Integer.parseInt(v.getTag().toString()));
	}

	/**
	 * The author's id, or "" when the post has no "from" object.
	 */
	private static String fromId(WritingItem item) {
		JSONObject from = item.json.optJSONObject("from");
		return from == null ? "" : from.optString("id");
	}

	/**
	 * A missing likes or likes.data, or any exception from containsId, counts as not liked.
	 */
	private boolean isLiked(WritingItem item) {
		try {
			return fragment.containsId(item.json.getJSONObject("likes").getJSONArray("data"), fragment.app.facebookUserId);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns 0 when key, summary or total_count is missing or not a number.
	 */
	private static int totalCount(JSONObject json, String key) {
		try {
			return json.getJSONObject(key).getJSONObject("summary").getInt("total_count");
		} catch (JSONException e) {
			return 0;
		}
	}

	/**
	 * Index of the "[" that opens "[url][RECORD]" at the end of a voice post's message, or -1.
	 * For "hi\n\n[a.m4a][RECORD]" the text shown is "hi\n\n" and the recording is "a.m4a".
	 */
	private static int recordStart(String message) {
		if (!message.endsWith("][RECORD]")) {
			return -1;
		}
		// The search starts at the "]" before "[RECORD]", so it skips the "[" of "[RECORD]". For
		// "hi[a.m4a][RECORD]" (length 17) it starts at 8 and finds 2. A message that is only
		// "][RECORD]" gives -1.
		return message.lastIndexOf("[", message.length() - "][RECORD]".length());
	}

	/**
	 * Returns { type, source }: "record" and the recording URL for a voice post; otherwise the
	 * post's type with its source, or with its link for a link post.
	 */
	private static String[] media(WritingItem item) {
		String message = item.json.optString("message");
		int start = recordStart(message);
		if (start >= 0) {
			// The text between that "[" and the "]" before "[RECORD]": indexes 3 to 8 in the
			// example, "a.m4a".
			return new String[] { "record", message.substring(start + 1, message.length() - "][RECORD]".length()) };
		}

		String type = item.json.optString("type");
		// A post without "type" gives { "", its "source" }, which no click branch handles.
		return new String[] { type, item.json.optString(type.equals("link") ? "link" : "source") };
	}

	/**
	 * Opens a post's media in another app. Returns false if no app takes it. On return,
	 * CommunityFragment.onResume asks whether the user liked that post (openedPostId is its id).
	 */
	private boolean openOutside(Intent intent, WritingItem item) {
		try {
			// startActivity throws when no app handles the intent. openedPostId and openedOutside
			// are set only when an app opened it.
			fragment.startActivity(intent);
		} catch (Exception e) {
			return false;
		}
		fragment.openedPostId = item.json.optString("id");
		fragment.openedOutside = true;
		return true;
	}

	private void logEvent(String value) {
		// listType goes in as both the category and the action of the event.
		StudyActivity.logEventWithValue(fragment.listType, fragment.listType, value);
	}

	/**
	 * A disk-cache hit goes straight into bitmapCache; otherwise a PictureTask downloads it.
	 */
	private void loadImage(String url) {
		// A URL is tried once per adapter. It stays in requestedUrls even when its download fails,
		// so later binds do not retry it.
		if (!requestedUrls.contains(url)) {
			requestedUrls.add(url);
			Bitmap bitmap = fragment.circleCrop.getCachedBitmap(url, fragment.getActivity());
			if (bitmap != null) {
				fragment.bitmapCache.put(url, bitmap);
			} else {
				new PictureTask().execute(url);
			}
		}
	}

	/**
	 * Downloads and decodes one post picture on its own HttpRequest, then stores it in bitmapCache
	 * and the disk cache and redraws the list.
	 */
	class PictureTask extends AsyncTask<String, Void, Bitmap> {
		private String url;

		@Override
		protected Bitmap doInBackground(String... urls) {
			// Kept for onPostExecute, which stores the bitmap under this URL.
			url = urls[0];

			HttpRequest request = new HttpRequest();
			request.setUrl(url, "", "");
			byte[] data = request.fetchBytes("utf-8", "GET");

			// No data or undecodable data gives null. Then nothing is cached and the list is not
			// redrawn.
			return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				fragment.bitmapCache.put(url, bitmap);
				try {
					// A failed disk save is only logged. The picture is already in bitmapCache and
					// still shows.
					fragment.circleCrop.saveBitmap(bitmap, url, getContext());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The rebind finds the URL in bitmapCache and shows the picture.
				notifyDataSetChanged();
			}
		}
	}
}
