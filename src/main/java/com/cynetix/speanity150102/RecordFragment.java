/*
 * Records microphone audio into a single file under the app's external downloads directory and
 * hands the result to a parent handler when the dialog goes away. The record button toggles
 * between startRecording and stopRecording. While recording, a Timer ticks every 100 ms and posts
 * through sendAction to ActionHandler, which advances the seek bar and time text. Save stops
 * recording and sets saveRequested before dismissing, and onDestroyView always stops the recorder
 * and timer, then sends Path (the file or null), Time and RecordTime to resultHandler.
 */
package com.cynetix.speanity150102;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class RecordFragment extends DialogFragment {
	private ImageButton recordButton;
	/**
	 * Wall-clock milliseconds when the current recorder was created; it is sent as Time and is 0
	 * until a recording starts.
	 */
	private long startTime;
	private Handler resultHandler;
	private MediaRecorder recorder;
	/**
	 * Length of the last take in whole seconds.
	 */
	private int recordSeconds;
	public Handler actionHandler;
	Timer progressTimer;
	/**
	 * Counted up by the timer in 100 ms steps rather than read from the clock.
	 */
	int elapsedMillis;
	String recordPath;
	/**
	 * The seek bar starts at one twentieth of its maximum; e.g. a max of 60000 gives 3000.
	 */
	int progressOffset;
	SeekBar seekBar;
	TextView timeText;
	/**
	 * Set only by the save button; it decides whether onDestroyView sends the path or null.
	 */
	boolean saveRequested;
	/**
	 * Read from the RequestType argument; the switches on it have only a default branch.
	 */
	int requestType;

	/**
	 * For the system, which makes the dialog again with no arguments when it restores the
	 * activity; the result then goes to the restored fragment that showed it.
	 */
	public RecordFragment() {
		this(null);
	}

	public RecordFragment(Handler resultHandler) {
		this.recordSeconds = 0;
		this.actionHandler = new ActionHandler();
		this.resultHandler = resultHandler;
	}

	/**
	 * E.g. 75500 ms gives 75 seconds, shown as "01:15".
	 */
	private String formatTime(int millis) {
		int totalSeconds = millis / 1000;
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		String minutesText;
		if(minutes < 10) {
			minutesText = "0" + minutes;
		} else {
			minutesText = "" + minutes;
		}

		StringBuilder builder = (new StringBuilder(String.valueOf(minutesText))).append(":");
		String secondsText;
		if(seconds < 10) {
			secondsText = "0" + seconds;
		} else {
			secondsText = "" + seconds;
		}

		return builder.append(secondsText).toString();
	}

	private void setupButtons(View view) {
		ImageButton record = (ImageButton)view.findViewById(R.id.PlayImageButton);
		record.setOnClickListener(new RecordClickListener());
		this.recordButton = record;
		((ImageButton)view.findViewById(R.id.SaveImageButton)).setOnClickListener(new SaveClickListener());
		ImageButton close = (ImageButton)view.findViewById(R.id.CloseImageButton);
		close.setOnClickListener(new CloseClickListener());
		this.setupTouchFeedback(close);
	}

	private void setupTouchFeedback(ImageButton button) {
		button.setOnTouchListener(new PressFeedbackListener());
	}

	/**
	 * Lets the Timer thread hand ticks to actionHandler, so the views are updated on the handler's
	 * thread.
	 */
	final void sendAction(int type, int value) {
		Message message = this.actionHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putInt("ActionKeyType", type);
		data.putInt("ActionKeyValue", value);
		message.setData(data);
		this.actionHandler.sendMessage(message);
	}

	/**
	 * The format and timer are set only when a new recorder is created. AAC in MPEG-4 is
	 * used from SDK 10 on, and AMR-NB in 3GPP before that. A failed start, e.g. with the microphone
	 * busy, is told to the user and releases the recorder and its timer.
	 */
	final void startRecording(String path) {
		try {
			if(this.recorder == null) {
				this.recorder = new MediaRecorder();
				this.recorder.reset();
				this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
					this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				} else {
					this.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				}

				this.startTime = System.currentTimeMillis();
				this.startTimer();
			}

			// Every take is written to recordPath, so a new take replaces the previous file.
			this.recorder.setOutputFile(path);
			this.recorder.prepare();
			this.recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			if(this.recorder != null) {
				this.recorder.release();
				this.recorder = null;
			}
			this.stopTimer();
			Toast.makeText(this.getActivity(), R.string.record_fail, Toast.LENGTH_SHORT).show();
		}

	}

	private void initSeekBar() {
		this.progressOffset = this.seekBar.getMax() / 20;
		this.seekBar.setProgress(this.progressOffset);
		this.timeText.setText(this.formatTime(0));
	}

	/**
	 * Makes sure the RecordWrite directory exists and returns the fixed file DS_MyVoice inside it,
	 * with no extension.
	 */
	private String createRecordPath() {
		File externalFilesDir = this.getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File dir = new File(externalFilesDir + "/RecordWrite");
		dir.mkdirs();
		return new StringBuilder(String.valueOf(dir.getPath())).append("/").append("DS_MyVoice").toString();
	}

	/**
	 * Returns true only when a recorder existed; it is released even if stop throws.
	 */
	final boolean stopRecording() {
		boolean stopped;
		if(this.recorder != null) {
			try {
				this.recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace(); // stopped before any sound was written: the take is empty
			}
			this.recorder.release();
			this.recorder = null;
			// E.g. a take started 4200 ms ago gives 4.
			this.recordSeconds = (int)(System.currentTimeMillis() - this.startTime) / 1000;
			this.stopTimer();
			stopped = true;
		} else {
			stopped = false;
		}

		return stopped;
	}

	/**
	 * Only one timer runs at a time; its first tick fires at once and sends 100, and after one
	 * second the value is 1000.
	 */
	private void startTimer() {
		if(this.progressTimer == null) {
			this.elapsedMillis = 0;
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					if (progressTimer != null) {
						// The null check skips ticks that run after stopTimer has cleared the
						// field.
						int elapsed = elapsedMillis + 100;
						elapsedMillis = elapsed;
						sendAction(0, elapsed);
					}

				}
			};
			Timer timer = new Timer();
			timer.schedule(task, 0L, 100L);
			this.progressTimer = timer;
		}

	}

	/**
	 * Setting the field to null also makes ActionHandler ignore ticks already queued.
	 */
	private void stopTimer() {
		if(this.progressTimer != null) {
			this.progressTimer.cancel();
			this.progressTimer = null;
		}

	}

	/**
	 * resultHandler must be set, either from the constructor or from the lookup in onCreateView.
	 */
	public void sendResult(String path) {
		Message message = this.resultHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("Path", path);
		data.putLong("Time", this.startTime);
		data.putInt("RecordTime", this.recordSeconds);
		message.setData(data);
		this.resultHandler.sendMessage(message);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// All recorder state is reset per view, and the fragment registers itself as
		// activeRecorder on the host, which must be a StudyActivity.
		View view = inflater.inflate(R.layout.record, container, false);
		// Only WriteFragment and ProfileFragment parents are handled; any other parent fails the
		// cast.
		if(this.resultHandler == null) {
			this.resultHandler = this.getParentFragment() instanceof WriteFragment
					? ((WriteFragment)this.getParentFragment()).recordPathHandler
					: ((ProfileFragment)this.getParentFragment()).uploadHandler;
		}
		((StudyActivity) getActivity()).activeRecorder = this;
		this.recorder = null;
		this.progressTimer = null;
		this.saveRequested = false;
		this.startTime = 0L;
		this.recordPath = this.createRecordPath();
		this.seekBar = (SeekBar)view.findViewById(R.id.PlaySeekBar);
		this.timeText = (TextView)view.findViewById(R.id.TimeTextView);
		((TextView)view.findViewById(R.id.TotalTimeTextView)).setText(this.formatTime(this.seekBar.getMax()));
		// The seek bar maximum is read as milliseconds for the total time label, and initSeekBar
		// needs seekBar and timeText assigned first.
		this.initSeekBar();
		this.setupButtons(view);
		Bundle arguments = this.getArguments();
		if(arguments != null) {
			this.requestType = arguments.getInt("RequestType");
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		// Stopping first fixes recordSeconds before sendResult; closing or any other dismissal
		// sends a null path.
		super.onDestroyView();
		this.stopRecording();
		this.stopTimer();
		if(this.saveRequested) {
			this.sendResult(this.recordPath);
		} else {
			this.sendResult(null);
		}

	}

	class SaveClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Stops, then flags the save before dismissing, so that onDestroyView sends the path.
			RecordFragment.this.stopRecording();
			RecordFragment.this.saveRequested = true;
			switch(RecordFragment.this.requestType) {
			default:
				RecordFragment.this.dismiss();
				return;
			}
		}
	}

	class CloseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			RecordFragment.this.dismiss();
		}
	}

	class PressFeedbackListener implements View.OnTouchListener {

		/**
		 * Down shows the pressed ring; up and cancel clear it. Returning
		 * false lets the click still fire.
		 */
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				((ImageButton)view).setImageResource(R.drawable.press_circle);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				((ImageButton)view).setImageBitmap(null);
				break;
			default:
				break;
			}
			return false;
		}
	}

	class RecordClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// A true result means a take just ended; otherwise a new take starts, and the stop
			// icon is shown only if the recorder survived startRecording.
			if(RecordFragment.this.stopRecording()) {
				view.setBackgroundResource(R.drawable.record_1_selector);
			} else {
				RecordFragment.this.startRecording(RecordFragment.this.recordPath);
				if(RecordFragment.this.recorder != null) {
					view.setBackgroundResource(R.drawable.stop_2_selector);
				}
				switch(RecordFragment.this.requestType) {
				default:
					break;
				}
			}

		}
	}

	class ActionHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch(data.getInt("ActionKeyType")) {
			case 0:
				// Progress is offset plus elapsed, e.g. 3000 + 1000 = 4000.
				if(RecordFragment.this.progressTimer != null) {
					int elapsed = data.getInt("ActionKeyValue");
					RecordFragment.this.seekBar.setProgress(RecordFragment.this.progressOffset + elapsed);
					RecordFragment.this.timeText.setText(RecordFragment.this.formatTime(elapsed));
				}
				break;
			default:
				break;
			}
		}
	}
}
