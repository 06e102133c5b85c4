/*
 * Shows one image, given as the ImageId extra, in an activity with no title; tapping the
 * background or pressing Back finishes it with the same exit animation pair.
 */
package com.cynetix.speanity150102;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TutorialActivity extends Activity {
   private void setupBackgroundClick() {
      ((LinearLayout)this.findViewById(R.id.BgLayout)).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            TutorialActivity.this.finish();
            // Called right after finish so these animations replace the default exit transition.
            TutorialActivity.this.overridePendingTransition(R.anim.tutorial_lock, R.anim.tutorial_exit);
         }
      });
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Must come before setContentView, since window features cannot be requested after content
      // is added.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.tutorial);
      Bundle extras = this.getIntent().getExtras();
      if(extras != null) {
         ImageView imageView = (ImageView)this.findViewById(R.id.MainImageView);
         // A missing key reads as 0, and any exception from setting the image is swallowed.
         int imageId = extras.getInt("ImageId");

         try {
            imageView.setImageResource(imageId);
         } catch (Exception e) {
         }
      }

      this.setupBackgroundClick();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Asks for a garbage collection once the activity and its image are released.
      System.gc();
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      boolean handled;
      // Back closes with the same animation as a tap on the background.
      if(keyCode == KeyEvent.KEYCODE_BACK) {
         this.finish();
         this.overridePendingTransition(R.anim.tutorial_lock, R.anim.tutorial_exit);
         handled = true;
      } else {
         handled = super.onKeyUp(keyCode, event);
      }

      return handled;
   }
}
