/*
 * Stand-in for the Facebook SDK 3.x (not served here): the reply to a Graph request. A reply that
 * failed or did not parse as a JSON object has no GraphObject.
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

/**
 * Only the graph object is kept; the SDK's Response also has getError().
 */
public class Response {
	private final GraphObject graphObject;

	Response(final JSONObject json) {
		graphObject = json == null ? null : new GraphObject() {
			@Override
			public JSONObject getInnerJSONObject() {
				return json;
			}
		};
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}
}
