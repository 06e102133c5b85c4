package com.cynetix.speanity150102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynetix.speanity150102.net.AppState;

import java.lang.reflect.Field;
import java.time.YearMonth;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import replacement.Store;

/** My study: the calendar, the graph and the days opened from the calendar. */
@RunWith(RobolectricTestRunner.class)
public class MyStudyTest {
	/**
	 * Set by launch(); every helper below reads views through it.
	 */
	private StudyActivity activity;

	/** Launches with the Google login (user 1), waits for the day's lesson and gives user 1 no study days yet. */
	private Store launch() {
		activity = Harness.launch(2);
		// The store is edited only after the start-up lesson request has been answered and its
		// progress dialog closed, so no earlier reply sees user 1's old days.
		Harness.waitUntil("the lesson", () -> activity.findViewById(R.id.splash_img).getVisibility() == View.GONE
				&& log().contains("practice.php") && !((PracticeFragment) activity.getSupportFragmentManager()
						.findFragmentById(R.id.fragment_Layout)).progressDialog.isShowing());
		Store store = Harness.server().store;
		// The server reads the store under this same lock (holding it stalls replies, as the
		// month-end test relies on), so every edit is made inside it.
		synchronized (store) {
			store.days.removeIf(d -> d.user == 1);
		}
		return store;
	}

	/** Opens My study with the given day as the app's today and waits for the month shown. */
	private void showMyStudy(String today, String caption) {
		// Set before the tab opens, because opening My study reads the app's today to pick the
		// month and the highlighted day.
		AppState.getInstance().today = today;
		activity.findViewById(R.id.Tap3Layout).performClick();
		waitForCaption(caption);
	}

	private void waitForCaption(String caption) {
		// The caption is the month's enum name and the year, e.g. "JANUARY 2015"; it changes only
		// once the month's reply is drawn.
		Harness.waitUntil(caption, () -> caption.equals(text(activity.findViewById(R.id.YearMonthTextView))));
	}

