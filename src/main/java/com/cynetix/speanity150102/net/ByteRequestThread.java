/*
 * Runs HttpRequest.fetchBytes on a background thread and posts the outcome to the owner's Handler.
 * The message carries a Bundle with "result" (true when bytes came back), "tag" and "data" (the
 * byte array, or null on failure).
 */
package com.cynetix.speanity150102.net;

import android.os.Bundle;
import android.os.Message;

class ByteRequestThread extends Thread {
	private String charset, method, tag;
	final HttpRequest owner;

	public ByteRequestThread(HttpRequest owner, String charset, String method, String tag) {
		this.owner = owner;
		this.charset = charset;
		this.method = method;
		this.tag = tag;
	}

	public void run() {
		byte[] data = owner.fetchBytes(charset, method);

		Message msg = owner.handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("result", (data != null));
		b.putString("tag", tag);
		b.putByteArray("data", data);
		msg.setData(b);
		owner.handler.sendMessage(msg);
		// running is cleared only after the message is queued, so a handler that checks isRunning
		// right away can still see true.
		owner.running = false;
	}
}
