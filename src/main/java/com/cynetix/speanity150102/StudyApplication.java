/*
 * Starts the Flurry analytics agent with this application when the process is created.
 */
package com.cynetix.speanity150102;

import android.app.Application;

import com.flurry.android.FlurryAgent;

public class StudyApplication extends Application {
   @Override
   public void onCreate() {
      super.onCreate();
      FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
   }
}
