/*
 * Binds FeedPost items to the rows of a feed list, building each row's views and most click
 * handlers once when a row is first inflated and then, on every bind, writing the current post's
 * data into the views and its ids into view tags. The handlers created at inflation hold no post
 * of their own; they parse the comma- or backtick-separated tags at click time, so a recycled row
 * acts on whichever post it now shows. Likes, scripts, comments, shares, deletes and media
 * playback are handed to the owning ProfileFragment. That fragment also holds the bitmap caches,
 * the like and share maps and the app state this adapter reads. Post pictures are fetched through
 * loadImage and shown only once their bitmap sits in the fragment's bitmapCache.
 */
package com.cynetix.speanity150102;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynetix.speanity150102.adapter.FeedPost;
import com.cynetix.speanity150102.net.Tracer;

import java.util.List;

/**
 * Raw ArrayAdapter whose items are cast to FeedPost in getView; rows are LinearLayout wrappers
 * around the inflated layoutResource.
 */
class StudyFeedAdapter extends ArrayAdapter {

	private List items;
	private int layoutResource;
	private Context context;

	/**
	 * Height that MessageTextView's layout params carry right after inflation, used as the
	 * collapsed message height for posts not yet expanded.
	 */
	private int messageHeight;

	/**
	 * Owning fragment, used for shared state (loadedIds, bitmap caches, appState, likesMap,
	 * shareLinkMap) and as the target of every row action.
	 */
	final ProfileFragment fragment;
	public StudyFeedAdapter(ProfileFragment fragment, Context context, int layoutResource,
			List objects) {
		super(context, layoutResource, objects);
		this.fragment = fragment;

		this.layoutResource = layoutResource;
		this.items = objects;
		this.context = context;

	}

