/*
 * Stand-in for the Facebook SDK 3.x Request (not served here). It sends the Graph call over HTTP
 * to https://graph.facebook.com/<path> with the session's access token: GET and DELETE with the
 * parameters in the query, POST as multipart/form-data (a ParcelFileDescriptor parameter is sent
 * as a file part, a String[] as a comma-separated list). The JSON reply becomes the Response.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	private static final String BOUNDARY = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		this.session = session;
		this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	/**
	 * Returns nothing here, while the SDK 3.x executeAsync returns a RequestAsyncTask.
	 */
	public void executeAsync() {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				final Response response = executeAndWait();
				main.post(new Runnable() {
					public void run() {
						if (callback != null)
							callback.onCompleted(response);
					}
				});
			}
		}.start();
	}

	private Response executeAndWait() {
		try {
			Bundle query = httpMethod == HttpMethod.POST ? new Bundle() : new Bundle(parameters);
			if (session != null)
				query.putString("access_token", session.getAccessToken());
			StringBuilder url = new StringBuilder("https://graph.facebook.com/").append(graphPath);
			char separator = graphPath.contains("?") ? '&' : '?';
			for (String key : query.keySet()) {
				url.append(separator).append(key).append('=')
						.append(URLEncoder.encode(text(query.get(key)), "UTF-8"));
				separator = '&';
			}
			HttpURLConnection con = (HttpURLConnection) new URL(url.toString()).openConnection();
			con.setConnectTimeout(10000);
			con.setRequestMethod(httpMethod.name());
			if (httpMethod == HttpMethod.POST) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				writeMultipart(con.getOutputStream());
			}
			// Any failure, including a non-200 status, gives a Response with a null GraphObject
			// and no other detail. The SDK's Response would also carry a FacebookRequestError,
			// which this stub has no getError to expose.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return new Response(null);
			return new Response(new JSONObject(new String(readAll(con.getInputStream()), "UTF-8")));
		} catch (Exception e) {
			return new Response(null);
		}
	}

	private void writeMultipart(OutputStream out) throws Exception {
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			out.write(("--" + BOUNDARY + "\r\n").getBytes("UTF-8"));
			if (value instanceof ParcelFileDescriptor) {
				out.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				out.write(readAll(new FileInputStream(((ParcelFileDescriptor) value).getFileDescriptor())));
			} else {
				out.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n").getBytes("UTF-8"));
				out.write(text(value).getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		out.close();
	}

	private static String text(Object value) {
		return value instanceof String[] ? TextUtils.join(",", (String[]) value) : String.valueOf(value);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toByteArray();
	}
}
