/*
 * Reloads the owner's friend list on any follow reply, successful or not.
 */
package com.cynetix.speanity150102;

import android.os.Handler;
import android.os.Message;

class RefreshHandler extends Handler {
	final FriendListDialog owner;

	RefreshHandler(FriendListDialog owner_) {
		owner = owner_;
	}
	
	@Override
	public void handleMessage(Message msg)  {
		owner.loadFriendList();
	}
}
