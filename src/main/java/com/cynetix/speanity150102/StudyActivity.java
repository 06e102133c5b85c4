/*
 * Runs the app's main tabbed screen. At start it logs the user in using the saved login type. It
 * then swaps up to seven lazily created fragments into one container as tabs and sub-tabs are
 * picked. It also reports study time, pending recordings and Facebook locale and gender to a web
 * API through the single HttpRequest held in requester. Server replies come back on Handlers:
 * loginHandler stores the user info, then calls onMainLoaded, which loads today's practice and
 * queries the Facebook graph. Shared state lives in the AppState singleton and its
 * SharedPreferences, so initSettings must run before any other step in onCreate reads them.
 */
package com.cynetix.speanity150102;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.Tracker;
import com.cynetix.speanity150102.net.AppState;
import com.cynetix.speanity150102.net.HttpRequest;
import com.cynetix.speanity150102.net.LayoutHelper;
import com.cynetix.speanity150102.net.OnlineClient;
import com.cynetix.speanity150102.net.Tracer;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the loader callback: loader 1 reads the file path behind selectedUri, and
 * onLoadFinished passes the cursor to handleVideoCursor.
 */
public class StudyActivity extends android.support.v4.app.FragmentActivity implements android.support.v4.app.LoaderManager.LoaderCallbacks {
	/**
	 * These static strings are passed to logEvent as both the event category and its value, for
	 * login kinds and page views.
	 */
	public static String googleLoginType = "google_login";
	public static String facebookLoginType = "facebook_login";
	public static String settingPage = "Setting";
	public static String practicePage = "Practice";
	public static String managePage = "Manage";
	public static String communityPage = "Community";
	public static String talkPage = "Talk";
	public static String manageMyStudyPage = "Manage_My_Study";
	public static String manageNetworkPage = "Manage_Network";

	public static String communityContentsPage = "Community_Contents";
	public static String communityExpressionPage = "Community_Expresstion";
	public static String talkRecommendedPage = "Talk_Recommended";
	public static String talkHistoryPage = "Talk_History";
	public static String talkTalkingPage = "Talk_Talking";
	/**
	 * Becomes true when a linking login (tag 3) succeeds in loginHandler; onCreate resets it to
	 * false.
	 */
	public static boolean registered = false;

	/**
	 * The call-state listener pauses this player and stops activeRecorder on any call-state change
	 * while they are non-null; onCreate starts both as null.
	 */
	PlayerFragment activePlayer;
	RecordFragment activeRecorder;
	/**
	 * Built by initProgressDialog and also published as appState.progressDialog; timeHandler and
	 * loginWithType cancel it.
	 */
	Dialog progressDialog = null;

	/**
	 * After a first back press, backExitPending stays true until backExitTimer clears it 2.5 s
	 * later; a second press inside that window leaves the activity.
	 */
	Timer backExitTimer;
	boolean backExitPending;
	ImageView splashImage;
	RelativeLayout backLayout;
	private TextView titleTextView;

	private String userId;
	private String loginDate;
	private int lastLoginType;
	/**
	 * Wall-clock milliseconds at the last onResume; onPause turns the gap since then into seconds
	 * of study time.
	 */
	private long resumeTime;

	LoginFragment loginFragment = null;
	private FacebookLoginFragment facebookLogin;
	/**
	 * Shared by every server call here; sendStudyTime, uploadRecording and loginToServer loop on
	 * isRunning before overwriting its URL and params.
	 */
	private HttpRequest requester = new HttpRequest();
	private android.support.v4.app.FragmentTransaction initialTransaction;
	private LayoutHelper layoutHelper = LayoutHelper.getInstance();
	/**
	 * Static and assigned only in onCreate, so logEvent and logEventWithValue need onCreate to
	 * have run first.
	 */
	private static Tracker analytics;
	AppState appState = AppState.getInstance();

	/**
	 * Index into fragments of the fragment now in the container; 0 matches the practice fragment
	 * that initViews adds first.
	 */
	private int shownFragment = 0;
	/**
	 * Two sub-tab labels, left at 0 and right at 1, whose text and colours depend on the selected
	 * tab.
	 */
	private TextView[] subTabTexts;
	private ImageView[] tabImages = new ImageView[4];
	private LinearLayout subTabLayout;
	OnlineClient onlineClient = new OnlineClient();
	private boolean profileShown = false;
	private Uri pickedImageUri, tempImageUri;
	private Uri selectedUri;

