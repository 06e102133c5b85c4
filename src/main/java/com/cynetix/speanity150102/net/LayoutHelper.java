package com.cynetix.speanity150102.net;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fits inflated layouts, whose sizes are pixels of a 720 px wide design, to the screen width.
 */
public class LayoutHelper {
	private static LayoutHelper instance = new LayoutHelper();
	private int screenWidth;

	public static LayoutHelper getInstance() {
		return instance;
	}

	/** Takes the screen size in pixels; only the width is used. */
	public void init(Activity activity, int widthPx, int heightPx) {
		screenWidth = widthPx;
	}

	private int scale(int size) {
		// Multiplies before dividing so integer division loses less, e.g. 30 px on a 1080 px
		// screen gives 30 * 1080 / 720 = 45.
		return size * screenWidth / 720;
	}

	/**
	 * Scales the fixed width, height, margins, padding and text size of the view and of every view
	 * inside it. Call once per inflated layout.
	 */
	public void scaleLayout(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			// Only fixed sizes are scaled; MATCH_PARENT and WRAP_CONTENT are negative and pass
			// unchanged.
			if (params.width > 0)
				params.width = scale(params.width);
			if (params.height > 0)
				params.height = scale(params.height);
			if (params instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
				margins.setMargins(scale(margins.leftMargin), scale(margins.topMargin),
						scale(margins.rightMargin), scale(margins.bottomMargin));
			}
			view.setLayoutParams(params);
		}
		view.setPadding(scale(view.getPaddingLeft()), scale(view.getPaddingTop()),
				scale(view.getPaddingRight()), scale(view.getPaddingBottom()));
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// getTextSize is already in pixels, so the scaled size is set back in pixels, cut to
			// whole ones.
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale((int) text.getTextSize()));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				scaleLayout(group.getChildAt(i));
		}
	}
}
