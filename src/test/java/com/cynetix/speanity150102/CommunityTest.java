package com.cynetix.speanity150102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetix.speanity150102.net.AppState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.Store;

/** The community feed (job 3) over the Graph replacement; its helpers serve TalkTest and WriteTest too. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
	/**
	 * Every post id is this page id followed by "_" and a number.
	 */
	static final String PAGE = "YOUR_FACEBOOK_PAGE_ID";

	@Test
	public void feedShowsBothTabsWithCountsMarksLikesAndComments() {
		StudyActivity activity = Harness.launch(1);
		CommunityFragment community = openCommunity(activity);
		// Contents: the page's own posts, newest first, without the pinned [NOTICE]; check.php marks the scripted one
		assertEquals(List.of(PAGE + "_1004", PAGE + "_1002", PAGE + "_1001"), ids(community));
		View world = scrollTo(community, "Clean water for every village");
		// Compared exactly, trailing spaces included.
		assertEquals("2 likes   1 comment   ", text(world, R.id.LikesCommentsTextView));
		assertEquals(R.drawable.script_active, image(world, R.id.ScriptImageView));

		// Expressions: the saved notice first, then the other authors' posts
		activity.findViewById(R.id.TopTextView1).performClick();
		// check.php is asked once per feed load, so a second call marks the Expressions load.
		Harness.waitUntil("the Expressions tab", () -> checks() == 2 && Harness.shows("Hello from Brazil!"));
		assertEquals(List.of(PAGE + "_1005", PAGE + "_1008", PAGE + "_1007", PAGE + "_1006", PAGE + "_1003"),
				ids(community));
		View own = scrollTo(community, "My first post!");
		assertEquals(View.VISIBLE, own.findViewById(R.id.DeleteImageButton).getVisibility());
		assertEquals(R.drawable.share_active, image(own, R.id.ShareImageView));

		// the user liked Ana's post: a tap takes the like back, on Graph and on likes.php
		View ana = scrollTo(community, "Hello from Brazil!");
		assertEquals(R.drawable.heart_1_active, image(ana, R.id.LikeImageView));
		ana.findViewById(R.id.LikeLayout).performClick();
		Harness.waitUntil("the like taken back", () -> Harness.shows("1 like   0 comment   "));
		// After the tap the store keeps only the other liker; the user's own id is gone.
		assertEquals(List.of("100000000000002"), Harness.server().store.posts.get(PAGE + "_1008").likes);
		assertTrue(Harness.server().log.toString().contains("community/likes.php"));

		// its comments open for that post (kept last: the comment list itself is the comments job's)
		scrollTo(community, "Hello from Brazil!").findViewById(R.id.CommentsLayout).performClick();
		// Runs the pending commit now so the dialog fragment can be found by its tag.
		community.getChildFragmentManager().executePendingTransactions();
		Fragment comments = community.getChildFragmentManager().findFragmentByTag("dialog");
		assertTrue(comments instanceof CommentsFragment && ((CommentsFragment) comments).getDialog().isShowing());
		assertEquals(PAGE + "_1008", comments.getArguments().getString("Id"));
		assertEquals("100000000000003", comments.getArguments().getString("userId"));
		// its comments load, and their notice check is answered before the test ends
		CommentsFragment list = (CommentsFragment) comments;
		// Waits until the notice check has been asked and the comment load has ended, so no reply
		// arrives after the test is over.
		Harness.waitUntil("the post's comments", () -> feeds("new/commentnotice.php") > 0 && !list.httpClient.isRunning()
				&& list.getView().findViewById(R.id.LoadingProgressBar).getVisibility() == View.GONE);
	}

	@Test
	public void feedRefreshesOnPullAndPagesByPagingNext() {
		StudyActivity activity = Harness.launch(1);
		Store store = Harness.server().store;
		// The store is locked while posts are added because the server reads it from another
		// thread.
		synchronized (store) {
			// One post a minute from midnight, e.g. i = 75 gives number 2075 at 01:15.
			for (int i = 0; i < 251; i++)
				addPost(store, 2000 + i, "100000000000003", String.format("2014-06-01T%02d:%02d:00+0000", i / 60, i % 60),
						"Old post #" + i + ".");
		}
		CommunityFragment community = openCommunity(activity);
		activity.findViewById(R.id.TopTextView1).performClick();
		Harness.waitUntil("the Expressions tab", () -> checks() == 2);

		synchronized (store) {
			addPost(store, 3000, "100000000000002", "2015-01-06T08:00:00+0000", "Good morning everyone");
		}
		pull(community.listView);
		// The pull reloads the feed, which asks check.php a third time.
		Harness.waitUntil("the refreshed feed", () -> checks() == 3 && Harness.shows("Good morning everyone"));

		// the footer row asks for the page before paging.next's until, then for none past the last; a row
		// shows its author's picture at once when an earlier row downloaded it (not the empty picture)
		assertNotEquals(R.drawable.profile_empty_1, image(scrollTo(community, "Old post #0."), R.id.ProfileImageView));
		// Reaching the old posts loaded one more page, and with it one more check.
		assertEquals(4, checks());
		ListView list = community.listView.getRefreshableView();
		// Scrolls a screen at a time until the second paging request has been made and the last
		// item is a post, not the footer.
		Harness.waitUntil("the empty third page", () -> {
			list.scrollListBy(list.getHeight());
			// A null item is the loading footer.
			return feeds("until=") == 2 && community.adapter.getItem(community.adapter.getCount() - 1) != null;
		});
		// the notice, the five newer posts of other authors and all old ones; the footer is gone
		assertEquals(1 + 5 + 251, community.adapter.getCount());
	}

	/** Without a Facebook session the community offers the Facebook login, not writing. */
	@Test
	public void communityWithoutFacebookSessionOffersTheLogin() {
		StudyActivity activity = Harness.launch(2);
		AppState appState = AppState.getInstance();
		Harness.waitUntil("the server login", () -> !"0".equals(appState.userId));
		appState.preferencesEditor.putBoolean("isFirst", false).commit();
		// settings, level choice, finish: the later choices go to the community
		activity.findViewById(R.id.MenuImageButton).performClick();
		Harness.waitUntil("the settings", () -> shown(R.drawable.btn_setting_level) != null);
		shown(R.drawable.btn_setting_level).performClick();
		Harness.waitUntil("the level choice", () -> shown(R.drawable.button_finish) != null);
		shown(R.drawable.button_finish).performClick();
		// One request for the page's posts and the login layout in place mark the community as
		// open.
		Harness.waitUntil("the community", () -> feeds(PAGE + "/posts") == 1
				&& activity.findViewById(R.id.FacebookLoginLayout) != null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.FacebookLoginLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.WriteImageButton).getVisibility());
	}

	/** The survey dialogs, shown when the system recreates the screen, still answer OK. */
	@Test
	public void surveyDialogsAnswerAfterTheScreenIsRecreated() {
		StudyActivity activity = Harness.launch(1);
		CommunityFragment community = openCommunity(activity);
		// Both dialogs are open when the activity is recreated, so the system has to restore them
		// by tag.
		community.showQualityDialog(PAGE + "_1004", false);
		community.showResearchChoice();
		activity.recreate();
		// AppState.studyActivity points to the new activity once the recreation is done.
		Harness.waitUntil("the recreated screen", () -> AppState.getInstance().studyActivity != activity);
		// The dialogs are looked up in the new activity's fragment manager; the old manager's
		// fragments are gone.
		android.support.v4.app.FragmentManager fragments = AppState.getInstance().studyActivity.getSupportFragmentManager();
		for (String tag : new String[] { "researchContentsQualityDialogFragment", "researchChoiceDialogFragment" })
			((android.support.v4.app.DialogFragment) fragments.findFragmentByTag(tag)).getDialog().findViewById(R.id.ok_button).performClick();
		Harness.waitUntil("the level choice", () -> fragments.findFragmentByTag("selectLevelDialog") != null);
		// the like answer before the restart is counted
		assertEquals(1, AppState.getInstance().preferences.getInt("likeCount", 0));
	}

	/** Logs in with Facebook and opens the community tab (Contents), waiting for its marks. */
	static CommunityFragment openCommunity(StudyActivity activity) {
		AppState appState = AppState.getInstance();
		// userId stays "0" until the server login answers.
		Harness.waitUntil("the server login", () -> !"0".equals(appState.userId));
		activity.findViewById(R.id.Tap4Layout).performClick();
		// checks() == 1 holds only when no feed was loaded earlier in the test.
		Harness.waitUntil("the community feed", () -> checks() == 1);
		return (CommunityFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_Layout);
	}

	static int checks() {
		return feeds("community/check.php");
	}

	static int feeds(String part) {
		// Counts how often part occurs in the request log. quote() makes the "." in a file name
		// literal, and the -1 limit keeps trailing empty pieces so a match at the very end still
		// counts, e.g. "axx" split on "x" gives 3 pieces, so 2 matches.
		return Harness.server().log.toString().split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	static void addPost(Store store, int number, String from, String time, String message) {
		Store.Post post = new Store.Post();
		post.id = PAGE + "_" + number;
		post.to = PAGE;
		post.from = from;
		post.createdTime = time;
		post.type = "status";
		post.message = message;
		// A post whose id is already in the store replaces the old one.
		store.posts.put(post.id, post);
	}

	static List<String> ids(CommunityFragment community) {
		List<String> ids = new ArrayList<String>();
		// Null items are the loading footer and are skipped.
		for (int i = 0; i < community.adapter.getCount(); i++)
			if (community.adapter.getItem(i) != null)
				ids.add(((WritingItem) community.adapter.getItem(i)).json.optString("id"));
		return ids;
	}

	/**
	 * Scrolls the feed down from its top, as a finger would, a screen a step, until a row's message
	 * contains the text; returns that row. At the end of the list it waits for the next page.
	 */
	static View scrollTo(CommunityFragment community, String message) {
		ListView list = community.listView.getRefreshableView();
		// Starts from the top every time, so rows above the current position are found too.
		list.setSelection(0);
		// An array, so the lambda can hand the row out.
		View[] row = new View[1];
		Harness.waitUntil("a row showing " + message, () -> {
			for (int j = 0; j < list.getChildCount(); j++) {
				TextView text = (TextView) list.getChildAt(j).findViewById(R.id.MessageTextView);
				if (text != null && text.isShown() && text.getText().toString().contains(message))
					return (row[0] = list.getChildAt(j)) != null;
			}
			// Scrolls only after the last layout has finished and while rows remain below; at the
			// end it just waits for the next page to arrive.
			if (!list.isLayoutRequested() && list.getLastVisiblePosition() < list.getCount() - 1)
				list.scrollListBy(list.getHeight());
			return false;
		});
		return row[0];
	}

	/** A finger pulling the list down from its top, in small steps. */
	static void pull(View list) {
		float x = list.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down at the very top, then 20 px moves to 600 px, 20 ms apart, then up: a slow drag that
		// the list treats as a pull to refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 0, 0));
		for (int y = 20; y <= 600; y += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The resource an ImageView shows, 0 for none or a bitmap. */
	static int image(View row, int id) {
		return res(((ImageView) row.findViewById(id)).getDrawable());
	}

	static int res(Drawable drawable) {
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	/** The shown TextView whose text is the text, in any window. */
	static View shown(String text) {
		return shown(v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
	}

	/** The shown view drawn from the drawable (as background or image), in any window. */
	static View shown(int drawable) {
		return shown(v -> res(v.getBackground()) == drawable
				|| v instanceof ImageView && res(((ImageView) v).getDrawable()) == drawable);
	}

	static View shown(Predicate<View> test) {
		for (View root : Harness.roots()) {
			View found = find(root, test);
			if (found != null)
				return found;
		}
		return null;
	}

	static View find(View view, Predicate<View> test) {
		// Hidden views and everything inside them are skipped.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (test.test(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), test);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The list row holding the view. */
	static View row(View view) {
		// The view must be inside a ListView; the loop stops at the ListView's direct child.
		while (!(view.getParent() instanceof ListView))
			view = (View) view.getParent();
		return view;
	}
}
