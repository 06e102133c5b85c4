/*
 * Runs HttpRequest.fetchText on a background thread, then posts a Handler message with "result",
 * "tag" and "data", where data is the text or null. It clears running after the message is sent.
 */
package com.cynetix.speanity150102.net;

import android.os.Bundle;
import android.os.Message;

class StringRequestThread extends Thread {
	private String charset, method, tag;
	final HttpRequest owner;

	public StringRequestThread(HttpRequest owner, String charset, String method, String tag) {
		this.owner = owner;
		this.charset = charset;
		this.method = method;
		this.tag = tag;
	}

	public void run() {
		String data = owner.fetchText(charset, method);

		Message msg = owner.handler.obtainMessage();
		Bundle b = new Bundle();
		// false means fetchText failed and returned null, so "data" is null too.
		b.putBoolean("result", data != null);
		b.putString("tag", tag);
		b.putString("data", data);
		msg.setData(b);
		owner.handler.sendMessage(msg);
		owner.running = false;
	}
}