	private static String log() {
		return Harness.server().log.toString();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static int resource(android.graphics.drawable.Drawable drawable) {
		// A missing drawable gives 0, which matches no resource id, so the assertion fails rather
		// than throwing.
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	/** The calendar cell of a day of the month shown (cells outside the month are hidden). */
	private View cell(int day) {
		int[] weeks = { R.id.Week1Layout, R.id.Week2Layout, R.id.Week3Layout, R.id.Week4Layout, R.id.Week5Layout,
				R.id.Week6Layout };
		for (int week : weeks) {
			ViewGroup row = (ViewGroup) activity.findViewById(week);
			for (int i = 0; i < row.getChildCount(); i++) {
				View day1 = row.getChildAt(i).findViewById(R.id.DayTextView);
				// Matches the unpadded number ("3", not "03") and skips the invisible cells of
				// neighbouring months, which can repeat a day number.
				if (day1.getVisibility() != View.INVISIBLE && text(day1).equals("" + day))
					return row.getChildAt(i);
			}
		}
		throw new AssertionError("no cell for day " + day);
	}

	@Test
	public void calendarMarksStudiedDaysHighlightsTodayAndPagesMonths() {
		// today's highlight needs the month shown to be the clock's month; the day is chosen
		YearMonth month = YearMonth.now();
		Store store = launch();
		synchronized (store) {
			// YearMonth prints as year-month, so this is the 3rd of the current month; record 2 is
			// the count shown on its cell.
			store.day(1, month + "-03").record = 2;
		}
		String caption = month.getMonth().name() + " " + month.getYear();
		showMyStudy(month + "-05", caption);

		View studied = cell(3);
		assertEquals(View.VISIBLE, studied.findViewById(R.id.LipImageView).getVisibility());
		assertEquals("2", text(studied.findViewById(R.id.RecordTextView)));
		assertEquals(View.VISIBLE, studied.findViewById(R.id.RecordTextView).getVisibility());
		// A day with no study record shows no lip mark.
		assertEquals(View.INVISIBLE, cell(4).findViewById(R.id.LipImageView).getVisibility());
		// today, the 5th (written "05"), is highlighted; the other days are not
		assertEquals(R.drawable.calendar_item_1, resource(cell(5).findViewById(R.id.BgLayout).getBackground()));
		assertEquals(R.drawable.calendar_item, resource(cell(4).findViewById(R.id.BgLayout).getBackground()));

		YearMonth previous = month.minusMonths(1);
		activity.findViewById(R.id.LeftArrowImageButton).performClick();
		waitForCaption(previous.getMonth().name() + " " + previous.getYear());
		activity.findViewById(R.id.RightArrowImageButton).performClick();
		waitForCaption(caption);

		// the same month a year back is not this month: no today, and its days do not open
		for (int i = 1; i <= 12; i++) {
			activity.findViewById(R.id.LeftArrowImageButton).performClick();
			waitForCaption(month.minusMonths(i).getMonth().name() + " " + month.minusMonths(i).getYear());
		}
		assertEquals(R.drawable.calendar_item, resource(cell(5).findViewById(R.id.BgLayout).getBackground()));
		cell(4).performClick();
		assertEquals(activity.getString(R.string.show_only_lastmonth), ShadowToast.getTextOfLatestToast());
	}

	/** The series the graph draws, in order: day labels, this month's bars, last month's bars. */
	@SuppressWarnings("unchecked")
	private List<GraphSeries> graph() throws ReflectiveOperationException {
		// The series are read from GraphView's private field; renaming that field breaks this
		// helper.
		Field items = GraphView.class.getDeclaredField("items");
		items.setAccessible(true);
		return (List<GraphSeries>) items.get(activity.findViewById(R.id.GraphView));
	}

	@Test
	public void graphShowsThisAndLastMonthsStudyTimeAndRedrawsOnReload() throws ReflectiveOperationException {
		Store store = launch();
		synchronized (store) {
			store.day(1, "2015-01-20").run = 3600;
			store.day(1, "2014-12-20").run = 1800;
		}
		// January: last month is December of the year before
		showMyStudy("2015-01-20", "JANUARY 2015");
		// 30 days from the 5th; the 20th is bar 15: 60 minutes this month, 30 in the one before
		List<GraphSeries> series = graph();
		assertEquals(3, series.size());
		assertEquals(R.drawable.green_stick, resource(series.get(1).marker));
		assertEquals(R.drawable.yellow_stick, resource(series.get(2).marker));
		assertEquals(30, series.get(1).values.length);
		assertEquals(60, series.get(1).values[15]);
		assertEquals(30, series.get(2).values[15]);
		// 60 + 30 = 90 proves that no other bar of either month holds any time.
		assertEquals(90, IntStream.of(series.get(1).values).sum() + IntStream.of(series.get(2).values).sum());

		// a reload draws the new numbers in place of the old ones
		synchronized (store) {
			store.day(1, "2015-01-20").run = 1200;
		}
		// Paging the month reloads the graph too, which is the reload this part checks.
		activity.findViewById(R.id.LeftArrowImageButton).performClick();
		waitForCaption("DECEMBER 2014");
		series = graph();
		// Still three series: the reload replaces the old ones rather than adding more.
		assertEquals(3, series.size());
		// 1200 s is 20 minutes; bar 15 still reads January 20th after paging to December.
		assertEquals(20, series.get(1).values[15]);
	}

	@Test
	public void graphSeriesScaleFromTheirLeastValue() {
		GraphView view = new GraphView(RuntimeEnvironment.getApplication());
		// 50 to 100 fill y 100 (bottom) to 0 (top); markers 10 wide, 20 apart
		GraphSeries series = new GraphSeries(view, 1, new int[] { 50, 100 }, 10, 20, 0, 100);
		// Bounds are read back from the marker, so a drawable is set before drawing.
		series.marker = new ColorDrawable();
		series.drawBars(new Canvas());
		// The bar for 100 (index 1) is centred at x 40 (20 apart, from 20) and spans from the top,
		// y 0, to the bottom, y 100.
		assertEquals(new Rect(35, 0, 45, 100), series.marker.getBounds());
		series.drawLine(new Canvas());
		// On the line the marker is a 10-by-10 square centred on the point (40, 0).
		assertEquals(new Rect(35, -5, 45, 5), series.marker.getBounds());
		// a single value lies on the bottom
		series = new GraphSeries(view, 2, new int[] { 40 }, 10, 20, 0, 100);
		series.marker = new ColorDrawable();
		series.drawLine(new Canvas());
		// The one value is also the least, so it maps to the bottom, y 100; its square is centred
		// at (20, 100).
		assertEquals(new Rect(15, 95, 25, 105), series.marker.getBounds());
	}

	/** A day of the shown month opens its lesson (its takes are PracticeTest's). */
	@Test
	public void dayOfTheShownMonthOpensItsLesson() {
		launch();
		showMyStudy("2015-01-06", "JANUARY 2015");
		cell(2).performClick();
		Harness.waitUntil("the lesson of the 2nd", () -> Harness.shows("2015.01.02"));
	}

	@Test
	public void dayTapsFollowTheLastMonthRuleAtMonthEndsAndPlayUploadedTakes() {
		Store store = launch();
		synchronized (store) {
			// Only the file name is set; the player's path is built from it.
			store.day(1, "2015-03-02").file = "take_1_2015-01-02.m4a";
		}
		// the 31st of a month whose next month is shorter
		showMyStudy("2015-03-31", "MARCH 2015");

		// a day with an uploaded take plays it and counts one replay; taps on the arrow and the
		// day while last month still loads wait for no reply
		CountDownLatch reply = new CountDownLatch(1);
		Thread server = new Thread(() -> {
			synchronized (store) {
				try {
					// The latch is awaited while the store lock is held, so server replies stall
					// until it is released or 5 seconds pass.
					reply.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		server.start();
		// Taps are made only once the server thread is surely holding the lock.
		Harness.waitUntil("the server held", () -> server.getState() == Thread.State.TIMED_WAITING);
		activity.findViewById(R.id.LeftArrowImageButton).performClick();
		activity.findViewById(R.id.LeftArrowImageButton).performClick();
		cell(2).performClick();
		// The taps returned while the server was still held, so none of them blocked on a reply.
		assertTrue("a tap waited for the server", server.isAlive());
		reply.countDown();
		// All request threads have ended, so every held reply has now been handled.
		Harness.waitUntil("the replies", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getSimpleName().equals("StringRequestThread")));
		// Two arrow taps made while a month was loading end one month back, on February.
		waitForCaption("FEBRUARY 2015");
		assertTrue(log().contains("replay.php"));
		PlayerFragment player = (PlayerFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_Layout).getChildFragmentManager().findFragmentByTag("dialog");
		assertEquals("http://lesson-host.example/media/take_1_2015-01-02.m4a", player.getArguments().getString("Path"));
		Harness.waitUntil("the take playing", () -> player.player != null && player.player.isPlaying());
		// The player dialog is closed so that the later taps reach the calendar.
		player.dismiss();

		// two months back: only last month opens
		activity.findViewById(R.id.LeftArrowImageButton).performClick();
		waitForCaption("JANUARY 2015");
		// From March 31, January is two months back, so its days answer with the toast.
		cell(30).performClick();
		assertEquals(activity.getString(R.string.show_only_lastmonth), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.RightArrowImageButton).performClick();
		waitForCaption("FEBRUARY 2015");
		cell(10).performClick();
		Harness.waitUntil("the lesson of February 10", () -> Harness.shows("2015.02.10"));
	}
}
