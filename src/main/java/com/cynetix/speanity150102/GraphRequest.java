package com.cynetix.speanity150102;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.cynetix.speanity150102.net.AppState;
import com.cynetix.speanity150102.net.Tracer;

/**
 * Facebook session and Graph helper, kept in AppState.graphRequest. login() opens the session, stores
 * it and the user's Facebook id in AppState, and reports "Success" to the session handler. A Graph
 * call is prepared with request(path, params, method) and run with request(handler, tag); the
 * reply reaches the handler as "data" (the JSON text, null on failure) and "tag".
 */
public class GraphRequest {
	// method 0 is GET, 1 POST and 2 DELETE
	private static final HttpMethod[] methods = { HttpMethod.GET, HttpMethod.POST, HttpMethod.DELETE };

	private final Activity activity;
	private final Handler sessionHandler;
	private AppState appState = AppState.getInstance();

	private String graphPath;
	private Bundle params;
	/**
	 * Index into methods; a value outside 0..2 throws when the stored call is sent.
	 */
	private int method;

	public GraphRequest(Activity activity, Handler sessionHandler) {
		this.activity = activity;
		this.sessionHandler = sessionHandler;
	}

	public void login() {
		login(activity);
	}

	public void login(Activity parent) {
		Session.openActiveSession(parent, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// Any state other than OPENED, with or without an exception, reports failure.
				if (state != SessionState.OPENED) {
					reportLogin(false);
					return;
				}
				// Stored before /me runs, so request() can use the session even if the id lookup
				// fails.
				appState.facebookSession = session;
				// The user's Facebook id comes from /me.
				new Request(session, "/me", null, HttpMethod.GET, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						GraphObject me = response.getGraphObject();
						String id = me == null ? null : me.getInnerJSONObject().optString("id", null);
						if (id != null)
							appState.facebookUserId = id;
						// A missing /me object or id reports failure, though the session stays
						// stored.
						reportLogin(id != null);
					}
				}).executeAsync();
			}
		});
	}

	private void reportLogin(boolean success) {
		Tracer.trace("session login " + success);
		Message msg = sessionHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putBoolean("Success", success);
		msg.setData(data);
		sessionHandler.sendMessage(msg);
	}

	/**
	 * Only stores the call. Each request(handler, tag) sends the last stored path, params and
	 * method, so one setup can be sent more than once.
	 */
	public void request(String graphPath, Bundle params, int method) {
		this.graphPath = graphPath;
		this.params = params;
		this.method = method;
	}

	public void request(final Handler handler, final String tag) {
		new Request(appState.facebookSession, graphPath, params, methods[method], new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphObject result = response.getGraphObject();
				Message msg = handler.obtainMessage();
				Bundle data = new Bundle();
				// A failed call puts null as data; the tag lets one handler tell replies apart.
				data.putString("data", result == null ? null : result.getInnerJSONObject().toString());
				data.putString("tag", tag);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}).executeAsync();
	}
}