	/**
	 * Requests a picture at most once per URL: loadedIds records each URL before any lookup, so
	 * repeat binds do not start duplicate loads. A disk-cache hit goes into bitmapCache at once,
	 * so the caller can show it in the same bind. A miss starts a BitmapLoadTask, and the picture
	 * can only show on a later bind.
	 */
	private void loadImage(String url) {
		if (!fragment.loadedIds.contains(url)) {
			fragment.loadedIds.add(url);
			Bitmap bmp = fragment.bitmapDiskCache.getCachedBitmap(url, fragment.getActivity());
			if (bmp != null) {
				fragment.bitmapCache.put(url, bmp);
			} else {
				new BitmapLoadTask(this).execute(new String[] { url });
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout view = null;

		final FeedPost item = (FeedPost) getItem(position);

		if (convertView == null) {
			// The layout is inflated into a new LinearLayout with attachToRoot true, so the row
			// root is always a LinearLayout; the cast of convertView in the else branch relies on
			// this.
			view = new LinearLayout(context);
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(layoutResource, view, true);

			ImageButton deleteImageButton = (ImageButton) view
					.findViewById(R.id.DeleteImageButton);
			// Reached only on first inflation, so the listener reads the post from the button's
			// tag ("position,id", set during binding) rather than capturing an item. The whole tag
			// string goes to showMessageDialog as the feed id.
			deleteImageButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String feedId = v.getTag().toString();

					String question = fragment.getActivity().getResources()
							.getString(R.string.delete_msg);
					String ngTitle = fragment.getActivity().getResources()
							.getString(R.string.cancel_1);
					String okTitle = fragment.getActivity().getResources()
							.getString(R.string.ok_1);
					fragment.showMessageDialog(0, R.drawable.notice_title, question,
							ngTitle, okTitle, feedId);
				}
			});

			TextView linkMessageTextView = (TextView) view
					.findViewById(R.id.LinkMessageTextView);
			linkMessageTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag is the post's link, set on each bind. A null tag or a URI no
					// activity can handle ends in the catch, which shows the not_link toast.
					try {
						String url = v.getTag().toString();
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(url));
						fragment.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(fragment.getActivity(),
								R.string.not_link, Toast.LENGTH_SHORT).show();

					}
				}

			});

			linkMessageTextView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The touch listener returns false so the click listener still fires; it only
					// darkens the background with semi-transparent black while pressed and clears
					// it on release or cancel.
					switch ( event.getAction() ) {
				        case MotionEvent.ACTION_DOWN:
				        	v.setBackgroundColor(0x44000000);
				        	break;
				        case MotionEvent.ACTION_UP:
				        case MotionEvent.ACTION_CANCEL:
				        	v.setBackgroundColor(Color.TRANSPARENT);
				            break;
					}				
					return false;
				}
			});
			
			
			
			
			TextView likeCommentsTextView = (TextView) view
					.findViewById(R.id.LikesCommentsTextView);
			likeCommentsTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						// The tag has the form "postId,position,fromId", the same shape as the
						// CommentsLayout tag, so both open the same reply dialog. A short or
						// non-numeric tag throws and is only logged.
						String value = v.getTag().toString();
						String[] values = value.split(",");

						String postId = values[0];
						int position = Integer.parseInt(values[1]);
						String fromId = values[2];

						fragment.showReplyDialog(postId, position, fromId);

						StudyActivity.logEvent(StudyActivity.manageNetworkPage,
								"comment");

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			});
			
	fragment.setTouchHighlight(likeCommentsTextView);

			

			LinearLayout mLikePageLayout= (LinearLayout) view
					.findViewById(R.id.LikePageLayout);
			
			mLikePageLayout
			.setOnClickListener(new OnClickListener() {
				
				public void onClick(View view) {
					// The external page is opened only while appState.pageLiked is false; every
					// bind with an item hides this layout again.
					if (!fragment.appState.pageLiked) {
						
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.facebook.com/ExamplePage"));
										fragment.startActivity(intent);
					}

				}
			});
			
			

			// Must be read before any bind changes MessageTextView's height, which is why it is
			// taken here on first inflation.
			messageHeight = view.findViewById(R.id.MessageTextView)
					.getLayoutParams().height;

			LinearLayout mScriptLayout = (LinearLayout) view
					.findViewById(R.id.ScriptLayout);
			mScriptLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The tag is "position,id" from binding. values[0] is passed on as the
						// position string and values[1] as the item id; the icon tag tells whether
						// the script is active.
						final String tag = v.getTag().toString();
						String[] values = tag.split(",");
						String id = values[1];

						ImageView mScriptImageView = (ImageView) v
								.findViewById(R.id.ScriptImageView);
						int iconId = Integer.parseInt(mScriptImageView
								.getTag().toString());

						// option 1 is sent when the script is currently active (undo) and 0 when it
						// is inactive.
						if (iconId == R.drawable.script_active) {
							fragment.postWriteItem(fragment.appState.userId, id,
									null /* link_write_id */,
									1 /* option */,
									fragment.appState.today /* date */,
									values[0] /* position */, 0 /* type */);
							StudyActivity.logEvent(
									StudyActivity.manageNetworkPage,
									"script_cancel");

						} else {
							fragment.postWriteItem(fragment.appState.userId, id,
									null /* link_write_id */,
									0 /* option */,
									fragment.appState.today /* date */,
									values[0] /* position */, 0 /* type */);
							
							StudyActivity.logEvent(StudyActivity.manageNetworkPage,
									"script");

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			fragment.setTouchHighlight(mScriptLayout);

			LinearLayout likeLayout = (LinearLayout) view
					.findViewById(R.id.LikeLayout);
			likeLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The tag is "position,postId,authorId". The author id goes to sendLike
						// along with the row position, and the icon's drawable-id tag picks like
						// or unlike.
						Tracer.traceStep("start e2");
						final String tag = v.getTag().toString();
						String[] values = tag.split(",");
						int position = Integer.parseInt(values[0]);
						String id = values[1];
						String fb_creator_uid = values[2];

						ImageView likeImageView = (ImageView) v
								.findViewById(R.id.LikeImageView);
						int iconId = Integer.parseInt(likeImageView
								.getTag().toString());

						if (iconId == R.drawable.heart_1_active) {

							fragment.sendLike(id, position,
									2 /* Graph method: unlike */, fb_creator_uid);

							StudyActivity.logEvent(StudyActivity.manageNetworkPage,
									"like_cancel");
						} else {
							fragment.sendLike(id, position,
									1 /* Graph method: like */, fb_creator_uid);

							StudyActivity.logEvent(StudyActivity.manageNetworkPage,
									"like");
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}

				}
			});
			fragment.setTouchHighlight(likeLayout);

			LinearLayout mCommentsLayout = (LinearLayout) view
					.findViewById(R.id.CommentsLayout);
			mCommentsLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					try {

						String value = v.getTag().toString();
						String[] values = value.split(",");

						String postId = values[0];
						int position = Integer.parseInt(values[1]);
						String fromId = values[2];

						fragment.showReplyDialog(postId, position, fromId);

						StudyActivity.logEvent(StudyActivity.manageNetworkPage,
								"comment");

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			});
			fragment.setTouchHighlight(mCommentsLayout);

			LinearLayout mShareLayout = (LinearLayout) view
					.findViewById(R.id.ShareLayout);
			mShareLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						// Fields are split on a backtick, not a comma, so commas in the post
						// message do not break the fields. The order is id, author id, record
						// type, message, position, link.
						String[] values = v.getTag().toString()
								.split("`");

						String postId = values[0];
						String talk = values[3];

						int position = Integer.parseInt(values[4]);

						ImageView mShareImageView = (ImageView) v
								.findViewById(R.id.ShareImageView);
						int iconId = Integer.parseInt(mShareImageView
								.getTag().toString());

						// An active share icon means shareLinkMap holds a link for this post; that
						// stored link is what cancelShare receives.
						if (iconId == R.drawable.share_active) {
							fragment.cancelShare(position
									, postId // id
									,
									(String) fragment.shareLinkMap.get(postId)
									// share link
							);
							
							StudyActivity.logEvent(StudyActivity.manageNetworkPage,
									"facebookshare_cancel");

						} else {
							// "-" marks a post with no link. A linked post is shared as the link
							// with an empty message; otherwise the message text is shared with an
							// empty link.
							String link = values[5];

							if (link != null && !link.equals("-")) {
								fragment.shareToFacebook(fragment.appState.facebookUserId,
										"", // message
										link // link
										, position, postId);
							} else {
								fragment.shareToFacebook(fragment.appState.facebookUserId,
										talk, // message
										"", // link
										position, postId);
							}
							
							StudyActivity.logEvent(StudyActivity.manageNetworkPage,
									"facebookshare");

						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			});
			fragment.setTouchHighlight(mShareLayout);

		} else {
			// A recycled row keeps its inflation-time listeners. Only the data and tags written
			// below change.
			view = (LinearLayout) convertView;
		}

		// A null item leaves the row as inflated or recycled, with no data, visibility or tags
		// written.
		if (item != null) {
			// 아이템이 있는경우 처리.
			view.findViewById(R.id.ContentsLayout).setVisibility(View.VISIBLE);
			view.findViewById(R.id.LoadingProgressBar).setVisibility(View.GONE);

			final String userId = item.getFromId();

			ImageView profileImageView = (ImageView) view
					.findViewById(R.id.ProfileImageView);

			String url = item.getAuthorPictureUrl();
			Tracer.traceStep("profileImgUrl" + url);
			// An empty or missing author picture URL gets the placeholder drawable; any other URL
			// is loaded by the fragment's friendImageFetcher into the view.
			if (url == null || url.equals("")) {
				
				profileImageView
				.setImageResource(R.drawable.profile_empty_1);
			} else {
				Tracer.traceStep("profileImgUrl" + url);

				fragment.friendImageFetcher.loadImage(url,
						profileImageView);
			}

			// This listener is set on every bind and captures the current author id. It opens that
			// author's profile for the fragment's current date unless the id equals a fixed id
			// string.
			profileImageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						if (!userId.equals("YOUR_FACEBOOK_PAGE_ID")) {

							fragment.loadProfile(userId, 1,
									fragment.currentDate());
							StudyActivity.logEvent(
									StudyActivity.manageNetworkPage, "profile");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			
			profileImageView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch ( event.getAction() ) {
					}				
					return false;
				}
			});
			
			
			
			
			TextView nameTextView = (TextView) view
					.findViewById(R.id.NameTextView);
			String userName = item.getFromName();
			nameTextView.setText(userName);
			
			LinearLayout mLikePageLayout= (LinearLayout) view
			.findViewById(R.id.LikePageLayout);
			if (mLikePageLayout != null) {
				// The page-like prompt is hidden on every bound row, so its click handler is only
				// reachable if something else shows it.
				mLikePageLayout.setVisibility(View.GONE);
			}
			

			TextView timeTextView = (TextView) view
					.findViewById(R.id.DateTextView);

			String createdTime = item.getCreatedTime();

			timeTextView.setText(createdTime);

			// picture
			RelativeLayout pictureLayout = (RelativeLayout) view
					.findViewById(R.id.PictureLayout);
			
			// Pressing the picture tints the overlay image rather than the layout itself, and the
			// listener returns false so the picture's click handler still runs.
			pictureLayout.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					switch (event.getAction()) {
				        case MotionEvent.ACTION_DOWN:
				        	v.findViewById(R.id.PictureCurverImageView).setBackgroundColor(0x44000000);;				        	
				        	break;
				        case MotionEvent.ACTION_UP:
				        case MotionEvent.ACTION_CANCEL:
				        	v.findViewById(R.id.PictureCurverImageView).setBackgroundColor(Color.TRANSPARENT);
				        	
				            break;
				    }
					
					return false;
				}
			});
			
			
			
			
			ImageView pictureImageView = (ImageView) view
					.findViewById(R.id.PictureImageView);

			if (item.getPictureUrl() == null
					|| item.getPictureUrl().equals("")) {
				// A post with no picture URL keeps the picture area hidden and its tag cleared. A
				// record message below can still show the area again.
				pictureLayout.setVisibility(View.GONE);
				pictureLayout.setTag("");
			} else {

				String pictureUrl = item.getPictureUrl();
				// Until the bitmap is in bitmapCache, the picture area stays hidden. A bitmap that
				// loadImage finds in the cache store shows at once; a download shows on a later bind.
				if (!fragment.bitmapCache.containsKey(pictureUrl))
					loadImage(pictureUrl);
				if (!fragment.bitmapCache
						.containsKey(pictureUrl)) {
					pictureImageView.setImageBitmap(null);

					pictureLayout.setVisibility(View.GONE);
				} else {
					pictureLayout.setVisibility(View.VISIBLE);

					Bitmap bmp = (Bitmap) fragment.bitmapCache
							.get(pictureUrl);

					 pictureImageView.setScaleType(ScaleType.CENTER_CROP);
					pictureImageView
					.setImageBitmap(bmp);

					
					// The picture is scaled to screen width, keeping its aspect ratio, then capped
					// at a square. For example, with screenWidth 1080, an 800x600 bitmap gives h
					// 0.75 and 810 px; a 600x1200 bitmap gives 2160 px, capped to 1080.
					float width = fragment.appState.screenWidth;

					float h = (float) bmp.getHeight() / bmp.getWidth();

					int picHeight = (int) (width * h);

					int maxHeight = fragment.appState.screenWidth;

					if (picHeight > maxHeight) {

						picHeight = maxHeight;
					}

					pictureImageView.getLayoutParams().height = picHeight;

					// The overlay image gets the same height so the press tint covers exactly the
					// picture.
					view.findViewById(R.id.PictureCurverImageView)
							.getLayoutParams().height = picHeight;

				}
			}

			String source = "";
			String type = null;
			String message = null;

			TextView messageTextView = (TextView) view
					.findViewById(R.id.MessageTextView);
			try {
				message = item.getMessage();

				Tracer.trace("type record::" + message);

				// A leading "[EVENT]" marker is stripped and the event label shown. len is updated
				// so the record check below measures the stripped text.
				int len = message.length();
				int len2 = "[EVENT]".length();
				if (len >= len2
						&& message.substring(0, len2).equals("[EVENT]")) {
					message = message.substring(len2);
					len = message.length();

					messageTextView.setText(message);

					view.findViewById(R.id.EventTextView)
							.setVisibility(View.VISIBLE);
				} else {
					messageTextView.setText(message);

					view.findViewById(R.id.EventTextView).setVisibility(
							View.GONE);

				}

				len2 = "][RECORD]".length();
				// A message ending in "][RECORD]" carries a recording. For example,
				// "Hi[a.m4a][RECORD]" gives tmpStr "Hi[a.m4a", last 2, shown text "Hi" and source
				// "a.m4a", the text after the last "[".
				if (len >= len2
						&& message.substring(len - len2).equals("][RECORD]")) {
					String tmpStr = message.substring(0, len - len2);
					int last = tmpStr.lastIndexOf("[");

					if (message.contains("][RECORD]")) {
						messageTextView.setText(message.substring(0, last));

						ImageView pictureImageView0 = (ImageView) view
								.findViewById(R.id.PictureImageView);
						pictureImageView0
								.setImageResource(R.drawable.listen_voice);
						pictureImageView0
								.setScaleType(ScaleType.FIT_CENTER);

						// For a recording, the picture area shows a listen icon at one fifth of
						// the screen width. For example, 1080 gives 216 px.
						int maxHeight = (int)(fragment.appState.screenWidth * 0.2f);

						pictureImageView0.getLayoutParams().height = maxHeight;

						view.findViewById(R.id.PictureCurverImageView)
								.getLayoutParams().height = maxHeight;

						pictureLayout.setVisibility(View.VISIBLE);

						type = "record";
						source = message.replace("][RECORD]", "");
						source = source.substring(source.lastIndexOf("[") + 1);
						
						pictureLayout.setTag(position+","+type+","+source);
						
						// Record posts are marked as expanded, so the message uses wrap-content
						// height and the More link stays hidden.
						item.shortMessage = true;

					} else {
						messageTextView.setText(message);
					}

				} else {
					messageTextView.setText(message);
				}

				if (item.shortMessage) {
					messageTextView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				} else {
					messageTextView.getLayoutParams().height = messageHeight;
				}

			} catch (Exception e) {
				// Any failure while parsing, such as a null message, empties the message and
				// collapses it to zero height.
				messageTextView.setText("");
				messageTextView.getLayoutParams().height = 0;
			}

			// type found while parsing the message, used in the share tag
			String recordType = type;

			// A source from a record message forces type "record"; otherwise the type and source
			// come from the post. Link posts then use the post's link as the source.
			if (source.equals("")) {

				// type
				type = item.getType();

				// source
				source = item.getSource();
				
			} else {
				type = "record";
			}

			String link = item.getLink();
			if (type.equals("link")) {
				source = link;
			}

			if (type.equals("video")) {
				view.findViewById(R.id.PlayImageView).setVisibility(
						View.VISIBLE);
			} else {
				view.findViewById(R.id.PlayImageView).setVisibility(View.GONE);
			}

			Tracer.trace("type Scource::" + type + " :: " + source);

			// Final copies let the per-bind anonymous listener capture this row's current type,
			// source and post.
			final String fsource = source;
			final String ftype = type;
			final FeedPost fitem = item;

			pictureLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (ftype.equals("video")) {
							try {
								Intent intent2 = new Intent(Intent.ACTION_VIEW);
								intent2.setDataAndType(
										Uri.parse(fsource),
										"video/*");
								fragment.getActivity().startActivity(intent2);
							} catch (Exception e) {
								try {
									Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse(fsource));
									fragment.startActivity(intent);
								} catch (Exception e2) {
									Toast.makeText(fragment.getActivity(),
											R.string.not_link, Toast.LENGTH_SHORT)
											.show();
								}
							}
						} else if (ftype.equals("photo")) {
							fragment.showBitmapDialog(fitem.getPictureUrl());
						} else if (ftype.equals("record")) {
							fragment.showPlayerDialog(fsource);

							StudyActivity.logEvent(
									StudyActivity.manageNetworkPage, "record_play");

						} else if (ftype.equals("link")) {
							Intent intent2 = null;
							try {
								intent2 = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse(fsource));
								fragment.startActivity(intent2);
							} catch (Exception e) {
								Toast.makeText(
										fragment.getActivity(),
										R.string.not_link,
										Toast.LENGTH_SHORT).show();
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			});

			ImageButton mDeleteImageButton = (ImageButton) view
					.findViewById(R.id.DeleteImageButton);
			// This tag is the "position,id" string the inflation-time delete listener passes on.
			mDeleteImageButton.setTag(position + "," + item.getId());

			TextView linkMessageTextView = (TextView) view
					.findViewById(R.id.LinkMessageTextView);
			linkMessageTextView.setText(item.getDescription());

			linkMessageTextView.setVisibility(View.VISIBLE);
			linkMessageTextView.setTag(link);

			TextView moreTextView = (TextView) view
					.findViewById(R.id.MoreTextView);
			moreTextView.setTag(position + "");
			// More expands a post by setting shortMessage on the adapter's item at the tagged
			// position and notifying the adapter. The rebind then applies wrap-content height and
			// hides More.
			moreTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					int position = Integer.parseInt(v.getTag().toString());

					FeedPost tmpItem = (FeedPost) fragment.adapter
							.getItem(position);
					tmpItem.shortMessage = true;

					fragment.adapter.notifyDataSetChanged();
				}

			});
			if (item.shortMessage) {
				moreTextView.setVisibility(View.GONE);
			} else {
				moreTextView.setVisibility(View.VISIBLE);
			}

			// like_count
			int like_count = 0;
			ImageView likeImageView = (ImageView) view
					.findViewById(R.id.LikeImageView);
			TextView likeTextView = (TextView) view
					.findViewById(R.id.LikeTextView);

			try {
				// With a null initialUserId the like icon and its tag are left as they were.
				if (fragment.initialUserId != null) {
					if (item.isLikedByMe()) {
						likeImageView.setImageResource(R.drawable.heart_1_active);
						// The drawable id is stored as a string tag so the like click handler can
						// parse it back and compare it with R.drawable.heart_1_active. That
						// decides between sending method 2 (undo) and method 1 (like).
						likeImageView.setTag(R.drawable.heart_1_active + "");
					} else {
						likeImageView.setImageResource(R.drawable.heart_1);
						likeImageView.setTag(R.drawable.heart_1 + "");
					}
				}

				like_count = item.getLikeCount();
			} catch (Exception e) {
				// If the like state or count cannot be read, the icon falls back to not liked and
				// like_count stays 0.
				likeImageView.setImageResource(R.drawable.heart_1);
				likeImageView.setTag(R.drawable.heart_1 + "");
			}

			int comment_count = item.getCommentCount();

			TextView likesCommentsTextView = (TextView) view
					.findViewById(R.id.LikesCommentsTextView);
			try {
				String likefix = " likes   ";
				// A count of 0 or 1 takes the singular word. For example, 1 like and 3 comments
				// gives "1 like   3 comments", and 0 likes gives "0 like".
				if (like_count <= 1) {
					likefix = " like   ";
				}

				String commentfix = " comments";
				if (comment_count <= 1) {
					commentfix = " comment   ";
				}
				likesCommentsTextView.setText(like_count + likefix
						+ comment_count + commentfix);
				likesCommentsTextView.setTag(item.getId() + "," + position + ","
						+ item.getFromId());
			} catch (Exception e) {
				likesCommentsTextView.setTag("");
			}

			ImageView scriptImageView = (ImageView) view
					.findViewById(R.id.ScriptImageView);
			LinearLayout scriptLayout = (LinearLayout) view
					.findViewById(R.id.ScriptLayout);
			// On the user's own post the script control is hidden and the delete button shown; on
			// others' posts it is the reverse.
			if (fragment.appState.facebookUserId != null
					&& fragment.appState.facebookUserId.equals(userId)) {
				scriptLayout.setVisibility(View.GONE);
				
				view.findViewById(R.id.ScriptLineImageView).setVisibility(View.GONE);
				view.findViewById(R.id.DeleteImageButton).setVisibility(View.VISIBLE);

			} else {
				scriptLayout.setVisibility(View.VISIBLE);

				view.findViewById(R.id.ScriptLineImageView).setVisibility(View.VISIBLE);
				view.findViewById(R.id.DeleteImageButton).setVisibility(View.GONE);
				
				
				try {
					// likesMap, keyed by post id, decides whether the script icon is active. A
					// missing entry unboxes null, throws, and takes the catch, which shows the
					// inactive icon and clears the layout tag.
					if (!(Boolean) fragment.likesMap.get(item.getId())) {
						scriptImageView.setImageResource(R.drawable.script);
						scriptImageView.setTag(R.drawable.script + "");
					} else {
						scriptImageView
								.setImageResource(R.drawable.script_active);
						scriptImageView
								.setTag(R.drawable.script_active + "");
					}
					scriptLayout.setTag(position + "," + item.getId());
				} catch (Exception e) {
					scriptLayout.setTag("");
					scriptImageView.setImageResource(R.drawable.script);
					scriptImageView.setTag(R.drawable.script + "");
				}
			}

			LinearLayout likeLayout = (LinearLayout) view
					.findViewById(R.id.LikeLayout);

			try {
				// The third field is the post author's id, which the like handler passes to
				// sendLike.
				likeLayout.setTag(position + "," + item.getId() + "," + userId);
			} catch (Exception e2) {
				likeLayout.setTag("");
			}

			LinearLayout commentsLayout = (LinearLayout) view
					.findViewById(R.id.CommentsLayout);

			try {
				commentsLayout.setTag(item.getId() + "," + position + ","
						+ item.getFromId());
			} catch (Exception e2) {
				commentsLayout.setTag("");
			}

			ImageView commentsImageView = (ImageView) view
					.findViewById(R.id.CommentsImageView);
			try {
				// The comment icon is active when the current user has commented; any error falls
				// back to the plain icon.
				if (item.isCommentedByMe()) {
					commentsImageView
							.setImageResource(R.drawable.comments_active);
				} else {
					commentsImageView.setImageResource(R.drawable.comments);
				}
			} catch (Exception e) {
				commentsImageView.setImageResource(R.drawable.comments);
			}

			ImageView shareImageView = (ImageView) view
					.findViewById(R.id.ShareImageView);
			LinearLayout shareLayout = (LinearLayout) view
					.findViewById(R.id.ShareLayout);

			try {
				// A post counts as shared when shareLinkMap holds a link for its id. Undoing the
				// share passes that stored link to cancelShare.
				if (fragment.shareLinkMap.get(item.getId()) == null) {
					shareImageView.setImageResource(R.drawable.share);
					shareImageView.setTag(R.drawable.share + "");
				} else {
					shareImageView.setImageResource(R.drawable.share_active);
					shareImageView.setTag(R.drawable.share_active + "");
				}

				String tagLink = "-";
				try {
					// "-" stands in for a null or empty link, so the share tag always has six
					// fields and the share handler can test for it.
					tagLink = item.getLink().length() > 0 ? item.getLink() : "-";
				} catch (Exception e2) {
					tagLink = "-";
				}

				shareLayout.setTag(item.getId() + "`" + userId + "`" + recordType
						+ "`" + message + "`" + position + "`" + tagLink);

			} catch (Exception e2) {
				shareLayout.setTag("");
			}

			View takeScriptButton = view.findViewById(R.id.TakeImageButton);
			// The take-script button is hidden on every bound row.
			takeScriptButton.setVisibility(View.GONE);

		} // if(item !=null)

		// The same LinearLayout returns whether it was new or recycled, bound or not.
		return view;
	}
	
	

}
