package com.cynetix.speanity150102.bitmap;

import android.content.Context;

import java.io.File;

/**
 * Where an ImageLoader keeps its files (a folder of the app's cache folder) and how much of the
 * heap its memory cache may take.
 */
public class ImageCacheParams {
	File diskCacheDir;
	/**
	 * Default 0.1f. With a 64 MB maximum heap, this is about 6.4 MB.
	 */
	float memCacheSizePercent = 0.1f;

	public ImageCacheParams(Context context, String diskCacheDir) {
		// The folder is created only when ImageLoader first saves a downloaded picture.
		this.diskCacheDir = new File(context.getCacheDir(), diskCacheDir);
	}

	/** Share of the heap (e.g. 0.1f for a tenth) given to the memory cache. */
	public void setMemCacheSizePercent(float percent) {
		memCacheSizePercent = percent;
	}
}
