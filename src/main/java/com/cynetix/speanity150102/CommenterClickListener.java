/*
 * Opens a commenter's profile from a comment row. Unless the id is the app's own Facebook page, it
 * stores the id as the selected user, closes the comments dialog and switches StudyActivity to tab
 * 1.
 */
package com.cynetix.speanity150102;

import android.view.View;

 class CommenterClickListener implements View.OnClickListener {
        final PostItemView adapter;
        private final String userId;
		CommenterClickListener(PostItemView adapter, String userId)
        {
			this.adapter = adapter;
			this.userId = userId;
		}
		@Override
		public void onClick(View v) {
			if(userId.equals(adapter.fragment.appState.facebookPageId) == false)
			{
	            adapter.fragment.appState.selectedUserId = userId;
	            // The comments close, so the profile opened beneath them is seen.
	            adapter.fragment.dismiss();
	            ((StudyActivity)adapter.fragment.getActivity()).setTab(1);
			}
        }
    }
