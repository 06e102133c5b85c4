package com.cynetix.speanity150102;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetix.speanity150102.net.AppState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import replacement.ReplacementServer;

/** Starts the app as its launcher does, against the replacement server, and reads its screen. */
final class Harness {
	static final String EMAIL = "learner@example.com";

	static ReplacementServer server() {
		try {
			return ReplacementServer.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Launches StudyActivity with a saved login type (0 none, 1 Facebook, 2 Google) and the
	 * learner's Google account on the device.
	 */
	static StudyActivity launch(int loginType) {
		try {
			server().reset();
			Field instance = AppState.class.getDeclaredField("instance");
			instance.setAccessible(true);
			// A fresh AppState singleton for each test, so no login or screen state from an
			// earlier test carries over.
			instance.set(null, new AppState());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// the device's media player: every source plays for 10 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		Context app = RuntimeEnvironment.getApplication();
		// The account is added before launch, so a Google login finds the learner's account as the
		// activity starts.
		shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
		app.getSharedPreferences("speanity", Context.MODE_PRIVATE).edit().putInt("LoginType", loginType)
				.putString("Email", loginType == 2 ? EMAIL : "").commit();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, StudyActivity.class);
		return Robolectric.buildActivity(StudyActivity.class, intent).setup().get();
	}

	/** Runs the main looper until the condition holds, failing after 20 s. */
	static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// idle() runs only messages that are due now; the sleep below gives background threads
			// time to post their replies before the next check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + "; screen: " + texts());
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The window roots on screen, bottom first: the activity, then dialogs. */
	static List<View> roots() {
		List<View> roots = new ArrayList<View>();
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		for (String name : global.getViewRootNames())
			roots.add(global.getRootView(name));
		return roots;
	}

	/** The texts of the shown TextViews of every window. */
	static List<String> texts() {
		List<String> texts = new ArrayList<String>();
		for (View root : roots())
			collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		else if (view instanceof ImageView || view instanceof Button)
			addImageName(view.getBackground(), view, texts);
		// An ImageView's own drawable is named as well as its background.
		if (view instanceof ImageView)
			addImageName(((ImageView) view).getDrawable(), view, texts);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** An image shown from a resource is named in brackets, e.g. [button_login_facebook]. */
	private static void addImageName(Drawable drawable, View view, List<String> texts) {
		int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
		// Only the app's own resources (package id 0x7f) are named; 0 and framework ids are
		// skipped.
		if (id >>> 24 == 0x7f)
			texts.add("[" + view.getResources().getResourceEntryName(id) + "]");
	}

	static boolean shows(String text) {
		for (String t : texts())
			if (t.contains(text))
				return true;
		return false;
	}
}
