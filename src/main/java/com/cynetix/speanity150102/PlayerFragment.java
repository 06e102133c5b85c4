/*
 * Plays one audio path in a dialog with play/pause, stop and close buttons and a seek bar.
 * Playback starts at two removes from onCreateView. requestPlayback posts action 1 after a short
 * sleep, and the handler's playAfterDelay calls startPlayback on another thread after a second
 * sleep. A Timer posts the position every 100 ms to the handler, which updates the bar and time.
 * The bar keeps a margin of one twentieth of the duration at each end, held in offset.
 */
package com.cynetix.speanity150102;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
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

import java.util.Timer;
import java.util.TimerTask;

public class PlayerFragment extends DialogFragment {

	MediaPlayer player;
	Timer progressTimer;
	TextView currentTimeView;
	private TextView totalTimeView;
	SeekBar seekBar;
	View loadingLayout;
	
	String path;

	/**
	 * Margin in milliseconds kept before and after the track on the seek bar. It is set once the
	 * duration is known and stays zero until then.
	 */
	int offset;

	/**
	 * ActionKeyType 0 updates the progress display, 1 starts delayed playback, 2 sets up the
	 * seek bar once the duration is known, and 3 tells of a failed start and closes the dialog.
	 */
	public Handler handler = new Handler() {
		
		@Override
		public void handleMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
	
			switch (bundle.getInt("ActionKeyType")) {
	
			case 0:
	
				// progressTimer is null once playback stopped or paused, so messages already
				// queued change nothing.
				if (progressTimer != null) { // make sure player is still valid
	
					// Set a position
	
					int nProgress = bundle.getInt("ActionKeyValue"); // in
																		// milisec
	
					seekBar.setProgress(nProgress + offset);
	
					// The text shows the real position while the bar adds the offset. E.g.
					// position 3000 with offset 10000 puts the bar at 13000 and shows "00:03".
					currentTimeView.setText(formatTime(nProgress)); // format "00:00"
	
					// The first tick hides the loading overlay.
					loadingLayout.setVisibility(View.GONE);
				}
				break;
	
			case 1: 
				playAfterDelay();
				break;
				
			case 2:
	
				if (player != null) { // the dialog may have been closed before the duration came
	
					int total = player.getDuration();
	
					initSeekBar(total);
				}
				break;

			case 3: // the source could not be played
				if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.play_fail, Toast.LENGTH_SHORT).show();
					dismiss();
				}
			}
		}
	};

	/**
	 * For a 200000 ms track, offset is 10000 and the bar runs from 0 to 220000, starting at 10000.
	 * The total shown is 200000, as "03:20".
	 */
	private void initSeekBar(int total) {

		offset = total / 20;
		
		total = total + 2 * offset; // Add 2 more offset length when seeking the end 

		seekBar.setMax(total);
		seekBar.setProgress(offset);
		currentTimeView.setText(formatTime(0));
		totalTimeView.setText(formatTime(total - 2 * offset));
	}

	/**
	 * Both stop and close release the player before dismissing.
	 */
	private void bindControls(View rootView) {

		// Bind the events
		// Stop button handler
		ImageButton btnStop = (ImageButton) rootView.findViewById(R.id.StopImageButton);
		btnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				releasePlayer();
				dismiss();
			}
		});
		
		// Play/Pause button handler
		ImageButton btnPlay = (ImageButton) rootView.findViewById(R.id.PlayImageButton);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// pauseIfPlaying returns true only when it paused. Otherwise startPlayback starts
				// or resumes, since it reuses an existing player.
				if (pauseIfPlaying()) {
					v.setBackgroundResource(R.drawable.play_5_selector);
				} else {
					startPlayback(path);
					v.setBackgroundResource(R.drawable.pause_5_selector);
				}
			}
		});
		
		
		// Close button handler
		ImageButton btnClose = (ImageButton) rootView.findViewById(R.id.CloseImageButton);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				releasePlayer();
				dismiss();
			}
		});
		
		bindTouchFeedback(btnClose);
		
		// The empty listener makes the loading overlay take taps, so controls beneath it can't be
		// used while loading.
		rootView.findViewById(R.id.LoadingProgressBarLayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { }
		});
		
		
		// Moving seekbar handler
		SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.PlaySeekBar);
		seekBar.
		setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean touched) {

				if (touched)	// User controls the seekbar by touching it.
				{
					// Limit seekbar in correct range
					if (progress < offset)
						seekBar.setProgress(offset);

					// Keeps a drag within offset to max minus offset, e.g. 10000 to 210000 with
					// max 220000. The setProgress calls here are not from the user, so the
					// listener calls they trigger fail the touched check.
					if (progress > seekBar.getMax() - offset)
						seekBar.setProgress(seekBar.getMax() - offset);

					// With no player yet, only the bar moves.
					if (player != null) {

						// The limited progress is used, so a drag into a margin seeks to the start
						// or the end.
						int new_progress = seekBar.getProgress() - offset;
						// Move the marker to a new position
						player.seekTo(new_progress);
						// Display a new time
						currentTimeView.setText(formatTime(new_progress));
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
	
	/**
	 * Shows a press ring while the close button is held and clears it on release or cancel.
	 * Returning false lets the click listener still get the tap.
	 */
	private void bindTouchFeedback(final ImageButton btn) {
    	btn.
    	setOnTouchListener(
    		new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
			        switch (event.getAction())
			        {
			            case MotionEvent.ACTION_DOWN:
			            	((ImageButton)v).setImageResource(R.drawable.press_circle);
			            	break;

			            case MotionEvent.ACTION_CANCEL:
			            case MotionEvent.ACTION_UP:
			            	((ImageButton)v).setImageBitmap(null);
			            	break;
			        }
			        return false;
				}
    		});
    }
	
	/**
	 * The first call creates and synchronously prepares a player, then starts it and the timer.
	 * Later calls only restart the existing player, so path matters only on the first call. On
	 * failure, a player not yet stored is released and action 3 closes the dialog.
	 */
	private void startPlayback(final String path) {
		MediaPlayer mediaPlayer = null;
		try {
			if (player == null) {

				mediaPlayer = new MediaPlayer();
				mediaPlayer.reset();
				mediaPlayer.setDataSource(path);

				mediaPlayer.prepare();
				mediaPlayer.setOnPreparedListener(
						new MediaPlayer.OnPreparedListener()
						{
							public void onPrepared(MediaPlayer mediaplayer) {
								if (loadingLayout.getVisibility() == View.VISIBLE) {
									loadingLayout.setVisibility(View.GONE);
									startPlayback(PlayerFragment.this.path);
								}
							}
						}
						);

				mediaPlayer.setOnCompletionListener(
						new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mediaplayer) {
								releasePlayer();
								dismiss();
							}
						});

				// Stored only after setup succeeds, so a failure leaves player null.
				player = mediaPlayer;

				// The handler reads the duration and sets up the seek bar once the player is
				// stored.
				postAction(2, 0);

			}

			player.start();

			startTimer();

		} catch (Exception e) {
			e.printStackTrace();
			if (mediaPlayer != null && mediaPlayer != player)
				mediaPlayer.release();
			postAction(3, 0);
		}
	}

	/**
	 * Gives whole minutes and seconds, each padded to two digits, e.g. 75500 gives "01:15".
	 * Minutes aren't capped, so 6000000 gives "100:00".
	 */
	final String formatTime(int miliSec) {
		int sec = miliSec / 1000;
		int min = 0;

		min = sec / 60;
		sec = sec % 60;

		return ((min < 10 ? "0" + min : min + "") + ":" + (sec < 10 ? "0" + sec
				: sec + ""));
	}

	/**
	 * Posting to the handler runs its UI work on the handler's thread, whichever thread calls
	 * this.
	 */
	final void postAction(int type, int value) {
		
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("ActionKeyType", type);
		bundle.putInt("ActionKeyValue", value);
		msg.setData(bundle);
		handler.sendMessage(msg);

	}

	/**
	 * Stops the timer first, so no tick sends a position after the pause.
	 */
	final boolean pauseIfPlaying() {
		boolean isPlaying = false;

		if (player != null && player.isPlaying()) {
			
			stopTimer();
			player.pause();

			isPlaying = true;
		}

		return isPlaying;
	}

	/**
	 * Stops the timer before releasing, so no tick asks a released player for its position; a tick
	 * already running finishes first, as both hold the fragment's lock.
	 */
	final synchronized void releasePlayer() {
		if (player != null) {
			stopTimer();
			if (player.isPlaying()) {
				player.stop();
			}
			player.setOnCompletionListener(null);
			player.release();
			player = null;
		}
	}

	/**
	 * Ticks start at once and repeat every 100 ms. A second call while a timer exists does
	 * nothing, so only one runs.
	 */
	private void startTimer() {
		if (progressTimer == null) {
			TimerTask task = new TimerTask() {

				public void run() {

					// Holds the lock releasePlayer uses and checks progressTimer again, so a tick
					// after releasePlayer's stopTimer does nothing.
					synchronized (PlayerFragment.this) {
						if (progressTimer != null) {
							int nProgress = player.getCurrentPosition();

							postAction(0, nProgress);
						}
					}
				}
			};

			Timer timer = new Timer();
			timer.schedule(task, 0, 100);

			progressTimer = timer;
		}
	}

	private void stopTimer() {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
	}
    
	
	/**
	 * Waits 50 ms on a new thread, then hands the start to the handler as action 1.
	 */
	public void requestPlayback()
	{	
		new Thread (new Runnable() { 
		    public void run() {
		    	
	    		try {
	    			Thread.sleep(50);
	    			
					Message msg = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putInt("ActionKeyType", 1);
					msg.setData(bundle);
					handler.sendMessage(msg);
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    		}

		    } 
		  }).start();
	}
	
	/**
	 * Waits a further 50 ms, then starts playback on this new thread, so prepare blocks it rather
	 * than the handler's thread.
	 */
	public void playAfterDelay()
	{	
		new Thread (new Runnable() { 
		    public void run() {
		    	
	    		try {
	    			Thread.sleep(50);
	    			startPlayback(path);
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    		}

		    } 
		  }).start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Set a transparent background for a dialog
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.play, container, false);
        ((StudyActivity) getActivity()).activePlayer = this;

        // Clears state left by a previous view, so playback starts fresh.
        player = null;
        progressTimer = null;
    	
        seekBar = (SeekBar) rootView.findViewById(R.id.PlaySeekBar);
		currentTimeView = (TextView) rootView.findViewById(R.id.TimeTextView);
		totalTimeView = (TextView) rootView.findViewById(R.id.TotalTimeTextView);
		loadingLayout = rootView.findViewById(R.id.LoadingProgressBarLayout);

		// Get parameters
		Bundle param = getArguments();

		// Playback is requested before path is read. This works because the start comes back
		// through a posted message, handled only after this method returns, by which time path is
		// set.
		if (param != null) {
        	requestPlayback();

			path = param.getString("Path");
		}

		bindControls(rootView);
        
        // Return the view you created
        return rootView;
    }

	/**
	 * Leaving the view stops and releases the player, so sound ends with the dialog.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// The view is destroyed.
		releasePlayer();
	}
}
