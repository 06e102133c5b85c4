/*
 * Drives the level choice and the video survey dialogs through the screen as a user would. Each
 * test launches with the saved Facebook login, waits for the day's lesson, then clicks views found
 * by exact text, background drawable or id, and checks the outcome in the app's preferences and in
 * the server's store. The lookups walk every window root depth first, skip hidden subtrees and
 * return the first match, so the activity's views are tried before any dialog's. Every wait goes
 * through Harness.waitUntil, which idles the main looper between checks.
 */
package com.cynetix.speanity150102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import replacement.Store;

/** The level choice and the survey dialogs that lead to it. */
@RunWith(RobolectricTestRunner.class)
public class LevelSurveyTest {
	/**
	 * The same preferences file Harness.launch writes the login type into, so the values read here
	 * are the ones the app itself saved.
	 */
	private static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("speanity", Context.MODE_PRIVATE);
	}

	/** The first shown view, in any window, that matches. */
	private static View view(Predicate<View> match) {
		// Roots come bottom first, so when the activity and a dialog both hold a match, the
		// activity's view is returned.
		for (View root : Harness.roots()) {
			View found = find(root, match);
			if (found != null)
				return found;
		}
		return null;
	}

	private static View find(View view, Predicate<View> match) {
		// A view that is not VISIBLE hides its whole subtree, so its children are never tested.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (match.test(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), match);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * The match is exact: a TextView whose text only contains the string is not found.
	 */
	private static View text(String text) {
		return view(v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
	}

	private static View background(int drawable) {
		// Compares the resource the background was created from; views without a background are
		// passed over.
		return view(v -> v.getBackground() != null && shadowOf(v.getBackground()).getCreatedFromResId() == drawable);
	}

	private static View id(int id) {
		return view(v -> v.getId() == id);
	}

	/**
	 * The view must be an ImageView; the result is the resource id its current image came from, so
	 * a checkbox state reads as a drawable id.
	 */
	private static int image(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	/** Launches with the Facebook login and waits for the day's lesson. */
	private static StudyActivity launch() {
		// Login type 1 is the saved Facebook login. The wait needs all three conditions, so later
		// clicks don't land while the lesson is still loading behind its progress dialog.
		StudyActivity activity = Harness.launch(1);
		Harness.waitUntil("the lesson", () -> activity.findViewById(R.id.splash_img).getVisibility() == View.GONE
				&& Harness.server().log.toString().contains("practice.php") && !((PracticeFragment) activity
						.getSupportFragmentManager().findFragmentById(R.id.fragment_Layout)).progressDialog.isShowing());
		return activity;
	}

	@Test
	public void chosenLevelIsSavedAndTheContentsFollowIt() {
		StudyActivity activity = launch();
		// The level choice appears on its own after the first login of the session.
		Harness.waitUntil("the level choice", () -> Harness.shows("World Issues"));

		// tick World Issues on the first level, look at the third level, then finish
		((View) text("World Issues").getParent()).performClick();
		// The tick is seen when the row's checkbox image switches to the selected drawable.
		Harness.waitUntil("the tick", () -> image(((View) text("World Issues").getParent())
				.findViewById(R.id.model_select_level_imageView)) == R.drawable.levelselect_list_chackbox_select);
		// The third level's button is found by its background; once it is shown, the first level's
		// rows are gone.
		background(R.drawable.levelselect_btn_menu3_up).performClick();
		Harness.waitUntil("the third level", () -> Harness.shows("USA News") && !Harness.shows("World Issues"));
		background(R.drawable.button_finish).performClick();
		// Finishing sends the level update; the preferences are read only after the choice has
		// closed.
		Harness.waitUntil("the level update", () -> Harness.server().log.toString().contains("updatelevel.php"));
		Harness.waitUntil("the choice closed", () -> !Harness.shows("USA News"));
		// Ticking World Issues on the first level is saved as level 0 and category "1".
		assertEquals(0, preferences().getInt("userLevel", -1));
		assertEquals("1", preferences().getString("userSelect", ""));
		Store store = Harness.server().store;
		// The server changes the store on its own thread, so it is read under the store's lock and
		// polled until the update has arrived.
		Harness.waitUntil("the saved level", () -> {
			synchronized (store) {
				return store.user(1).level == 0 && "1".equals(store.user(1).category);
			}
		});

		// the page's contents show only the chosen category
		activity.findViewById(R.id.Tap4Layout).performClick();
		Harness.waitUntil("the contents", () -> Harness.shows("[World Issues] Clean water"));
		assertFalse(Harness.shows("[USA News]"));
	}

	/** Opens the video of the page's post outside the app and comes back. */
	private static void watchVideoOutside(StudyActivity activity) {
		// Walks up from the post's text to the first ancestor that contains the picture view,
		// which is the post's row.
		View row = text("[USA News] Snow in the north east. Watch and repeat.");
		while (row.findViewById(R.id.PictureLayout) == null)
			row = (View) row.getParent();
		View picture = row.findViewById(R.id.PictureLayout);
		Harness.waitUntil("the video picture", () -> picture.getVisibility() == View.VISIBLE);
		picture.performClick();
		// Robolectric records the started intent instead of opening the video.
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://lesson-host.example/media/lesson_2015-01-05.mp4", video.getDataString());
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		// Pausing and resuming the activity, as on coming back from the player, brings up the like
		// question.
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnResume(activity);
		Harness.waitUntil("the like question", () -> id(R.id.dialog_research_contents_like_imgView1) != null);
	}

	@Test
	public void everyThirdDislikedOrHardVideoOffersTheLevelChoice() {
		preferences().edit().putBoolean("isselectLevelDialog", false).commit();
		StudyActivity activity = launch();
		activity.findViewById(R.id.Tap4Layout).performClick();
		Harness.waitUntil("the contents", () -> Harness.shows("[USA News] Snow in the north east."));

		// Three rounds with the same answers: the counts read 1, then 2, then are reset on the
		// third.
		for (int answer = 1; answer <= 3; answer++) {
			watchVideoOutside(activity);
			// not liked, then the second difficulty
			View notLiked = id(R.id.dialog_research_contents_like_imgView1);
			((View) notLiked.getParent()).performClick();
			// Clicking the row checks the not-liked box and leaves the liked one unchecked.
			assertEquals(R.drawable.check_box_checked, image(notLiked));
			assertEquals(R.drawable.check_box_unchecked, image(id(R.id.dialog_research_contents_like_imgView0)));
			id(R.id.ok_button).performClick();
			// The third difficulty option being on screen marks the difficulty dialog as shown.
			Harness.waitUntil("the difficulty question", () -> id(R.id.dialog_research_contents_quality_imgView2) != null);
			((View) id(R.id.dialog_research_contents_quality_imgView1).getParent()).performClick();
			id(R.id.ok_button).performClick();
			Harness.waitUntil("the question closed", () -> id(R.id.dialog_research_contents_quality_imgView2) == null);
			// After the first two answers no dialog follows, and both counts equal the round
			// number, e.g. 2 after the second.
			if (answer < 3) {
				assertNull(id(R.id.ok_button));
				assertEquals(answer, preferences().getInt("likeCount", 0));
				assertEquals(answer, preferences().getInt("difficultyCount", 0));
			}
		}
		// the third answer resets the counts and offers to change the level
		assertEquals(0, preferences().getInt("likeCount", -1));
		assertEquals(0, preferences().getInt("difficultyCount", -1));
		// The offer's OK opens the level choice.
		Harness.waitUntil("the offer", () -> id(R.id.ok_button) != null);
		id(R.id.ok_button).performClick();
		Harness.waitUntil("the level choice", () -> Harness.shows("American Words and Their Stories"));
	}
}
