/*
 * Builds a read-only post model from a feed JSON object. The constructor records whether the
 * message is at most 500 characters, then parse copies each field out of the JSON, each in its own
 * try block so a missing key only falls back to an empty string, zero or false. formatTime turns
 * the creation time into a relative label. The liked and commented flags come from scanning the
 * like and comment lists for the user id held in AppState, and some picture URLs are rewritten.
 * refresh reruns parse on the same object with new JSON, and the getters return the stored values.
 */
package com.cynetix.speanity150102.adapter;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cynetix.speanity150102.net.AppState;
import com.cynetix.speanity150102.net.Logger;

public class FeedPost {
	/**
	 * Shared singleton that supplies the locale, the current user id and the category lists read
	 * during parsing.
	 */
	private AppState appState = AppState.getInstance();
	
	//member field
	private String fromId = null;
	private String fromName = null;
	private String createdTime = null;
	private String type = null;
	private String source = null;
	private String link = null;
	private String message = null;
	private String id = null;
	private String description = null;
	private int commentCount = 0;
	private boolean likedByMe = false;
	private int likeCount = 0;
	private boolean commentedByMe = false;
	private String pictureUrl = null;
	private String authorPictureUrl = null;
	private String tag = "";
	/**
	 * True when the message has at most 500 characters or is missing; only the constructor sets
	 * it, so refresh leaves it as it was.
	 */
	public boolean shortMessage;

	public FeedPost(JSONObject inputData, String tag) {
		super();
		try {
			// A missing message makes getString throw, and the catch below treats that as a short
			// message.
			if(inputData.getString("message").length()>500 )
				shortMessage = false;
			else
				shortMessage = true;
		} catch (Exception e) {
			shortMessage = true;
		}
		this.tag = tag;
		// init member field
		parse(inputData);
	}
	
	private String formatTime(String time){
		// Whole hours of the default zone's raw offset, without daylight saving; a +9 hour zone
		// gives 32400000 / 3600000 = 9.
		int timezone = TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60);

		Calendar cal = Calendar.getInstance();
		// Moves the current time back by that many hours so its clock fields can be compared with
		// those of the post timestamp; with offset 9, a local 18:00 reads as 09:00.
		cal.add(Calendar.HOUR, (-timezone));
		//현재시간 얻기
		int yearNow = cal.get(Calendar.YEAR);
		int monthNow = cal.get(Calendar.MONTH)+1;
		int dayNow = cal.get(Calendar.DATE);
		int hourNow = cal.get(Calendar.HOUR_OF_DAY);
		int minuteNow = cal.get(Calendar.MINUTE);
		int secondNow = cal.get(Calendar.SECOND);
		//게시물 시간 얻기
		String[] yyyyMmDdHhMmSs = time.split("T");
		String[] yyyyMmDd = yyyyMmDdHhMmSs[0].split("-");
		String[] hhMmSs = yyyyMmDdHhMmSs[1].substring(0, 8).split(":");
		
		int yearFeed = Integer.parseInt(yyyyMmDd[0]); 
		int monthFeed = Integer.parseInt(yyyyMmDd[1]); 
		int dayFeed = Integer.parseInt(yyyyMmDd[2]);
		
		int hourFeed = Integer.parseInt(hhMmSs[0]); 
		int minuteFeed = Integer.parseInt(hhMmSs[1]); 
		int secondFeed = Integer.parseInt(hhMmSs[2]);
		
		String result;
		
