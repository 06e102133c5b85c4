/*
 * Static tracing hooks with empty bodies, so every call does nothing.
 */
package com.cynetix.speanity150102.net;

public class Tracer  {
	public static void	trace(String s) {
	}

	public static void traceStep(String s) {
	}

	public static void traceWithTag(String tag, String message) {
		
	}

}
