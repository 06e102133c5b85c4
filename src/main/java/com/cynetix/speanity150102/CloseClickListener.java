/*
 * Click listener that closes its owning friend-list dialog by dismissing it when tapped.
 */
package com.cynetix.speanity150102;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final FriendListDialog owner;

	CloseClickListener(FriendListDialog owner_) {
		owner = owner_;
	}

	@Override
	public void onClick (View view)  {
		owner.dismiss();
	}	
}
