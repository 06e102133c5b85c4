/*
 * Handles the friend-list reply: on success it replaces the owner's friends with entries parsed
 * from a JSON array and refreshes the adapter; on failure the list is left as is.
 */
package com.cynetix.speanity150102;

import android.os.Handler;
import android.os.Message;

import com.cynetix.speanity150102.adapter.Friend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FriendListHandler extends Handler {
	final FriendListDialog owner;

	FriendListHandler(FriendListDialog owner_) {
		owner = owner_;
	}

	@Override
	public void handleMessage(Message msg)  {
		// Cancels the progress dialog shown by a follow request, whether or not the request
		// succeeded.
		if (owner.appState.progressDialog.isShowing()) owner.appState.progressDialog.cancel();

		if (msg.getData().getBoolean("result")) {
			String resultString = msg.getData().getString("data");
			// Cleared before parsing, so a malformed entry leaves only the friends parsed before
			// it.
			owner.friends.clear();
			try {
				JSONArray friendArray = new JSONArray(resultString);

				for (int i = 0; i < friendArray.length(); i++) {
					JSONObject friendJson = friendArray.getJSONObject(i);
					String rowId = friendJson.getString("rowid");
					String name = friendJson.getString("name");
					String picture = friendJson.getString("picture");

					String gender = friendJson.getString("gender");
					String nation = friendJson.getString("nation");
					String follow = friendJson.getString("isFollow");
					String intro = friendJson.getString("intro");

					boolean isOnline = friendJson.getBoolean("isOnline");
					int level = friendJson.getInt("level");
					// Empty gender becomes -1, male 0 and any other value 1.
					int genderType = 0;
					if (gender.equals("")) genderType = -1;
					else if (gender.equals("male")) genderType = 0;
					else genderType = 1;
					
					boolean isFollow = false;
					// Only the exact string true counts as following.
					if (follow.equals("true")) isFollow = true;
						
					owner.friends.add(new Friend(rowId, name, picture, isOnline, isFollow, intro, level, genderType, nation));
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}

			owner.friendAdapter.notifyDataSetChanged();
		}
	}
}
