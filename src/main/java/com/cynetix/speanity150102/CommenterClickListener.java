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
			if(userId.equals(adapter.profile.appState.FB_ID) == false)
			{
	            adapter.profile.appState.userName = userId;
	            // The comments close, so the profile opened beneath them is seen.
	            adapter.profile.dismiss();
	            ((StudyActivity)adapter.profile.getActivity()).setTab(1);
			}
        }
    }
