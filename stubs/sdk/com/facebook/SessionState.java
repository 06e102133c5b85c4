/*
 * Stand-in for the Facebook SDK 3.x (not served here): the states a Session reports.
 */
package com.facebook;

public enum SessionState {
	/**
	 * The SDK also has CLOSED, OPENING and other states.
	 */
	OPENED
}
