/*
 * Holds one notification entry and works out, once at construction, the parsed send time and how
 * many whole days have passed since it. getFormattedDate renders that time in Korean or US English
 * according to the AppState locale.
 */
package com.cynetix.speanity150102.adapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.cynetix.speanity150102.net.AppState;

public class Notice {
	private AppState appState = AppState.getInstance();
	private String id;
	private int type;
	private Date sentDate;
	private String userId;
	private String userName;
	private String picture;
	private int daysAgo;
	private String messageType;
	
	public Notice(String id, int type, String date, String userId, String userName, String picture, String messageType){
		this.id = id;
		this.type = type;
		this.userId = userId;
		this.userName = userName;
		this.picture = picture;
    	this. messageType = messageType;

		// The input must match "yyyy-MM-dd HH:mm:ss" and is read in the device time zone; on
		// failure sentDate is null and daysAgo becomes 0.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.KOREA);
		try {
			sentDate = dateFormat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			sentDate = null;
		}
        Calendar sentCalendar = Calendar.getInstance();
        Calendar nowCalendar = Calendar.getInstance();
        
        if(this.sentDate!=null){
            sentCalendar.setTime(this.sentDate);
            long sentMillis = sentCalendar.getTime().getTime();
            long nowMillis = nowCalendar.getTime().getTime();
            // Counts whole 24-hour spans, truncated toward zero: sent 30 hours ago gives 1, 23
            // hours ago gives 0, and a send time 30 hours ahead gives -1.
            daysAgo = (int) ((nowMillis-sentMillis)/(24*60*60*1000));
        } else {
        	daysAgo = 0;
        }
	}
	
	public String getId(){
		return this.id;
	}
	
	public int getType(){
		return this.type;
	}
	
	/**
	 * Formats in Korean when the app locale is Korea, otherwise in US English; an unparsable date
	 * gives "".
	 */
	public String getFormattedDate(){
		SimpleDateFormat dateFormat = null;
		if(appState.locale.equals(Locale.KOREA)){
			dateFormat = new SimpleDateFormat("yyyy년 MM월 dd일 a h시 m분", java.util.Locale.KOREA);
		} else {
			dateFormat = new SimpleDateFormat("MMMM dd, yyyy h:mm a", java.util.Locale.US);
		}
		
		return this.sentDate == null ? "" : dateFormat.format(this.sentDate);
	}
	
	public String getUserId(){
		return this.userId;
	}
	
	public String getUserName(){
		return this.userName;
	}
	
	public String getPicture(){
		return this.picture;
	}
	
	public int getDaysAgo(){
		return this.daysAgo;
	}
	
	public String getMessageType(){
		return this.messageType;
	}
}
