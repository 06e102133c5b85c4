/*
 * Robolectric tests that drive the Talk tab of StudyActivity against the replacement server,
 * checking both the texts on screen and what the server's Store records. Each test enters through
 * openTalk, then polls with Harness.waitUntil because lists, chats and pictures appear only after
 * their requests finish. The helpers follow, picture and open find rows through CommunityTest.row
 * and shown. The Store is changed and read only while holding its own lock.
 */
package com.cynetix.speanity150102;

import static com.cynetix.speanity150102.CommunityTest.row;
import static com.cynetix.speanity150102.CommunityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.cynetix.speanity150102.net.AppState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import replacement.Store;

/** Talk (jobs 1 and 2): recommended people and following, the conversations and the chat. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {
	@Test
	public void recommendedPeopleAreListedAndFollowed() {
		StudyActivity activity = openTalk();
		// everyone but the user, with level, presence, nation and gender; the user follows James and Ana
		Harness.waitUntil("the recommended people", () -> Harness.shows("Kenji Sato"));
		assertTrue(Harness.texts().toString().contains(
				"[friends_lv3], James Miller, [friends_online], Online, US. Male, [btn_friend_list_unfollow]"));
		// Kenji is not followed yet, so his row still shows the follow look.
		assertEquals(R.drawable.btn_friend_list_follow, follow("Kenji Sato"));

		// back in the app after leaving it, the list still loads pictures: Kenji's new one
		Harness.waitUntil("Kenji's picture", () -> picture("Kenji Sato") != null);
		// The old drawable is kept so the later wait can tell a reloaded picture by object
		// identity.
		Drawable old = picture("Kenji Sato");
		synchronized (Harness.server().store) {
			// User 4's picture is changed only after the first load, so a different drawable can
			// only come from a reload after the app resumes.
			Harness.server().store.user(4).picture = "user3.png";
		}
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		// Pause, stop, restart, start and resume run in the order Android uses when the user
		// leaves the app and comes back.
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
		instrumentation.callActivityOnRestart(activity);
		instrumentation.callActivityOnStart(activity);
		instrumentation.callActivityOnResume(activity);
		row(shown("Kenji Sato")).findViewById(R.id.model_friend_list_follow_button).performClick();
		// The list must have been fetched twice, Kenji must show the unfollow look and his picture
		// must be a new object before the wait ends.
		Harness.waitUntil("the list reloaded", () -> CommunityTest.feeds("new/recommend.php") == 2
				&& follow("Kenji Sato") == R.drawable.btn_friend_list_unfollow && picture("Kenji Sato") != old);
		// Follows are stored as "from>to": user 1 is the logged-in user and 4 is Kenji.
		assertTrue(Harness.server().store.follows.contains("1>4"));
	}

	@Test
	public void conversationsOpenAChatThatShowsSendsAndPlays() {
		StudyActivity activity = openTalk();
		Store store = Harness.server().store;
		synchronized (store) {
			// a friend with no talk yet has no date: not listed
			Store.Talk empty = new Store.Talk();
			empty.from = 4;
			empty.to = 1;
			empty.type = 0;
			empty.contents = "";
			store.talks.add(empty);
		}
		activity.findViewById(R.id.RankingTextView).performClick();
		Harness.waitUntil("the conversations", () -> Harness.shows("Voice message"));
		assertTrue(Harness.texts().toString().contains(
				"Ana Souza, 2015-01-05 08:12:00, Image message, James Miller, 2015-01-04 20:05:10, Voice message"));
		assertFalse(Harness.shows("Kenji Sato"));

		open(shown("James Miller"));
		Harness.waitUntil("the chat", () -> Harness.shows("Hi Mina! Did you practise today?"));
		assertTrue(Harness.texts().toString().contains("January 04, 2015, James Miller, Hi Mina! Did you practise today?"));
		assertTrue(Harness.shows("Yes, I recorded three takes."));
		// Passing the screen texts as the failure message shows what was on screen when the time
		// format differs.
		assertTrue(Harness.texts().toString(), Harness.shows("8:01 PM"));

		// a voice message plays its audio on the device's player
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Each MediaPlayer the app creates is collected, so its playing state and data source can
		// be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		row(shown("Audio 00:02")).findViewById(R.id.model_talk_button0).performClick();
		DataSource voice = DataSource.toDataSource("http://lesson-host.example/media/talk_voice.m4a");
		// The wait passes only when a player is both playing and set to exactly this URL.
		Harness.waitUntil("the voice message playing", () -> players.stream()
				.anyMatch(p -> p.isPlaying() && voice.equals(shadowOf(p).getDataSource())));

		// a text is sent and shown
		((EditText) CommunityTest.shown(v -> v instanceof EditText)).setText("See you tomorrow");
		shown("Send").performClick();
		Harness.waitUntil("the message sent", () -> Harness.shows("See you tomorrow"));
		synchronized (store) {
			// The newest talk is the last one added; 1>2 means it was sent from the user to James.
			Store.Talk last = store.talks.get(store.talks.size() - 1);
			assertEquals("1>2 See you tomorrow", last.from + ">" + last.to + " " + last.contents);
		}

		// Ana's chat shows her picture; a tap shows it large
		CommunityTest.shown(R.drawable.btn_friend_list_close).performClick();
		Harness.waitUntil("the chat closed", () -> !Harness.shows("Send"));
		open(shown("Ana Souza"));
		// The image row is found by its time text, and the wait lasts until a decoded
		// BitmapDrawable is in place.
		Harness.waitUntil("the picture", () -> shown("8:12 AM") != null
				&& ((ImageView) row(shown("8:12 AM")).findViewById(R.id.model_talk_imageView0))
						.getDrawable() instanceof BitmapDrawable);
		row(shown("8:12 AM")).findViewById(R.id.model_talk_imageView0).performClick();
		Harness.waitUntil("the large picture", () -> CommunityTest.shown(
				v -> v.getId() == R.id.ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) != null);
		// The server log shows the picture was requested from the talkimg path.
		assertTrue(Harness.server().log.toString().contains("GET http://app.example/app/speanity/talkimg/talk_photo.png"));
	}

	/** Logs in with Facebook and opens the Talk tab (recommended people). */
	static StudyActivity openTalk() {
		StudyActivity activity = Harness.launch(1);
		// userId stays "0" until the server login completes, so the Talk tab is tapped only after
		// that.
		Harness.waitUntil("the server login", () -> !"0".equals(AppState.getInstance().userId));
		activity.findViewById(R.id.Tap5Layout).performClick();
		return activity;
	}

	/** The follow button's look in a person's row. */
	static int follow(String name) {
		View shown = shown(name);
		// Returning 0 when the name isn't shown lets waitUntil conditions keep polling instead of
		// failing on a null row.
		return shown == null ? 0
				: CommunityTest.res(row(shown).findViewById(R.id.model_friend_list_follow_button).getBackground());
	}

	static Drawable picture(String name) {
		return ((ImageView) row(shown(name)).findViewById(R.id.model_friend_list_profile_imgView)).getDrawable();
	}

	/** Taps the list row holding the view. */
	static void open(View view) {
		View row = row(view);
		// The row's parent must be the ListView; performItemClick is passed the row's position and
		// an item id of 0.
		ListView list = (ListView) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
	}
}
