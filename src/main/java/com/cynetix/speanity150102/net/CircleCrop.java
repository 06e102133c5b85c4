package com.cynetix.speanity150102.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Disk cache of downloaded bitmaps, one PNG file per URL in the app's cache folder.
 */
public class CircleCrop {

	public CircleCrop() {
	}

	/** The cached bitmap for url, or null when there is none. */
	public Bitmap getCachedBitmap(String url, Context context) {
		File file = fileFor(url, context);
		if (!file.exists())
			return null;
		// Read whole, then decoded from memory (as ImageLoader does).
		try {
			RandomAccessFile in = new RandomAccessFile(file, "r");
			byte[] data = new byte[(int) in.length()];
			in.readFully(data);
			in.close();
			// decodeByteArray returns null for bytes that are not an image, so callers see a miss,
			// not an error.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			// A read error counts as no cached bitmap rather than a failure.
			return null;
		}
	}

	public void saveBitmap(Bitmap bitmap, String url, Context context) throws IOException {
		File file = fileFor(url, context);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			// PNG ignores the quality argument, so the bitmap is stored lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	// The file name is the MD5 of the URL in hex.
	private File fileFor(String url, Context context) {
		String name;
		try {
			name = new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes())).toString(16);
		} catch (NoSuchAlgorithmException e) {
			// Without MD5 the name falls back to the URL's hash code, so two URLs can share one
			// file.
			name = Integer.toHexString(url.hashCode());
		}
		return new File(new File(context.getCacheDir(), "feed_img"), name);
	}
}
