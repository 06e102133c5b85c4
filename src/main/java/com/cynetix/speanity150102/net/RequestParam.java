/*
 * Holds one request parameter as a name and a value. When isFile is true, value is a local file
 * path whose contents go into the multipart body.
 */
package com.cynetix.speanity150102.net;

class RequestParam {
	final HttpRequest owner;
	public String name;
	public String value;
	/**
	 * Checked only by the multipart branch of openConnection; the GET branch sends every parameter
	 * as text.
	 */
	public boolean isFile;

	public RequestParam(HttpRequest owner, String name, String value) {
		this.owner = owner;
		this.name = name;
		this.value = value;
		isFile = false;
	}

	public RequestParam(HttpRequest owner, String name, String value, boolean isFile) {
		this.owner = owner;
		this.name = name;
		this.value = value;
		this.isFile = isFile;
	}
}
