/*
 * Exercises RecordFragment and PlayerFragment, the dialogs that the profile's edit and replay
 * buttons open under the child tag "dialog", against the replacement server's Store. Each test
 * must call openProfile first, because dialog and activityToast read the profile field that it
 * fills. One test swaps Robolectric's MediaRecorder shadow for Microphone so that start and stop
 * can fail. The other tests keep the default shadow and write the take's bytes into recordPath
 * themselves.
 */
package com.cynetix.speanity150102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import replacement.Store;

/** The record and player dialogs, opened from the profile (its intro). */
@RunWith(RobolectricTestRunner.class)
public class VoiceDialogsTest {
	/**
	 * Null until openProfile runs, so dialog and activityToast throw NullPointerException if
	 * called before it.
	 */
	ProfileFragment profile;

	/** Starts the app with the saved Facebook login (the level choice already made) and opens the profile. */
	void openProfile() {
		RuntimeEnvironment.getApplication().getSharedPreferences("speanity", Context.MODE_PRIVATE).edit()
				.putBoolean("isselectLevelDialog", false).commit();
		StudyActivity activity = Harness.launch(1);
		Harness.waitUntil("the lesson", () -> Harness.shows("Today's News"));
		activity.findViewById(R.id.Tap3Layout).performClick();
		// Runs the main-looper tasks queued by the Tap3Layout click before RankingTextView is
		// looked up and clicked.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.RankingTextView).performClick();
		Harness.waitUntil("the profile", () -> Harness.shows("Intro") && Harness.shows("Listen to my reading!"));
		profile = (ProfileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_Layout);
	}

	/** Taps the shown button of that id (the first one shown, e.g. on the user's own post). */
	DialogFragment dialog(int button) {
		// If no visible view has this id, shown returns null and performClick throws, which fails
		// the test.
		shown(profile.getView(), button).performClick();
		// DialogFragment.show commits its transaction asynchronously, so the looper is idled
		// before findFragmentByTag can find the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) profile.getChildFragmentManager().findFragmentByTag("dialog");
	}

