package com.cynetix.speanity150102;

import android.view.View;

 class PostItemView$1 implements View.OnClickListener {
        final PostItemView itemView;
        private final String userId;
		PostItemView$1(PostItemView itemView, String userId)
        {
			this.itemView = itemView;
			this.userId = userId;
		}
		@Override
		public void onClick(View v) {
			if(userId.equals(itemView.profile.appState.FB_ID) == false)
			{
	            itemView.profile.appState.userName = userId;
	            // The comments close, so the profile opened beneath them is seen.
	            itemView.profile.dismiss();
	            ((StudyActivity)itemView.profile.getActivity()).setTab(1);
			}
        }
    }
