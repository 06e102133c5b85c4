package com.cynetix.speanity150102.bitmap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView that the layouts declare for pictures loaded by ImageLoader.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}

	/**
	 * The two-argument constructor is the one that inflating a layout from XML calls.
	 */
	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
