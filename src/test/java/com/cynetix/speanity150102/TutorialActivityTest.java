/*
 * Checks that the first visit to the Expressions tab starts TutorialActivity and that a later
 * visit starts nothing. It then builds TutorialActivity from the captured intent and checks its
 * picture, and that a tap on the background or Back finishes it. The preference
 * "isselectLevelDialog" is written as false before launch. tap waits for the feed to load so that
 * tab clicks reach a ready CommunityFragment.
 */
package com.cynetix.speanity150102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
	/** Taps a tab of the community once its feed has loaded (its progress dialog is gone). */
	private static void tap(StudyActivity study, int tab) {
		Harness.waitUntil("the feed", () -> {
			Fragment community = study.getSupportFragmentManager().findFragmentById(R.id.fragment_Layout);
			// The instanceof test comes first, so a PracticeFragment still in the container makes
			// the condition false instead of throwing ClassCastException.
			return community instanceof CommunityFragment && !((CommunityFragment) community).progressDialog.isShowing();
		});
		study.findViewById(tab).performClick();
	}

	@Test
	public void expressionsTabOpensTheTutorialOnceWhichShowsItsPictureAndCloses() {
		RuntimeEnvironment.getApplication().getSharedPreferences("speanity", Context.MODE_PRIVATE).edit()
				.putBoolean("isselectLevelDialog", false).commit();
		StudyActivity study = Harness.launch(1);
		Harness.waitUntil("the lesson", () -> study.findViewById(R.id.splash_img).getVisibility() == View.GONE
				&& !((PracticeFragment) study.getSupportFragmentManager().findFragmentById(R.id.fragment_Layout))
						.progressDialog.isShowing());
		study.findViewById(R.id.Tap4Layout).performClick();
		tap(study, R.id.TopTextView1);
		// getNextStartedActivity removes the intent from Robolectric's queue, so the assertNull
		// after the second visit sees only activities started after this point.
		Intent intent = shadowOf(study).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
		// only the first visit of the tab opens it
		tap(study, R.id.TopTextView0);
		tap(study, R.id.TopTextView1);
		assertNull(shadowOf(study).getNextStartedActivity());

		// one picture, given by "ImageId" (no pages); a tap closes the tutorial, and so does Back
		TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
		ImageView image = (ImageView) activity.findViewById(R.id.MainImageView);
		// getCreatedFromResId names the resource the drawable was loaded from.
		assertEquals(R.drawable.speanity_tutorial_e, shadowOf(image.getDrawable()).getCreatedFromResId());
		activity.findViewById(R.id.BgLayout).performClick();
		assertTrue(activity.isFinishing());

		// A fresh instance is built because the first one is already finishing.
		activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
