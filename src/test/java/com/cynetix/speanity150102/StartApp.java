package com.cynetix.speanity150102;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: launches StudyActivity as the launcher does, against the replacement server,
 * prints the texts the screen shows and saves it to target/start.png. Run with
 * mvn -B test -Dtest=StartApp [-Dlogin=0|1|2] (the saved login type; 0 shows the login choice).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// The property is absent when run without -Dlogin, which gives 0 and so the login choice;
		// a value that is not a number also gives 0.
		int loginType = Integer.getInteger("login", 0);
		StudyActivity activity = Harness.launch(loginType);
		// with a saved login the first screen is the day's lesson; without one, the login choice
		Harness.waitUntil("the first screen", () -> loginType == 0
				? activity.loginFragment != null && activity.loginFragment.isVisible()
				: activity.findViewById(R.id.splash_img).getVisibility() == View.GONE
						&& Harness.server().log.toString().contains("practice.php"));
		Harness.waitUntil("the lesson", () -> loginType == 0 || !Harness.texts().isEmpty());
		System.out.println("Screen texts: " + Harness.texts());

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, so the screen must be laid out first; a zero
		// width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// A new ARGB_8888 bitmap is transparent, so white is painted under the screen first.
		canvas.drawColor(Color.WHITE);
		screen.draw(canvas);
		// Dialogs and other windows have their own roots; each is drawn over the screen at its
		// place. The decor view is skipped because it is already drawn.
		for (View root : Harness.roots()) {
			if (root == screen)
				continue;
			int[] at = new int[2];
			root.getLocationOnScreen(at);
			// Save and restore keep one root's translation from shifting the next.
			canvas.save();
			canvas.translate(at[0], at[1]);
			root.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/start.png");
	}
}