		// Posts from an earlier year, or from an earlier month of this year, show as
		// year.month.day without zero padding; the rest get a relative label.
		if(yearFeed<yearNow || (yearFeed==yearNow && monthFeed < monthNow)){
			result = yearFeed+"."+monthFeed+"."+dayFeed;
		}else{
			// Seconds since the post, counted from day of month, hour, minute and second only,
			// since the branch above took out older months. Example: now at day 5 10:00:00 is
			// 468000, a post at day 4 22:30:00 is 426600, so elapsed is 41400 and the label is
			// 41400/3600 = 11 hours ago.
			int elapsed = (dayNow*24*60*60+hourNow*60*60+minuteNow*60+secondNow)-(dayFeed*24*60*60+hourFeed*60*60+minuteFeed*60+secondFeed);
			
			// The Korean locale gets Korean suffixes with no plural forms; every other locale gets
			// English with singular or plural hour and day.
			if(appState.locale.equals(Locale.KOREA)){
				if(elapsed < 60){
					result = elapsed+"초 전";
				}else if(elapsed < 3600){
					result = (elapsed/60)+"분 전";
				}else if(elapsed < 86400){
					result = (elapsed/3600)+"시간 전";
				}else{
					result = (elapsed/86400)+"일 전";
				}
			}else{
				if(elapsed < 60){
					result = elapsed+" sec ago";
				}else if(elapsed < 3600){
					result = (elapsed/60)+" min ago";
				}else if(elapsed < 86400){
					// Plural only above one, so 3600 to 7199 seconds read as 1 hour ago.
					if((elapsed/3600)>1){
						result = (elapsed/3600)+" hours ago";
					}else{
						result = (elapsed/3600)+" hour ago";
					}
				}else{
					if((elapsed/86400)>1){
						result = (elapsed/86400)+" days ago";
					}else{
						result = (elapsed/86400)+" day ago";
					}
				}
			}
			
				
		}
		
