package com.cynetix.speanity150102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetix.speanity150102.net.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/** Jobs of the profile tab: the profile, its actions, its feed, comments, notices and friend lists. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	StudyActivity activity;
	AppState appState;

	/** Logs in with Facebook and opens the own profile (My Study tab, then its Profile sub-tab). */
	ProfileFragment openOwnProfile() {
		logIn();
		showOwnProfile();
		return waitForProfile("Mina Kim", 2);
	}

	void logIn() {
		activity = Harness.launch(1);
		appState = AppState.getInstance();
		// userId stays "0" until the login finishes.
		Harness.waitUntil("the login", () -> !"0".equals(appState.userId));
	}

	void showOwnProfile() {
		activity.findViewById(R.id.Tap3Layout).performClick();
		activity.findViewById(R.id.RankingTextView).performClick();
	}

	/** Waits until the shown profile is the named user's, with its feed of the given size loaded. */
	ProfileFragment waitForProfile(String name, int posts) {
		// The progress dialog must also be hidden. Otherwise the name can match the previous page
		// while the feed is still loading.
		Harness.waitUntil(name + "'s profile", () -> profile() != null && name.equals(text(profile().getView(), R.id.profile_name_text))
				&& profile().feedItems.size() == posts && !profile().progressDialog.isShowing());
		settle();
		return profile();
	}

	/** Lets the screen lay itself out (frames are drawn as the looper's clock moves). */
	static void settle() {
		// This moves the main looper's clock forward 100 ms, so posted layout and draw work runs.
		// ListView only has child rows once it has been laid out.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	ProfileFragment profile() {
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_Layout);
		// A hidden or replaced profile gives null, so the waiters keep polling instead of checking
		// a stale page.
		return shown instanceof ProfileFragment && shown.isVisible() ? (ProfileFragment) shown : null;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The feed row that shows the text. */
	View row(String text) {
		return listRow(profile().getView(), text);
	}

	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	String log() {
		return Harness.server().log.toString();
	}

	/** Checks that a request (method, url and the start of its fields) reached the server. */
	void assertSent(String request) {
		assertTrue(request + " not in " + log(), log().contains(request));
	}

	/** The first view under root that shows the drawable, as background or image. */
	static View withImage(View view, int drawable) {
		// Both the background and the ImageView drawable are checked, matched by the resource they
		// were created from.
		for (android.graphics.drawable.Drawable d : new android.graphics.drawable.Drawable[] { view.getBackground(),
				view instanceof ImageView ? ((ImageView) view).getDrawable() : null })
			if (d != null && shadowOf(d).getCreatedFromResId() == drawable)
				return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withImage(((ViewGroup) view).getChildAt(i), drawable);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts of the TextViews under a view. */
	static String textsOf(View view) {
		// Every text ends in "|". Checks like "Online|US. " rely on that separator between
		// neighbouring TextViews.
		if (view instanceof TextView)
			return ((TextView) view).getText() + "|";
		String texts = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts += textsOf(((ViewGroup) view).getChildAt(i));
		return texts;
	}

	/** The row of a list (recommended users, friends, notices) that shows the text. */
	static View listRow(View root, String text) {
		ListView list = find(root, ListView.class);
		// Only the rows the list has created are searched, so callers settle first.
		for (int i = 0; i < list.getChildCount(); i++)
			if (textsOf(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		throw new AssertionError("no row " + text + " in " + Harness.texts());
	}

	@Test
	public void ownProfileThenAnotherUsersThenOwnAgain() {
		View page = openOwnProfile().getView();
		assertEquals("2014.11.20", text(page, R.id.profile_date_text));
		// likes, recordings, posts and study minutes; friends; the notice badge
		assertEquals("1 6 2 42", text(page, R.id.profile_bottom_text0) + " " + text(page, R.id.profile_bottom_text1) + " "
				+ text(page, R.id.profile_bottom_text2) + " " + text(page, R.id.profile_bottom_text3));
		assertEquals("+2", text(page, R.id.profile_friends_text));
		assertEquals("3", text(page, R.id.profile_friends_count_text));
		Harness.waitUntil("the picture", () -> ((ImageView) page.findViewById(R.id.user_imageview)).getDrawable() != null);

		// another user's page, from the recommended users of the Talk tab
		activity.findViewById(R.id.Tap5Layout).performClick();
		Harness.waitUntil("the recommended users", () -> Harness.shows("Ana Souza"));
		settle();
		Fragment recommended = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_Layout);
		listRow(recommended.getView(), "Ana Souza").performClick();
		View other = waitForProfile("Ana Souza", 1).getView();
		assertSent("new/profile.php {id=1, id1=3, type=1");
		// On another user's page the notice badge is hidden.
		assertEquals(View.INVISIBLE, other.findViewById(R.id.profile_friends_count_text).getVisibility());
		assertTrue(Harness.shows("Hello from Brazil!"));

		// its Profile sub-tab, tapped while another profile shows, goes back to the own page
		activity.findViewById(R.id.RankingTextView).performClick();
		View own = waitForProfile("Mina Kim", 2).getView();
		assertEquals(View.VISIBLE, own.findViewById(R.id.profile_friends_count_text).getVisibility());
	}

	@Test
	public void friendListOpensAFriendsProfileWhereFollowToggles() {
		openOwnProfile();
		// the friend list; a friend's row opens that friend's profile
		View james = openFromFriendList("James Miller", 1).getView();
		assertSent("new/profile.php {id=1, id1=2, type=1");

		// follow toggles: unfollow, then follow again; each reloads the profile
		View follow = withImage(james, R.drawable.btn_follow);
		follow.performClick();
		Harness.waitUntil("the unfollow", () -> !Harness.server().store.follows(1, 2));
		waitForProfile("James Miller", 1);
		follow.performClick();
		Harness.waitUntil("the follow", () -> Harness.server().store.follows(1, 2));
		assertSent("new/follow.php {myid=1, friendid=2");
	}

	@Test
	public void ownFeedRowsPlayLikeShareAndDelete() {
		ProfileFragment profile = openOwnProfile();
		// a recording row: its text, the voice picture a fifth of the screen wide, the own
		// post's delete button
		View record = row("Listen to my reading!");
		assertEquals(record.findViewById(R.id.PictureImageView), withImage(record, R.drawable.listen_voice));
		// The cast truncates. For a 480 px wide screen the picture is 96 px high.
		assertEquals((int) (appState.screenWidth * 0.2f), record.findViewById(R.id.PictureImageView).getHeight());
		assertEquals(View.VISIBLE, record.findViewById(R.id.DeleteImageButton).getVisibility());
		record.findViewById(R.id.PictureLayout).performClick();
		assertEquals("http://lesson-host.example/media/voice_post.m4a", playing(profile));

		record.findViewById(R.id.LikeLayout).performClick();
		Harness.waitUntil("the like", () -> text(row("Listen"), R.id.LikesCommentsTextView).startsWith("1 like "));
		assertSent("POST https://graph.facebook.com/YOUR_FACEBOOK_PAGE_ID_1007/likes");
		assertSent("community/likes.php {id=100000000000001, write_id=YOUR_FACEBOOK_PAGE_ID_1007, likes=1");
		assertNotNull(withImage(row("Listen"), R.drawable.heart_1_active));

		// sharing a post without a link shares its text
		row("Listen").findViewById(R.id.ShareLayout).performClick();
		Harness.waitUntil("the share", () -> withImage(row("Listen"), R.drawable.share_active) != null);
		// Posts are keyed by the author's id and the post id, joined by "_".
		assertTrue(Harness.server().store.posts.get("100000000000001_5000").message.startsWith("Listen to my reading!"));
		assertSent("community/write.php {id=1, write_id=YOUR_FACEBOOK_PAGE_ID_1007, link_write_id=100000000000001_5000, type=2, option=0");

		// sharing again (a shared post) takes the share back
		row("My first post").findViewById(R.id.ShareLayout).performClick();
		Harness.waitUntil("the unshare", () -> withImage(row("My first post"), R.drawable.share) != null);
		assertFalse(Harness.server().store.posts.containsKey("100000000000001_1"));
		assertFalse(Harness.server().store.shares.containsKey("1|YOUR_FACEBOOK_PAGE_ID_1003"));

		row("My first post").findViewById(R.id.DeleteImageButton).performClick();
		Harness.waitUntil("the question", () -> profile.getChildFragmentManager().findFragmentByTag("dialog") instanceof MessageDialog);
		// the question asks under the notice title
		DialogFragment question = (DialogFragment) profile.getChildFragmentManager().findFragmentByTag("dialog");
		TextView title = (TextView) question.getDialog().findViewById(R.id.title_text);
		// Index 1 of getCompoundDrawables is the top drawable: the order is left, top, right,
		// bottom.
		assertEquals(R.drawable.notice_title, shadowOf(title.getCompoundDrawables()[1]).getCreatedFromResId());
		assertTrue(Harness.shows(profile.getString(R.string.delete_msg)));
		question.getDialog().findViewById(R.id.ok_button).performClick();
		Harness.waitUntil("the delete", () -> profile.feedItems.size() == 1 && !profile.progressDialog.isShowing());
		assertFalse(Harness.server().store.posts.containsKey("YOUR_FACEBOOK_PAGE_ID_1003"));
		Harness.waitUntil("the delete sent", () -> log().contains("community/write.php {id=1, write_id=YOUR_FACEBOOK_PAGE_ID_1003, type=1, option=1"));
		Harness.waitUntil("the post no longer the user's", () -> !Harness.server().store.writes.contains("1|YOUR_FACEBOOK_PAGE_ID_1003"));
	}

	/** Opens the friend list of the shown profile and there the named friend's profile. */
	ProfileFragment openFromFriendList(String name, int posts) {
		profile().getView().findViewById(R.id.button_friend).performClick();
		Harness.waitUntil("the friend list", () -> Harness.shows(name));
		settle();
		// The friend list is its own dialog window, so its rows are searched from that window's
		// decor view, not from the activity.
		listRow(profile().friendListDialog.getDialog().getWindow().getDecorView(), name).performClick();
		return waitForProfile(name, posts);
	}

	@Test
	public void anotherUsersFeedPhotoBookmarkAndAuthor() {
		openOwnProfile();
		ProfileFragment profile = openFromFriendList("James Miller", 1);
		// Requests carry the device's current date, so it is read here to match against the log.
		String today = profile.currentDate();
		// the photo shows once loaded, as wide as the screen
		Harness.waitUntil("the photo", () -> row("My study desk").findViewById(R.id.PictureLayout).getVisibility() == View.VISIBLE);
		settle();
		View photo = row("My study desk");
		assertTrue(photo.findViewById(R.id.PictureImageView).getHeight() > 0);
		assertEquals(View.GONE, photo.findViewById(R.id.DeleteImageButton).getVisibility());
		photo.findViewById(R.id.PictureLayout).performClick();
		Harness.waitUntil("the photo view", () -> profile.getChildFragmentManager().findFragmentByTag("dialog") instanceof ImageUploadDialog);
		DialogFragment large = (DialogFragment) profile.getChildFragmentManager().findFragmentByTag("dialog");
		assertNotNull(((ImageView) large.getDialog().findViewById(R.id.ImageView)).getDrawable());
		large.dismiss();

		// the bookmark (script) mark, sent with today's date
		photo.findViewById(R.id.ScriptLayout).performClick();
		Harness.waitUntil("the mark", () -> withImage(row("My study desk"), R.drawable.script_active) != null);
		assertTrue(Harness.server().store.scripts.contains("1|YOUR_FACEBOOK_PAGE_ID_1006"));
		assertSent("community/write.php {id=1, write_id=YOUR_FACEBOOK_PAGE_ID_1006, type=0, option=0, date=" + today + ",");

		// the author's picture opens the author's profile, asked with today's date
		row("My study desk").findViewById(R.id.ProfileImageView).performClick();
		waitForProfile("James Miller", 1);
		assertSent("new/profile.php {id=1, id1=100000000000002, type=1, date=" + today + ",");
	}

	/** Opens the comments of the own post that starts with the text. */
	CommentsFragment openComments(String post) {
		ProfileFragment profile = profile();
		row(post).findViewById(R.id.CommentsLayout).performClick();
		Harness.waitUntil("the comments", () -> profile.getChildFragmentManager().findFragmentByTag("dialog") instanceof CommentsFragment
				&& ((CommentsFragment) profile.getChildFragmentManager().findFragmentByTag("dialog")).listView.getCount() > 0);
		settle();
		return (CommentsFragment) profile.getChildFragmentManager().findFragmentByTag("dialog");
	}

	@Test
	public void commentsListPostAndOpenACommentersProfile() {
		openOwnProfile();
		CommentsFragment comments = openComments("My first post");
		View list = comments.getView();
		// the commenters' pictures load
		Harness.waitUntil("the commenters' pictures", () -> {
			settle();
			View row = listRow(list, "Me too!");
			return ((ImageView) row.findViewById(R.id.ProfileImageView)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
		});
		assertTrue(textsOf(listRow(list, "Keep going!")).contains("James Miller"));
		// an empty comment is not posted
		list.findViewById(R.id.WriteTextView).performClick();
		// The tap is given time to act before checking that no comment request went out.
		settle();
		assertFalse(log().contains("/comments"));
		// a comment is posted and the list shows it
		((TextView) list.findViewById(R.id.EditText)).setText("Thanks!");
		list.findViewById(R.id.WriteTextView).performClick();
		Harness.waitUntil("the new comment", () -> {
			settle();
			return textsOf(list).contains("Thanks!") && comments.listView.getCount() == 3;
		});
		// Index 2 is the third comment, after the two already on the post. That matches the list
		// count of 3.
		assertEquals("Thanks!", Harness.server().store.posts.get("YOUR_FACEBOOK_PAGE_ID_1003").comments.get(2).message);
		assertEquals("", text(list, R.id.EditText));
		// a commenter's name opens the commenter's profile
		listRow(list, "Keep going!").findViewById(R.id.NameTextView).performClick();
		waitForProfile("James Miller", 1);
	}

	@Test
	public void commentNoticeRefreshesThePostOnCloseAPagesCommentOpensNoProfileAFailedCommentStays() {
		openOwnProfile();
		replacement.Store store = Harness.server().store;
		// The store is changed under its own lock, the same lock the server reads it under.
		synchronized (store) {
			replacement.Store.Comment fromPage = new replacement.Store.Comment();
			fromPage.id = "1003_9";
			fromPage.from = "YOUR_FACEBOOK_PAGE_ID";
			fromPage.message = "Welcome!";
			fromPage.createdTime = "2015-01-03T14:00:00+0000";
			store.posts.get("YOUR_FACEBOOK_PAGE_ID_1003").comments.add(fromPage);
		}
		CommentsFragment comments = openComments("My first post");
		// the page's own comment opens no profile
		int requests = log().split("new/profile.php").length;
		listRow(comments.getView(), "Welcome!").findViewById(R.id.NameTextView).performClick();
		settle();
		assertEquals(requests, log().split("new/profile.php").length);
		// Ana's comment on this post left a notice (commentnotice.php): closing refreshes the post
		Harness.waitUntil("the comment notice", () -> comments.shouldNotify);
		comments.dismiss();
		Harness.waitUntil("the refreshed post", () -> {
			settle();
			// The counts are separated by exactly three spaces.
			return text(row("My first post"), R.id.LikesCommentsTextView).equals("1 like   3 comments");
		});
		// a comment on a post gone meanwhile fails: the text stays for another try
		View again = openComments("My first post").getView();
		synchronized (store) {
			store.posts.remove("YOUR_FACEBOOK_PAGE_ID_1003");
		}
		((TextView) again.findViewById(R.id.EditText)).setText("Lost?");
		again.findViewById(R.id.WriteTextView).performClick();
		View loading = again.findViewById(R.id.LoadingProgressBar);
		// Both conditions are needed. The request must have been sent, and the spinner must be
		// gone so the failure has been handled.
		Harness.waitUntil("the failed comment", () -> log().contains("YOUR_FACEBOOK_PAGE_ID_1003/comments") && loading.getVisibility() == View.GONE);
		assertEquals("Lost?", text(again, R.id.EditText));
	}

	/** The comments, shown when the system recreates the screen, still refresh their post when closed. */
	@Test
	public void commentsRecreatedWithTheScreenRefreshTheirPostOnClose() {
		openOwnProfile();
		openComments("My first post");
		activity.recreate();
		Harness.waitUntil("the recreated comments", () -> restoredComments() != null && restoredComments().shouldNotify);
		restoredComments().dismiss();
		// This streams a copy of the log, not the live log the server may still be appending to.
		// %28 and %29 are the URL-encoded parentheses of comments.limit(5000), the request that
		// refreshes one post.
		Harness.waitUntil("the refresh", () -> new java.util.ArrayList<String>(Harness.server().log).stream()
				.anyMatch(request -> request.contains("_1003?") && request.contains("comments.limit%285000%29")));
	}

	CommentsFragment restoredComments() {
		StudyActivity now = AppState.getInstance().studyActivity;
		// If the activity has not yet been replaced, the empty list leaves this null, so the
		// caller keeps waiting.
		for (Fragment shown : now == activity ? java.util.List.<Fragment>of() : now.getSupportFragmentManager().getFragments())
			if (shown instanceof ProfileFragment)
				return (CommentsFragment) shown.getChildFragmentManager().findFragmentByTag("dialog");
		return null;
	}

	@Test
	public void aCommentersNameClosesTheCommentsAndTheRefreshOfThePostStaysOutOfTheirFeed() throws Exception {
		openOwnProfile();
		CommentsFragment comments = openComments("My first post");
		// Ana's comment notice marks the post, the own feed's second row, for a refresh on close
		Harness.waitUntil("the comment notice", () -> comments.shouldNotify);
		replacement.Store store = Harness.server().store;
		Gate gate;
		synchronized (store) {
			replacement.Store.Post post = store.posts.get("YOUR_FACEBOOK_PAGE_ID_1003");
			// This swaps in the gated list, so the next Graph reply for this post is held.
			post.comments = gate = new Gate(store, post.comments);
		}
		listRow(comments.getView(), "Keep going!").findViewById(R.id.NameTextView).performClick();
		ProfileFragment profile = waitForProfile("James Miller", 1);
		// Tapping a commenter's name also closes the comments.
		assertFalse(comments.isAdded());
		// the refresh, held until James's feed shows, changes no row of it
		Harness.waitUntil("the refresh", () -> new java.util.ArrayList<String>(Harness.server().log).stream()
				.anyMatch(request -> request.contains("_1003?") && request.contains("comments.limit%285000%29")));
		synchronized (store) {
			// The flag is set under the store's lock and then notifyAll runs. notifyAll rather
			// than notify, because more than one request can be held at once.
			gate.open = true;
			store.notifyAll();
		}
		// The assertion is that nothing changes, so there is no condition to wait on. The pause
		// lets the released reply be processed first.
		Thread.sleep(200);
		settle();
		assertEquals(1, profile.feedItems.size());
		assertTrue(Harness.shows("My study desk"));
		assertFalse(Harness.shows("My first post"));
	}

	/** Opens the own notice list (a tap on the own picture) once it shows its rows. */
	View openNotices(int rows) {
		profile().getView().findViewById(R.id.user_imageview).performClick();
		Harness.waitUntil("the notices", () -> profile().noticeListDialog != null && profile().noticeListDialog.getDialog() != null
				&& profile().noticeListDialog.notices.size() == rows);
		settle();
		// The notice list is a separate window too, so its decor view is returned.
		return profile().noticeListDialog.getDialog().getWindow().getDecorView();
	}

	@Test
	public void noticesOpenWhatTheyNameAndAreDeleted() {
		openOwnProfile();
		// The activity-wide badge shows the same count as the three notices.
		assertEquals("3", text(activity.getWindow().getDecorView(), R.id.countTextView));
		View notices = openNotices(3);
		assertTrue(textsOf(listRow(notices, "Ana Souza")).contains("commented on your post"));
		assertTrue(textsOf(listRow(notices, "James Miller")).contains("sent you a message"));
		// their times: read with the 0-23 hour, shown with two-digit minutes
		assertTrue(textsOf(notices), textsOf(notices).contains("January 03, 2015 12:30 PM|") && textsOf(notices).contains("January 04, 2015 8:05 PM|"));
		// a comment notice scrolls to its post and is deleted; both badges count down
		listRow(notices, "Ana Souza").performClick();
		Harness.waitUntil("the deleted notice", () -> Harness.server().store.noticeCount(1) == 2);
		assertSent("new/notice_delete.php {notice_id=3,");
		assertEquals("2", text(profile().getView(), R.id.profile_friends_count_text));
		assertEquals("2", text(activity.getWindow().getDecorView(), R.id.countTextView));
		// a follow notice opens the follower's profile, asked as another user's
		notices = openNotices(2);
		assertTrue(textsOf(listRow(notices, "Kenji Sato")).contains("added you as a friend"));
		listRow(notices, "Kenji Sato").performClick();
		waitForProfile("Kenji Sato", 0);
		assertSent("new/profile.php {id=1, id1=4, type=1");
		assertEquals("1", text(activity.getWindow().getDecorView(), R.id.countTextView));

		// a notice without a date lists; the list is restored with the screen and still acts
		replacement.Store store = Harness.server().store;
		synchronized (store) {
			store.addNotice(1, 3, 2, "YOUR_FACEBOOK_PAGE_ID_1003");
			store.notices.get(store.notices.size() - 1).date = "";
		}
		activity.findViewById(R.id.RankingTextView).performClick();
		waitForProfile("Mina Kim", 2);
		openNotices(2);
		activity.recreate();
		// recreate builds a new activity. Later view and fragment lookups must go to it, not the
		// old one.
		Harness.waitUntil("the new screen", () -> appState.studyActivity != activity);
		activity = appState.studyActivity;
		Harness.waitUntil("the restored notices", () -> activity.getSupportFragmentManager().findFragmentByTag("Notice List Dialog") instanceof NoticeDialogFragment
				&& ((NoticeDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Notice List Dialog")).notices.size() == 2);
		settle();
		listRow(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Notice List Dialog")).getDialog().getWindow().getDecorView(), "Ana Souza").performClick();
		Harness.waitUntil("the deleted notice", () -> Harness.server().store.noticeCount(1) == 1);
		assertEquals("1", text(activity.getWindow().getDecorView(), R.id.countTextView));
	}

	@Test
	public void friendListShowsTheFollowedUsersAndUnfollows() {
		openOwnProfile();
		synchronized (Harness.server().store) {
			Harness.server().store.follows.add("1>4");
			Harness.server().store.user(4).picture = "";
		}
		// the users this profile follows, with their state and level; unfollowing drops a row
		profile().getView().findViewById(R.id.button_friend).performClick();
		Harness.waitUntil("the friend list", () -> Harness.shows("Ana Souza"));
		settle();
		DialogFragment friendList = profile().friendListDialog;
		View james = listRow(friendList.getDialog().getWindow().getDecorView(), "James Miller");
		assertTrue(textsOf(james).contains("Online|US. "));
		assertNotNull(withImage(james, R.drawable.friends_lv3));
		View ana = listRow(friendList.getDialog().getWindow().getDecorView(), "Ana Souza");
		assertTrue(textsOf(ana).contains("Offline|BR. "));
		Harness.waitUntil("Ana's picture", () -> ((ImageView) ana.findViewById(R.id.model_friend_list_profile_imgView)).getDrawable() != null);
		withImage(ana, R.drawable.btn_friend_list_unfollow).performClick();
		Harness.waitUntil("the unfollow", () -> !Harness.server().store.follows(1, 3) && !Harness.shows("Ana Souza"));
		// Kenji, without a picture, now in Ana's row, shows none
		assertNull(((ImageView) listRow(friendList.getDialog().getWindow().getDecorView(), "Kenji Sato")
				.findViewById(R.id.model_friend_list_profile_imgView)).getDrawable());
		assertSent("new/friendlist.php {myId=1, thisUserId=1,");
		// a friend gone from the server meanwhile: the failed profile closes its waiting dialog
		synchronized (Harness.server().store) {
			// With the friend gone, the profile request fails. The wait checks that the progress
			// dialog still closes.
			Harness.server().store.users.remove(Harness.server().store.user("2"));
		}
		listRow(friendList.getDialog().getWindow().getDecorView(), "James Miller").performClick();
		Harness.waitUntil("the failed profile", () -> log().contains("id1=2") && !profile().progressDialog.isShowing());
	}

	/**
	 * Holds back the Graph reply for a post until opened: the server reads the post's comments
	 * within its lock on the store, which waiting here lets go meanwhile; at most 20 s, as long as
	 * Harness.waitUntil waits.
	 */
	static class Gate extends java.util.ArrayList<replacement.Store.Comment> {
		final Object store;
		/**
		 * These are volatile because the test thread polls and sets them while a server thread is
		 * waiting.
		 */
		volatile boolean entered, open;

		Gate(Object store, java.util.List<replacement.Store.Comment> comments) {
			super(comments);
			this.store = store;
		}

		@Override
		public java.util.Iterator<replacement.Store.Comment> iterator() {
			// The deadline is fixed before the lock is taken, so time spent waiting for the lock
			// counts toward the 20 s too.
			long end = System.currentTimeMillis() + 20000;
			synchronized (store) {
				// This is set before any waiting, so "entered" means that a read of this post has
				// started and is being held.
				entered = true;
				// The flag is checked again after every wakeup. Waiting in steps of one second
				// lets the deadline end the wait even if no notifyAll comes. An interrupt also
				// ends it early. Either way the comments are returned as they are, so a held reply
				// is late but never lost.
				while (!open && System.currentTimeMillis() < end)
					try {
						store.wait(1000);
					} catch (InterruptedException e) {
						break;
					}
			}
			return super.iterator();
		}
	}

	@Test
	public void aPostStillLoadingForTheLastProfileStaysOutOfTheNextOne() throws Exception {
		logIn();
		replacement.Store store = Harness.server().store;
		Gate gate;
		synchronized (store) {
			replacement.Store.Post post = store.posts.get("YOUR_FACEBOOK_PAGE_ID_1003");
			post.comments = gate = new Gate(store, post.comments);
		}
		// the own feed loads its second post while James's profile opens
		showOwnProfile();
		// One post has arrived and the other is held, so the feed stops at one row.
		Harness.waitUntil("the held post", () -> gate.entered && profile() != null && profile().feedItems.size() == 1);
		ProfileFragment profile = openFromFriendList("James Miller", 1);
		synchronized (store) {
			gate.open = true;
			store.notifyAll();
		}
		// The late reply is stored in the new profile's map. It must still not add a row.
		Harness.waitUntil("the held post's reply", () -> profile.feedJsonMap.containsKey("YOUR_FACEBOOK_PAGE_ID_1003"));
		// Nothing signals that a late reply was ignored, so this pause gives it time to be handled
		// before the feed is checked.
		Thread.sleep(200);
		settle();
		assertEquals(1, profile.feedItems.size());
		assertTrue(Harness.shows("My study desk"));
		assertFalse(Harness.shows("My first post"));
		// the own profile, reloaded (its sub-tab tapped again) while its post still loads, shows that post once
		gate.open = gate.entered = false;
		activity.findViewById(R.id.RankingTextView).performClick();
		Harness.waitUntil("the held post", () -> gate.entered && profile().feedItems.size() == 1);
		activity.findViewById(R.id.RankingTextView).performClick();
		// split gives one more piece than there are matches, so 4 pieces means at least three
		// requests for the post. The "?" is escaped because split takes a regex.
		Harness.waitUntil("the held post asked again", () -> log().split("_1003\\?").length >= 4);
		// Two reads of the post are held here, one per tap. notifyAll releases both of them.
		synchronized (store) {
			gate.open = true;
			store.notifyAll();
		}
		// Two held replies arrive for the same post, yet the feed must end at 2 rows, not 3.
		Harness.waitUntil("the held post's replies", () -> profile.feedItems.size() == 2 && !profile.progressDialog.isShowing());
		Thread.sleep(200);
		settle();
		assertEquals(2, profile.feedItems.size());
	}

	/** The source of the intro/recording player the fragment shows, once it plays. */
	static String playing(Fragment owner) {
		Harness.waitUntil("the player", () -> {
			PlayerFragment player = (PlayerFragment) owner.getChildFragmentManager().findFragmentByTag("dialog");
			return player != null && player.player != null && player.player.isPlaying();
		});
		PlayerFragment player = (PlayerFragment) owner.getChildFragmentManager().findFragmentByTag("dialog");
		// The shadow player keeps a DataSource, so the path is wrapped the same way before
		// comparing.
		assertEquals(DataSource.toDataSource(player.path), shadowOf(player.player).getDataSource());
		player.dismiss();
		return player.path;
	}
}
