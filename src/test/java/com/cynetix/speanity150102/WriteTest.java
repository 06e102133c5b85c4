/*
 * Covers posting to the community from the Expressions tab: a picture post, a recorded voice post,
 * a video post over mobile data, and a post made after the activity is recreated. Each is checked
 * against the replacement server's Store and request log and against the order of the feed.
 * openWrite reaches the write dialog through AppState.writeFragment, and recordDialog fetches the
 * RecordFragment under the child tag "dialog". answerPick acts as the gallery: it inserts a
 * MediaStore entry, copies a file from MEDIA to the entry's data path and returns RESULT_OK with
 * the entry's Uri. Every new post is expected in the store under PAGE + "_5000".
 */
package com.cynetix.speanity150102;

import static com.cynetix.speanity150102.CommunityTest.PAGE;
import static com.cynetix.speanity150102.CommunityTest.checks;
import static com.cynetix.speanity150102.CommunityTest.image;
import static com.cynetix.speanity150102.CommunityTest.scrollTo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.cynetix.speanity150102.net.AppState;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import replacement.Store;

/** Writing a post (job 4) and picking its picture or video (job 5). */
@RunWith(RobolectricTestRunner.class)
public class WriteTest {
	/**
	 * A relative path, resolved against the working directory the tests run in.
	 */
	static final Path MEDIA = Paths.get("stubs/server/media");

