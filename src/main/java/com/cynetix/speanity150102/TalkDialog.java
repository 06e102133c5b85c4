/*
 * Builds the chat window in code on a 720-unit design scaled to the screen width: a title bar, the
 * message list and an input row. Both the first read in onCreateDialog and each send go through
 * requestTalk to talkHandler. talkHandler rebuilds items, adding a date row whenever the day
 * changes, and scrolls to the end. TalkAdapter gets two ImageLoaders, one for profile pictures and
 * one for talk pictures, plus this dialog. The lifecycle methods pause, flush and close those
 * loaders' caches and release the audio player.
 */
package com.cynetix.speanity150102;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetix.speanity150102.adapter.TalkAdapter;
import com.cynetix.speanity150102.adapter.TalkItem;
import com.cynetix.speanity150102.bitmap.ImageCacheParams;
import com.cynetix.speanity150102.bitmap.ImageLoader;
import com.cynetix.speanity150102.net.AppState;
import com.cynetix.speanity150102.net.HttpRequest;
import com.cynetix.speanity150102.net.Tracer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One-to-one chat with the user set in AppState.talkUserId and talkUserName.
 * talking.php with "friendId" returns the conversation; adding "contents" also sends a text.
 * Both replies are the whole conversation as a JSON array, oldest first.
 */
public class TalkDialog extends DialogFragment {

	/**
	 * Shared singleton that supplies the own userId, the partner's talkUserId and talkUserName,
	 * and screenWidth for scale.
	 */
	AppState appState = AppState.getInstance();

	/**
	 * Backing list of TalkAdapter. It holds date-label rows and message rows in display order.
	 */
	ArrayList items = new ArrayList();
	TalkAdapter talkAdapter;
	private ListView talkListView;
	private EditText messageEdit;

	private ImageLoader profileLoader;
	private ImageLoader imageLoader;
	/**
	 * At most one player exists at a time; playAudio releases the previous one before creating the
	 * next.
	 */
	private MediaPlayer player;

	/**
	 * A single HttpRequest is reused for every call, so requestTalk waits until it is idle before
	 * reconfiguring it.
	 */
	private HttpRequest httpRequest = new HttpRequest();

	/**
	 * Scratch field reused while building the views; each child gets a new LayoutParams assigned
	 * here just before it is used.
	 */
	private LayoutParams layoutParams;

	private Handler talkHandler = new Handler() {
		public void handleMessage(Message msg) {
			// When result is false, the list is left as it was and nothing is shown to the user.
			boolean result = msg.getData().getBoolean("result");
			if (result) {
				String data = msg.getData().getString("data");
				Tracer.trace(data);

				// The reply is the whole conversation, so the list is rebuilt instead of appended
				// to.
				items.clear();
				try {
					JSONArray arr = new JSONArray(data);

					// Starting from an empty string makes sure a date row comes before the first
					// message.
					String lastDay = "";
					for (int i = 0; i < arr.length(); i++) {
						JSONObject tmp = arr.getJSONObject(i);

						String userId = tmp.getString("user_id");
						String date = tmp.getString("date");

						// A date label row before the first message of each day
						String day = date.split(" ")[0];
						// Example: dates "d1 10:00", "d1 11:00", "d2 09:00" give a label, a
						// message, a message, then a label and a message, because only the text
						// before the first space is compared.
						if (!day.equals(lastDay)) {
							// A label row is not own, has empty ids and text, carries the full
							// date, and has type -1 and duration 0.
							items.add(new TalkItem(false, "", "", "", date, "", -1, 0));
							lastDay = day;
						}

						// Own messages are recognised by comparing user_id with appState.userId.
						items.add(new TalkItem(userId.equals(appState.userId), userId, tmp.getString("user_name"),
								tmp.getString("user_img"), date, tmp.getString("contents"), tmp.getInt("type"), tmp.getInt("duration")));
					}
				} catch (JSONException e) {
					// A malformed entry stops parsing. The rows built before it are kept and still
					// shown.
					e.printStackTrace();
				}

				talkAdapter.notifyDataSetChanged();
				talkListView.setSelection(items.size() - 1);
			}
		}
	};

	/**
	 * Maps a length from the 720-unit design to pixels with truncating integer division. For
	 * example, on a 1080 px screen scale(94) = 1080*94/720 = 141.
	 */
	private int scale(int v) {
		return (appState.screenWidth * v) / 720;
	}

	// contents == null only reads the conversation
	private void requestTalk(String contents) {
		// wait until the previous request has finished
		while (httpRequest.isRunning());

		httpRequest.setUrl("http://app-server.example/app/talk/", "new/", "talking.php?tr=200");
		// Parameters are cleared first because the HttpRequest is shared between calls.
		httpRequest.clearParams();
		httpRequest.addParam("myId", appState.userId);
		httpRequest.addParam("key", "YOUR_API_KEY");
		httpRequest.addParam("friendId", appState.talkUserId);
		if (contents != null) httpRequest.addParam("contents", contents);
		httpRequest.requestString("utf-8", "POST", talkHandler);
	}

