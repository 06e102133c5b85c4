/*
 * Holds one process-wide set of mutable fields that other classes share: user and session ids,
 * preferences, screen size, the current dialogs and fragment, and lists of content categories. One
 * instance is built when the class loads and is returned by getInstance. The constructor is
 * public, so any other instance gets its own copy of the defaults from the initializer block and
 * shares nothing with the one from getInstance. Callers read and write the fields directly, with
 * no locking.
 */
package com.cynetix.speanity150102.net;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;

import com.facebook.Session;
import com.cynetix.speanity150102.GraphRequest;
import com.cynetix.speanity150102.LevelSelectDialog;
import com.cynetix.speanity150102.StudyActivity;
import com.cynetix.speanity150102.TalkDialog;
import com.cynetix.speanity150102.WriteFragment;

import java.util.Locale;

public class AppState {
/**
 * Created when the class loads, so getInstance never returns null.
 */
private static AppState instance = new AppState();
	
	public AppState() { }

	public static AppState getInstance() {
		return instance;
	}

	/**
	 * Set in the initializer block to three groups of titles, with 3, 7 and 9 entries at indices
	 * 0, 1 and 2.
	 */
	public String[][] categories;
	public boolean koreanLocale;
	
	public final String facebookAppId;
	
	public final String facebookPageId;
	
	public StudyActivity studyActivity;
	
	public SharedPreferences preferences;
	public SharedPreferences.Editor preferencesEditor;
	
	public String userId;
	public String selectedUserId;	
	public GraphRequest graphRequest;
	
	public LevelSelectDialog levelSelectDialog;
	public TalkDialog talkDialog;
	public WriteFragment writeFragment;
	
	public Handler cropHandler;
	public String googleEmail;
	public String friendListUserId;
	
	public boolean isPhone;	
	
	public Session facebookSession;
	public boolean pageLiked;
	
	public String talkUserId;
	public String talkUserPicture, talkUserName;
	
	public boolean playVideoOnLoad;
	
	public Dialog progressDialog;
	
	public String facebookUserId;
	
	public String croppedImagePath;
	
	public String videoPath;
	
	public boolean contentsTabShown;

	public Locale locale;

	public int screenWidth, screenHeight;

	public String practiceDate;

	public String today;
	
	{
		// The initializer block runs before the constructor body on every construction. It is the
		// only place the two final ids are assigned, which is how they satisfy the
		// definite-assignment rule.
		categories = new String[3][];
		categories[0] = new String[] { "American Words and Their Stories", "World Issues", "English in a Minute" };
		categories[1] = new String[] { "World", "America", "History", "Science and Technology", "Entertainment", "Business and Economy", "News Words" };
		categories[2] = new String[] { "USA News", "Africa News", "Asia News", "Mideast News", "Europe News", "Science & Tech News", "Health", "Arts & Entertainment", "Economy" };
		koreanLocale = false;
		facebookAppId = "YOUR_FACEBOOK_APP_ID";
		facebookPageId = "YOUR_FACEBOOK_PAGE_ID";
		// "0" means no signed-in user; OnlineClient skips its online/offline calls while userId
		// equals "0".
		userId = "0";

		googleEmail = null;
		friendListUserId = null;
		
		screenWidth = 0;
		screenHeight = 0;
		
		talkUserId = "";
		talkUserPicture = "";
		talkUserName = "";
		
		playVideoOnLoad = false;
		
		facebookUserId = null;
		
		contentsTabShown = true;

		videoPath = "";
	}
}
