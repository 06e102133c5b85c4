/*
 * Shows one image in a fragment, taken from its arguments as raw bytes, a URL to download, or a
 * drawable resource id, tried in that order. A downloaded image goes through ImageHandler to
 * showImage, which displays it and, when a callback handler was supplied, sends it back with the
 * fragment's position. On destroy the image view's background bitmap is recycled.
 */
package com.cynetix.speanity150102;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cynetix.speanity150102.net.HttpRequest;

public class ImageFragment extends Fragment {
	/**
	 * Null when built with the no-argument constructor, in which case downloaded images are not
	 * reported.
	 */
	private Handler callback;

	// fetch from internet
	public Handler imageHandler = new ImageHandler(this);
	
	public ImageFragment() {
		// basic constructor
	}
	
	public ImageFragment(Handler callback) {
		this.callback = callback;
	}
	
	private View rootView;
	/**
	 * Index taken from the Position argument and echoed in messages to callback; stays 0 without
	 * arguments.
	 */
	private int position;

	/**
	 * Recycles the bitmap behind a view's background; a non-bitmap background fails the cast and
	 * is only logged.
	 */
	private void recycleBackground(View view) {
		if (view == null) return;

		Drawable background = view.getBackground();
		if (background != null) {
			try {
				background.setCallback(null);
				Bitmap bitmap = ((BitmapDrawable)background).getBitmap();
				bitmap.recycle();
			}
			catch (Exception e) {
				Log.e("MyLog", "recycleView error: " + e.getMessage());
			}
		}
	}


	private void loadImage(String url) {
		// A fresh request per call, handing the downloaded bytes to imageHandler.
		HttpRequest httpRequest = new HttpRequest();
		while(httpRequest.isRunning());
		httpRequest.setUrl(url, "", "");
		httpRequest.clearParams();
		httpRequest.requestBytes("utf-8", "GET", imageHandler);
	}
	
	final void showImage(byte[] rawImage) {
		// Uses rootView, so it works only after onCreateView has stored it.
		ImageView image = (ImageView)rootView.findViewById(R.id.ImageView);

		Bitmap bmp = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
		image.setImageBitmap(bmp);
		
		if (callback != null) sendImage(rawImage);
	}
	
	public void sendImage(byte[] rawImage) {
		Message msg = callback.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("Position", position);
		b.putByteArray("ImageData", rawImage);
		msg.setData(b);
		callback.sendMessage(msg);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.image, null);
		
		
		Bundle args = getArguments();
		if (args != null) {
			position = args.getInt("Position");
			ImageView image = (ImageView)view.findViewById(R.id.ImageView);
			byte[] rawImage = args.getByteArray("ImageData");
			if (rawImage == null) { // no image data passed in
				String imageUrl = args.getString("ImageUrl");
				if (imageUrl == null) {
					// With neither bytes nor URL, the ImageId argument is decoded as a drawable
					// resource.
					int drawable = args.getInt("ImageId");
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), drawable);
					BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), bmp);
					image.setImageDrawable(bmpDrawable);
				}
				else loadImage(imageUrl); // fetch from internet and call showImage()
			}
			else {
				Bitmap bmp = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
				image.setImageBitmap(bmp);
			}
		}
		
        this.rootView = view;
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// recycle resources to prevent from oom
		View view = this.getView();
		if (view != null) {
			ImageView imageView = (ImageView) view.findViewById(R.id.ImageView);
			recycleBackground(imageView);
		}
	}

	
}
