package com.cynetix.speanity150102;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/**
 * List adapter for the comments of one post (layout comments_row). The pictures come from
 * CommentsFragment's image queue: key = position for a comment's picture, position + 1000000 for
 * the commenter's profile picture. A null item is the footer row: it shows the loading bar and
 * asks for the next page.
 */
class PostItemView extends ArrayAdapter {

	final CommentsFragment fragment;
	private int layoutResource;

	public PostItemView(CommentsFragment fragment, Context context, int layoutResource, List objects) {
		super(context, layoutResource, objects);
		this.fragment = fragment;
		this.layoutResource = layoutResource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row keeps its previous visibility, images and listeners, so every branch
		// below sets them again.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
		}

		CommentItem item = (CommentItem) getItem(position);

		if (item == null) {
			view.findViewById(R.id.ContentsLayout).setVisibility(View.GONE);
			view.findViewById(R.id.LoadingProgressBar).setVisibility(View.VISIBLE);

			// The footer asks once for the page after afterCursor; parseComments sets the next
			// cursor, and drops the footer after an empty page.
			if (fragment.afterCursor != null) {
				// afterCursor is cleared before loading, so redrawing the footer while the page
				// loads does not ask for it twice.
				String after = fragment.afterCursor;
				fragment.afterCursor = null;
				fragment.loadComments(after, false);
			}
			return view;
		}

		view.findViewById(R.id.ContentsLayout).setVisibility(View.VISIBLE);
		view.findViewById(R.id.LoadingProgressBar).setVisibility(View.GONE);

		JSONObject data = item.data;
		JSONObject from = data.optJSONObject("from");
		// Without "from", userId is "" and the name shows empty.
		String userId = from == null ? "" : from.optString("id");

		ImageView profileImageView = (ImageView) view.findViewById(R.id.ProfileImageView);
		Bitmap profileBitmap = item.profileBytes == null ? null
				: BitmapFactory.decodeByteArray(item.profileBytes, 0, item.profileBytes.length);
		if (profileBitmap != null) {
			profileImageView.setImageBitmap(profileBitmap);
		} else {
			profileImageView.setImageResource(R.drawable.profile_empty_1);
			// The offset keeps profile keys apart from picture keys while positions stay below
			// 1000000; e.g. row 3 uses 3 and 1000003.
			fragment.queueImageLoad(position + 1000000);
		}

		TextView nameTextView = (TextView) view.findViewById(R.id.NameTextView);
		nameTextView.setText(from == null ? "" : from.optString("name"));

		// A tap on the commenter opens their fragment.
		CommenterClickListener openProfile = new CommenterClickListener(this, userId);
		profileImageView.setOnClickListener(openProfile);
		nameTextView.setOnClickListener(openProfile);

		((TextView) view.findViewById(R.id.MessageTextView)).setText(data.optString("message"));

		TextView dateTextView = (TextView) view.findViewById(R.id.DateTextView);
		try {
			// A missing created_time, or anything formatTime throws, leaves the date blank instead
			// of failing the row.
			dateTextView.setText(fragment.formatTime(data.getString("created_time"), true));
		} catch (Exception e) {
			dateTextView.setText("");
		}

		// A comment's own picture shows once its bytes are loaded.
		ImageView pictureImageView = (ImageView) view.findViewById(R.id.PictureImageView);
		Bitmap picture = null;
		if (data.has("full_picture")) {
			if (item.pictureBytes != null) {
				picture = BitmapFactory.decodeByteArray(item.pictureBytes, 0, item.pictureBytes.length);
			} else {
				fragment.queueImageLoad(position);
			}
		}
		// Set to null on rows without a loaded picture, so a recycled view shows no other
		// comment's image.
		pictureImageView.setImageBitmap(picture);
		pictureImageView.setVisibility(picture != null ? View.VISIBLE : View.GONE);

		// Every bound row nudges the queue, so the loads queued above get started.
		fragment.loadNextImage();

		return view;
	}
}
