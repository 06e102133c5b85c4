/*
 * Downloads one image on a background thread through the feed fragment's shared request client,
 * decodes it and stores it in the fragment's memory cache. Back on the main thread, it writes the
 * bitmap to the disk cache and redraws the feed. The url field carries the address between the two
 * steps.
 */
package com.cynetix.speanity150102;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;

class BitmapLoadTask extends AsyncTask {
	String url;

	final StudyFeedAdapter owner;
	
    public BitmapLoadTask(StudyFeedAdapter owner) {
		this.owner = owner;
	}
    
    protected Bitmap loadBitmap(String... urls) {
    	// Only the first address is used. It is kept in the field so showBitmap, which runs later
    	// on the main thread, can name the disk-cache entry.
    	url = urls[0];
        
    	owner.fragment.serverRequest.setUrl(url, "", "");
    	owner.fragment.serverRequest.clearParams();
    	byte[] data = owner.fragment.serverRequest.fetchBytes("utf-8", "GET");
       
		Bitmap bitmap = null;
		if (data != null) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null) {
				owner.fragment.bitmapCache.put(url, bitmap);
			}
		}

		return bitmap;
    }
    
    protected void showBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			// Save file
			try {
				owner.fragment.bitmapDiskCache.saveBitmap(bitmap, url, owner.fragment.getActivity());
			} catch (IOException e) {
				e.printStackTrace();
			}			
		} 
		
		// Runs even when nothing came back or decoding failed, so the list still redraws.
		owner.fragment.adapter.notifyDataSetChanged();
	}

    @Override
    protected Object doInBackground(Object[] x) { 
    	return loadBitmap((String[])x); 
    };
    @Override
    protected void onPostExecute(Object x) { 
    	showBitmap((Bitmap)x); };
}
