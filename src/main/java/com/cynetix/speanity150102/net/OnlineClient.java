/*
 * Makes simple GET calls through the shared AppState. It marks the current user online or offline
 * on a fixed server and fetches one Facebook Graph post with the session's access token. Both go
 * through readUrl with a 3000 ms connect timeout, and it returns the response text or null.
 */
package com.cynetix.speanity150102.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class OnlineClient {
	
	private AppState state;
	
	public OnlineClient() {
		state = AppState.getInstance();
	}

	public String goOnline() {
		// No request is made for the "0" user id, and null is returned.
		if (state.userId.equals("0")) return null;
		return fetchUrl("http://server.example/app/speanity/new/online.php?user_id=" + state.userId + "&online=1");
	}

	String fetchUrl(String urlString) {		
		return readUrl(urlString, 3000);
	}

	/**
	 * Joins the response lines with their line breaks removed, so three lines "a", "b", "c" come
	 * back as "abc". A 200 response with an empty body gives an empty string; any other status or
	 * any exception gives null.
	 */
	String readUrl(String urlString, int timeout) {
		String result = new String();
		
		URL url = null;
		HttpURLConnection con = null;
		try {
			url = new URL(urlString); 
			con = (HttpURLConnection) url.openConnection();
			if (con != null) {
				con.setConnectTimeout(timeout);
				con.setUseCaches(false);
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
					while (true) {
						String line = reader.readLine();
						if (line == null) break;
						result += line;
					}
					reader.close();
					con.disconnect();
				} else {
					result = null;
				}				
			} else {
				result = null;
			}
		} catch (Exception e) {
			result = null;
		} finally {
			if (con != null) con.disconnect();
		}
		return result;
	}

	public String goOffline() {
		if (state.userId.equals("0")) return null;
		return fetchUrl("http://server.example/app/speanity/new/online.php?user_id=" + state.userId + "&online=0");
	}

	/**
	 * state.facebookSession must be set before calling this, because its access token is read
	 * while the URL is built.
	 */
	public String fetchFacebookPost(String postId) {
		return fetchUrl("https://graph.facebook.com/"+postId+
				"?fields="+
				"name,message,description,link,type,source,"+
				"from.fields(name,picture.type(normal)),"+
				"full_picture,"+
				"comments.limit(1).summary(true),"+
				"likes.summary(true)&access_token="+state.facebookSession.getAccessToken());
	}
}
