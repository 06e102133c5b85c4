/*
 * Stand-in for the Facebook SDK 3.x Session, a sign-in service that is not rebuilt here. Opening
 * it signs in the one user it knows, at once and without a login screen, and gives that user's
 * access token; the replacement Graph server in stubs/ knows the user by this token.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {
	public static final String STAND_IN_ACCESS_TOKEN = "stand-in-access-token";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session();
		// Opens at once, ignoring allowLoginUI; the SDK may show login.
		callback.call(session, SessionState.OPENED, null);
		return session;
	}

	public String getAccessToken() {
		return STAND_IN_ACCESS_TOKEN;
	}

	/** No login activity is started, so there is no result to take. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
