/*
 * Stand-in for the Facebook SDK 3.x (not served here): the HTTP methods of a Graph request.
 */
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
