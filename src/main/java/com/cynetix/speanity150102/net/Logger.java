/*
 * Static logging entry points with empty bodies, so every call does nothing.
 */
package com.cynetix.speanity150102.net;

public class Logger {

	public static void logError(String log) {
	}

	public static void logDebug(String log) {
	}

	public static void logTagged(String title, String log) {
	}

	public static void log(String title) {
	}
}
