/*
 * Holds one series of a bar, line or label graph and draws it onto a canvas. The value constructor
 * computes min and max from the values; the label constructor sets neither values nor top. Point
 * i, counted from 1, sits at x = spacing*i + offset, and values map linearly from
 * minValue..maxValue onto bottom..top.
 */
package com.cynetix.speanity150102;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class GraphSeries {

	public int[] values;
	public int minValue, maxValue;
	public Paint paint;
	public Paint highlightPaint;
	public Drawable marker = null;
	public int markerSize;

	public int spacing;
	public int offset;
	public boolean[] highlighted;
	public int type;
	public int bottom, top;

	final GraphView view;
	public String labels[];

	public GraphSeries(GraphView _view, int _type, int[] _values, int _markerSize, int _spacing, int _top, int _bottom) {
		view = _view;
		paint = new Paint();
		highlightPaint = new Paint();

		type = _type;
		values = _values;
		markerSize = _markerSize;
		spacing = _spacing;
		top = _top;
		bottom = _bottom;
		offset = 0;
		
		computeRange();
	}

	public GraphSeries(GraphView _view, int _type, String[] _labels, int _markerSize, int _spacing, int _bottom) {
		view = _view;
		paint = new Paint();
		highlightPaint = new Paint();

		type = _type;
		labels = _labels;
		markerSize = _markerSize;
		spacing = _spacing;
		bottom = _bottom;
		offset = 0;
	}

	private void computeRange() {
		// An empty array leaves minValue at 1000000 and maxValue at -1000000.
		minValue = 1000000;
		maxValue = -1000000;
		for (int i : values) {
			if (minValue > i) minValue = i;
			if (maxValue < i) maxValue = i;
		}
	}
	
	public int getWidth() {
		// One spacing is reserved past the last point: 5 values at spacing 40 give 40*6 = 240.
		if (values == null) return spacing * (labels.length + 1);
		else return spacing * (values.length + 1);
	}

	public void setRange(int min, int max) {
		minValue = min;
		maxValue = max;
	}
	
	public void drawBars(Canvas canvas) {
		int i = 0;
		for (int v : values) {
			if (marker != null) {
				// Bars are centered on each point and drawn only when a marker drawable is set.
				int x = spacing * (++i) - markerSize / 2 + offset;
				// Math.max keeps the divisor at least 1 when all values are equal. Example: top 0,
				// bottom 200, range 0..50 gives 4 pixels per unit, so v 25 draws a bar from y 100
				// down to bottom.
				float unitHeight = ((bottom - top)/(float)Math.max(1, maxValue - minValue));
				int y  = bottom - (int)((v - minValue) * unitHeight);
				marker.setBounds(x, y, x + markerSize, bottom);
				marker.draw(canvas);
			}
		}
	}
	
	public void setHighlight(boolean[] _highlighted, int fontSize, int fontColor) {
		highlighted = _highlighted;
		highlightPaint.setTextAlign(Paint.Align.CENTER);
		highlightPaint.setTextSize(fontSize);
		highlightPaint.setColor(fontColor);
	}

	public void drawLine(Canvas canvas) {
		int x = 0, y = 0;
		int lastX = 0, lastY = 0;

		int i = 0;
		for (int v : values) {
			x = spacing * (++i) - markerSize / 2 + offset;
			float unitHeight = ((bottom - top)/(float)Math.max(1, maxValue - minValue));
			// Markers are centered on the point, so the line joins marker centers by adding
			// markerSize/2 back.
			y  = bottom - (int)((v - minValue) * unitHeight) - markerSize / 2;
			if (i > 1) {
				canvas.drawLine(lastX+markerSize / 2, lastY+markerSize / 2, x+markerSize / 2, y+markerSize / 2, paint);
			}
			
			if (marker != null) {
				marker.setBounds(x, y, x+ markerSize, y+markerSize);
				marker.draw(canvas);
			}
			lastX = x;
			lastY = y;
		}
	}

	public void drawLabels(Canvas canvas) {
		int count = 0;
		if (highlighted != null) count = highlighted.length;
		
		int x = 0;
		int i = 0;
		for (String s : labels) {
			x = spacing * (++i) + offset;
			
			// Labels past the end of highlighted use the normal paint.
			if (highlighted != null && i-1 < count) {
				if (highlighted[i-1]) canvas.drawText(s, x, bottom, highlightPaint);
				else canvas.drawText(s, x, bottom, paint);
			}
			else canvas.drawText(s, x, bottom, paint);
		}
	}
	
}
