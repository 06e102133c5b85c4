/*
 * Stand-in for the Facebook SDK 3.x ProfilePictureView (not served here): shows the Graph
 * picture of the given user id, fetched from https://graph.facebook.com/<id>/picture.
 */
package com.facebook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ProfilePictureView extends FrameLayout {
	private final ImageView imageView;

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setProfileId(final String profileId) {
		imageView.setImageBitmap(null);
		// Null leaves it empty; the SDK widget shows a blank silhouette.
		if (profileId == null)
			return;
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL("https://graph.facebook.com/" + profileId
							+ "/picture?type=normal").openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					post(new Runnable() {
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					// no picture: the view stays empty, as the widget's blank state
				}
			}
		}.start();
	}
}
