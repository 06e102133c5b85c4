/*
 * Receives a byte download for its ImageFragment: non-empty data is shown, an empty array is
 * ignored, and a failed request shows a network error toast.
 */
package com.cynetix.speanity150102;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

class ImageHandler extends Handler {
	final ImageFragment owner;

	ImageHandler(ImageFragment owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg)  {
		if (msg.getData().getBoolean("result")) {
			try {
				byte[] rawImage = msg.getData().getByteArray("data");
				// A missing byte array throws and is only logged.
				if (rawImage.length > 0) owner.showImage(rawImage);
			}
			catch (Exception e) {
				Log.e("MyLog", "mImageResultHandler e: " + e.getMessage());
			}
		}
		else {
			Toast.makeText(owner.getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
		}
	}
}