	@Test
	public void picturePostReachesThePageAndTheFeed() throws Exception {
		StudyActivity activity = Harness.launch(1);
		CommunityFragment community = CommunityTest.openCommunity(activity);
		WriteFragment write = openWrite(activity);
		write.messageEdit.setText("My study notes");
		write.getView().findViewById(R.id.CameraImageView).performClick();
		// Request code 1 with the images collection. The returned data path must become
		// write.picturePath.
		String picture = answerPick(activity, 1, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "notes.png",
				"post_photo_james.png");
		assertEquals(picture, write.picturePath);
		// A BitmapDrawable shows that the copied file was decoded and shown in the dialog.
		assertTrue(write.pictureView.getDrawable() instanceof BitmapDrawable);

		// the record dialog closed without a recording keeps the picture
		write.getView().findViewById(R.id.RecordImageView).performClick();
		RecordFragment record = recordDialog(write);
		record.getView().findViewById(R.id.CloseImageButton).performClick();
		// Polled because dismissal completes later; a null view means the dialog's view was torn
		// down.
		Harness.waitUntil("the record dialog closed", () -> record.getView() == null);

		write.getView().findViewById(R.id.WriteTextView).performClick();
		Harness.waitUntil("the new post in the feed", () -> checks() == 3);
		assertEquals(activity.getString(R.string.finish_write_msg), ShadowToast.getTextOfLatestToast());
		Store.Post post = Harness.server().store.posts.get(PAGE + "_5000");
		// Type, sender and message are joined so that one assertion compares all three. The
		// message is the typed text followed by two newlines.
		assertEquals("photo 100000000000001 My study notes\n\n", post.type + " " + post.from + " " + post.message);
		// The upload is looked up by the post's fullPicture key and must match the picked file
		// byte for byte.
		assertArrayEquals(Files.readAllBytes(MEDIA.resolve("post_photo_james.png")),
				Harness.server().store.uploads.get(post.fullPicture));
		// the post is registered on update.php and write.php, and heads the feed with its picture
		String log = Harness.server().log.toString();
		assertTrue(log.contains("new/update.php") && log.contains("community/write.php"));
		// The key has the form user id, a bar, then post id, as the server's write handler builds
		// it for both update.php and write.php.
		Harness.waitUntil("the post recorded as the user's", () -> Harness.server().store.writes.contains("1|" + PAGE + "_5000"));
		assertEquals(PAGE + "_5000", CommunityTest.ids(community).get(0));
		// Polled because the drawable may be set only after the item is scrolled into view.
		Harness.waitUntil("the picture shown", () -> ((ImageView) scrollTo(community, "My study notes")
				.findViewById(R.id.PictureImageView)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void voicePostIsRecordedUploadedAndSeen() throws Exception {
		StudyActivity activity = Harness.launch(1);
		CommunityFragment community = CommunityTest.openCommunity(activity);
		WriteFragment write = openWrite(activity);
		write.messageEdit.setText("Hear me read");
		write.getView().findViewById(R.id.RecordImageView).performClick();
		RecordFragment record = recordDialog(write);
		record.getView().findViewById(R.id.PlayImageButton).performClick();
		// the microphone: the recorder writes no file here
		Files.copy(MEDIA.resolve("voice_post.m4a"), Paths.get(record.recordPath));
		// Real time passes, so the take lasts at least a second before it is stopped.
		Thread.sleep(1100);
		record.getView().findViewById(R.id.PlayImageButton).performClick();
		// The dialog stays open for more than two seconds in all, so a study value of 1 proves the
		// take's length was sent and not the time the dialog was open.
		Thread.sleep(1200);
		record.getView().findViewById(R.id.SaveImageButton).performClick();
		Harness.waitUntil("record.php", () -> Harness.server().log.toString().contains("study/record.php"));
		assertEquals(R.drawable.microphone, image(write.getView(), R.id.PictureImageView));
		// the study time sent is the recorded second, not the time the dialog stayed open
		assertTrue(Harness.server().log.toString().contains("study/record.php {id=1, date="
				+ AppState.getInstance().today + ", type=1, num=1, study=1,"));

		write.getView().findViewById(R.id.WriteTextView).performClick();
		Harness.waitUntil("the new post in the feed", () -> checks() == 3);
		Store store = Harness.server().store;
		// The server names uploads with user id, type and the store's upload count plus one: user
		// 1, type 1, first upload in the store.
		String upload = "upload_1_1_1.m4a";
		assertArrayEquals(Files.readAllBytes(MEDIA.resolve("voice_post.m4a")), store.uploads.get(upload));
		// The message is the text and two newlines, then the upload's URL in brackets followed by
		// the [RECORD] marker.
		assertEquals("Hear me read\n\n[http://lesson-host.example/media/" + upload + "][RECORD]",
				store.posts.get(PAGE + "_5000").message);
		assertEquals(R.drawable.listen_voice, image(scrollTo(community, "Hear me read"), R.id.PictureImageView));
	}

	@Test
	public void pickedVideoIsAttachedAndPublished() throws Exception {
		StudyActivity activity = Harness.launch(1);
		CommunityFragment community = CommunityTest.openCommunity(activity);
		WriteFragment write = openWrite(activity);
		// a cancelled pick attaches nothing
		write.getView().findViewById(R.id.CameraImageView).performClick();
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		// Cancelling with null data must leave both picturePath and the preview empty.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertNull(write.picturePath);
		assertNull(write.pictureView.getDrawable());

		write.messageEdit.setText("Snow in my town");
		write.getView().findViewById(R.id.VideoImageView).performClick();
		// Request code 3 with the video collection.
		String video = answerPick(activity, 3, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "snow.mp4",
				"lesson_2015-01-05.mp4");
		// Joined so that one assertion checks both: the video path is set and a video pick sets no
		// picture.
		assertEquals(video + " null", write.videoPath + " " + write.picturePath);
		// a phone without Wi-Fi posts over its mobile data
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		write.getView().findViewById(R.id.WriteTextView).performClick();
		Harness.waitUntil("the new post in the feed", () -> checks() == 3);
		Store.Post post = Harness.server().store.posts.get(PAGE + "_5000");
		// For a video post, the text is in description rather than message.
		assertEquals("video Snow in my town\n\n", post.type + " " + post.description);
		assertArrayEquals(Files.readAllBytes(MEDIA.resolve("lesson_2015-01-05.mp4")),
				Harness.server().store.uploads.get(post.source));
		assertEquals(PAGE + "_5000", CommunityTest.ids(community).get(0));
	}

	/** The write dialog, shown when the system recreates the screen, still posts to the feed. */
	@Test
	public void writeDialogPostsAfterTheScreenIsRecreated() {
		StudyActivity activity = Harness.launch(1);
		CommunityTest.openCommunity(activity);
		openWrite(activity);
		activity.recreate();
		AppState appState = AppState.getInstance();
		// The old activity and fragment are destroyed, so both are read again from AppState. The
		// wait lasts until the write fragment belongs to the new activity and is resumed.
		Harness.waitUntil("the recreated write dialog", () -> appState.studyActivity != activity
				&& appState.writeFragment.getActivity() == appState.studyActivity && appState.writeFragment.isResumed());
		WriteFragment write = appState.writeFragment;
		write.messageEdit.setText("Still here");
		write.getView().findViewById(R.id.WriteTextView).performClick();
		// The recreated write dialog's parent is the community fragment, whose feed must gain the
		// new post.
		Harness.waitUntil("the new post in the feed", () -> CommunityTest.ids((CommunityFragment) write.getParentFragment()).contains(PAGE + "_5000"));
	}

	/** Opens the Expressions tab and its write dialog. */
	static WriteFragment openWrite(StudyActivity activity) {
		activity.findViewById(R.id.TopTextView1).performClick();
		// Waits for the tab to load before its write button is clicked.
		Harness.waitUntil("the Expressions tab", () -> checks() == 2);
		activity.findViewById(R.id.WriteImageButton).performClick();
		AppState appState = AppState.getInstance();
		// Waits for resume so the fragment's views exist before callers use them.
		Harness.waitUntil("the write dialog", () -> appState.writeFragment != null && appState.writeFragment.isResumed());
		return appState.writeFragment;
	}

	static RecordFragment recordDialog(WriteFragment write) {
		// Checked for resume as well, so getView is not null when the caller clicks the dialog's
		// buttons.
		Harness.waitUntil("the record dialog", () -> write.getChildFragmentManager().findFragmentByTag("dialog") != null
				&& write.getChildFragmentManager().findFragmentByTag("dialog").isResumed());
		return (RecordFragment) write.getChildFragmentManager().findFragmentByTag("dialog");
	}

	/**
	 * Answers the app's pick request as the gallery does: a media entry holding a copy of the
	 * served file. Returns the entry's file path.
	 */
	static String answerPick(StudyActivity activity, int request, Uri collection, String name, String media)
			throws Exception {
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		// Action and request code are compared as one string, for example ACTION_PICK followed by
		// 1 for a picture.
		assertEquals(Intent.ACTION_PICK + " " + request, pick.intent.getAction() + " " + pick.requestCode);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		Uri uri = activity.getContentResolver().insert(collection, values);
		String path;
		// The file path is read back from the DATA column of the inserted entry.
		try (Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
				null, null, null)) {
			cursor.moveToFirst();
			path = cursor.getString(0);
		}
		// Files.copy needs the parent folder to exist; without it the copy throws
		// NoSuchFileException.
		new File(path).getParentFile().mkdirs();
		Files.copy(MEDIA.resolve(media), Paths.get(path));
		// The result carries the entry's Uri, which the app resolves to the same path that is
		// returned.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		return path;
	}
}
