/*
 * Holds one chat entry for TalkAdapter. The constructor keeps the sender fields and content, marks
 * the entry as a date label when kind is negative, turns a duration in seconds into mm:ss text and
 * parses the timestamp. The date and time getters then format that time in Korean or US style
 * according to AppState's locale at each call. getImageUrl builds a fixed-host URL from the
 * content for image entries.
 */
package com.cynetix.speanity150102.adapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.cynetix.speanity150102.net.AppState;

public class TalkItem {
	private boolean isMine = false;
	private String senderId = "";
	private String senderName = "";
	private String profileImageUrl = "";;
	private String content = "";
	private String duration = "";
	private Date time;
	private boolean isDateLabel;
	private int kind;
	/**
	 * Read only for its locale, which is checked on every call of the text getters.
	 */
	private AppState settings = AppState.getInstance();
	
	public TalkItem(boolean isMine, String senderId, String senderName, String profileImageUrl, String timeStr, String content, int kind, int duration){
		this.isMine = isMine;
		this.senderId = senderId;
		this.senderName = senderName;
		this.profileImageUrl = profileImageUrl;
		this.content = content;
		this.kind = kind;
		if(kind<0){
			isDateLabel = true;
			
		}else{
			isDateLabel = false;
		}
		// Seconds become zero-padded minutes and seconds: 125 gives 02:05 and 6000 gives 100:00;
		// zero or less gives an empty string.
		if(duration>0){
			int min = duration/60;
			int sec = duration%60; 
			this.duration = String.format("%02d",min)+":"+String.format("%02d",sec);
		}else{
			this.duration = "";
		}
		
		try {
			// On failure time is null, and the text getters then give "".
			this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).parse(timeStr);
		} catch (ParseException e) {
			e.printStackTrace();
			this.time = null;
		}
		
	}

	public boolean isDateLabel(){
		return isDateLabel;
	}
	
	public boolean isMine() {
		return isMine;
	}
	public String getSenderName() {
		return senderName;
	}
	public String getProfileImageUrl() {
		return profileImageUrl;
	}
	public String getDateText() {
		String dateStr= null;
		if(time==null) return "";
		if(settings.locale.equals(Locale.KOREA)){
			// Korean style shows year, month and day with Korean unit markers; the US style shows
			// the full month name, the day and the year.
			dateStr = new SimpleDateFormat("yyyy년 MM월 dd일", Locale.KOREA).format(time);
		}else{
			dateStr = new SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(time);
		}
		return dateStr;
	}
	public String getTimeText() {
		String dateStr= null;
		if(time==null) return "";
		if(settings.locale.equals(Locale.KOREA)){
			// Both styles use a 12-hour clock with an AM/PM marker; Korean shows hour and minute
			// without padding, while the US style pads minutes to two digits.
			dateStr = new SimpleDateFormat("a h시 m분", Locale.KOREA).format(time);
		}else{
			dateStr = new SimpleDateFormat("h:mm a", Locale.US).format(time);
		}
		return dateStr;
	}
	public String getContent() {
		return content;
	}
	public String getImageUrl() {
		String result = null;
		// Only image entries of kind 2 get a URL, with the content as the file name; other kinds
		// return null.
		if(kind==2) result = "http://app.example/app/speanity/talkimg/"+content;
		return result;
	}

	public int getKind() {
		return kind;
	}

	public String getDuration() {
		return duration;
	}
	


	
}
