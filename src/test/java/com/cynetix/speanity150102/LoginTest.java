/*
 * Drives the login paths and the screens behind them against the test server: saved Facebook and
 * Google logins, the login choice, linking and logging out in the settings, the tab bar, back
 * handling, a failed network, phone calls and the study time report. Each test begins with
 * Harness.launch, which resets the server and AppState; restart then begins a new start that keeps
 * preferences, device accounts and server data. The click helpers idle the main looper afterwards,
 * so the screen has settled before the next assertion. Tests that open a profile call waitForFeed
 * so its background thread ends before the test does.
 */
package com.cynetix.speanity150102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetix.speanity150102.net.AppState;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import replacement.Store;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * The Facebook id a login from the choice is expected to record in AppState.
	 */
	static final String FACEBOOK_ID = "100000000000001";

	@Test
	public void savedFacebookLoginOpensTheSessionAndLogsInWithItsId() {
		StudyActivity activity = Harness.launch(1);
		AppState appState = AppState.getInstance();
		// Waits while the user id still reads "0", that is, until the login reply has set it.
		Harness.waitUntil("the server login", () -> !"0".equals(appState.userId));

		assertEquals("100000000000001", appState.facebookUserId);
		assertEquals("1", appState.userId);
		// The server's log keeps each request it received, so a request's presence or position can
		// be asserted.
		assertTrue(Harness.server().log.toString().contains("https://server.example/api/main/login.php"));
		// the first session login offers the level choice, one row per category of level 1
		Harness.waitUntil("the level choice", () -> Harness.shows("World Issues"));
		assertTrue(Harness.shows("American Words and Their Stories"));
		// the reply's notice count is the badge, its page-like flag is kept, its id opens the own profile
		assertEquals("3", ((TextView) activity.findViewById(R.id.countTextView)).getText().toString());
		assertTrue(appState.pageLiked);
		click(activity, R.id.Tap3Layout);
		click(activity, R.id.RankingTextView);
		Harness.waitUntil("the own profile", () -> Harness.shows("Mina Kim"));
		waitForFeed();
	}

	@Test
	public void noSavedLoginShowsTheLoginChoiceAndGoogleNeedsAnAccount() {
		StudyActivity activity = Harness.launch(0);
		Harness.waitUntil("the login choice", () -> activity.loginFragment.isVisible());
		assertTrue(Harness.shows("[button_login_facebook]") && Harness.shows("[button_login_google]"));
		assertFalse(Harness.server().log.toString().contains("login.php"));

		// without a Google account on the device the Google button only says so
		shadowOf(AccountManager.get(activity)).removeAllAccounts();
		StudyActivity next = restart();
		Harness.waitUntil("the login choice", () -> next.loginFragment.isVisible());
		clickImage("button_login_google");
		assertEquals(activity.getString(R.string.not_google_id), ShadowToast.getTextOfLatestToast());
		// Nothing was chosen, so no login type is saved.
		assertEquals(0, prefs().getInt("LoginType", 0));
	}

	@Test
	public void savedGoogleLoginLogsInAndShowsTheTabs() {
		StudyActivity activity = Harness.launch(2);
		Harness.waitUntil("the splash to go", () -> activity.splashImage.getVisibility() == View.GONE);
		assertEquals("1", AppState.getInstance().userId);
		// A saved Google login never creates the login fragment.
		assertNull(activity.loginFragment);
		// Index 0 makes the app's login the very first request the server saw.
		assertTrue(Harness.server().log.get(0).contains("/main/login.php"));
		Harness.waitUntil("the day's lesson", () -> Harness.server().log.toString().contains("practice.php"));
		assertTrue(Harness.shows("[practice_press]") && Harness.shows("[manage]"));
	}

	@Test
	public void facebookLoginFromTheChoiceLogsInWithTheFacebookId() {
		StudyActivity activity = Harness.launch(0);
		Harness.waitUntil("the login choice", () -> activity.loginFragment.isVisible());
		clickImage("button_login_facebook");
		Harness.waitUntil("the server login", () -> "1".equals(AppState.getInstance().userId));

		assertEquals(FACEBOOK_ID, AppState.getInstance().facebookUserId);
		assertEquals(1, prefs().getInt("LoginType", 0));
		assertFalse(activity.loginFragment.isVisible());
		List<String> log = Harness.server().log;
		// The log's order shows the Facebook /me request came before the app's login request.
		assertTrue(log.get(0).contains("graph.facebook.com/me") && log.get(1).contains("/main/login.php"));
		Harness.waitUntil("the level choice", () -> Harness.shows("World Issues"));
	}

	@Test
	public void googleLoginFromTheChoiceIsKeptForTheNextStart() {
		StudyActivity activity = Harness.launch(0);
		Harness.waitUntil("the login choice", () -> activity.loginFragment.isVisible());
		clickImage("button_login_google");
		Harness.waitUntil("the server login", () -> "1".equals(AppState.getInstance().userId));
		assertFalse(activity.loginFragment.isVisible());
		// the saved login the next start uses (as the saved Google login test starts)
		assertEquals(2, prefs().getInt("LoginType", 0));
		assertEquals(Harness.EMAIL, prefs().getString("Email", ""));
	}

	@Test
	public void failedSavedFacebookLoginOffersTheLoginChoice() {
		// Launching with no login only resets the server and AppState; clearing the tokens leaves
		// the session's token unknown, so the saved Facebook login set next fails.
		Harness.launch(0);
		synchronized (Harness.server().store) {
			Harness.server().store.tokens.clear();
		}
		prefs().edit().putInt("LoginType", 1).commit();
		StudyActivity activity = restart();
		Harness.waitUntil("the failed login", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
		// The fragment can still be null before the failure is handled, hence the null check.
		Harness.waitUntil("the login choice", () -> activity.loginFragment != null && activity.loginFragment.isVisible()
				&& activity.splashImage.getVisibility() == View.GONE);
	}

	@Test
	public void settingsLinkFacebookThenLogOutAndRestart() {
		StudyActivity activity = Harness.launch(2);
		Harness.waitUntil("the Google login", () -> "1".equals(AppState.getInstance().userId));
		Store store = Harness.server().store;
		synchronized (store) {
			// The e-mail is cleared so the link can be seen writing it back.
			store.user(1).email = "";
		}
		click(activity, R.id.MenuImageButton);
		// linking: the session's Facebook id joins the user of the saved e-mail (login type 3)
		clickImage("btn_setting_facebook");
		// registered is a static flag on StudyActivity that the link sets.
		Harness.waitUntil("the link", () -> StudyActivity.registered);
		assertEquals(Harness.EMAIL, store.user(1).email);
		// After linking, the saved login type becomes 1.
		assertEquals(1, prefs().getInt("LoginType", 0));

		// logging out keeps the Google login for the restart the alarm makes
		clickImage("btn_setting_facebook_logout");
		// Logging out writes login type 2 and the e-mail back, so the restarted app logs in with
		// Google.
		assertEquals(2, prefs().getInt("LoginType", 0));
		assertEquals(Harness.EMAIL, prefs().getString("Email", ""));
		// The activity finishes and the process is killed; the restart comes from the alarm
		// checked next, whose saved intent targets StudyActivity.
		assertTrue(activity.isFinishing() && ShadowProcess.wasKilled(android.os.Process.myPid()));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class))
				.getNextScheduledAlarm();
		assertEquals(StudyActivity.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void linkingAFacebookIdAnotherUserHasSaysWhoHasIt() {
		StudyActivity activity = Harness.launch(2);
		Harness.waitUntil("the Google login", () -> "1".equals(AppState.getInstance().userId));
		synchronized (Harness.server().store) {
			// The session's token now maps to another user's Facebook id, so the link is refused.
			Harness.server().store.tokens.put(com.facebook.Session.STAND_IN_ACCESS_TOKEN, "100000000000002");
		}
		// the community tab needs a Facebook login: the page stays and the login is offered
		click(activity, R.id.Tap4Layout);
		// The tab images are unchanged: practice stays pressed and the community tab is not
		// selected.
		assertEquals(List.of("practice_press", "manage", "speanity", "topmenu_talk_up"), tabImages(activity));
		clickImage("button_login_facebook");
		Harness.waitUntil("the reply", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("This Facebook account is already linked to James Miller.", ShadowToast.getTextOfLatestToast());
		assertFalse(StudyActivity.registered);
	}

	@Test
	public void aLinkRefusedFromTheSettingsKeepsTheLoginTypeAndTheButton() {
		StudyActivity activity = Harness.launch(2);
		Harness.waitUntil("the Google login", () -> "1".equals(AppState.getInstance().userId));
		synchronized (Harness.server().store) {
			Harness.server().store.tokens.put(com.facebook.Session.STAND_IN_ACCESS_TOKEN, "100000000000002");
		}
		click(activity, R.id.MenuImageButton);
		clickImage("btn_setting_facebook");
		Harness.waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		// A refused link leaves the saved login type and the settings' Facebook button as they
		// were.
		assertEquals(2, prefs().getInt("LoginType", 0));
		assertTrue(Harness.shows("[btn_setting_facebook]"));
	}

	@Test
	public void tabsShowTheirPagesTitlesAndStates() {
		StudyActivity activity = Harness.launch(1);
		Harness.waitUntil("the login", () -> "1".equals(AppState.getInstance().userId));
		TextView title = (TextView) activity.findViewById(R.id.titleTextView);
		TextView left = (TextView) activity.findViewById(R.id.MyStudyTextView);
		TextView right = (TextView) activity.findViewById(R.id.RankingTextView);
		View subTabs = activity.findViewById(R.id.TabLayout);

		click(activity, R.id.Tap3Layout);
		assertEquals("My Study", title.getText().toString());
		assertEquals(List.of("practice", "manage_press", "speanity", "topmenu_talk_up"), tabImages(activity));
		// The sub-tabs are shown and the left one carries the selected colour; the next assertion
		// shows the colours swap on the right tab's click.
		assertTrue(subTabs.isShown() && left.getCurrentTextColor() == 0xFF03B5C6);
		click(activity, R.id.RankingTextView);
		assertEquals("Network", title.getText().toString());
		assertTrue(right.getCurrentTextColor() == 0xFF03B5C6 && left.getCurrentTextColor() == 0xFF6D6E71);
		Harness.waitUntil("the own profile", () -> Harness.shows("Mina Kim"));
		waitForFeed();

		click(activity, R.id.Tap4Layout);
		assertEquals("Speanity", title.getText().toString());
		assertEquals(List.of("practice", "manage", "speanity_press", "topmenu_talk_up"), tabImages(activity));
		// The community page hides the sub-tabs.
		assertFalse(subTabs.isShown());

		click(activity, R.id.Tap5Layout);
		assertEquals("Recommended", title.getText().toString());
		// The talk tab reuses the two sub-tab views with its own labels.
		assertEquals(List.of("Recommended", "Talk List"), List.of(left.getText().toString(), right.getText().toString()));
		assertEquals(List.of("practice", "manage", "speanity", "topmenu_talk_down"), tabImages(activity));
		Harness.waitUntil("the recommended users", () -> Harness.shows("James Miller"));
		click(activity, R.id.RankingTextView);
		assertEquals("Talk List", title.getText().toString());

		click(activity, R.id.Tap2Layout);
		assertEquals("Speaking Practice", title.getText().toString());
		assertEquals(List.of("practice_press", "manage", "speanity", "topmenu_talk_up"), tabImages(activity));
		click(activity, R.id.MenuImageButton);
		assertEquals("Setting", title.getText().toString());
		// The settings page presses no tab image.
		assertEquals(List.of("practice", "manage", "speanity", "topmenu_talk_up"), tabImages(activity));
		assertTrue(Harness.shows("[btn_setting_facebook_logout]"));
	}

	@Test
	public void backReturnsToTheOwnProfileThenAsksBeforeExiting() throws Exception {
		StudyActivity activity = Harness.launch(1);
		Harness.waitUntil("the login", () -> "1".equals(AppState.getInstance().userId));
		click(activity, R.id.Tap5Layout);
		Harness.waitUntil("the recommended users", () -> Harness.shows("James Miller"));
		clickText("James Miller");
		Harness.waitUntil("James's profile", () -> Harness.shows("2014.10.02"));
		waitForFeed();
		activity.onBackPressed();
		// the own profile's two posts are both posted before the looper runs them, after James's one
		runOneByOneUntil("the own feed thread", () -> feedThread() != null);
		// Joining for at most 20 s, then waitForFeed, makes the own posts visible before the date
		// is checked.
		feedThread().join(20000);
		waitForFeed();
		assertTrue(Harness.shows("2014.11.20"));
		// The first back only returns to the own profile.
		assertFalse(activity.isFinishing());

		String again = activity.getString(R.string.back_exit);
		// On the own profile, back shows the exit toast instead of finishing.
		activity.onBackPressed();
		assertEquals(again, ShadowToast.getTextOfLatestToast());
		// The pause lets the exit window from the previous press pass, so the next press starts a
		// new one.
		Thread.sleep(2700);
		ShadowToast.reset();
		activity.onBackPressed();
		assertEquals("the exit window ended, so back asks again", again, ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// A second press inside the window finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aLoginWithoutNetworkOffersOnlyToExit() {
		Harness.launch(0);
		prefs().edit().putInt("LoginType", 2).putString("Email", Harness.EMAIL).commit();
		String port = System.getProperty("https.proxyPort");
		// HTTPS requests go through the proxy port, so with port 1 the login cannot connect.
		System.setProperty("https.proxyPort", "1"); // nothing answers there
		StudyActivity activity;
		try {
			activity = restart();
			Harness.waitUntil("the network error", () -> Harness.shows(activity.getString(R.string.network_error_exit)));
		} finally {
			// Restored in finally so later tests reach the server even if the wait fails.
			System.setProperty("https.proxyPort", port);
		}
		// Back on the error dialog finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aPhoneCallPausesPlayingAndRecording() {
		StudyActivity activity = Harness.launch(1);
		Harness.waitUntil("the login", () -> "1".equals(AppState.getInstance().userId));
		click(activity, R.id.Tap3Layout);
		click(activity, R.id.RankingTextView);
		Harness.waitUntil("the own profile", () -> Harness.shows("Mina Kim"));
		waitForFeed();
		ProfileFragment profile = (ProfileFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_Layout);
		TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);

		click(activity, R.id.button_replay);
		PlayerFragment player = (PlayerFragment) profile.getChildFragmentManager().findFragmentByTag("dialog");
		// The intro player must be playing before the ringing call can be seen to pause it.
		Harness.waitUntil("the intro to play", () -> player.player != null && player.player.isPlaying());
		call(activity, telephony, TelephonyManager.CALL_STATE_RINGING);
		assertFalse(player.player.isPlaying());
		// Dismissed, and the call ended, so the recorder below starts from the idle call state.
		player.dismiss();
		call(activity, telephony, TelephonyManager.CALL_STATE_IDLE);

		click(activity, R.id.button_edit);
		RecordFragment recorder = (RecordFragment) profile.getChildFragmentManager().findFragmentByTag("dialog");
		recorder.getView().findViewById(R.id.PlayImageButton).performClick();
		assertNotNull(recorder.progressTimer);
		call(activity, telephony, TelephonyManager.CALL_STATE_OFFHOOK);
		// An off-hook call stops the recording, which clears the progress timer.
		assertNull("the recording stopped", recorder.progressTimer);
	}

	@Test
	public void studyTimePresenceAndCountryAreReported() throws Exception {
		Harness.launch(0);
		// The server reads and changes this user, so fields are set under the store's lock.
		Store.User me = Harness.server().store.user(1);
		synchronized (Harness.server().store) {
			me.locale = "en_GB";
			me.nation = "";
		}
		prefs().edit().putInt("LoginType", 1).commit();
		StudyActivity activity = restart();
		// after the login: online, and the country of Facebook's /me locale
		Harness.waitUntil("the country", () -> "GB".equals(me.nation) && me.online);
		// Sleeping a little over a second makes the whole seconds since the start at least one, so
		// run has to grow on pause.
		int before = me.run;
		Thread.sleep(1100);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		// on pause: offline, and the seconds since the start added to the study time
		Harness.waitUntil("the study time and offline", () -> me.run > before && !me.online);
	}

	/** The system's phone-state broadcast on a change of the call state. */
	static void call(StudyActivity activity, TelephonyManager telephony, int state) {
		// The call state is set before the broadcast so the app's receiver reads the new state;
		// idling delivers the broadcast.
		shadowOf(telephony).setCallState(state);
		activity.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		idle(Duration.ZERO);
	}

	static List<String> tabImages(StudyActivity activity) {
		List<String> names = new java.util.ArrayList<String>();
		// The four tab images in bar order, returned as the resource names of their backgrounds.
		for (int id : new int[] { R.id.Tap2ImageView, R.id.Tap3ImageView, R.id.Tap4ImageView, R.id.Tap5ImageView })
			names.add(activity.getResources().getResourceEntryName(
					shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId()));
		return names;
	}

	/** Clicks the shown text, or the nearest of its parents that takes clicks. */
	static void clickText(String text) {
		View found = null;
		// Every root is searched and the last match kept, so the top-most window's, and within it
		// the last, matching text wins.
		for (View root : Harness.roots())
			found = findText(root, text, found);
		assertNotNull("no " + text + " on screen", found);
		// Climbs to the nearest ancestor with a click listener; the text view itself often has
		// none.
		while (!found.hasOnClickListeners())
			found = (View) found.getParent();
		found.performClick();
		idle(Duration.ZERO);
	}

	private static View findText(View view, String text, View found) {
		if (view.getVisibility() != View.VISIBLE)
			return found;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			found = view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found = findText(((ViewGroup) view).getChildAt(i), text, found);
		return found;
	}

	static Thread feedThread() {
		// getAllStackTraces lists only live threads; the feed thread is found by being of a class
		// nested in ProfileFragment, and null means none is running.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().startsWith(ProfileFragment.class.getName() + "$")).findFirst().orElse(null);
	}

	/** Runs the main looper's due messages one at a time, stopping as soon as the condition holds; at most 20 s. */
	static void runOneByOneUntil(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("no " + what, System.currentTimeMillis() < end);
			// With no message due, the loop sleeps so the background thread can post; otherwise
			// exactly one message runs and the condition is checked again.
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(5);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Waits until the profile's feed thread has ended and its posts are shown, so none reaches a later test. */
	static void waitForFeed() {
		Harness.waitUntil("the profile feed", () -> feedThread() == null);
		idle(Duration.ZERO);
	}

	static boolean isImage(Drawable drawable, String name) {
		int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
		// A missing drawable gives id 0, which fails the top-byte check, so a resource name is
		// only looked up for ids with that top byte.
		return id >>> 24 == 0x7f && RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id).equals(name);
	}

	/** Clicks the top-most shown view whose image or background is the named drawable. */
	static void clickImage(String name) {
		// As in clickText the last match wins, but the matching view itself is clicked without
		// climbing to a parent.
		View found = null;
		for (View root : Harness.roots())
			found = find(root, name, found);
		assertNotNull("no [" + name + "] on screen: " + Harness.texts(), found);
		found.performClick();
		idle(Duration.ZERO);
	}

	private static View find(View view, String name, View found) {
		if (view.getVisibility() != View.VISIBLE)
			return found;
		// Any view matches by its background, an ImageView also by its image.
		if (isImage(view.getBackground(), name)
				|| view instanceof ImageView && isImage(((ImageView) view).getDrawable(), name))
			found = view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found = find(((ViewGroup) view).getChildAt(i), name, found);
		return found;
	}

	static void click(StudyActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle(Duration.ZERO);
	}

	static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("speanity", Context.MODE_PRIVATE);
	}

	/** Starts the app again as a new process does: a fresh AppState; preferences, accounts and server kept. */
	static StudyActivity restart() {
		// Toasts are cleared so waits for a toast see only those of the new start.
		ShadowToast.reset();
		// A fresh AppState in the static instance field gives the new start no login state from
		// the previous one.
		ReflectionHelpers.setStaticField(AppState.class, "instance", new AppState());
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), StudyActivity.class);
		return Robolectric.buildActivity(StudyActivity.class, intent).setup().get();
	}
}
