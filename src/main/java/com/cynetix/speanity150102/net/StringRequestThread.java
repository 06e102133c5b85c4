package com.cynetix.speanity150102.net;

import android.os.Bundle;
import android.os.Message;

class StringRequestThread extends Thread {
	private String url, path, tag;
	final HttpRequest owner;

	public StringRequestThread(HttpRequest owner, String url, String path, String tag) {
		this.owner = owner;
		this.url = url;
		this.path = path;
		this.tag = tag;
	}

	public void run() {
		String data = owner.fetchText(url, path);

		Message msg = owner.handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("result", data != null);
		b.putString("tag", tag);
		b.putString("data", data);
		msg.setData(b);
		owner.handler.sendMessage(msg);
		owner.running = false;
	}
}
