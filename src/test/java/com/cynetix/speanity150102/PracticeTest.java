/*
 * Drives the practice tab of StudyActivity under Robolectric against the server that Harness runs,
 * checking the PracticeFragment in fragment_Layout, its recorder and media player, the server's
 * Store and its request log. Each test first calls start, which launches with login 2 and waits
 * for today's lesson; openDay then reaches another date by way of the settings tab, and
 * waitForLesson gates each step on the date label and the progress dialog. Store reads hold the
 * store's monitor because the server thread changes it. Main-looper time only moves through idle
 * or idleFor, so playback timers run only when a test advances them.
 */
package com.cynetix.speanity150102;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetix.speanity150102.net.AppState;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import replacement.Store;

/** The day's lesson on the practice tab: listen, record, replay, share, and the pending upload. */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
	/** Lesson days picked in My Study: a weekday, where a take under 2 minutes is short, and a Saturday. */
	static final String FRIDAY = "2015-01-02", SATURDAY = "2015-01-03";
	/**
	 * Five fixed bytes used as a take's content, so uploaded() can find the take on the server by
	 * exact bytes.
	 */
	static final byte[] VOICE = { 'v', 'o', 'i', 'c', 'e' };
	StudyActivity activity;

	/**
	 * Casts whatever sits in fragment_Layout, so it throws ClassCastException while another tab's
	 * fragment is shown; call it only after waitForLesson.
	 */
	PracticeFragment practice() {
		return (PracticeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_Layout);
	}

	/**
	 * Looks the id up under the fragment's own view, so a view with the same id on another tab
	 * cannot match.
	 */
	View view(int id) {
		return practice().getView().findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Starts the app with the saved Google login and waits for the day's lesson. */
	void start() {
		activity = Harness.launch(2);
		waitForLesson(AppState.getInstance().today);
	}

	/**
	 * The ISO date is matched in dotted form, e.g. "2015-01-02" must read "2015.01.02"; the null
	 * checks come first because the fragment may still be attaching, and a hidden progress dialog
	 * means the load has finished.
	 */
	void waitForLesson(String date) {
		Harness.waitUntil("the lesson of " + date, () -> practice() != null && practice().getView() != null
				&& text(R.id.DateTextView).equals(date.replace('-', '.')) && !practice().progressDialog.isShowing());
	}

	/**
	 * Opens the lesson of another day as a tap on that day in My Study does (openDay: the day
	 * becomes practiceDate, then setTab(0)), here from the settings tab, which loads nothing.
	 */
	void openDay(String date) {
		activity.findViewById(R.id.MenuImageButton).performClick();
		// Runs the pending fragment transaction so that the settings fragment is in place before
		// the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_Layout) instanceof SettingFragment);
		// practiceDate is set before setTab(0) because waitForLesson then expects exactly this
		// date on the newly shown lesson.
		AppState.getInstance().practiceDate = date;
		activity.setTab(0);
		waitForLesson(date);
	}

	/** Taps record; the microphone writes the voice to the recorder's output file. */
	String record(byte[] voice) throws Exception {
		view(R.id.WithRecordImageButton).performClick();
		// Reads the recorder through its shadow only after the tap; the assertion below fails if
		// the tap did not start recording.
		ShadowMediaRecorder recorder = shadowOf(practice().recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		// Files.write creates or truncates the file at the recorder's output path, so the take
		// holds exactly these bytes; an empty array gives an empty take.
		Files.write(Paths.get(recorder.getOutputPath()), voice);
		return recorder.getOutputPath();
	}

	void assertPlays(String path) {
		// Both sides go through DataSource.toDataSource, so a plain path compares equal to what
		// the shadow player was given.
		assertEquals("plays " + path, DataSource.toDataSource(path), shadowOf(practice().mediaPlayer).getDataSource());
		assertTrue(practice().mediaPlayer.isPlaying());
	}

	/**
	 * Advances the main looper's clock by whole seconds, running every message and timer due
	 * within that span.
	 */
	static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Returns the first Store row of user 1 for the date, or null when the server has none yet.
	 */
	static Store.Day day(String date) {
		Store store = Harness.server().store;
		synchronized (store) {
			for (Store.Day d : store.days)
				if (d.user == 1 && d.date.equals(date))
					return d;
		}
		return null;
	}

	/**
	 * Matches by content against every stored upload, whatever name the server gave it.
	 */
	static boolean uploaded(byte[] file) {
		Store store = Harness.server().store;
		synchronized (store) {
			for (byte[] upload : store.uploads.values())
				if (Arrays.equals(file, upload))
					return true;
		}
		return false;
	}

	static int requests(String url) {
		int count = 0;
		// toArray copies the log before it is scanned, so the server can keep appending to it
		// meanwhile; each line that contains the text counts once.
		for (String line : Harness.server().log.toArray(new String[0]))
			count += line.contains(url) ? 1 : 0;
		return count;
	}

	/**
	 * Takes of one day sit under Record/<date> in the app's Downloads folder, numbered DS_1, DS_2
	 * and so on, as the tests below write and expect them.
	 */
	File recordDir(String date) {
		return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Record/" + date);
	}

	@Test
	public void lessonOfTheDayShowsItsDateAndPicturesAndAnEarlierDayOpens() {
		start();
		String today = AppState.getInstance().today;
		// The weekday is computed in English from today's ISO date, e.g. 2015-01-06 gives
		// "Tuesday".
		assertEquals(LocalDate.parse(today).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH),
				text(R.id.WeekTextView));
		assertEquals("Today's News", text(R.id.TitleTextView));
		assertEquals("0", text(R.id.Notice2TextView));
		// Each sticker contributes two texts, its background and then its number; with no takes
		// all three backgrounds are sticker_bg.
		assertEquals(Arrays.asList("[sticker_bg]", "1", "[sticker_bg]", "2", "[sticker_bg]", "3"), stickers());
		// today's seeded lesson: two pictures, a page and a dot each
		assertEquals(2, ((ViewGroup) view(R.id.LocationLayout)).getChildCount());
		Harness.waitUntil("the first picture", () -> shows("lesson_2015-01-06_1.png"));
		((ViewPager) view(R.id.GalleryViewPager)).setCurrentItem(1, false);
		Harness.waitUntil("the second picture", () -> shows("lesson_2015-01-06_2.png"));
		// The two dots come three texts after the title; after paging to the second picture the
		// first dot is whitealpha_circle and the second white_circle.
		assertEquals(Arrays.asList("[whitealpha_circle]", "[white_circle]"), Harness.texts().subList(
				Harness.texts().indexOf("Today's News") + 3, Harness.texts().indexOf("Today's News") + 5));

		// yesterday's is the video lesson
		openDay(LocalDate.parse(today).minusDays(1).toString());
		assertEquals(View.VISIBLE, view(R.id.VideoLayout).getVisibility());
		assertEquals("http://lesson-host.example/media/lesson_2015-01-05.mp4", practice().speakingUrl);

		openDay(FRIDAY);
		assertEquals("Friday", text(R.id.WeekTextView));
		assertEquals("3", text(R.id.Notice2TextView)); // the takes the server counts that day
		assertEquals(3, ((ViewGroup) view(R.id.LocationLayout)).getChildCount());
		Harness.waitUntil("that day's first picture", () -> shows("lesson_2015-01-02_1.png"));
	}

	/** Whether the pager's shown page has the server's picture. */
	boolean shows(String picture) {
		// The shown page is the child whose left edge equals the pager's scroll offset and that
		// has a width, i.e. has been laid out.
		ViewPager pager = (ViewPager) view(R.id.GalleryViewPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			Drawable image = ((ImageView) page.findViewById(R.id.ImageView)).getDrawable();
			// The comparison is made only once the image is a decoded bitmap, checked pixel for
			// pixel against the stub file; before that the method returns false, so a wait keeps
			// polling.
			if (page.getLeft() == pager.getScrollX() && page.getWidth() > 0 && image instanceof BitmapDrawable)
				return ((BitmapDrawable) image).getBitmap()
						.sameAs(BitmapFactory.decodeFile("stubs/server/media/" + picture));
		}
		return false;
	}

	@Test
	public void lessonAudioIsFetchedAndPlaysWhileItsTimeRuns() throws Exception {
		start();
		// The fetched lesson audio is saved under Play with today's date in its name, and its
		// bytes must equal the server's file.
		String audio = practice().outputFile.getPath();
		assertTrue(audio.endsWith("/Play/DS_VOICE_" + AppState.getInstance().today + ".mp4"));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/media/lesson_2015-01-06.m4a")),
				Files.readAllBytes(Paths.get(audio)));
		assertPlays(audio);
		// The lesson runs 10 seconds: after 4 seconds the clock reads 00:04, and after 7 more (11
		// in all) playback has ended, the player is released to null and the clock reset.
		assertEquals("00:10", text(R.id.TotalTimeTextView));
		idleFor(4);
		Harness.waitUntil("00:04", () -> text(R.id.TimeTextView).equals("00:04"));
		idleFor(7);
		assertNull(practice().mediaPlayer);
		assertEquals("00:00", text(R.id.TimeTextView));
		assertTrue(Harness.shows("[with_record_selector]"));
	}

	@Test
	public void recordedTakeIsCountedAndUploadedOnce() throws Exception {
		start();
		openDay(SATURDAY); // a weekend take counts however short it is
		String take = record(VOICE);
		// The first take of the day is numbered 1.
		assertTrue(take.endsWith("/Record/" + SATURDAY + "/DS_1"));
		assertTrue(Harness.shows("[stop_1_selector]"));
		view(R.id.StopImageButton).performClick();
		assertPlays(take);
		assertEquals(Arrays.asList("[sticker_play_selector]", "1", "[sticker_bg]", "2", "[sticker_bg]", "3"), stickers());
		// The upload runs in the background, so the test waits for the bytes to arrive before it
		// checks the day's counts.
		Harness.waitUntil("the take on the server", () -> uploaded(VOICE));
		assertEquals(1, day(SATURDAY).record);
		assertEquals(1, day(SATURDAY).best);
		// once the upload has succeeded, leaving the app sends nothing again
		Harness.waitUntil("the upload's reply", () -> AppState.getInstance().preferences.getString("savePath", "").isEmpty());
		activity.onBackPressed();
		assertEquals(0, requests("https://server.example/api/study/uploadfile.php"));
	}

	@Test
	public void replayPlaysTheNewTakeAndATappedTakeWithItsControls() throws Exception {
		start();
		openDay(SATURDAY);
		String take = record(VOICE);
		idleFor(10); // the lesson audio ends, and the take with it
		assertPlays(take);
		Harness.waitUntil("the take on the server", () -> uploaded(VOICE));

		view(R.id.Sticker1ImageView).performClick();
		assertPlays(take);
		// A take tapped on a sticker counts as a replay for user 1 on the server.
		Harness.waitUntil("the replay count", () -> Harness.server().store.user(1).replays == 1);
		View play = view(R.id.PlayImageButton);
		// The play button toggles: the first tap pauses and shows the play icon, the second
		// resumes and shows pause.
		play.performClick();
		assertFalse(practice().mediaPlayer.isPlaying());
		assertTrue(Harness.shows("[play_1_selector]"));
		play.performClick();
		assertPlays(take);
		assertTrue(Harness.shows("[pause_1]"));
		view(R.id.StopImageButton).performClick();
		assertNull(practice().mediaPlayer);
		assertTrue(Harness.shows("[with_record_selector]"));
	}

	@Test
	public void shortWeekdayTakeAsksUnderTheNoticeTitleAndStopDropsIt() throws Exception {
		start();
		openDay(FRIDAY);
		String take = record(VOICE);
		// A Friday take of five bytes is under two minutes, so stop asks before ending the take.
		MessageDialog question = stop();
		TextView title = (TextView) question.getDialog().findViewById(R.id.title_text);
		assertEquals(R.drawable.notice_title, shadowOf(title.getCompoundDrawables()[1]).getCreatedFromResId());
		assertTrue(Harness.shows(activity.getString(R.string.save_record)));
		question.getDialog().findViewById(R.id.cancel_button).performClick(); // continue
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling the question keeps the recorder running.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(practice().recorder).getState());

		// Confirming ends the take: the recorder is released, the file is deleted and no record
		// request reaches the server.
		stop().getDialog().findViewById(R.id.ok_button).performClick(); // stop
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(practice().recorder);
		assertFalse(new File(take).exists());
		assertTrue(Harness.shows("[with_record_selector]"));
		assertEquals(0, requests("study/record.php"));
	}

	/**
	 * The idle lets the click's dialog transaction run, so the dialog can be found by its tag; the
	 * result is null if no dialog was shown.
	 */
	MessageDialog stop() {
		view(R.id.StopImageButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (MessageDialog) practice().getChildFragmentManager().findFragmentByTag("dialog");
	}

	@Test
	public void dayOpensOnThePageOfItsLastTake() throws Exception {
		start();
		File dir = recordDir(FRIDAY);
		dir.mkdirs();
		// Four takes make two pages of three stickers: take 4 opens on the second page (4, 5, 6),
		// where only the left arrow shows.
		for (int take = 1; take <= 4; take++)
			Files.write(new File(dir, "DS_" + take).toPath(), VOICE); // takes recorded earlier on the device
		openDay(FRIDAY);
		assertEquals(Arrays.asList("[sticker_play_selector]", "4", "[sticker_bg]", "5", "[sticker_bg]", "6"),
				stickers());
		assertEquals(View.VISIBLE, view(R.id.StickerLeftArrowImageButton).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.StickerRightArrowImageButton).getVisibility());
		view(R.id.StickerLeftArrowImageButton).performClick();
		assertEquals(Arrays.asList("[sticker_play_selector]", "1", "[sticker_play_selector]", "2",
				"[sticker_play_selector]", "3"), stickers());

		openDay(AppState.getInstance().today); // no takes today: one page, no arrows
		assertEquals(Arrays.asList("[sticker_bg]", "1", "[sticker_bg]", "2", "[sticker_bg]", "3"), stickers());
		assertEquals(View.INVISIBLE, view(R.id.StickerLeftArrowImageButton).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.StickerRightArrowImageButton).getVisibility());
	}

	/**
	 * Starts at the first text that begins with "[sticker_" and takes six texts, two for each of
	 * the three stickers; with no sticker it runs off the end of the list and throws.
	 */
	List<String> stickers() {
		List<String> texts = Harness.texts();
		for (int i = 0;; i++)
			if (texts.get(i).startsWith("[sticker_"))
				return texts.subList(i, i + 6);
	}

	@Test
	public void failedLessonAudioIsFetchedAgainNextTime() throws Exception {
		start();
		Store store = Harness.server().store;
		Store.Lesson lesson = store.lessons.get(0); // the oldest, nearest to FRIDAY
		synchronized (store) {
			// A file name with no file behind it makes the audio fetch fail with the network_error
			// toast; the second openDay must fetch again instead of keeping what failed.
			lesson.speaking = "missing.m4a";
		}
		openDay(FRIDAY);
		assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		synchronized (store) {
			lesson.speaking = "lesson_2015-01-02.m4a";
		}
		openDay(FRIDAY);
		assertPlays(practice().outputFile.getPath());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/media/lesson_2015-01-02.m4a")),
				Files.readAllBytes(practice().outputFile.toPath()));
	}

	@Test
	public void shareOffersTheShareText() {
		start();
		view(R.id.ShareImageButton).performClick();
		// Share starts a chooser that wraps an ACTION_SEND intent carrying the share text.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/*", send.getType());
		assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	@Config(shadows = VoiceDialogsTest.Microphone.class)
	public void busyMicrophoneLeavesTheLessonPlaying() {
		start();
		// The busy flag is set only around the tap, so the failed start leaves no recorder and the
		// lesson audio keeps playing.
		VoiceDialogsTest.Microphone.busy = true;
		view(R.id.WithRecordImageButton).performClick();
		VoiceDialogsTest.Microphone.busy = false;
		assertEquals(activity.getString(R.string.record_fail), ShadowToast.getTextOfLatestToast());
		assertNull(practice().recorder);
		assertPlays(practice().outputFile.getPath());
		assertTrue(Harness.shows("[with_record_selector]"));
	}

	@Test
	@Config(shadows = VoiceDialogsTest.Microphone.class)
	public void takeWhoseUploadFailedIsSentAgainWhenTheUserLeaves() throws Exception {
		start();
		openDay(SATURDAY);
		record(new byte[0]); // the microphone gave nothing: it fails to stop, the server refuses the empty take
		view(R.id.StopImageButton).performClick();
		// The refusal arrives as the not_upload toast; leaving the app afterwards must then send
		// the kept take exactly once.
		Harness.waitUntil("the refusal", () -> activity.getString(R.string.not_upload).equals(ShadowToast.getTextOfLatestToast()));
		activity.onBackPressed();
		Harness.waitUntil("the take sent again", () -> requests("https://server.example/api/study/uploadfile.php") == 1);
	}
}