	/**
	 * Receives the reply to uploadRecording and only traces the returned data when the result flag
	 * is true.
	 */
	public Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.getData().getBoolean("result")) {
				Tracer.trace("savePathsavePath "
						+ msg.getData().getString("data") + " saveDAte");
			}
		}
	};

	/**
	 * Cache filled on demand by getFragment for indexes 0 to 6; slot 6 is the SettingFragment that
	 * loginHandler updates after a link.
	 */
	private Fragment[] fragments = new Fragment[15];
	/**
	 * 0 to 3 are the four top tabs and 4 is settings from the menu button, which has no tab image,
	 * so with 4 every tab icon is drawn unselected.
	 */
	private int selectedTab = 0;
	private boolean leftSubTabSelected = true;
	private int pendingCount = 0;
	/**
	 * Volatile because the splash thread started in onCreate polls it while handlers on the main
	 * thread clear it.
	 */
	volatile boolean loginPending = true;

	/**
	 * Hides the splash image on the main thread once the polling thread in onCreate sees
	 * loginPending cleared.
	 */
	Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			splashImage.setVisibility(View.GONE);
		}
	};

	/**
	 * Handles each login reply from loginToServer. The message carries a result flag, the JSON
	 * text and the tag, which is the login type sent. Whatever the outcome, it clears loginPending
	 * and calls onMainLoaded.
	 */
	private Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean result = msg.getData().getBoolean("result");
			if (result) {
				String stringResult = msg.getData().getString("data");
				JSONObject jsonObject;

				try {
					jsonObject = new JSONObject(stringResult);
					Tracer.trace("jsonobject" + jsonObject.toString());

					// A "success" result stores the user info; any other result is read through
					// its "state" field.
					if (jsonObject.getString("result").equals("success")) {
						handleUserInfo(jsonObject);
						// The tag is the type string loginToServer sent, so 3 marks a linking
						// request and 1 or 2 a plain login.
						int tag = Integer.parseInt(msg.getData().getString(
								"tag"));
						if (tag == 3) {
							// The link is made: the login type becomes Facebook and the settings
							// button logs out; a refused link changes neither.
							registered = true;
							appState.preferencesEditor.putInt("LoginType", 1);
							appState.preferencesEditor.commit();
							if (fragments[6] != null)
								((SettingFragment) fragments[6]).facebookButton.setBackgroundResource(R.drawable.btn_setting_facebook_logout);
						} else {
							// A plain login that succeeds closes the login choice dialog if one
							// was opened.
							if (loginFragment != null) {
								loginFragment.dismiss();
							}
						}
					} else {
						if (jsonObject.getString("state").equals(
								"exist_facebook_id")) {
							// The toast wraps the server's user name between two string resources,
							// telling the user the Facebook id already belongs to that account.
							String message = StudyActivity.this.getResources().getString(
									R.string.exist_facebook_id);
							String username = jsonObject.getString("name");
							message = message
									+ username
									+ StudyActivity.this.getResources().getString(
											R.string.exist_facebook_id_1);
							Toast.makeText(StudyActivity.this, message,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(StudyActivity.this,
									R.string.network_fail, Toast.LENGTH_SHORT)
									.show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(StudyActivity.this, R.string.network_fail,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// A transport failure shows the dialog whose button or back key finishes the
				// activity.
				createNetworkErrorDialog().show();
			}
			loginPending = false;
			onMainLoaded();
		}
	};

	/**
	 * Receives the study-time reply and closes the progress dialog whatever the result was.
	 */
	private Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.cancel();
		}
	};

	/**
	 * Receives the outcome of appState.graphRequest.login as a "Success" flag in the message
	 * bundle.
	 */
	private Handler sessionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				Bundle bundle = msg.getData();
				if (bundle != null) {
					if (bundle.getBoolean("Success")) {
						if (loginFragment != null)
							loginFragment.dismiss();
						// Starts the server login, or a link when a user is already logged in,
						// with the Facebook id that the graph login filled in.
						loginWithType(1);
						// The level dialog appears only once: the flag defaults to true and is
						// written false before the dialog is shown.
						if (appState.preferences.getBoolean(
								"isselectLevelDialog", true)) {
							appState.preferencesEditor.putBoolean(
									"isselectLevelDialog", false);
							appState.preferencesEditor.commit();
							if (appState.levelSelectDialog == null)
								appState.levelSelectDialog = new LevelSelectDialog();
							appState.levelSelectDialog.show(getSupportFragmentManager(), "selectLevelDialog");
						}
					} else {
						Toast.makeText(StudyActivity.this, R.string.login_fail,
								Toast.LENGTH_SHORT).show();
						// A failed saved login at start offers the login choice instead of the splash.
						if (loginPending && loginFragment == null) {
							loginPending = false;
							loginFragment = new LoginFragment();
							loginFragment.show(getSupportFragmentManager(), "LoginFragment");
						}
					}
				}
			}
		}
	};
	/**
	 * Receives the nation upload reply and only traces it.
	 */
	public Handler nationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String responseData = msg.getData().getString("data");
			Tracer.trace("data" + responseData);
		}
	};

	/**
	 * Queries the content resolver for the media DATA column of contentUri and returns that column
	 * from the first row. The cursor is closed in finally whether the read returns or throws.
	 */
	private String getRealPathFromUri(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null,
					null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Sends one Google Analytics event, using category as both category and action and value as
	 * label, plus one Flurry event whose parameter map holds the single pair category to value.
	 */
	public static void logEvent(String category, String value) {
		analytics.send(com.google.analytics.tracking.android.MapBuilder.createEvent(category, category, value, null).build());
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put(category, value);
		FlurryAgent.logEvent(category, eventParams);
	}

	/**
	 * Posts the elapsed seconds in study_run with study and run fixed at "0"; the reply goes to
	 * timeHandler, which closes the progress dialog.
	 */
	private void sendStudyTime(String userId, String date, long time) {
		// wait until the previous request has finished
		while (requester.isRunning())
			;
		requester.setUrl("https://server.example/api/", "main/", "time.php");
		requester.clearParams();
		requester.addParam("id", userId);
		requester.addParam("date", date);
		requester.addParam("study", "0");
		requester.addParam("run", "0");
		requester.addParam("study_run", time + "");
		requester.addParam("key", "YOUR_API_KEY");
		requester.requestString("utf-8", "POST", timeHandler);
	}

	/**
	 * Like logEvent, but with a separate action, which also becomes the key of the single Flurry
	 * parameter.
	 */
	public static void logEventWithValue(String category, String action,
			String value) {
		analytics.send(com.google.analytics.tracking.android.MapBuilder.createEvent(category, action, value, null).build());
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put(action, value);
		FlurryAgent.logEvent(category, eventParams);
	}

	/**
	 * Posts a recording file with its best score. The tag joins best, currentIndex, path, date and
	 * lastIndex with commas: for example, 2, 0, "a.m4a", "D" and -1 give "2,0,a.m4a,D,-1".
	 * currentIndex and lastIndex appear only in that tag.
	 */
	private void uploadRecording(String id, String date, String path, int best,
			int currentIndex, int lastIndex) {
		Tracer.trace("savePathsavePath" + path + " saveDAte" + date);
		String tag = best + "," + currentIndex + "," + path + "," + date + ","
				+ lastIndex;
		while (requester.isRunning())
			;
		requester.setUrl("https://server.example/api/", "study/", "uploadfile.php");
		requester.clearParams();
		requester.addParam("id", id);
		requester.addParam("date", date);
		requester.addParam("type", "0");
		requester.addFileParam("file", path, true);
		requester.addParam("best", best + "");
		requester.addParam("key", "YOUR_API_KEY");
		requester.requestStringTagged("utf-8", "POST", tag, uploadHandler);
	}

	/**
	 * Reads the "user" object from a login reply and stores the id as a string in both userId and
	 * appState.userId. It then updates the badge and marks the user online on a background thread.
	 * A missing key throws and stops at that point: with no "likepage", userId is set but
	 * pageLiked and the badge are not.
	 */
	private void handleUserInfo(JSONObject jsonObject) {
		try {
			JSONObject user = jsonObject.getJSONObject("user");
			int noticeNum = user.getInt("notice_num");
			Tracer.trace("noticeNum" + noticeNum + user.toString());
			// From here userId is non-null, which makes later loginWithType calls take the linking
			// branch instead of a fresh login.
			userId = user.getInt("id") + "";
			appState.userId = userId;
			// pageLiked is true only when likepage equals 1.
			appState.pageLiked = user.getInt("likepage") == 1;
			updateBadgeCount(noticeNum);

			new Thread() {
				public void run() {
					onlineClient.goOnline();
				}
			}.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the Facebook id, nation code and gender together with the current session's access
	 * token. It sends nothing when any of the three strings is empty.
	 */
	final void sendNationInfo(String userId, String nation, String gender) {
		if (!userId.equals("") && !nation.equals("") && !gender.equals("")) {
			boolean running = requester.isRunning();
			// Traces whether the shared requester was still busy when this call began.
			Tracer.traceStep("connect" + running);
			requester.setUrl("https://server.example/api/", "new/", "nation.php");
			requester.clearParams();
			requester.addParam("facebookId", userId);
			requester.addParam("nation", nation);
			requester.addParam("gender", gender);
			requester.addParam("access_token", appState.facebookSession
					.getAccessToken());
			requester.addParam("key", "YOUR_API_KEY");
			requester.requestString("utf-8", "POST", nationHandler);
		}
	}

	/**
	 * Handles a sub-tab tap. It switches pages only for tab 1 (my study or profile) and tab 3
	 * (recommended or talk list). For any other tab the switch does nothing and only the colours
	 * move. On tab 1 the right side needs a Facebook login; without one the page and colours stay
	 * as they were.
	 */
	private void selectSubTab(boolean left) {
		boolean switchPage = true;
		switch (selectedTab) {
		case 1:
			subTabTexts[0].setText(getText(R.string.mystudy));
			subTabTexts[1].setText(getText(R.string.profile));
			if (left)
				showFragment(2);
			else {
				if (!checkFacebookLogin())
					switchPage = false;
				else {
					// The profile page reads selectedUserId, so setting it to the user's own id
					// makes the profile show the user.
					appState.selectedUserId = appState.userId;
					showFragment(3);
				}
			}
			break;
		case 3:
			subTabTexts[0].setText(getText(R.string.recommend));
			subTabTexts[1].setText(getText(R.string.talklist));
			if (left)
				showFragment(4);
			else {
				showFragment(5);
			}
			break;
		}
		if (switchPage)
			updateSubTabColors(left);
	}

	/**
	 * Handles a top tab tap or the menu button (index 4). Tabs 2 and 3 need a Facebook login;
	 * without one the page and tab icons stay as they were while the login dialog opens. In every
	 * case the sub-tab colours are reset to the left side.
	 */
	private void selectTab(int index) {
		boolean switchPage = true;
		selectedTab = index;

		int[] tabBackgrounds = { R.drawable.practice, R.drawable.manage,
				R.drawable.speanity, R.drawable.topmenu_talk_up };
		int[] selectedBackgrounds = { R.drawable.practice_press,
				R.drawable.manage_press, R.drawable.speanity_press,
				R.drawable.topmenu_talk_down };
		switch (selectedTab) {
		case 0:
			// Returning to practice always resets the practice date to today.
			appState.practiceDate = appState.today;
			int tutorialCount = appState.preferences.getInt("tutorialCount", 0);
			// The recording tutorial overlay shows on the first three visits: counts 0, 1 and 2
			// show it, and the count then reaches 3 and stops it.
			if (tutorialCount < 3) {
				splashImage.setImageResource(R.drawable.discription_record);
				splashImage.setVisibility(View.VISIBLE);
				splashImage.setBackgroundColor(0x77000000);
				splashImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						splashImage.setVisibility(View.GONE);
					}
				});

				appState.preferencesEditor.putInt("tutorialCount",
						tutorialCount + 1);
				appState.preferencesEditor.commit();
			}

			showFragment(0);
			break;
		case 1:
			subTabTexts[0].setText(getText(R.string.mystudy));
			subTabTexts[1].setText(getText(R.string.profile));
			showFragment(2);
			break;
		case 2:
			if (!checkFacebookLogin())
				switchPage = false;
			else
				showFragment(1);

			break;
		case 3:
			if (!checkFacebookLogin())
				switchPage = false;
			else {
				subTabTexts[0].setText(getText(R.string.recommend));
				subTabTexts[1].setText(getText(R.string.talklist));
				showFragment(4);
			}
			break;
		case 4:
			showFragment(6);
			break;
		}
		if (switchPage) {
			for (int i = 0; i != 4; i++) {
				if (selectedTab == i)
					tabImages[i].setBackgroundResource(selectedBackgrounds[i]);
				else
					tabImages[i].setBackgroundResource(tabBackgrounds[i]);
			}
		}
		leftSubTabSelected = true;
		updateSubTabColors(leftSubTabSelected);
	}

	/**
	 * The chosen side gets the accent colour and its rounded background, and the other side turns
	 * grey on a transparent background.
	 */
	private void updateSubTabColors(boolean left) {
		if (left) {
			subTabTexts[0].setTextColor(0xFF03B5C6);
			subTabTexts[0].setBackgroundResource(R.drawable.topbar_bg_left);
			subTabTexts[1].setTextColor(0xFF6D6E71);
			subTabTexts[1].setBackgroundColor(Color.TRANSPARENT);
		} else {
			subTabTexts[0].setTextColor(0xFF6D6E71);
			subTabTexts[0].setBackgroundColor(Color.TRANSPARENT);
			subTabTexts[1].setTextColor(0xFF03B5C6);
			subTabTexts[1].setBackgroundResource(R.drawable.topbar_bg_right);
		}
	}

	/**
	 * Creates each fragment on first request and then returns the cached instance. Indexes 7 to 14
	 * have no case, so they leave their slot empty and return null.
	 */
	private Fragment getFragment(int index) {
		if (fragments[index] == null) {
			switch (index) {
			case 0:
				fragments[index] = new PracticeFragment();
				break;
			case 1:
				fragments[index] = new CommunityFragment();
				break;
			case 2:
				fragments[index] = new MyStudyFragment();
				break;
			case 3:
				fragments[index] = new ProfileFragment();
				break;
			case 4:
				fragments[index] = new RecommendedListFragment();
				break;
			case 5:
				fragments[index] = new FriendListFragment();
				break;
			case 6:
				fragments[index] = new SettingFragment();
				break;
			}
		}
		return fragments[index];
	}

	/**
	 * Swaps the container to fragment index 0 to 6, sets the title from the matching titles entry
	 * and shows the sub-tab bar only for 2 to 5. It logs one page event per switch and adds the
	 * transaction to the back stack. Asking for the fragment already shown changes nothing, except
	 * the profile reload above.
	 */
	private void showFragment(int index) {
		// The profile already shown reloads, for the user appState.selectedUserId now names.
		if (shownFragment == index && index == 3)
			((ProfileFragment) getFragment(3)).profileHandler.sendEmptyMessage(0);
		if (shownFragment != index) {
			profileShown = index == 3;

			// One title per fragment index, so index must be 0 to 6 or the lookup throws.
			String[] titles = { this.getString(R.string.speaking_practice),
					this.getString(R.string.speanity),
					this.getString(R.string.mystudy), "Network",
					this.getString(R.string.recommend),
					this.getString(R.string.talklist), "Setting" };
			titleTextView.setText(titles[index]);
			titleTextView.setGravity(Gravity.CENTER);
			if (index >= 2 && index < 6)
				subTabLayout.setVisibility(View.VISIBLE);
			else
				subTabLayout.setVisibility(View.GONE);
			if (index == 0) {
				logEvent(practicePage, practicePage);
			} else if (index == 2 || index == 3) {
				logEvent(managePage, managePage);
			} else if (index == 1) {
				logEvent(communityPage, communityPage);
			} else if (index == 4 || index == 5)
				logEvent(talkPage, talkPage);
			else if (index == 6)
				logEvent(settingPage, settingPage);

			// shownFragment is updated only after the transaction, so the fragment looked up here is
			// the one being left, not the one being shown.
			android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.hide(getFragment(shownFragment));
			transaction.replace(R.id.fragment_Layout, getFragment(index));
			transaction.show(getFragment(index));
			transaction.addToBackStack(null);
			transaction.commit();
			shownFragment = index;
		}
	}

	/**
	 * Starts a login of the given type; only type 1 (Facebook) sends a request here. With no
	 * Facebook id it cancels the progress dialog and shows the network error dialog. With no
	 * server user yet it logs in; with a user and a pending Google address it links them;
	 * otherwise it only cancels the progress dialog.
	 */
	final void loginWithType(int loginType) {
		// The login type and Google e-mail are written only when the type changes, and not for a
		// link (a server user already logged in), which loginHandler saves once accepted. The
		// date is refreshed on every call.
		if (loginType != lastLoginType && userId == null) {
			if (loginType == 2)
				appState.preferencesEditor.putString("Email", getGoogleEmail());
			Tracer.trace("session login type " + loginType);
			appState.preferencesEditor.putInt("LoginType", loginType);
			appState.preferencesEditor.commit();
		}
		loginDate = getTodayDate();
		if (loginType == 1) {
			if (appState.facebookUserId == null) {
				progressDialog.cancel();
				createNetworkErrorDialog().show();
			} else {
				if (userId == null) {
					loginToServer(appState.facebookUserId, null, loginType,
							loginDate);
				} else {
					// googleEmail is cleared right after the linking request so the same address is
					// never linked twice.
					if (userId != null && appState.googleEmail != null) {
						loginToServer(appState.facebookUserId,
								appState.googleEmail, 3, loginDate);
						appState.googleEmail = null;
					} else {
						progressDialog.cancel();
					}
				}
			}
		}
	}

	/**
	 * Binds the title, four tab images, menu button and two sub-tab labels to their handlers, then
	 * adds the practice fragment to the container.
	 */
	private void initViews() {
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		backLayout = (RelativeLayout) findViewById(R.id.BackLayout);
		tabImages[0] = (ImageView) findViewById(R.id.Tap2ImageView);
		tabImages[1] = (ImageView) findViewById(R.id.Tap3ImageView);
		tabImages[2] = (ImageView) findViewById(R.id.Tap4ImageView);
		tabImages[3] = (ImageView) findViewById(R.id.Tap5ImageView);
		ImageButton menuButton = (ImageButton) findViewById(R.id.MenuImageButton);
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu button opens settings as tab 4, which highlights no tab image.
				selectTab(4);

			}
		});
		LinearLayout[] tabButtons = new LinearLayout[4];
		tabButtons[0] = (LinearLayout) findViewById(R.id.Tap2Layout);
		tabButtons[1] = (LinearLayout) findViewById(R.id.Tap3Layout);
		tabButtons[2] = (LinearLayout) findViewById(R.id.Tap4Layout);
		tabButtons[3] = (LinearLayout) findViewById(R.id.Tap5Layout);
		for (int i = 0; i != 4; i++) {
			final int index = i;
			// Each listener captures its own copy of i in index, so a tap selects its own tab. Tab
			// 2 uses a light grey page background and the others white.
			tabButtons[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(index);
					if (index == 2) {
						backLayout.setBackgroundColor(0xfff2f2f2);
					} else
						backLayout.setBackgroundColor(0xffffffff);
				}
			});
		}

		subTabLayout = (LinearLayout) findViewById(R.id.TabLayout);
		subTabLayout.setVisibility(View.GONE);
		subTabTexts = new TextView[2];
		subTabTexts[0] = (TextView) findViewById(R.id.MyStudyTextView);
		subTabTexts[0].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSubTab(true);
			}
		});
		subTabTexts[1] = (TextView) findViewById(R.id.RankingTextView);
		subTabTexts[1].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSubTab(false);
			}
		});
		// The practice fragment is added first, matching shownFragment's starting value of 0.
		initialTransaction = getSupportFragmentManager().beginTransaction();
		initialTransaction.add(R.id.fragment_Layout, getFragment(0));
		initialTransaction.commit();
	}

	/**
	 * Builds a dimming progress dialog with a transparent window that a touch outside cannot
	 * close, and shares it through appState for other screens.
	 */
	private void initProgressDialog() {
		Dialog dialog = new Dialog(StudyActivity.this);
		Window window = dialog.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.progress);
		dialog.setCanceledOnTouchOutside(false);

		progressDialog = dialog;
		appState.progressDialog = progressDialog;
	}

	private void initSettings() {
		// koreanLocale is true only when the device locale is exactly Korean (Korea).
		if (this.getResources().getConfiguration().locale.equals(Locale.KOREA))
			appState.koreanLocale = true;
		else
			appState.koreanLocale = false;

		// Screen width and height in pixels are stored in screenWidth and screenHeight before
		// LayoutHelper is initialised with them.
		appState.screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		appState.screenHeight = this.getResources().getDisplayMetrics().heightPixels;
		layoutHelper.init(this, appState.screenWidth, appState.screenHeight);
		appState.preferences = this.getSharedPreferences("speanity",
				Context.MODE_PRIVATE);
		appState.preferencesEditor = appState.preferences.edit();
		appState.locale = this.getResources().getConfiguration().locale;
		appState.today = getTodayDate();
		appState.practiceDate = appState.today;
		appState.isPhone = true;

		appState.studyActivity = this;
		int screenLayout = this.getResources().getConfiguration().screenLayout;
		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
		// Large and extra-large screens mark isPhone false. All other screens keep the true set
		// above.
		if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE
				|| screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			appState.isPhone = false;
		}
	}

	/**
	 * Makes sure the Speanity folder exists on external storage, then points tempImageUri at
	 * temp_img inside it, the file the crop activity writes.
	 */
	private void initTempImage() {
		File file = new File(Environment.getExternalStorageDirectory(),
				"Speanity/");

		if (!file.exists())
			file.mkdirs();

		tempImageUri = Uri.fromFile(new File(
				Environment.getExternalStorageDirectory(),
				"Speanity/temp_img"));
	}

	/**
	 * Builds the dialog shown on network failure. Its OK button, or the menu, search or back key,
	 * finishes the activity. The key listener returns false, so the dialog still sees the key
	 * after that.
	 */
	final Dialog createNetworkErrorDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				StudyActivity.this);
		alertDialogBuilder.setMessage(R.string.network_error_exit);
		alertDialogBuilder.setNeutralButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						StudyActivity.this.finish();
					}
				});
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_SEARCH:
				case KeyEvent.KEYCODE_BACK:
					StudyActivity.this.finish();
					break;
				}
				return false;
			}
		});
		return alertDialogBuilder.create();
	}

	/**
	 * Opens a 2.5 s window in which a second back press exits. Any earlier timer is cancelled
	 * first, so each press restarts the window. The timer task runs once on the timer's thread: it
	 * clears the flag and cancels its own timer.
	 */
	private void showBackExitToast() {
		Toast.makeText(this, R.string.back_exit, Toast.LENGTH_SHORT).show();
		backExitPending = true;

		if (backExitTimer != null) {
			backExitTimer.cancel();
			backExitTimer = null;
		}

		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				backExitPending = false;
				if (backExitTimer != null) {
					backExitTimer.cancel();
					backExitTimer = null;
				}
			}
		};
		timer.schedule(task, 2500L, 2500L);
		backExitTimer = timer;
	}

	/**
	 * Formats the current local date as year-month-day with two-digit month and day. Calendar
	 * months start at 0, so March gives 2 + 1 = 3, written "03", and day 5 is written "05".
	 */
	private String getTodayDate() {
		Calendar now = Calendar.getInstance();
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DATE);
		return "" + now.get(Calendar.YEAR) + "-"
				+ (month < 10 ? "0" + month : month) + "-"
				+ (day < 10 ? "0" + day : day);
	}

	/**
	 * Returns the name of the last account of type "com.google", or null when there is none.
	 */
	private String getGoogleEmail() {
		AccountManager accountManager = AccountManager
				.get(getApplicationContext());
		Account[] accounts = accountManager.getAccounts();
		String result = null;
		for (Account account : accounts) {
			if (account.type.equals("com.google"))
				result = account.name;
		}
		return result;
	}

	/**
	 * Runs after every login reply: it asks the practice fragment for today's practice and shows
	 * the recording tutorial once on first use. It then queries the Facebook profile, whose result
	 * feeds sendNationInfo.
	 */
	final void onMainLoaded() {
		PracticeFragment practice = (PracticeFragment) getFragment(0);
		practice.requestPractice(appState.today);
		Log.e("test", "test inside"
				+ appState.preferences.getBoolean("isfirstTutorial", true));
		if (appState.preferences.getBoolean("isfirstTutorial", true)) {
			splashImage.setImageResource(R.drawable.discription_record);
			splashImage.setVisibility(View.VISIBLE);
			splashImage.setBackgroundColor(0x77000000);
			splashImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					splashImage.setVisibility(View.GONE);
				}
			});
			appState.preferencesEditor.putBoolean("isfirstTutorial", false);
			appState.preferencesEditor.commit();
		}
		requestFacebookMe();
	}

	/**
	 * Requests the Facebook "/me" graph object asynchronously and sends its id, gender and the
	 * country part of the locale to the server. The country is the text after the first
	 * underscore, so "en_US" gives "US". A null response, graph object or JSON is ignored.
	 */
	private void requestFacebookMe() {
		Request request = new Request(appState.facebookSession, "/me", null,
				HttpMethod.GET, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						if (response != null) {

							GraphObject graphObject = response.getGraphObject();
							if (graphObject != null) {
								JSONObject jsonObject = graphObject
										.getInnerJSONObject();
								if (jsonObject != null) {
									try {
										Tracer.trace("json "
												+ jsonObject.toString());
										String locale = jsonObject
												.getString("locale");
										String gender = jsonObject
												.getString("gender");
										String userId = jsonObject
												.getString("id");
										String nation = locale.split("_")[1];
										Tracer.trace("nation" + nation
												+ "gender :" + gender);
										sendNationInfo(userId, nation, gender);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				});

		request.executeAsync();
	}

	/**
	 * Lets other screens jump to practice (0), the own profile under tab 1 (1) or the community
	 * page (2). Index 1 highlights the right sub-tab because the profile is that sub-tab's page.
	 * Any other index leaves the page and selectedTab unchanged but still redraws the tab icons.
	 */
	public void setTab(int index) {
		int[] tabBackgrounds = { R.drawable.practice, R.drawable.manage,
				R.drawable.speanity, R.drawable.topmenu_talk_up };
		int[] selectedBackgrounds = { R.drawable.practice_press,
				R.drawable.manage_press, R.drawable.speanity_press,
				R.drawable.topmenu_talk_down };

		if (index == 0) {
			selectedTab = 0;
			showFragment(0);
		} else if (index == 1) {
			selectedTab = 1;
			showFragment(3);
			subTabTexts[0].setText(getText(R.string.mystudy));
			subTabTexts[1].setText(getText(R.string.profile));
			updateSubTabColors(false);
		} else if (index == 2) {
			selectedTab = 2;
			showFragment(1);
		}

		for (int i = 0; i != 4; i++) {
			if (selectedTab == i)
				tabImages[i].setBackgroundResource(selectedBackgrounds[i]);
			else
				tabImages[i].setBackgroundResource(tabBackgrounds[i]);
		}
	}

	/**
	 * Reads the media path from the first row of the loader's cursor and hands it to the write
	 * fragment, then closes the cursor.
	 */
	public void handleVideoCursor(android.support.v4.content.Loader loader, Cursor results) {
		results.moveToFirst();
		String savePath = results.getString(results
				.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
		// The last four characters decide the route. A ".mp4" file, in any case, is attached
		// directly. Any other path is stored in videoPath and handled as a pending file.
		String subString = savePath.substring(savePath.length() - 4);
		if (subString.equalsIgnoreCase(".mp4")) {
			appState.writeFragment.setPicture(savePath);
		} else {
			appState.videoPath = savePath;
			appState.writeFragment.setVideo();
		}
		results.close();
	}

	/**
	 * Posts a login or link request and tags it with the type, which loginHandler parses to tell a
	 * link (3) from a plain login. The second id is sent as "id1" only when linkedEmail is
	 * non-null.
	 */
	public void loginToServer(String id, String linkedEmail, int type, String date) {
		while (requester.isRunning())
			;
		requester.setUrl("https://server.example/api/", "main/", "login.php");
		requester.clearParams();
		requester.addParam("id", id);
		if (linkedEmail != null)
			requester.addParam("id1", linkedEmail);
		requester.addParam("type", type + "");
		requester.addParam("date", date);
		requester.addParam("key", "YOUR_API_KEY");
		requester.requestStringTagged("utf-8", "POST", type + "", loginHandler);
	}

	/**
	 * Clamps a negative count to 0, broadcasts it as a launcher badge for this component, and
	 * updates the in-app counter. The counter is hidden at 0 and shows "99" for anything above 99,
	 * so 150 shows as "99".
	 */
	public void updateBadgeCount(int count) {
		if (count < 0) {
			count = 0;
		}

		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", getComponentName()
				.getPackageName());
		intent.putExtra("badge_count_class_name", getComponentName().getClassName());
		this.sendBroadcast(intent);

		TextView countTextView = (TextView) findViewById(R.id.countTextView);
		if (count == 0) {
			countTextView.setVisibility(View.GONE);
		} else {
			countTextView.setVisibility(View.VISIBLE);
			if (count > 99)
				countTextView.setText("99");
			else
				countTextView.setText(count + "");
		}
	}

	/**
	 * Schedules this activity's own intent to start again 1 s from now through AlarmManager, then
	 * moves the task back, finishes and kills the process so the relaunch starts fresh.
	 */
	public void restartApp() {
		Intent intent = new Intent(this.getIntent());
		PendingIntent launchIntent = PendingIntent.getActivity(
				this.getApplicationContext(), 0, intent, 0);
		AlarmManager mgr = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
				launchIntent);
		this.moveTaskToBack(true);
		this.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 11 is the picked image. It is passed to the crop activity as request 13, which
		// writes to tempImageUri. A finished crop (request 13) then hands that path to
		// appState.cropHandler.
		switch (requestCode) {
		case 11:
			// Cancelling the picker returns no data, so the crop step is skipped.
			if (data == null)
				break;
			pickedImageUri = data.getData();
			initTempImage();
			Intent i = new Intent("com.android.camera.action.CROP");
			i.setDataAndType(pickedImageUri, "image/*");
			i.putExtra("outputX", 300);
			i.putExtra("outputY", 300);
			i.putExtra("aspectX", 1);
			i.putExtra("aspectY", 1);
			i.putExtra("scale", true);
			i.putExtra("output", tempImageUri);
			startActivityForResult(i, 13);
			break;
		case 13:
			if (resultCode != RESULT_OK)
				break;
			appState.croppedImagePath = tempImageUri.getPath();
			if (appState.cropHandler != null)
				appState.cropHandler.sendEmptyMessage(0);
			break;
		}

		switch (requestCode) {
		case 1:
			Tracer.traceStep("img button2");
			// Request 1 is a picked picture and request 3 a picked video; both resolve the content
			// URI to a file path before passing it on.
			if (data != null) {
				Uri contentUri = data.getData();
				if (contentUri != null) {
					String path = getRealPathFromUri(this, contentUri);
					appState.writeFragment.setPicture(path);
				}
			}
			break;
		case 3:
			Tracer.traceStep("video button2");
			if (data != null) {
				Uri contentUri = data.getData();
				if (contentUri != null) {
					appState.videoPath = getRealPathFromUri(this, contentUri);
					appState.writeFragment.setVideo();
				}
			}
			break;
		}

		
		// The URI is kept only when non-null, so a result without data leaves the previous
		// selectedUri in place.
		if(data!=null){
			Uri resultUri = data.getData();
			if (resultUri != null) {
				selectedUri = resultUri;
			}
		}
		Tracer.trace("test facebook1");
		// request code used by the Facebook SDK login
		if (requestCode == 64206) {
			Tracer.trace("test facebook2");
			if (appState.facebookSession != null) {
				Tracer.trace("test facebook3");
				appState.facebookSession.onActivityResult(this, requestCode,
						resultCode, data);
			}
		}
	}

	/**
	 * Viewing another user's profile makes back reload the user's own profile instead of leaving.
	 * Otherwise a press inside the 2.5 s window exits. A first press uploads any saved recording
	 * and opens the window.
	 */
	@Override
	public void onBackPressed() {
		if (profileShown && !appState.selectedUserId.equals(appState.userId))
			((ProfileFragment) getFragment(3)).loadProfile(appState.userId, 0,
					getTodayDate());
		else if (backExitPending) {
			super.onBackPressed();
			finish();
		} else {
			savePendingUpload();
			showBackExitToast();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.study);
		// Settings come first because they create the preferences and screen metrics that
		// everything below reads.
		initSettings();
		initProgressDialog();

		splashImage = (ImageView) findViewById(R.id.splash_img);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// userId starts null so that the first successful login, not a link, is what fills it.
		userId = null;
		appState.graphRequest = new GraphRequest(this, sessionHandler);
		activePlayer = null;
		activeRecorder = null;
		backExitTimer = null;
		backExitPending = false;
		selectedUri=null;
		registered = false;
		loginDate = getTodayDate();
		// The saved type picks the start-up path: 0 shows the login choice, 1 logs in through the
		// Facebook graph request, and 2 logs in to the server with the saved Google e-mail.
		int loginType = appState.preferences.getInt("LoginType", 0);
		analytics = com.google.analytics.tracking.android.GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-X");
		switch (loginType) {
		case 0:
			loginFragment = new LoginFragment();
			loginFragment.show(getSupportFragmentManager(), "LoginFragment");
			break;
		case 1:
			logEvent(facebookLoginType, facebookLoginType);
			appState.graphRequest.login();
			break;
		case 2:
			logEvent(facebookLoginType, facebookLoginType);
			appState.googleEmail = appState.preferences.getString("Email", "");
			loginToServer(appState.googleEmail, null, 2, loginDate);
			break;
		}
		// Recorded after the switch so that loginWithType can tell when a later login changes the
		// saved type.
		lastLoginType = loginType;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.PHONE_STATE");
		// Registered here and unregistered in onDestroy, so phone-state broadcasts reach the call
		// listener only while the activity exists.
		this.registerReceiver(phoneStateReceiver, intentFilter);

		// With type 0 no login runs at start, so no thread waits to hide the splash.
		if (loginType != 0) {
			new Thread() {
				public void run() {
					// This thread only polls, every 100 ms, until loginHandler clears loginPending
					// after any login reply (success, failure or network error), or sessionHandler
					// after a failed saved Facebook login. It then hides the
					// splash through splashHandler, because the view must be changed on the main
					// thread.
					while (loginPending) {
						SystemClock.sleep(100);
					}
					splashHandler.sendEmptyMessage(0);
				}
			}.start();
		}
		// Views are bound last, so the practice fragment is added after login has started.
		initViews();
	}

	@Override
	public android.support.v4.content.Loader onCreateLoader(int id, Bundle args) {
		android.support.v4.content.Loader loader = null;
		switch (id) {
		case 1:
			String[] columns = new String[] { MediaColumns.DATA,
					MediaColumns.DATA };
			loader = new android.support.v4.content.CursorLoader(this, selectedUri,
					columns, null, null, null);
			break;
		}
		return loader;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(phoneStateReceiver);
		System.gc();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
		handleVideoCursor(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader) {
	}

	/**
	 * The listener currently registered with TelephonyManager, kept so that the next broadcast can
	 * unregister it before adding a new one.
	 */
	PhoneStateListener callStateListener;
	BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			TelephonyManager telephony = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// A new call-state listener replaces the last one on every phone-state broadcast. It
			// forwards changes to the player and recorder fragments while they are set.
			if (callStateListener != null)
				telephony.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
			callStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					super.onCallStateChanged(state, incomingNumber);
					if (activePlayer != null)
						activePlayer.pauseIfPlaying();

					if (activeRecorder != null)
						activeRecorder.stopRecording();
				}
			};
			telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		new Thread() {
			public void run() {
				onlineClient.goOffline();
			}
		}.start();

		backExitPending = false;
		if (backExitTimer != null) {
			backExitTimer.cancel();
			backExitTimer = null;
		}

		long timeElapsed = System.currentTimeMillis() - resumeTime;
		sendStudyTime(userId, loginDate, timeElapsed / 1000);

		savePendingUpload();
	}

	/**
	 * Uploads a recording whose path and date were saved in preferences, with currentIndex 0 and
	 * lastIndex -1. It then clears the path and date so the same file is not sent twice; saveNum
	 * is left as is. Nothing happens when either value is empty.
	 */
	private void savePendingUpload() {
		String savePath = appState.preferences.getString("savePath", "");
		String saveDate = appState.preferences.getString("saveDate", "");
		int saveNum = appState.preferences.getInt("saveNum", 0);
		if (!savePath.equals("") && !saveDate.equals("")) {
			uploadRecording(appState.userId, saveDate, savePath, saveNum, 0,
					-1);
			appState.preferencesEditor.putString("savePath", "");
			appState.preferencesEditor.putString("saveDate", "");
			appState.preferencesEditor.commit();
		}
	}

	/**
	 * Counts as logged in only when the saved LoginType is 1. Otherwise it creates the Facebook
	 * login dialog once, shows it unless it is already visible, and returns false so the caller
	 * keeps the current page.
	 */
	private boolean checkFacebookLogin() {
		boolean loggedIn = true;
		if (appState.preferences.getInt("LoginType", 0) != 1) {
			loggedIn = false;

			if (facebookLogin == null)
				facebookLogin = new FacebookLoginFragment();

			if (!facebookLogin.isVisible())
				facebookLogin.show(getSupportFragmentManager(), "facebookLoginFragment");
		}

		return loggedIn;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeTime = System.currentTimeMillis();
		new Thread() {
			public void run() {
				onlineClient.goOnline();
			}
		}.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
