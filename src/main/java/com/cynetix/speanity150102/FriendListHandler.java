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
		if (owner.appState.dialog.isShowing()) owner.appState.dialog.cancel();

		if (msg.getData().getBoolean("result")) {
			String resultString = msg.getData().getString("data");
			owner.friends.clear();
			try {
				JSONArray jAttrArray = new JSONArray(resultString);

				for (int i = 0; i < jAttrArray.length(); i++) {
					JSONObject jobj = jAttrArray.getJSONObject(i);
					String rowId = jobj.getString("rowid");
					String title = jobj.getString("name");
					String picture = jobj.getString("picture");

					String gender = jobj.getString("gender");
					String nation = jobj.getString("nation");
					String follow = jobj.getString("isFollow");
					String intro = jobj.getString("intro");

					boolean isOnline = jobj.getBoolean("isOnline");
					int level = jobj.getInt("level");
					int genderType = 0;
					if (gender.equals("")) genderType = -1;
					else if (gender.equals("male")) genderType = 0;
					else genderType = 1;
					
					boolean isFollow = false;
					if (follow.equals("true")) isFollow = true;
						
					owner.friends.add(new Friend(rowId, title, picture, isOnline, isFollow, intro, level, genderType, nation));
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}

			owner.friendAdapter.notifyDataSetChanged();
		}
	}
}
