/*
 * Stand-in for the Facebook SDK 3.x (not served here): a Graph reply object.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();
}
