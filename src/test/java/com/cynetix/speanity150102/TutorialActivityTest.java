package com.cynetix.speanity150102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
	@Test
	public void showsTheGivenPictureAndClosesOnTap() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class);
		intent.putExtra("ImageId", R.drawable.speanity_tutorial_e);
		ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class, intent).setup();
		TutorialActivity activity = controller.get();

		ImageView image = (ImageView) activity.findViewById(R.id.MainImageView);
		assertEquals(R.drawable.speanity_tutorial_e, shadowOf(image.getDrawable()).getCreatedFromResId());

		activity.findViewById(R.id.BgLayout).performClick();
		assertTrue(activity.isFinishing());
	}
}
