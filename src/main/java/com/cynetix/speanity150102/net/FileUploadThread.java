/*
 * Runs an HttpRequest on a background thread, reads the response one character at a time and
 * raises the owner's progress value as it goes. After each character it posts a ProgressUpdater to
 * the UI thread to push that value into the dialog. When done it sends the text, or null on any
 * exception, to the owner's Handler under the keys "result", "tag" and "data", then clears
 * running.
 */
package com.cynetix.speanity150102.net;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

class FileUploadThread extends Thread {

	private String charset, method, tag;
	/**
	 * Must be an Activity, because run casts it so it can post progress updates to the UI thread.
	 */
	private final Context context;
	final HttpRequest owner;

	public FileUploadThread(HttpRequest owner, String charset, String method, Context context, String tag) {
		this.owner = owner;
		this.charset = charset;
		this.method = method;
		this.context = context;
		this.tag = tag;
	}

	public void run() {
		String data = null;

		HttpURLConnection con = null;
		try {
			con = owner.openConnection(charset, method);

			InputStream is = con.getInputStream();
			StringBuffer sb = new StringBuffer();

			BufferedReader reader = new BufferedReader(new InputStreamReader(is,charset));

			int rdTotal = 0, rd;
			// getContentLength gives -1 when the server sends no length, which takes the else
			// branch below.
			int fullSize = con.getContentLength();
			while ((rd = reader.read()) != -1) {
				sb.append((char) rd);
				rdTotal++;

				// With a known length the value is a percentage: 500 of 2000 gives (500/2000)*100
				// = 25. With no length it goes up by one per character and stops at 100.
				if (fullSize > 0) {
					owner.progress = (int) (((float) rdTotal) / fullSize * 100);
				} else {
					if (owner.progress < 100) owner.progress++;
				}

				((Activity) context).runOnUiThread(new ProgressUpdater(this));
			}

			is.close();
			con.disconnect();

			data = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Also runs when an exception skipped the disconnect above.
			if (con != null) con.disconnect();
		}

		Logger.logDebug("return Data" + data);

		Message msg = owner.handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("result", (data != null));
		b.putString("tag", tag);
		b.putString("data", data);
		msg.setData(b);
		owner.handler.sendMessage(msg);
		owner.running = false;
	}

}
