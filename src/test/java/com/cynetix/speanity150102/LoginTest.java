package com.cynetix.speanity150102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynetix.speanity150102.net.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void savedFacebookLoginOpensTheSessionAndLogsInWithItsId() {
		StudyActivity activity = Harness.launch(1);
		AppState appState = AppState.getInstance();
		Harness.waitUntil("the server login", () -> !"0".equals(appState.userId));

		assertEquals("100000000000001", appState.pendingResult);
		assertEquals("1", appState.userId);
		assertTrue(Harness.server().log.toString().contains("https://server.example/api/main/login.php"));
		// the first session login offers the level choice, one row per category of level 1
		Harness.waitUntil("the level choice", () -> Harness.shows("World Issues"));
		assertTrue(Harness.shows("American Words and Their Stories"));
	}
}
