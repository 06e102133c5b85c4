/*
 * Full-screen viewer for an image that is handed over as bytes rather than as a URL. The whole
 * picture acts as the close button.
 */
package com.cynetix.speanity150102;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows the JPEG bytes of argument "data" large, on layout/image; a tap closes it.
 */
public class ImageUploadDialog extends DialogFragment {

	public ImageUploadDialog() {
		super();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_CustomProgressTheme);
		dialog.setContentView(R.layout.image);

		// The arguments must be set and hold a non-null "data" array before the dialog is shown. A
		// missing key gives null, and data.length then throws.
		byte[] data = getArguments().getByteArray("data");

		ImageView image = (ImageView) dialog.findViewById(R.id.ImageView);
		// If the bytes do not decode, decodeByteArray returns null and the view stays empty.
		image.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
		image.setOnClickListener(closeListener);

		return dialog;
	}

	private View.OnClickListener closeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
}