	/**
	 * Depth-first search that prunes hidden subtrees: a view that is INVISIBLE or GONE returns
	 * null together with all its children. When an id repeats, for example across list rows, the
	 * first visible match in child order wins.
	 */
	static View shown(View view, int id) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view.getId() == id)
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (shown(((ViewGroup) view).getChildAt(i), id) != null)
				return shown(((ViewGroup) view).getChildAt(i), id);
		return null;
	}

	static String text(DialogFragment dialog, int id) {
		return ((TextView) dialog.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void recordDialogRecordsStopsAndSavesTheIntro() throws Exception {
		openProfile();
		RecordFragment record = (RecordFragment) dialog(R.id.button_edit);
		assertEquals("00:00", text(record, R.id.TimeTextView));
		assertEquals("01:00", text(record, R.id.TotalTimeTextView));
		View button = record.getView().findViewById(R.id.PlayImageButton);
		button.performClick();
		assertTrue(Harness.shows("[stop_2_selector]"));
		byte[] voice = { 'm', 'y', 'v', 'o', 'i', 'c', 'e' };
		Files.write(Paths.get(record.recordPath), voice); // the microphone, into RecordWrite/DS_MyVoice
		Harness.waitUntil("a second recorded", () -> text(record, R.id.TimeTextView).equals("00:01"));
		button.performClick();
		assertTrue(Harness.shows("[record_1_selector]"));
		record.getView().findViewById(R.id.SaveImageButton).performClick();
		Harness.waitUntil("the saved intro", () -> activityToast(R.string.finish_upload_msg_1));
		// No fragment under the tag "dialog" means Save also dismissed the dialog.
		assertNull(profile.getChildFragmentManager().findFragmentByTag("dialog"));
		Store store = Harness.server().store;
		synchronized (store) {
			// uploads is keyed by the file name the server stored in user 1's intro, so this
			// compares the exact bytes written into recordPath.
			assertTrue(Arrays.equals(voice, store.uploads.get(store.user(1).intro)));
			assertEquals(store.url(store.user(1).intro), profile.introPath);
		}

		// closed without saving, the dialog sends nothing
		int uploads = store.uploads.size();
		dialog(R.id.button_edit).getView().findViewById(R.id.CloseImageButton).performClick();
		// Runs the dismiss transaction so the tag lookup below sees the dialog gone.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(profile.getChildFragmentManager().findFragmentByTag("dialog"));
		assertEquals(uploads, store.uploads.size());
	}

	boolean activityToast(int text) {
		return profile.getString(text).equals(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The device's microphone: while busy it does not start, and a take stopped before any sound
	 * was written (a new take starts with no file) fails to stop, as on a device.
	 */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * Static, so every recorder shadow sees it. The test sets it only around one click and
		 * clears it before any assertion can fail, so later takes and tests start normally.
		 */
		static boolean busy;

		@Implementation
		protected void start() {
			if (busy)
				throw new IllegalStateException("start failed");
			// Each take starts with no file, so stop fails unless bytes are written between start
			// and stop.
			new File(getOutputPath()).delete();
			super.start();
		}

		@Implementation
		protected void stop() {
			// File.length() is 0 for a missing file as well as for an empty one, so either case
			// counts as a take with no sound.
			if (getState() != STATE_RECORDING || new File(getOutputPath()).length() == 0)
				throw new RuntimeException("stop failed");
			super.stop();
		}
	}

	@Test
	@Config(shadows = Microphone.class)
	public void recordDialogOutlivesABusyMicrophoneAnEmptyTakeAndARestart() throws Exception {
		openProfile();
		RecordFragment record = (RecordFragment) dialog(R.id.button_edit);
		View button = record.getView().findViewById(R.id.PlayImageButton);
		Microphone.busy = true;
		// With busy set, start throws. The dialog must report record_fail, keep no progressTimer
		// and show the record button again.
		button.performClick();
		Microphone.busy = false;
		assertTrue(activityToast(R.string.record_fail));
		assertNull(record.progressTimer);
		assertTrue(Harness.shows("[record_1_selector]"));
		button.performClick();
		// The second click stops at once. start deleted the file and nothing was written, so
		// Microphone.stop throws and the dialog must recover to the idle state.
		button.performClick(); // stopped at once: nothing recorded
		assertNull(record.progressTimer);
		assertTrue(Harness.shows("[record_1_selector]"));

		// the system makes the activity again, the dialog with it, which still saves the intro
		record.getActivity().recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// Each root holding SaveImageButton overwrites restored, so the last matching root is
		// kept. If none matches, restored stays null and the next click throws.
		View restored = null;
		for (View root : Harness.roots())
			restored = root.findViewById(R.id.SaveImageButton) != null ? root : restored;
		restored.findViewById(R.id.PlayImageButton).performClick();
		byte[] voice = { 'a', 'g', 'a', 'i', 'n' };
		// The path comes from the fragment as it was before recreation, so this relies on the
		// restored dialog recording to that same path.
		Files.write(Paths.get(record.recordPath), voice);
		restored.findViewById(R.id.PlayImageButton).performClick();
		restored.findViewById(R.id.SaveImageButton).performClick();
		Store store = Harness.server().store;
		Harness.waitUntil("the saved intro", () -> {
			synchronized (store) {
				// The monitor is taken on every poll, so each check reads uploads and the intro
				// name together.
				return Arrays.equals(voice, store.uploads.get(store.user(1).intro));
			}
		});
	}

	@Test
	public void playerDialogPlaysTheIntroWithItsSeekBar() {
		openProfile();
		PlayerFragment player = (PlayerFragment) dialog(R.id.button_replay);
		Harness.waitUntil("the intro playing", () -> player.player != null && player.player.isPlaying());
		assertEquals(DataSource.toDataSource(Harness.server().store.url("intro1.m4a")),
				shadowOf(player.player).getDataSource());
		Harness.waitUntil("its length", () -> text(player, R.id.TotalTimeTextView).equals("00:10"));
		// idleFor advances the main looper's clock by three seconds, which moves the shadow player
		// forward; the label then reads 00:03.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Harness.waitUntil("three seconds played", () -> text(player, R.id.TimeTextView).equals("00:03"));

		View play = player.getView().findViewById(R.id.PlayImageButton);
		play.performClick();
		assertFalse(player.player.isPlaying());
		assertTrue(Harness.shows("[play_5_selector]"));

		// paused, four steps along the bar (right key) seek four twentieths of the bar further
		SeekBar bar = (SeekBar) player.getView().findViewById(R.id.PlaySeekBar);
		int before = player.player.getCurrentPosition();
		for (int i = 0; i < 4; i++)
			bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		shadowOf(Looper.getMainLooper()).idle();
		// Worked trace: before is about 3000 ms after three seconds of play. Four right-key steps
		// add 4 × 550 = 2200 ms, giving about 5200 ms, within 50 ms, which the label shows as
		// 00:05.
		assertEquals(before + 4 * 550, player.player.getCurrentPosition(), 50);
		assertEquals("00:05", text(player, R.id.TimeTextView));

		play.performClick();
		assertTrue(player.player.isPlaying());
		// From about 5.2 s, six more seconds pass the ten-second end shown earlier, so playback
		// completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the end closes the dialog
		assertNull(profile.getChildFragmentManager().findFragmentByTag("dialog"));

		// an intro that cannot be played is told of, and the dialog closes
		ShadowMediaPlayer.addException(DataSource.toDataSource(Harness.server().store.url("intro1.m4a")),
				new IOException("missing"));
		dialog(R.id.button_replay);
		Harness.waitUntil("the failure told", () -> activityToast(R.string.play_fail)
				&& profile.getChildFragmentManager().findFragmentByTag("dialog") == null);
	}
}
