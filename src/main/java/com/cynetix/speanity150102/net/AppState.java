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
private static AppState instance = new AppState();
	
	public AppState() { }

	public static AppState getInstance() {
		return instance;
	}

	public String[][] categories;
	public boolean debugMode;
	
	public final String facebookAppId;
	
	public final String FB_ID;
	
	public StudyActivity studyActivity;
	
	public SharedPreferences preferences;
	public SharedPreferences.Editor preferencesEditor;
	
	public String userId;
	public String userName;	
	public GraphRequest dataHolder;
	
	public LevelSelectDialog mainScreen;
	public TalkDialog playerController;
	public WriteFragment viewController;
	
	public Handler handler;
	public String pendingUrl;
	public String pendingData;
	
	public boolean hasNetwork;	
	
	public Session facebookSession;
	public boolean isLoggedIn;
	
	public String lastMessage;
	public String lastTitle, lastSubtitle;
	
	public boolean isBusy;
	
	public Dialog dialog;
	
	public String pendingResult;
	
	public String currentTag;
	
	public String lastError;
	
	public boolean soundEnabled;

	public Locale locale;

	public int currentIndex, lastIndex;

	public String selectedCategory;

	public String selectedTopic;
	
	{
		categories = new String[3][];
		categories[0] = new String[] { "American Words and Their Stories", "World Issues", "English in a Minute" };
		categories[1] = new String[] { "World", "America", "History", "Science and Technology", "Entertainment", "Business and Economy", "News Words" };
		categories[2] = new String[] { "USA News", "Africa News", "Asia News", "Mideast News", "Europe News", "Science & Tech News", "Health", "Arts & Entertainment", "Economy" };
		debugMode = false;
		facebookAppId = "YOUR_FACEBOOK_APP_ID";
		FB_ID = "YOUR_FACEBOOK_PAGE_ID";
		userId = "0";

		pendingUrl = null;
		pendingData = null;
		
		currentIndex = 0;
		lastIndex = 0;
		
		lastMessage = "";
		lastTitle = "";
		lastSubtitle = "";
		
		isBusy = false;
		
		pendingResult = null;
		
		soundEnabled = true;

		lastError = "";
	}
}