		return result;		
	}
	
	/**
	 * Returns true when any like entry's "id" equals userId; a malformed entry throws to
	 * the caller, which then sets likedByMe to false.
	 */
	private boolean hasLikeFrom(JSONArray likes, String userId)
			throws JSONException {
		boolean result = false;
		int length = likes.length();
		for(int i=0; i < length; i++) {
			if(userId.equals(likes.getJSONObject(i).getString("id")))
			{
				 result = true;
				 break;
			}
		}
		return result;
	}

	/**
	 * Fills every field from the JSON and is called from both the constructor and refresh.
	 * fromName and message must be assigned before the picture block, which reads both.
	 */
	private void parse(JSONObject inputData) {
		try {
			JSONObject from = inputData.getJSONObject("from");
			this.fromId = from.getString("id");
			this.fromName = from.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
			this.fromId = "";
			this.fromName = "";
		}
		
		try {
			this.createdTime = inputData.getString("created_time");
			// The catch takes any Exception, not only JSONException, so a timestamp that
			// formatTime cannot split or parse also ends as an empty string.
			this.createdTime = formatTime(createdTime);		
		} catch (Exception e) {
			e.printStackTrace();
			this.createdTime = "";
		}
		
		try {
			this.type = inputData.getString("type");
		} catch (JSONException e) {
			e.printStackTrace();
			this.type = "";
		}
		
		try {
			this.source = inputData.getString("source");
		} catch (JSONException e) {
			e.printStackTrace();
			this.source = "";
		}
		
		try {
			this.link = inputData.getString("link");
		} catch (JSONException e) {
			e.printStackTrace();
			this.link = "";
		}
		
		try {
			this.message = inputData.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
			this.message = "";
		}
		
		try {
			this.id = inputData.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
			this.id = "";
		}
		
		try {
			this.description = inputData.getString("description");
		} catch (JSONException e) {
			e.printStackTrace();
			this.description = "";
		}
		
		try {
			// The comment total comes from comments.summary.total_count; a post without a summary
			// counts 0.
			this.commentCount = inputData.getJSONObject("comments").getJSONObject("summary").getInt("total_count"); // optional
		} catch (JSONException e) {
			e.printStackTrace();
			this.commentCount = 0;
		}
		
		try {
			// Searches the like list for the current user's id from AppState; a missing likes
			// object or data array leaves likedByMe false.
			this.likedByMe = hasLikeFrom(inputData.getJSONObject("likes").getJSONArray("data"), appState.facebookUserId);
		} catch (JSONException e) {
			e.printStackTrace();
			this.likedByMe = false;
		}
		
		try {
			// Only a missing comments object or data array reaches this catch; bad single entries
			// are skipped inside hasCommentFrom.
			this.commentedByMe = hasCommentFrom(inputData.getJSONObject("comments").getJSONArray("data"), appState.facebookUserId);
		} catch (JSONException e) {
			e.printStackTrace();
			this.commentedByMe = false;
		}
		
		try {
			this.likeCount = inputData.getJSONObject("likes").getJSONObject("summary").getInt("total_count"); // optional
		} catch (JSONException e) {
			e.printStackTrace();
			this.likeCount = 0;
		}
		
		try {
			this.pictureUrl = inputData.getString("full_picture"); // optional
			
			// The rewrite applies only when the author name equals a fixed value and the URL holds
			// both a percent-encoded slash and a percent-encoded question mark, which mark an
			// embedded file path.
			if(fromName.equals("Speanity") && pictureUrl.contains("%2F") && pictureUrl.contains("%3F")){
				boolean willChange = true;
				// The URL is kept when the message contains any of the first three category lists'
				// names in square brackets. break leaves only the inner loop, but willChange stays
				// false once cleared.
				for(int i=0; i<3; i++){
					for(int j=0; j<appState.categories[i].length; j++){
						if(message.contains("["+appState.categories[i][j]+"]")){
							willChange = false;
							break;
						}
					}
				}
				if(willChange){
					// The file name lies between the last encoded slash, skipped by adding its
					// three characters, and the first encoded question mark; for a tail like
					// %2Fabc.jpg%3Fx it is abc.jpg.
					int start = pictureUrl.lastIndexOf("%2F")+3;
					int end = pictureUrl.indexOf("%3F");
					
					// If the question mark comes before the last slash, the URL stays as it was.
					// Only png or jpg names are placed under the fixed image host.
					if(start<end){
						String fileName = pictureUrl.substring(start, end);
						if (fileName.contains("png") || fileName.contains("jpg"))
							pictureUrl = "http://sphotos-e.ak.fbcdn.net/hphotos-ak-snc6/"+fileName;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			this.pictureUrl = "";
		}
		Logger.log("contentsImgUrl " + this.pictureUrl);
		
		try {
			// The author avatar comes from from.picture.data.url, a separate lookup from the from
			// block above.
			this.authorPictureUrl = inputData.getJSONObject("from").getJSONObject("picture").getJSONObject("data").getString("url"); // optional
		} catch (JSONException e) {
			e.printStackTrace();
			this.authorPictureUrl = "";
		}
	}

	/**
	 * Unlike hasLikeFrom, each entry has its own try, so an entry without from or id is logged and
	 * skipped and the search goes on; an empty array gives false.
	 */
	private boolean hasCommentFrom(JSONArray commentData, String userId) {
		boolean result = false;
		
		int length = commentData.length();
		for(int i=0; i < length; i++) {
			try {
				if(userId.equals( commentData.getJSONObject(i).getJSONObject("from").getString("id") ))
				{
					 result = true;
					 break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public String getFromId() {
		return fromId;
	}

	/**
	 * Overwrites every parsed field with values from the new JSON; shortMessage and tag keep the
	 * values from construction.
	 */
	public void refresh(JSONObject inputData) {
		parse(inputData);
	}
	

	public String getFromName() {
		return fromName;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public String getType() {
		return type;
	}

	public String getSource() {
		return source;
	}

	public String getLink() {
		return link;
	}

	public String getMessage() {
		return message;
	}

	public String getId() {
		return id;
	}

	public String getAuthorPictureUrl() {
		return authorPictureUrl;
	}

	public String getDescription() {
		return description;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public int getCommentCount() {
		return commentCount;
	}
	
	public int getLikeCount() {
		return likeCount;
	}

	public boolean isLikedByMe() {
		return likedByMe;
	}
	
	public boolean isCommentedByMe() {
		return commentedByMe;
	}
}
