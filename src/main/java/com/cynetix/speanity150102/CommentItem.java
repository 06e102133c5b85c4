package com.cynetix.speanity150102;

import org.json.JSONObject;

/**
 * One row of the comment list: the Graph comment, and the picture bytes that CommentsFragment's
 * image queue fills in (the comment's own picture and the commenter's profile picture).
 */
class CommentItem {
	public JSONObject data;
	public byte[] pictureBytes;
	public byte[] profileBytes;

	/**
	 * The fragment argument is unused; both byte arrays start null until loaded.
	 */
	public CommentItem(CommentsFragment fragment, JSONObject data) {
		this.data = data;
	}
}