	private void initImageLoaders() {
		// Each loader is created only once, so a re-created dialog reuses it. Profile pictures are
		// sized to 100 design units and talk pictures to the full 720, each in its own named cache
		// with a 0.1 memory share.
		if (profileLoader == null) {
			ImageCacheParams cacheParams = new ImageCacheParams(getActivity(), "user_profile_img");
			cacheParams.setMemCacheSizePercent(0.1f);
			profileLoader = new ImageLoader(getActivity(), scale(100), scale(100));
			profileLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
			profileLoader.setImageFadeIn(false);
		}
		if (imageLoader == null) {
			ImageCacheParams cacheParams = new ImageCacheParams(getActivity(), "talk_img");
			cacheParams.setMemCacheSizePercent(0.1f);
			imageLoader = new ImageLoader(getActivity(), scale(720), scale(720));
			imageLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
			imageLoader.setImageFadeIn(false);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_CustomProgressTheme);

		initImageLoaders();

		LinearLayout mainLayout = new LinearLayout(getActivity());
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(0xFFF2F2F2);
		// The dialog is fixed at 720 x 1200 design units.
		dialog.setContentView(mainLayout, new LayoutParams(scale(720), scale(1200)));

		// title: partner's name and a close button
		layoutParams = new LayoutParams(scale(720), scale(94));
		LinearLayout titleLayout = new LinearLayout(getActivity());
		titleLayout.setLayoutParams(layoutParams);
		titleLayout.setBackgroundResource(R.drawable.notice_toptitle_bg);
		titleLayout.setPadding(scale(20), 0, scale(20), 0);
		titleLayout.setGravity(Gravity.CENTER_VERTICAL);
		mainLayout.addView(titleLayout);

		layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		TextView titleText = new TextView(getActivity());
		titleText.setLayoutParams(layoutParams);
		titleText.setGravity(Gravity.CENTER);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(32));
		titleText.setText(appState.talkUserName);
		titleLayout.addView(titleText);

		layoutParams = new LayoutParams(scale(54), scale(54));
		Button closeButton = new Button(getActivity());
		closeButton.setLayoutParams(layoutParams);
		closeButton.setBackgroundResource(R.drawable.btn_friend_list_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		titleLayout.addView(closeButton);

		// messages
		layoutParams = new LayoutParams(scale(720), 0, 1.0f);
		// With height 0 and weight 1, the list takes whatever height the title bar and input row
		// leave.
		talkListView = new ListView(getActivity());
		talkListView.setLayoutParams(layoutParams);
		talkListView.setCacheColorHint(Color.TRANSPARENT);
		talkListView.setDividerHeight(0);
		talkListView.setSelector(new PaintDrawable(Color.TRANSPARENT));
		mainLayout.addView(talkListView);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Cleared before the adapter is built so the list starts empty until the first reply fills
		// it.
		items.clear();
		talkAdapter = new TalkAdapter(getActivity(), R.layout.model_talk, items, inflater, profileLoader, imageLoader, this, appState.screenWidth);
		talkListView.setAdapter(talkAdapter);

		// text input and send button
		layoutParams = new LayoutParams(scale(720), LayoutParams.WRAP_CONTENT);
		LinearLayout inputLayout = new LinearLayout(getActivity());
		inputLayout.setLayoutParams(layoutParams);
		inputLayout.setGravity(Gravity.CENTER_VERTICAL);
		mainLayout.addView(inputLayout);

		layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		messageEdit = new EditText(getActivity());
		messageEdit.setLayoutParams(layoutParams);
		messageEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(24));
		inputLayout.addView(messageEdit);

		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Button sendButton = new Button(getActivity());
		sendButton.setLayoutParams(layoutParams);
		sendButton.setText("Send");
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = messageEdit.getText().toString();
				// Empty text is not sent. The field is cleared at once, and the new message
				// appears when the returned conversation reaches talkHandler.
				if (text.length() > 0) {
					messageEdit.setText("");
					requestTalk(text);
					StudyActivity.logEvent(StudyActivity.talkTalkingPage, "send");
				}
			}
		});
		inputLayout.addView(sendButton);

		StudyActivity.logEvent(StudyActivity.talkTalkingPage, "talk");
		// Initial read of the conversation, without a contents parameter.
		requestTalk(null);

		return dialog;
	}

	// A voice message's content is its audio URL
	public void playAudio(String content) {
		// Releasing the old player stops a message still playing before the next one starts.
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		try {
			player.setDataSource(content);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mediaplayer) {
					mediaplayer.start();
				}
			});
			// prepareAsync returns at once and playback begins in onPrepared. A bad source or
			// state error is only logged.
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Shows a talk picture large on layout/image; a tap closes it.
	public void showImage(String url) {
		final Dialog imageDialog = new Dialog(getActivity(), R.style.Theme_CustomProgressTheme);
		imageDialog.setContentView(R.layout.image);

		ImageView image = (ImageView) imageDialog.findViewById(R.id.ImageView);
		// Needs imageLoader, which exists only after initImageLoaders has run in onCreateDialog.
		imageLoader.loadImage(url, image);
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageDialog.dismiss();
			}
		});
		imageDialog.show();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Both loaders are paused and flushed when the dialog leaves the foreground; onResume
		// undoes only the pause.
		if (profileLoader != null) {
			profileLoader.setPauseWork(true);
			profileLoader.flushCache();
		}
		if (imageLoader != null) {
			imageLoader.setPauseWork(true);
			imageLoader.flushCache();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (profileLoader != null) {
			profileLoader.setPauseWork(false);
		}
		if (imageLoader != null) {
			imageLoader.setPauseWork(false);
		}
	}

	// The loaders are kept (the adapter and showImage still use them); only their memory is freed.
	@Override
	public void onStop() {
		if (profileLoader != null) {
			profileLoader.closeCache();
		}
		if (imageLoader != null) {
			imageLoader.closeCache();
		}
		if (player != null) {
			player.release();
		}
		// Nulled so that playAudio starts a fresh player next time and no audio keeps playing
		// after the dialog stops.
		player = null;
		super.onStop();
	}
}
