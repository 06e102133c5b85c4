/*
 * Custom view that draws a list of GraphSeries in the order they were added. addTextItem creates
 * type 0 series, drawn as labels with a centered paint, and addIconItem creates type 1 series with
 * a drawable marker, drawn as bars; type 2 series are drawn as lines, and other types are skipped.
 * setViewWidth writes the width into the layout params, either as given or fitted to the widest
 * series.
 */
package com.cynetix.speanity150102;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class GraphView extends View {
   /**
    * Series in draw order; later entries paint over earlier ones.
    */
   private ArrayList items;

   public GraphView(Context context) {
      super(context);
      this.initItems();
   }

   public GraphView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.initItems();
   }

   public GraphView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.initItems();
   }

   public GraphSeries addIconItem(int[] values, int drawableId, int markerSize, int spacing, int top, int bottom) {
      GraphSeries series = new GraphSeries(this, 1, values, markerSize, spacing, top, bottom);
      series.marker = this.getContext().getResources().getDrawable(drawableId);
      this.items.add(series);
      return series;
   }

   public GraphSeries addTextItem(String[] labels, int textSize, int spacing, int color, int bottom) {
      GraphSeries series = new GraphSeries(this, 0, labels, textSize, spacing, bottom);
      series.paint.setColor(color);
      series.paint.setTextSize(textSize);
      series.paint.setTextAlign(Paint.Align.CENTER);
      this.items.add(series);
      return series;
   }

   /**
    * Every constructor calls this, and calling it again drops all series.
    */
   public void initItems() {
      this.items = new ArrayList();
   }

   public void resetBackground() {
      this.setBackgroundColor(Color.TRANSPARENT);
      this.invalidate();
   }

   /**
    * Returns the layout param width, which may be a constant such as MATCH_PARENT rather than a
    * pixel size.
    */
   public int getViewWidth() {
      return this.getLayoutParams().width;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      int count = this.items.size();

      for(int i = 0; i < count; ++i) {
         GraphSeries series = (GraphSeries)this.items.get(i);
         switch(series.type) {
         case 0:
            series.drawLabels(canvas);
            break;
         case 1:
            series.drawBars(canvas);
            break;
         case 2:
            series.drawLine(canvas);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Needs layout params to be set already, since it writes into them.
    */
   public void setViewWidth(int width) {
      if(width < 0) {
         // a negative width means: fit the widest item
         int count = this.items.size();
         int maxWidth = 0;

         // E.g. series widths 120 and 300 give 300; with no series the width becomes 0.
         for(int i = 0; i < count; ++i) {
            int itemWidth = ((GraphSeries)this.items.get(i)).getWidth();
            if(maxWidth < itemWidth) {
               maxWidth = itemWidth;
            }
         }

         this.getLayoutParams().width = maxWidth;
      } else {
         this.getLayoutParams().width = width;
      }
   }
}
