package com.cynetix.speanity150102.adapter;

/**
 * One talk-history row: the partner and the last message of the talk. getUserId, getPicture and
 * getName give partner id, picture URL and name, the values a talk dialog reads from AppState.
 */
public class FriendItem {
	private String id;
	private String name;
	private String img;
	private String date;
	private String contents;

	/**
	 * The order is id, name, picture URL, date, message text. The picture URL may be null or the
	 * text "null".
	 */
	public FriendItem(String id, String name, String img, String date, String contents) {
		this.id = id;
		this.name = name;
		this.img = img;
		this.date = date;
		this.contents = contents;
	}

	/** The partner's user id. */
	public String getUserId() {
		return id;
	}

	/** The partner's picture URL. */
	public String getPicture() {
		return img;
	}

	/** The partner's name. */
	public String getName() {
		return name;
	}

	/**
	 * The date text as given, shown unchanged in the row.
	 */
	public String getDate() {
		return date;
	}

	/** The last message's text, or the voice / picture label. */
	public String getContents() {
		return contents;
	}
}
