package com.cynetix.speanity150102.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;
import android.widget.ImageView;

import com.cynetix.speanity150102.net.Tracer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads pictures by URL into ImageViews off the main thread: memory cache, then a file in the
 * cache folder, then an HTTP GET. Bitmaps are decoded down to about the width and height given.
 * A load that fails leaves the view as it is.
 */
public class ImageLoader {
	private Context context;
	private int width;
	private int height;
	private LruCache<String, Bitmap> memoryCache;
	private File diskCacheDir;
	private boolean fadeIn = true;
	private volatile boolean exitTasksEarly = false;
	private boolean pauseWork = false;
	private final Object pauseLock = new Object();
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The URL each view wants now (main thread only); a result for another URL is dropped. */
	private Map<ImageView, String> wantedUrls = new WeakHashMap<ImageView, String>();

	public ImageLoader(Context context, int width, int height) {
		// Only the application context is kept, so the loader holds no activity.
		this.context = context.getApplicationContext();
		this.width = width;
		this.height = height;
	}

	/**
	 * Sets up the memory and disk caches. The fragment manager is not needed: each loader keeps
	 * its own memory cache.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCacheParams params) {
		// Must run before loadImage or closeCache, which use memoryCache. Example: 0.1 of a 64 MB
		// heap gives 6553 KB.
		int sizeKb = (int) (params.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
		memoryCache = new LruCache<String, Bitmap>(sizeKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes are in KB. The +1 gives even a bitmap under 1 KB a nonzero size.
				return bitmap.getByteCount() / 1024 + 1;
			}
		};
		diskCacheDir = params.diskCacheDir;
	}

	/** When set (the default), a loaded picture fades in. */
	public void setImageFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	/** While set, loads not yet finished give up without showing anything. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
		// Wakes paused loads so they see exitTasksEarly and give up.
		setPauseWork(false);
	}

	/** While set, background loads wait before fetching. */
	public void setPauseWork(boolean pauseWork) {
		synchronized (pauseLock) {
			this.pauseWork = pauseWork;
			if (!pauseWork)
				pauseLock.notifyAll();
		}
	}

	/** Each disk entry is written whole when its load finishes, so nothing is left to write. */
	public void flushCache() {
	}

	/** Frees the memory cache and lets paused loads go, for a screen that has stopped. */
	public void closeCache() {
		memoryCache.evictAll();
		setPauseWork(false);
	}

	public void loadImage(final String url, final ImageView imageView) {
		// Recorded before the cache check, so a slower, earlier load for this view cannot replace
		// a newer picture.
		wantedUrls.put(imageView, url);
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetchBitmap(url);
				// Checked again after the fetch, since the flag may have been set during it.
				if (bitmap == null || exitTasksEarly)
					return;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The bitmap is cached even when the view now wants another URL.
						memoryCache.put(url, bitmap);
						if (url.equals(wantedUrls.get(imageView)))
							showBitmap(imageView, bitmap);
					}
				});
			}
		});
	}

	private void showBitmap(ImageView imageView, Bitmap bitmap) {
		if (!fadeIn) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
				new ColorDrawable(Color.TRANSPARENT),
				new BitmapDrawable(context.getResources(), bitmap) });
		imageView.setImageDrawable(transition);
		// Fades from transparent to the picture in 200 ms.
		transition.startTransition(200);
	}

	// Background thread: the cached file, else the download (saved to the file when it decodes).
	// Null on failure.
	private Bitmap fetchBitmap(String url) {
		synchronized (pauseLock) {
			// The while loop rechecks pauseWork after every wake-up. An interrupt ends the load
			// with null.
			while (pauseWork) {
				try {
					pauseLock.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
		if (exitTasksEarly)
			return null;
		try {
			File file = new File(diskCacheDir,
					new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes())).toString(16));
			if (file.exists()) {
				RandomAccessFile in = new RandomAccessFile(file, "r");
				byte[] data = new byte[(int) in.length()];
				in.readFully(data);
				in.close();
				return decode(data);
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				bytes.write(buffer, 0, n);
			in.close();
			connection.disconnect();
			byte[] data = bytes.toByteArray();
			Bitmap bitmap = decode(data);
			// Only data that decodes is written to disk.
			if (bitmap != null) {
				diskCacheDir.mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				out.write(data);
				out.close();
			}
			return bitmap;
		} catch (Exception e) {
			Tracer.trace("ImageLoader " + url + ": " + e);
			return null;
		}
	}

	// Decodes with the largest power-of-two subsampling that keeps both sides at least width x height.
	private Bitmap decode(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = 1;
		// The first test also ends the loop when the bounds could not be read (outWidth 0 or
		// less). Example: 1600x1200 for 400x300 gives 4 (400x300). A sample size of 8 would make
		// the width 200.
		while (options.inSampleSize * 2 <= options.outWidth
				&& options.outWidth / (options.inSampleSize * 2) >= width
				&& options.outHeight / (options.inSampleSize * 2) >= height)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
