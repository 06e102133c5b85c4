/*
 * Holds one user entry parsed from the server for friend lists; every field is set in the
 * constructor except userId, which starts empty and is set afterwards.
 */
package com.cynetix.speanity150102.adapter;

public class Friend {
	private String userId = "";
	private String rowId;
	private String name;
	private String picture;
	private boolean online;
	private boolean following;
	private String intro;
	private int level;
	private int gender;
	private String nation;
	
	public Friend(String rowId, String name, String picture, boolean online, boolean following, String intro, int level, int gender, String nation){
		this.rowId = rowId;
		this.name = name;
		this.picture = picture;
		this.online = online;
		this.following = following;
		this.intro = intro;
		// Stored one above the given level, so a server level of 0 becomes 1; FriendAdapter
		// subtracts 1 to pick from its three level icons.
		this.level = level + 1;
		this.gender = gender;
		this.nation = nation;
	}

	public String getUserId(){
		return this.userId;
	}
	
	public void setUserId(String userId){
		this.userId = userId;
	}
	
	public String getRowId(){
		return this.rowId;
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getPicture(){
		return this.picture;
	}
	
	public boolean isOnline(){
		return this.online;
	}
	
	public boolean isFollowing(){
		return this.following;
	}
	
	public int getLevel(){
		return this.level;
	}
	
	public int getGender(){
		return this.gender;
	}
	
	public String getNation(){
		return this.nation;
	}
}
