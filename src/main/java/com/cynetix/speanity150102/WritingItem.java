package com.cynetix.speanity150102;

import org.json.JSONObject;

/**
 * One row of the community feed: the Graph post as received, and the author picture bytes that
 * CommunityFragment's image queue fills in.
 */
class WritingItem {
	public JSONObject json;
	public byte[] imageBytes;

	// false while a message of more than 500 characters is shown collapsed
	boolean shortMessage;

	public WritingItem(CommunityFragment fragment, JSONObject json) {
		this.json = json;
		// A message of up to 500 characters shows in full from the start. Longer ones start
		// collapsed until More is tapped.
		shortMessage = json.optString("message").length() <= 500;
	}
}
