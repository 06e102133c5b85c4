/*
 * Stand-in for Google Analytics v3 (not served here): a tracker that sends nothing.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {
	public void send(Map<String, String> params) {
	}
}
