/*
 * Runs one daily speaking-practice screen. It fetches the lesson as JSON and shows either a video
 * or an image gallery with downloaded audio. The user records takes over the lesson, and a strip
 * of three numbered stickers lists the day's takes; one of them can be tapped or dragged to mark
 * it as best. Network replies, timer ticks and delayed work all arrive on Handler instances, and
 * background threads change views only through uiHandler, using postAction with numeric action
 * codes. Playback state is split between mediaPlayer (lesson audio and takes), videoView (video
 * lessons) and recorder, and new takes go to nextRecordPath, which refreshStickers sets from the
 * file count. onCreateView must run first, because layoutViews and bindViews fill the view fields
 * that every other method reads.
 */
package com.cynetix.speanity150102;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cynetix.speanity150102.net.AppState;
import com.cynetix.speanity150102.net.HttpRequest;
import com.cynetix.speanity150102.net.Logger;
import com.cynetix.speanity150102.net.Tracer;

public class PracticeFragment extends Fragment
{
	//Init state
	View rootView;
	private boolean ready;
	/**
	 * Milliseconds of padding added at each end of the seek bar, set by setupSeekBar to a fortieth
	 * of the duration; the bar progress minus this value is the play position.
	 */
	int progressOffset;
	/**
	 * -1 turns off the auto-hide of the pause icon; from 0 the progress ticks count it up, and
	 * uiHandler hides the icon again after 52 ticks.
	 */
	int loadingCounter;
	/**
	 * Non-null while the 25 ms position poller runs; uiHandler drops position messages that arrive
	 * after it is cleared.
	 */
	Timer progressTimer;
	/**
	 * Last nonzero sticker size and parking scroll, reused by resetStickerScroll when views report
	 * 0 before layout.
	 */
	private int lastWidth;
	private int lastHeight;
	private int lastMargin;
	/**
	 * Vertical toast position, 30% of screen height.
	 */
	int toastOffset;
	private int panelOffset;
	private int seekOffset;
	/**
	 * Height of the main background minus the sticker strip; touch y on the highlight layer is
	 * shifted by it and clamped to it.
	 */
	int stickerBottomOffset;
	/**
	 * Lets onResume skip the lesson fetch on the first resume.
	 */
	private boolean firstResume;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7, so slot 0 is never shown.
	 */
	private String[] weekNames;
	
	/**
	 * Zero-based page of the sticker strip; page p shows take numbers 3p+1 to 3p+3.
	 */
	int pageIndex;
	/**
	 * Calendar.DAY_OF_WEEK of the lesson date; the values 1 and 7 (Sunday, Saturday) lift the
	 * minimum take length in isShortRecording.
	 */
	private int weekday;
	/**
	 * One-based number of the take marked best; 0 when there is none.
	 */
	private int bestIndex;
	/**
	 * Number of entries in today's Record folder, recounted by refreshStickers.
	 */
	int recordCount;
	private int savedIndex;
	
	private Timer pendingTimer;
	boolean repeatAll;
	
	//Media
	MediaPlayer mediaPlayer = null;
	/**
	 * Non-null only while a take is being recorded; stopRecording releases and clears it.
	 */
	MediaRecorder recorder;
	/**
	 * Cached lesson audio file under the Play folder, chosen by createPlayFile.
	 */
	File outputFile;
	/**
	 * Path for the next take: DS_ followed by recordCount + 1.
	 */
	String nextRecordPath;
	/**
	 * Path last opened by playMedia; the play button resumes with it.
	 */
	String currentMediaPath;
	/**
	 * Set when a recorder is created; isShortRecording and stopRecording measure the take from it.
	 */
	private long recordStartTime;
	boolean forceReplay;
	
	//Progress Dialog
	Dialog progressDialog;
	
	//Play Layouts
	RelativeLayout videoLayout, galleryLayout;
	/**
	 * Movable frame that highlights the best take. Its tag holds the highlighted slot index 0 to
	 * 2, or -1 for none, and its size copies a sticker's size.
	 */
	RelativeLayout stickerBestLayout;
	TextView timeText;
	private TextView totalTimeText;
	
	private LinearLayout controlLayout;
	
	/**
	 * Parent layer that is scrolled to move the highlight; negative scroll values shift its
	 * content right and down.
	 */
	private RelativeLayout stickerBestBgLayout;
	/**
	 * Cover over the sticker strip, shown while recording so that no take can be picked; tapping
	 * it shows a toast.
	 */
	private View recordingOverlay;
	
	private LinearLayout videoPauseLayout, locationLayout;
	ViewPager galleryPager;
	SeekBar playSeekBar;
	ImageView pauseImage, playCover;
	private ImageButton playButton, stopButton, withRecordButton, rightArrowButton;
	/**
	 * The three sticker slots in display order. Each slot's text holds the take number it stands
	 * for, and the click handlers parse that number back.
	 */
	private RelativeLayout[] stickerLayouts;
	TextView[] stickerTexts;
	private ImageView[] stickerImages;
	private Button retryButton;
	
	/**
	 * Rotates the play-cover image every 10 seconds while a take is playing.
	 */
	private Timer iconTimer;
	private Timer otherTimer;
	/**
	 * Next position in iconResources, wrapping back to 0.
	 */
	int iconIndex;
	int[] iconResources;
	
	ImageButton leftArrowButton;
	/**
	 * True while a touch that began on the highlight is being dragged; a sticker click right after
	 * such a touch focuses that slot instead of playing it.
	 */
	boolean touchingBest;
	boolean dragged;
	
	//Play Containers
	String[] imageUrls;
	ImageData[] galleryImages;
	VideoView videoView;
	/**
	 * Source of the lesson video; the repeat and record actions restart it from here.
	 */
	String speakingUrl;
	
	Button closeButton;
	View loadingView;
	
	private boolean paused;
	/**
	 * Shared app settings: user id, practice date, locale, screen width and preferences.
	 */
	AppState userSettings = AppState.getInstance();
	/**
	 * One request object shared by every network call in the fragment.
	 */
	private HttpRequest requester = new HttpRequest();
	
	/**
	 * Lesson date; it names today's Record subfolder.
	 */
	private String currentDate;
	
	/**
	 * Sets only the defaults that must hold before onCreateView; that method resets the rest each
	 * time the view is created.
	 */
	public PracticeFragment() {
		ready = false;
		lastWidth = lastHeight = lastMargin = 0;
		weekday = 0;
		firstResume = true;
	}
	
	/**
	 * Sizes views as fractions of the screen in pixels. Example on a 720x1280 screen: the top bar
	 * is 89, gallery and video are 486, and the cover keeps a 1.3846 width-to-height ratio, here
	 * 672x486 because 672 fits in 720. On a narrower screen the cover takes the full width and
	 * 0.7222 of it as height instead.
	 */
	private void layoutViews(View root) {
		boolean isPhone = userSettings.isPhone;
		DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int sWidth = metrics.widthPixels;
        int sHeight = metrics.heightPixels;
        
        root.findViewById(R.id.BgLayout).getLayoutParams().width = sWidth;
        
        toastOffset = (int)(0.3f * sHeight);
        
        int topHeight = (int)(0.07f * sHeight);
        int fbgTopMargin = (int)(0.01f * sHeight);
        ((RelativeLayout.LayoutParams)root.findViewById(R.id.TopLayout).getLayoutParams()).height = topHeight;
        
        int galleryHeight = (int)(0.38f * sHeight);
        root.findViewById(R.id.GalleryLayout).getLayoutParams().height = galleryHeight;
        root.findViewById(R.id.VideoLayout).getLayoutParams().height = galleryHeight;
        
        if((int) (1.3846f * galleryHeight) > sWidth) {
        	root.findViewById(R.id.PlayCoverImageView).getLayoutParams().height = 
            		(int) (0.7222f * sWidth);
            root.findViewById(R.id.PlayCoverImageView).getLayoutParams().width = sWidth;
        }
        else {
        	root.findViewById(R.id.PlayCoverImageView).getLayoutParams().height = galleryHeight;
            root.findViewById(R.id.PlayCoverImageView).getLayoutParams().width = 
            		(int) (1.3846f * galleryHeight);
        }
        
        // Tablets double the play area and widen the arrow margins 2.5 times.
        if(!isPhone) {
        	root.findViewById(R.id.PlayLayout).getLayoutParams().height *= 2;
        	
        	RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams)root.
        			findViewById(R.id.StickerLeftArrowImageButton).getLayoutParams();
        	imgParams.leftMargin *= 2.5;
        	
        	imgParams = (RelativeLayout.LayoutParams)root.
        			findViewById(R.id.StickerRightArrowImageButton).getLayoutParams();
        	imgParams.rightMargin *= 2.5;
        }
        
        panelOffset = -(int)((topHeight + galleryHeight) * 0.4f);
        
        // The close button is square, 6% of screen height, placed at 85% of the width and 20% of
        // the height.
        int closeButtonSize = (int)(0.06f * sHeight);
        
        RelativeLayout.LayoutParams params = 
        		(RelativeLayout.LayoutParams)root.findViewById(R.id.CloseButton).getLayoutParams();
        params.width = params.height = closeButtonSize;
        params.leftMargin = (int)(0.85f * sWidth);
        params.topMargin = (int)(0.2f * sHeight);
        
        ((RelativeLayout.LayoutParams)root.findViewById(R.id.FrontBgLayout).
        		getLayoutParams()).topMargin = fbgTopMargin + topHeight;
        
        root.findViewById(R.id.PanelLayout).getLayoutParams().height = (int)(sHeight * 0.2f);
        
        // API 10 and older shrink the play area to 55%, applied after any tablet doubling.
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
        	root.findViewById(R.id.PlayLayout).getLayoutParams().height *= 0.55f;
        }
        
        // The recording banner is 12% of screen height and is moved up by half of that so it
        // straddles the edge above it; its message sits at 55% of the banner height.
        int recordingHeight = (int)(0.12f * sHeight);
        RelativeLayout.LayoutParams miniParams = (RelativeLayout.LayoutParams)root.
        		findViewById(R.id.RecordingLayout).getLayoutParams();
        miniParams.height = recordingHeight;
        miniParams.topMargin = -recordingHeight / 2;
        
        LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams)root.
        		findViewById(R.id.OnlyMsgTextView).getLayoutParams();
        textParams.topMargin = (int)(0.55f * recordingHeight);
        
        // Stop and play are 1.79 times as wide as they are tall, and the record button 3.619
        // times; a 128 px height gives widths of 229 and 463.
        int controlButtonHeight = (int)(0.1f * sHeight);
        int controlButtonWidth = (int)(1.79f * controlButtonHeight);
        root.findViewById(R.id.StopImageButton).getLayoutParams().width = controlButtonWidth;
        root.findViewById(R.id.StopImageButton).getLayoutParams().height = controlButtonHeight;
        root.findViewById(R.id.PlayImageButton).getLayoutParams().width = controlButtonWidth;
        root.findViewById(R.id.PlayImageButton).getLayoutParams().height = controlButtonHeight;
        root.findViewById(R.id.WithRecordImageButton).getLayoutParams().width = 
        		(int)(3.619f * controlButtonHeight);
        root.findViewById(R.id.WithRecordImageButton).getLayoutParams().height = controlButtonHeight;
        
        int subButtonSize = (int)(0.06f * sHeight);
        int subButtonMargin = (int)(0.02f * sHeight);
        
        params = (RelativeLayout.LayoutParams)root.findViewById(R.id.ShareImageButton).
        		getLayoutParams();
        params.width = params.height = subButtonSize;
        params.topMargin = params.leftMargin = subButtonMargin;        
        
        params = (RelativeLayout.LayoutParams)root.findViewById(R.id.RepeatImageButton).
        		getLayoutParams();
        params.width = params.height = subButtonSize;
        params.topMargin = params.rightMargin = subButtonMargin;
        
        // When the screen is less than three arrow margins wide (integer division), both arrow
        // margins are halved.
        params = (RelativeLayout.LayoutParams)root.findViewById(R.id.StickerLeftArrowImageButton).
        		getLayoutParams();
        if(sWidth / params.leftMargin < 3) {
        	params.leftMargin /= 2;
        	params = (RelativeLayout.LayoutParams)root.findViewById(R.id.StickerRightArrowImageButton).
        			getLayoutParams();
        	params.rightMargin /= 2;
        }
	}
	
	/**
	 * Centres the highlight on the touch point. Scrolling the parent by minus the target moves the
	 * child to x - width/2 and y - stickerBottomOffset - height/2. Example: with width 100 and
	 * touch x 300, scrollX is -250, so the highlight's left edge sits at 250.
	 */
	private void scrollStickerBg(int x, int y) {
		RelativeLayout.LayoutParams params = 
				(RelativeLayout.LayoutParams)stickerBestLayout.getLayoutParams();
		stickerBestBgLayout.scrollTo(-(x - params.width / 2), -(y - stickerBottomOffset - 
				params.height / 2));
	}
	
	/**
	 * Opens a MessageDialog whose choice comes back on dialogHandler with the same Request value;
	 * type 0 is the keep-or-stop prompt for a short take.
	 */
	final void showDialog(int type, int imgID, String msg, String btn1, String btn2) {
		MessageDialog dialog = new MessageDialog(dialogHandler);
		Bundle data = new Bundle();
		data.putInt("Request", type);
		data.putInt("TitleImageId", imgID);
		data.putString("Message", msg);
		data.putString("FirstButtonText", btn1);
		data.putString("SecondButtonText", btn2);
		dialog.setArguments(data);
		dialog.show(getChildFragmentManager(), "dialog");
	}
	
	/**
	 * Goes one level deep only: it deletes the direct children, then the directory. A child
	 * directory that still holds files stays, and then so does the parent.
	 */
	private void deleteRecursive(File fileOrDirectory) {
	    File[] children = fileOrDirectory.listFiles();
	    if (children != null)
	    for (File child : children) child.delete();
	    fileOrDirectory.delete();
	}
	
	// No cached practice data is kept; always yields an empty string.
	private String loadCachedJson(int type) {
		return "";
	}
	
	/**
	 * Hands an action code and an integer to uiHandler, so that timer and worker threads change
	 * views on the thread that owns them; uiHandler decodes the codes.
	 */
	final void postAction(int type, int value) {
		Message msg = uiHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("ActionKeyType", type);
		bundle.putInt("ActionKeyValue", value);
		msg.setData(bundle);
		uiHandler.sendMessage(msg);
	}
	
	/**
	 * Like postAction but with a string value; uiHandler does not read it for code 7.
	 */
	private void sendUiMessage(int type, String value) {
		Message msg = uiHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("ActionKeyType", type);
		bundle.putString("ActionKeyValue", value);
		msg.setData(bundle);
		uiHandler.sendMessage(msg);
	}
	
	// Intentionally does nothing.
	private void ignoreValue(int value) {
	}
	
	/**
	 * Looks up the controls and installs every listener. The listeners read fields such as
	 * pauseImage, playCover and loadingView, which onCreateView sets before calling this.
	 */
	private void bindViews(View root) {
		Button closeButton = (Button)root.findViewById(R.id.CloseButton);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing applies only in gallery mode: the gallery comes back and the button
				// hides.
				if(videoLayout.getVisibility() == View.GONE) {
					galleryLayout.setVisibility(View.VISIBLE);
					PracticeFragment.this.closeButton.setVisibility(View.GONE);
				}
			}
		});
		this.closeButton = closeButton;
		
		VideoView videoView = (VideoView)root.findViewById(R.id.VideoView);
		// The tag records whether a source is loaded: "stop" makes playVideo set the path, "play"
		// makes it only start playback.
		videoView.setTag("stop");
		videoView.setOnPreparedListener(new OnPreparedListener() 
        {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Fires once the source is ready. It sizes the seek bar to the duration, hides the
				// spinner that playVideo showed, and posts action 7.
				int vDuration = mp.getDuration();
				setupSeekBar(vDuration);
				
				mp.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() 
				{
			        @Override
			        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			        	// Whatever the video's own size, the view fills its parent, centred.
			        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			        			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			            params.gravity = Gravity.CENTER;
			            videoView.setLayoutParams(params);
			        }
			    });
				
				loadingView.setVisibility(View.GONE);
				StudyActivity.logEventWithValue(StudyActivity.practicePage,
						"listen_AND_record", "Play");
				sendUiMessage(7, "");
			}
			
        });
		videoView.setOnCompletionListener(new OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp) {
				// In repeat mode the lesson loops from the start. Otherwise the end of the lesson
				// also ends any take: a take under the minimum length is discarded with a toast,
				// and a longer one is kept and shown.
				if(repeatAll) {
					int timeSeek = 0 - progressOffset;
					videoView.seekTo(timeSeek);
					setTimeText(timeSeek);
					playVideo(speakingUrl);
				}
				else {
					if(recorder == null) {
						stopVideo(true);
					}
					else {
						if(isShortRecording()) {
							finishRecording(false);
							Toast.makeText(getActivity(), R.string.save_record_1, Toast.LENGTH_SHORT).show();
						}
						else {
							finishRecording(true);
							StudyActivity.logEventWithValue(StudyActivity.practicePage,
									"listen_AND_record", "stop");
						}
					}
					showPlayButton();
				}
			}
		});		
		this.videoView = videoView;
		
		LinearLayout videoPauseLayout = (LinearLayout)root.findViewById(R.id.VideoPauseLayout);
		videoPauseLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap has three outcomes. A hidden icon is first revealed, and it auto-hides
				// after about 1.3 s of progress ticks. With the icon shown, a playing video
				// pauses, and a paused one resumes.
				if(pauseImage.getVisibility() == View.GONE){
					pauseImage.setVisibility(View.VISIBLE);
					loadingCounter = 0;
				}
				else if(pauseVideo()) {
					pauseImage.setBackgroundResource(R.drawable.play_0);
					loadingCounter = -1;
					StudyActivity.logEventWithValue(StudyActivity.practicePage,
							"listen_AND_record", "pause");
				}
				else {
					playVideo(speakingUrl);
					pauseImage.setBackgroundResource(R.drawable.pause_0);
					pauseImage.setVisibility(View.GONE);
					loadingCounter = -1;
				}
			}
		});
		this.videoPauseLayout = videoPauseLayout;
		
		SeekBar playSeekBar = (SeekBar)root.findViewById(R.id.PlaySeekBar);
		playSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				// Only user drags are handled. Progress is kept inside [progressOffset, max -
				// progressOffset], and the play position is progress minus the offset. Example: a
				// duration of 60000 gives offset 1500 and max 63000, so dragging to 0 snaps to
				// 1500, which is position 0.
				if(fromUser) {
					if(progress < progressOffset) {
						seekBar.setProgress(progressOffset);
					}
					int last = seekBar.getMax() - progressOffset;
					if(progress > last) {
						seekBar.setProgress(last);
					}
					
					// A visible cover means audio (the lesson or a take) is playing through
					// mediaPlayer; otherwise the video is seeked.
					if(playCover.getVisibility() == View.VISIBLE) {
						if(mediaPlayer != null) {
							int timeSeek = seekBar.getProgress() - progressOffset;
							mediaPlayer.seekTo(timeSeek);
							setTimeText(timeSeek);
						}
					}
					else {
						int timeSeek = seekBar.getProgress() - progressOffset;
						videoView.seekTo(timeSeek);
						setTimeText(timeSeek);
					}
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		this.playSeekBar = playSeekBar;
		
		ImageButton withRecordButton = (ImageButton)root.
				findViewById(R.id.WithRecordImageButton);
		// The tag doubles as the mode flag read by isWithRecordMode: it holds this drawable id in
		// record mode and "0" while takes are being reviewed.
		withRecordButton.setTag("" + R.drawable.with_record_selector);
		withRecordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Record tap in record mode restarts the lesson from its beginning (audio in
				// gallery mode, video otherwise) and records alongside it.
				if(isWithRecordMode()) {
					if(videoLayout.getVisibility() == View.GONE) {
						releasePlayer(false);
						if(outputFile != null) {
							playMedia(outputFile.getPath());
						}
					}
					else {
						if(speakingUrl != null) {
							forceReplay = true;
							
							if(!videoView.isPlaying()) {
								playVideo(speakingUrl);
							}
							int timeSeek = 0 - progressOffset;
							videoView.seekTo(timeSeek);
							setTimeText(timeSeek);
						}
					}
					pauseImage.setBackgroundResource(R.drawable.pause_0);
					pauseImage.setVisibility(View.GONE);
					loadingCounter = -1;
					// startRecording leaves recorder null when it fails, so the recording layout
					// is shown only for a started recorder.
					startRecording(nextRecordPath);
					if(recorder != null)
						setRecordingMode(true);
					
					StudyActivity.logEventWithValue(StudyActivity.practicePage,
							"listen_AND_record", "record");
				}
			}
		});
		this.withRecordButton = withRecordButton;
		
		ImageButton stopButton = (ImageButton)root.findViewById(R.id.StopImageButton);
		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isWithRecordMode()) {
					// A take under the minimum length asks first; dialogHandler receives the
					// answer as request 0.
					if(isShortRecording()) {
						String msg = getActivity().getResources().getString(R.string.save_record);
						String btn1 = getActivity().getResources().getString(R.string.continue_record);
						String btn2 = getActivity().getResources().getString(R.string.stop_record);
						showDialog(0, R.drawable.notice_title, msg, btn1, btn2);
					}
					else {
						finishRecording(true);
						StudyActivity.logEventWithValue(StudyActivity.practicePage,
								"listen_AND_record", "stop");
					}
				}
				else {
					// Outside record mode, stop ends take playback and returns to the record
					// controls.
					releasePlayer(true);
					showRecordControls(true);
					
					StudyActivity.logEventWithValue(StudyActivity.practicePage,
							"listen_AND_record", "stop");
				}
			}
		});
		this.stopButton = stopButton;
		
		ImageButton playButton = (ImageButton)root.findViewById(R.id.PlayImageButton);
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Play toggles pause only while takes are being reviewed; playMedia resumes the
				// held player when one exists.
				if(!isWithRecordMode()) {
					if(pauseAudio()) {
						v.setBackgroundResource(R.drawable.play_1_selector);
					}
					else {
						playMedia(currentMediaPath);
						v.setBackgroundResource(R.drawable.pause_1);
					}
				}
			}
		});
		this.playButton = playButton;
		
		stickerImages = new ImageView[3];
		stickerTexts = new TextView[3];
		stickerLayouts = new RelativeLayout[3];
		
		int[] stickerImageIds = {
				R.id.Sticker1ImageView, R.id.Sticker2ImageView, R.id.Sticker3ImageView
			};
		int[] stickerTextIds = {
				R.id.Sticker1TextView, R.id.Sticker2TextView, R.id.Sticker3TextView
			};
		int[] stickerLayoutIds = {
				R.id.Sticker1Layout, R.id.Sticker2Layout,R.id.Sticker3Layout
			};
		
		for(int i = 0; i < 3; ++i) {
			ImageView iv = (ImageView)root.findViewById(stickerImageIds[i]);
			// The tag holds the slot index; the take number comes from the slot's text.
			iv.setTag("" + i);
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = Integer.parseInt(v.getTag().toString());
					
					// A click right after a drag on the highlight selects this slot and uploads it
					// as best. An ordinary click plays the take, if the slot holds one.
					if(touchingBest) {
						if(isStickerVisible()) {
							focusSticker(index, true);
						}
						touchingBest = false;
					}
					else {
						int position = Integer.parseInt(
								stickerTexts[index].getText().toString());
						// Slots past the last take show a blank sticker, and clicks on them do
						// nothing.
						if(position <= recordCount) {
							releasePlayer(false);
							showRecordControls(false);
							setRecordingMode(false);
							
							playMedia(getRecordFilePath(position));
							// Picks the ordinal suffix for the event label: st, nd and rd for 1 to
							// 3, th for the rest.
							switch(position) {
							case 1:
								StudyActivity.logEventWithValue(StudyActivity.practicePage,
										"listen_AND_record", "" + position + "st play");
								break;
							case 2:
								StudyActivity.logEventWithValue(StudyActivity.practicePage,
										"listen_AND_record", "" + position + "nd play");
								break;
							case 3:
								StudyActivity.logEventWithValue(StudyActivity.practicePage,
										"listen_AND_record", "" + position + "rd play");
								break;
							default:
								StudyActivity.logEventWithValue(StudyActivity.practicePage,
										"listen_AND_record", "" + position + "th play");
								break;
							}
							// Reports one replay for the user; playHandler logs the event on
							// success.
							requestReplay(userSettings.userId, 1);
						}
					}
				}
			});
			stickerImages[i] = iv;
			stickerTexts[i] = (TextView)root.findViewById(stickerTextIds[i]);
			stickerLayouts[i] = (RelativeLayout)root.findViewById(stickerLayoutIds[i]);
		}
		
		ImageButton leftArrowButton = (ImageButton)root.findViewById(
				R.id.StickerLeftArrowImageButton);
		leftArrowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracer.traceStep("left");
				// refreshStickers returns true when the best take falls on the new page, and the
				// highlight then moves to its slot or is shown parked; on false, refreshStickers
				// has already parked it.
				if(refreshStickers(pageIndex - 1)) {
					if(isStickerVisible()) {
						focusSticker(Integer.parseInt(stickerBestLayout.getTag().toString()), false);
					}
					else {
						stickerBestLayout.setVisibility(View.VISIBLE);
						resetStickerScroll();
					}
				}
			}
		});
		this.leftArrowButton = leftArrowButton;
		
		ImageButton rightArrowButton = (ImageButton)root.findViewById(
				R.id.StickerRightArrowImageButton);
		rightArrowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(refreshStickers(pageIndex + 1)) {
					if(isStickerVisible()) {
						focusSticker(Integer.parseInt(stickerBestLayout.getTag().toString()), false);
					}
					else {
						stickerBestLayout.setVisibility(View.VISIBLE);
						resetStickerScroll();
					}
				}
			}
		});
		this.rightArrowButton = rightArrowButton;

		stickerBestBgLayout = (RelativeLayout)root.findViewById(R.id.StickerBestBgLayout);
		stickerBestBgLayout.setVisibility((View.GONE));
		// Handles dragging of the highlight. Event y is shifted by stickerBottomOffset, so values
		// at or below it lie over the sticker strip. Releasing between the arrows snaps the
		// highlight to a slot; releasing over an arrow area puts it back.
		stickerBestBgLayout.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int)event.getX();
				int y = (int)event.getY() + stickerBottomOffset;
				
				switch(event.getAction()) {
				// A cancelled drag that ends above the strip snaps to the slot under x at strip
				// height.
				case MotionEvent.ACTION_CANCEL:
					if(touchingBest) {
						if(y < stickerBottomOffset) {
							snapToSticker(x, stickerBottomOffset);
							StudyActivity.logEventWithValue(StudyActivity.practicePage,
									"listen_AND_record", "Best");
							touchingBest = false;
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if(touchingBest) {
						scrollStickerBg(x, y);
						dragged = true;
					}
					break;
				case MotionEvent.ACTION_DOWN:
					// Only a touch that starts on the highlight begins a drag, and only then does
					// returning touchingBest consume the rest of the gesture.
					touchingBest = canDragSticker(x, y);
					break;
				case MotionEvent.ACTION_UP:
					// On release, y is raised to the strip and x is clamped to the band between
					// the arrows. Example: an arrow 40 wide with margin 20 gives start 60, and on
					// a 720-wide root end is 660; x 700 becomes 659, and the highlight returns to
					// its slot instead of snapping.
					if(touchingBest) {
						if(y < stickerBottomOffset) {
							y = stickerBottomOffset;
						}
						
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)leftArrowButton
								.getLayoutParams();
						boolean between = false;
						int start = params.width + params.leftMargin;
						int end = rootView.getWidth() - start;
						if(x < start) {
							x = start;
						}
						else if(x > end) {
							x = end - 1;
						}
						else {
							between = true;
						}

						if(between) {
							snapToSticker(x, y);
						}
						else {
							if(isStickerVisible()) {
								focusSticker(Integer.parseInt(stickerBestLayout.getTag().toString()), false);
							}
							else {
								resetStickerScroll();
							}
						}

						StudyActivity.logEventWithValue(StudyActivity.practicePage,
								"listen_AND_record", "Best");
					}
					touchingBest = false;
					break;
				}

				return touchingBest;
			}
		});
		
		ImageButton shareButton = (ImageButton)root.findViewById(R.id.ShareImageButton);
		shareButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) 
			{
				// Shares a fixed text through the system chooser.
				String text = getResources().getString(R.string.share_text);
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		    	intent.setType("text/*");
		    	intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		    	
		    	startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_title)));
		    	
		    	StudyActivity.logEventWithValue(StudyActivity.practicePage,
						"listen_AND_record", "share");
			}
		});
		
		ImageButton repeatButton = (ImageButton)root.findViewById(R.id.RepeatImageButton);
		repeatButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches between repeating the lesson and playing it once; the completion
				// listeners read repeatAll.
				if(repeatAll) {
					StudyActivity.logEventWithValue(StudyActivity.practicePage,
							"listen_AND_record", "repeat_one");
					v.setBackgroundResource(R.drawable.one_play_selector);
					repeatAll = false;
				}
				else {
					StudyActivity.logEventWithValue(StudyActivity.practicePage,
							"listen_AND_record", "repeat_all");
					v.setBackgroundResource(R.drawable.repeat_selector);
					repeatAll = true;
				}
			}
		});
		
		View stickerBgCover = root.findViewById(R.id.StickerBgCorverImageView);
		stickerBgCover.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), R.string.not_select_in_recording, Toast.LENGTH_SHORT).show();
			}
		});
		this.recordingOverlay = stickerBgCover;
	}
	
	/**
	 * Decides whether a touch at x grabs the highlight. The slot under x is (x - arrow width -
	 * arrow margin) / sticker width, so (260 - 60) / 100 = 2. The touch qualifies if that slot is
	 * the highlighted one, or if the highlight is parked (scrollX at or below minus the right
	 * margin) and x exceeds that margin; either way x must lie right of the left arrow. An unsized
	 * or untagged highlight never qualifies.
	 */
	final boolean canDragSticker(int x, int y) {
		boolean can = false;
		
		RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams)leftArrowButton
				.getLayoutParams();
		RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams)rightArrowButton
				.getLayoutParams();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)stickerBestLayout
				.getLayoutParams();
		
		if(params.width == 0 || params.height == 0
				|| stickerBestLayout.getTag() == null)
			return false;
		
		int centerIndex = (x - (leftParams.width + leftParams.leftMargin)) / params.width;
		int left = leftParams.leftMargin;
		int right = rightParams.rightMargin;
		if(centerIndex == Integer.parseInt(stickerBestLayout.getTag().toString())
				|| stickerBestBgLayout.getScrollX() <= -right && x > right) {
			if(x > leftParams.width + left) {
				can = true;
			}
		}
		
		return can;
	}
	
	/**
	 * Settles the highlight after a drag. Dropped on its own slot that holds a take, the take
	 * plays, and if that take is already the best the highlight is re-aligned without an upload.
	 * Dropped on its own empty slot or on any other slot, focusSticker runs with upload, which
	 * sends only a real take.
	 */
	private void snapToSticker(int x, int y) {
		RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams)leftArrowButton
				.getLayoutParams();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)stickerBestLayout
				.getLayoutParams();
		
		int centerIndex = (x - (leftParams.width + leftParams.leftMargin)) / params.width;
		int tag = Integer.parseInt(stickerBestLayout.getTag().toString());
		if(centerIndex == tag) {
			if(pageIndex * stickerLayouts.length+ centerIndex < recordCount) {
				int position = Integer.parseInt(stickerTexts[tag].getText().toString());
				if(position <= recordCount) {
					releasePlayer(false);
					showRecordControls(false);
					setRecordingMode(false);
					playMedia(getRecordFilePath(position));
				}
				if(bestIndex == pageIndex * stickerLayouts.length+ centerIndex + 1) {
					focusSticker(centerIndex, false);
				}
			}
			else {
				focusSticker(centerIndex, true);
			}
		}
		else {
			focusSticker(centerIndex, true);
		}
	}
	
	/**
	 * Returns the screen to the record-ready layout. With true it also restores the record-mode
	 * tag and image; with false the tag becomes "0", so isWithRecordMode is false even though the
	 * record button shows.
	 */
	public void showRecordControls(boolean withRecord) {
		if(withRecord) {
			withRecordButton.setBackgroundResource(R.drawable.with_record_selector);
			withRecordButton.setTag("" + R.drawable.with_record_selector);
		}
		else {
			withRecordButton.setTag("" + 0);
		}
		videoPauseLayout.setVisibility(View.VISIBLE);
		videoView.setVisibility(View.VISIBLE);
		playCover.setVisibility(View.GONE);
		stopIconTimer();
		controlLayout.setVisibility(View.GONE);
		withRecordButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Ends the current take and stops whichever lesson source was playing. With showFile, the
	 * newest take is selected: the last page is shown, the highlight is re-aligned, and the take
	 * plays in review mode. Without it, the screen returns to record mode; callers pass false
	 * after finding the take short.
	 */
	private void finishRecording(boolean showFile) {
		stopRecording();
		if(videoLayout.getVisibility() == View.GONE) {
			releasePlayer(true);
		}
		else {
			stopVideo(true);
			showPlayButton();
		}
		
		if(showFile) {
			refreshStickers(-1); //-1 means last page
			resetStickerScroll();
			if(isStickerVisible()) {
				int last = Integer.parseInt(stickerBestLayout.getTag().toString());
				focusSticker(last, false);
			}
			playMedia(getRecordFilePath(recordCount));
			showRecordControls(false);
			setRecordingMode(false);
		}
		else {
			showRecordControls(true);
		}
	}
	
	/**
	 * Builds the loading dialog once per view, with a transparent frame and a dimmed background,
	 * and no closing on outside touches; the network handlers cancel it.
	 */
	private void createProgressDialog() {
		progressDialog = new Dialog(getActivity());
		Window dialogWindow = progressDialog.getWindow();
		dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setContentView(R.layout.progress);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Installs the image pager and builds one indicator dot per image address. Each dot is 1.5% of
	 * screen height, with half that as side margins, so a 1280 px screen gives 19 px dots and 9 px
	 * margins. Saving is off, so the pager keeps no page state when it is recreated.
	 */
	private void setupGallery(View root) {
		ViewPager galleryPager = (ViewPager)root.findViewById(R.id.GalleryViewPager);
		galleryPager.setAdapter(new ImagePagerAdapter(this, getChildFragmentManager()));
		
		galleryPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				updateIndicator(page);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		galleryPager.setSaveEnabled(false);
		this.galleryPager = galleryPager;
		
		DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int sHeight = metrics.heightPixels;
		int length = imageUrls.length;
		int iSize = (int)(0.015f * sHeight);
		int margin = iSize / 2;
		LinearLayout locationLayout = (LinearLayout)root.findViewById(R.id.LocationLayout);
		locationLayout.removeAllViews();
		for(int i = 0; i < length; ++i) {
			ImageView imgView = new ImageView(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					iSize, iSize);
			params.leftMargin = margin;
			params.rightMargin = margin;
			locationLayout.addView(imgView, params);
		}
		this.locationLayout = locationLayout;
		updateIndicator(0);
	}
	
	/**
	 * Marks the dot for page as opaque and all others as translucent; a page past the last dot
	 * marks none.
	 */
	private void updateIndicator(int page) {
		LinearLayout indicator = locationLayout;
		int childCount = indicator.getChildCount();
		for(int i = 0; i < childCount; ++i) {
			if(i == page) {
				((ImageView)indicator.getChildAt(i)).setImageResource(R.drawable.white_circle);
			}
			else {
				((ImageView)indicator.getChildAt(i)).setImageResource(R.drawable.whitealpha_circle);
			}
		}
	}
	
	/**
	 * Stops audio, video and recording without resetting the seek controls, and cancels every
	 * timer; onDestroyView and uiHandler call it.
	 */
	public void releaseMedia() {
		releasePlayer(false);
		stopVideo(false);
		stopRecording();
				
		if(pendingTimer != null) {
			pendingTimer.cancel();
			pendingTimer = null;
		}
		if(otherTimer != null) {
			otherTimer.cancel();
			otherTimer = null;
		}
		stopIconTimer();
	}
	
	/**
	 * Parks the highlight at the right edge, sized like the first sticker. Views not yet laid out
	 * report 0, so the last nonzero size and offset are reused. Example: screen width 720 and an
	 * arrow right margin of 30 scroll the layer to -690.
	 */
	final void resetStickerScroll() {
		View sticker = stickerLayouts[0];
		
		RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams)rightArrowButton
				.getLayoutParams();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)stickerBestLayout
				.getLayoutParams();
		params.width = sticker.getWidth();
		params.height = sticker.getHeight();
		
		if(params.width == 0) {
			params.width = lastWidth;
		}
		else {
			lastWidth = params.width;
		}
		if(params.height == 0) {
			params.height = lastHeight;
		}
		else {
			lastHeight = params.height;
		}
		
		int rightMargin = userSettings.screenWidth - rightParams.rightMargin;
		if(rightParams.rightMargin == 0) {
			rightMargin = lastMargin;
		}
		else {
			lastMargin = rightMargin;
		}
		stickerBestBgLayout.scrollTo(-rightMargin, 0);
	}
	
	/**
	 * True when bestIndex lies in [3p + 1, 3p + 4] for page p; page 1 accepts 4 to 7.
	 */
	final boolean isStickerVisible() {
		int start = pageIndex * stickerLayouts.length+ 1;
		return bestIndex >= start && bestIndex <= start + stickerLayouts.length;
	}
	
	/**
	 * Builds <external Downloads>/Record/<currentDate>/DS_<count>, creating the folder on every
	 * call. Counts are one-based, so DS_1 is the first take.
	 */
	final String getRecordFilePath(int count){
		File externalFilesDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File file = new File(externalFilesDir + "/Record" + "/" + currentDate);
		file.mkdirs();
		return file.getPath() + "/" + "DS_" + count;
	}
	
	/**
	 * uiHandler releases all media whenever this returns a nonzero value.
	 */
	final int getProgressState() {
		return 0;
	}
	
	/**
	 * Uploads the newest take, DS_<recordCount>, as the best candidate with tag 0 and extra -1. It
	 * returns false without sending anything when no take exists.
	 */
	final boolean saveRecordFile() {
		if(recordCount > 0) {
			int count = recordCount;
			Tracer.trace("saveRecordFile3");
			// Kept until the upload succeeds; otherwise StudyActivity.savePendingUpload sends it again.
			userSettings.preferencesEditor.putString("savePath", getRecordFilePath(count))
					.putString("saveDate", currentDate).putInt("saveNum", count).commit();
			uploadRecord(userSettings.userId, currentDate, getRecordFilePath(count),
					count, 0, -1);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Clears the record folder for the given date. When ignoreDirs is given, it also clears every
	 * other date folder except that date and the listed names. With upload, every file but the one
	 * listed last is deleted, and that one is uploaded as best 0 with tag 1, so
	 * uploadResultHandler removes it and the folder after success. Without upload, the files and
	 * the folder go at once.
	 */
	private void cleanRecordFiles(boolean upload, String today, JSONArray ignoreDirs) {
		File externalFilesDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File recordDir = new File(externalFilesDir + "/Record" + "/" + today);
		// The folder is resolved canonically and must sit under Record; a date that steps outside
		// it makes the method do nothing.
		if(!isInsideDir(new File(externalFilesDir + "/Record"), recordDir))
			return;
		File[] dirFiles = recordDir.listFiles();
		
		if(dirFiles != null) {
			int length = dirFiles.length;
			for (File iFile : dirFiles) {
				if(upload) {
					--length;
					if(length == 0)
						uploadRecord(userSettings.userId, today, iFile.getPath(), 0, 1, -1);
					else
						iFile.delete();
				}
				else {
					iFile.delete();
				}
			}
		}
		
		if(!upload)
			deleteRecursive(recordDir);
		
		if(ignoreDirs != null) {
			recordDir = new File(externalFilesDir + "/Record");
			File[] files = recordDir.listFiles();
			if(files != null) {
				for(File iFile : files) {
					if(!iFile.getName().equals(today) && !containsName(
							iFile.getName(), ignoreDirs)) {
						deleteRecursive(iFile);
					}
				}
			}
		}
	}
	
	/**
	 * Downloads the lesson audio as bytes for speakingAudioHandler. The requester is shared, so
	 * each request method waits until it is idle before replacing its address and parameters.
	 */
	private void requestSpeakingAudio(String path) {
		while(requester.isRunning()){/*Wait for the previous request*/}
		requester.setUrl(path, "", "");
		requester.clearParams();
		requester.requestBytes("utf-8", "GET", speakingAudioHandler);
	}
	
	/**
	 * Posts a replay count for the user; only the logging in playHandler depends on the reply.
	 */
	private void requestReplay(String userId, int iCount) {
		while(requester.isRunning()){/*Wait for the previous request*/}
		requester.setUrl("http://lesson-host.example/app/lessons/", "study/", "replay.php");
		requester.clearParams();
		requester.addParam("id", userId);
		requester.addParam("count", "" + iCount);
		requester.addParam("key", "YOUR_API_KEY");
		requester.requestString("utf-8", "POST", playHandler);
	}
	
	/**
	 * Reports a finished take with its length in seconds. recordHandler then uploads the newest
	 * take and merges the returned totals into the cache.
	 */
	private void requestRecord(String userId, String date, int count, long duration) {
		Tracer.traceStep("startRequestRecordstartRequestRecordstartRequestRecord111");
		while(requester.isRunning()){/*Wait for the previous request*/}
		requester.setUrl("http://lesson-host.example/app/lessons/", "study/", "record.php");
		requester.clearParams();
		requester.addParam("id", userId);
		requester.addParam("date", date);
		requester.addParam("type", "0");
		requester.addParam("num", "" + count);
		requester.addParam("study", "" + duration);
		requester.addParam("key", "YOUR_API_KEY");
		requester.requestString("utf-8", "POST", recordHandler);
	}
	
	/**
	 * Uploads a take as a file parameter, with its number sent as "best". The tag string joins
	 * num, tag, path, date and extra with commas, and uploadResultHandler splits it back in that
	 * order. Tag 1 asks the handler to delete the file after success.
	 */
	private void uploadRecord(String userId, String date, String savePath, int num,
			int tag, int extra) {
		Tracer.traceStep("startRequestRecordstartRequestRecordstartRequestRecord222");
		Tracer.trace("savePathsavePath"+savePath+" saveDAte"+date );
		while(requester.isRunning()){/*Wait for the previous request*/}
		requester.setUrl("http://lesson-host.example/app/lessons/", "study/", "uploadfile.php");
		requester.clearParams();
		requester.addParam("id", userId);
		requester.addParam("date", date);
		requester.addParam("type", "0");
		requester.addFileParam("file", savePath, true);
		requester.addParam("best", "" + num);
		requester.addParam("key", "YOUR_API_KEY");
		requester.requestStringTagged("utf-8", "POST",
				num + "," + tag + "," + savePath + "," + date + "," + extra,
				uploadResultHandler);
	}
	
	/**
	 * Writes the downloaded lesson audio to outputFile and plays it, as video or as audio
	 * depending on which lesson layout is visible.
	 */
	private void saveVideoFile(byte[] fileBuffer) {
		File file = outputFile;
		FileOutputStream fos = null;
		try {
        	fos = new FileOutputStream(file);
			fos.write(fileBuffer, 0, fileBuffer.length);
			fos.flush();
			fos.close();
			
			if(videoLayout.getVisibility() == View.VISIBLE)
				playVideo(file.getPath());
			else
				playMedia(file.getPath());
			
			// Keep at most 30 cached files by deleting the oldest one.
			File externalFilesDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			File playDir = new File(externalFilesDir + "/Play");
			File[] dirFiles = playDir.listFiles();
			if(dirFiles != null && dirFiles.length > 30) {
				int minIndex = 0;
				// -1 means no time has been seen yet, so the first readable file seeds the
				// minimum; each call removes at most one file.
				long oldValue = -1;
				int index = 0;
				for (File iFile : dirFiles) {
					if(iFile != null) {
						long lastValue = iFile.lastModified();
						if(lastValue < oldValue || oldValue == -1) {
							oldValue = lastValue;
							minIndex = index;
						}
					}
					++index;
				}
				
				dirFiles[minIndex].delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if(fos != null)
					fos.close();
			} catch (IOException closeError) {}
		}
	}
	
	/**
	 * Opens and starts the audio player. A new player is built only when none exists; otherwise
	 * the held player resumes and path is ignored. Building prepares synchronously, sizes the seek
	 * bar and records the path. On failure, a half-built player is released and mediaPlayer stays
	 * as it was.
	 */
	private void playMedia(String path) {
		MediaPlayer player = null;
		try
		{
			if(mediaPlayer == null) {
				player = new MediaPlayer();
				player.reset();
				player.setDataSource(path);
				player.prepare();
		        player.setOnCompletionListener(new OnCompletionListener()
		        {
					@Override
					public void onCompletion(MediaPlayer mp) {						
						// When audio ends in record mode, the take finishes: the lesson player is
						// freed, and if a recording was running, the strip jumps to the last page
						// and plays the new take. Otherwise repeat mode replays, and single play
						// resets to the record controls.
						if(isWithRecordMode()) {
							releasePlayer(true);
							if(stopRecording()) {
								refreshStickers(-1);
								playMedia(getRecordFilePath(recordCount));
							}
						}
						else {
							if(repeatAll) {
								
								int timeSeek = 0 - progressOffset;
								videoView.seekTo(timeSeek);
								setTimeText(timeSeek);
								playMedia(speakingUrl);
							}
							else {
								releasePlayer(true);
								showRecordControls(true);
								showPlayButton();
							}
						}
					}
				});
		        mediaPlayer = player;
		        currentMediaPath = path;
		        
				setupSeekBar(mediaPlayer.getDuration());
			}
			mediaPlayer.start();
			startProgressTimer();
		}
		catch(Exception ex) {
			ex.printStackTrace();
			if(player != null && player != mediaPlayer)
				player.release();
		}
	}
	
	/**
	 * Sets a path only when the tag says "stop", and the spinner then stays until onPrepared.
	 * Every call starts playback, starts the position poller and hides the pause icon.
	 */
	private void playVideo(String path) {
		if(videoView.getTag().toString().equals("stop") ) {
			try {
				videoView.setVideoPath(path);
			} catch(Exception e) {
				e.printStackTrace();
				if(path != null) {
					forceReplay = true;
					videoView.setTag("play"); // the retry only starts the view, or it fails again
					playVideo(path);
					// One second later, action 3 seeks the video back to the start.
					resetSeekAfterDelay();
				}
			}
			
			videoView.setTag("play");
			loadingView.setVisibility(View.VISIBLE);
		}
		videoView.start();
		startProgressTimer();
		pauseImage.setBackgroundResource(R.drawable.pause_0);
		pauseImage.setVisibility(View.GONE);
		loadingCounter = -1;
	}
	
	/**
	 * Sleeps on a plain thread, then posts action 3 so the seek happens on the UI thread.
	 */
	private void resetSeekAfterDelay() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					postAction(3, 0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Switches the control row from record-ready to one of two layouts. With showStop it shows
	 * recording: video visible, no play button, stop widened to the record button's width. Without
	 * it, it shows take review: the cover with rotating images, play and stop of equal width. Both
	 * hide the record button and give play the pause image.
	 */
	private void setRecordingMode(boolean showStop) {		
		playButton.setBackgroundResource(R.drawable.pause_1_selector);
		if(showStop) {
			videoPauseLayout.setVisibility(View.GONE);
			videoView.setVisibility(View.VISIBLE);
			playCover.setVisibility(View.GONE);
			stopIconTimer();
			playButton.setVisibility(View.GONE);
			
			stopButton.getLayoutParams().width = withRecordButton.getLayoutParams().width;
			stopButton.setBackgroundResource(R.drawable.stop_1_selector);
		}
		else {
			videoPauseLayout.setVisibility(View.GONE);
			videoView.setVisibility(View.INVISIBLE);
			playCover.setVisibility(View.VISIBLE);
			startIconTimer();
			playButton.setVisibility(View.VISIBLE);
			
			stopButton.getLayoutParams().width = playButton.getLayoutParams().width;
			stopButton.setBackgroundResource(R.drawable.stop_4_selector);
		}
		controlLayout.setVisibility(View.VISIBLE);
		withRecordButton.setVisibility(View.GONE);
	}
	
	/**
	 * Turns milliseconds into zero-padded mm:ss, so 125000 gives 02:05. Minutes are not capped:
	 * 6000000 gives 100:00.
	 */
	final String formatTime(int value) {
		int secondTotal = value / 1000;
		int minute = secondTotal / 60;
		int second = secondTotal % 60;
		
		String minText, secondText;
		if(minute < 10)
			minText = "" + 0 + minute;
		else
			minText = "" + minute;
		if(second < 10)
			secondText = "" + 0 + second;
		else
			secondText = "" + second;
		
		return minText + ":" + secondText;
	}
	
	private void setTimeText(int timeSeek) {
		timeText.setText(formatTime(timeSeek));
	}
	
	/**
	 * Pads the seek bar at each end by a fortieth of the duration, puts the thumb at the start,
	 * and resets both time labels.
	 */
	private void setupSeekBar(int duration) {
    	progressOffset = duration / 40;
    	seekOffset = (int)(0.000005f * duration);
    	playSeekBar.setMax(duration + progressOffset * 2);
    	playSeekBar.setProgress(progressOffset);
    	timeText.setText(formatTime(0));
    	totalTimeText.setText(formatTime(duration));
	}
	
	/**
	 * Polls the position every 25 ms on a Timer thread and posts it as action 0. It reads the
	 * audio player while that plays and the video view otherwise. The null check keeps to one
	 * poller, and a tick that runs after cancelProgressTimer has cleared the field posts nothing.
	 */
	private void startProgressTimer() {
		if(progressTimer == null) {
			TimerTask task = new TimerTask(){
				@Override
				public void run() {
					Timer timer = progressTimer;
					try {
						if(timer != null) {
							int currentPosition = 0;
							if(mediaPlayer != null && mediaPlayer.isPlaying()) {
								currentPosition = mediaPlayer.getCurrentPosition();
							}
							else {
								currentPosition = videoView.getCurrentPosition();
							}
							
							postAction(0, currentPosition);
						}	 
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
			Timer timer = new Timer();
			timer.schedule(task, 0, 25);			
			progressTimer = timer;
		}
	}
	
	/**
	 * Returns true only if audio was playing; it is then paused and the poller is stopped.
	 */
	final boolean pauseAudio() {
		boolean paused = false;
		if(mediaPlayer != null && mediaPlayer.isPlaying())
		{
			cancelProgressTimer();
			mediaPlayer.pause();
			paused = true;
		}
		
		return paused;
	}
	
	/**
	 * Same contract as pauseAudio, for the video view.
	 */
	final boolean pauseVideo() {
		boolean paused = false;
		if(videoView.isPlaying())
		{
			cancelProgressTimer();
			videoView.pause();
			paused = true;
		}
		
		return paused;
	}
	
	/**
	 * Frees the audio player after detaching its completion listener, so that listener no longer
	 * fires for it. With reset, the pause icon, seek bar and time label return to the start.
	 */
	private void releasePlayer(boolean reset) {
		if(mediaPlayer != null) {
			cancelProgressTimer();
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(reset)
			resetPlayState();
	}
	
	/**
	 * Stops the video and marks it unloaded, so the next playVideo sets the path again.
	 */
	private void stopVideo(boolean reset) {
		cancelProgressTimer();
		if(videoView.isPlaying())
		{
			videoView.stopPlayback();
		}
		videoView.setTag("stop");
		if(reset)
			resetPlayState();
	}
	
	/**
	 * Starts a take at path. The recorder and start time are created only when no recorder exists;
	 * API 10 and newer record AAC in MPEG-4, older versions AMR-NB in 3GPP. On any failure it
	 * hides the overlay, frees the recorder, sets it to null, and shows a toast; callers check
	 * recorder to see the failure.
	 */
	private void startRecording(String path) {
		try
		{
			recordingOverlay.setVisibility(View.VISIBLE);
			if(recorder == null) {
				recorder = new MediaRecorder();
				recorder.reset();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
				      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				}
				else
				{
				      recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				}
				recordStartTime = System.currentTimeMillis();
			}
		    recorder.setOutputFile(path);    		
			recorder.prepare();
			recorder.start();
		}
		catch(Exception ex) {
			ex.printStackTrace();
			recordingOverlay.setVisibility(View.GONE);
			if(recorder != null) {
				recorder.release();
				recorder = null;
			}
			Toast.makeText(getActivity(), R.string.record_fail, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Ends the take if one is running and returns whether one was. A short take's file at
	 * nextRecordPath is deleted. A longer one is reported with its length in whole seconds, so
	 * 150500 ms gives 150.
	 */
	final boolean stopRecording() {
		if(recorder != null) {
			recordingOverlay.setVisibility(View.GONE);
			try {
				recorder.stop();
			}
			catch(RuntimeException ex) {
				ex.printStackTrace(); // stopped before any sound was written: the take is empty
			}
			recorder.release();
			recorder = null;
			
			if(isShortRecording()) {
				new File(nextRecordPath).delete();
			}
			else {
				long duration = (System.currentTimeMillis() - recordStartTime) / 1000;
				requestRecord(userSettings.userId, currentDate, 1, duration);
			}
			
			return true;
		}
		
		return false;
	}
	
	private void cancelProgressTimer() {
		if(progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
	}
	
	/**
	 * Cycles the cover images from the first, one every 10 s. It posts action 8 because the timer
	 * thread must not touch views.
	 */
	private void startIconTimer() {
		if(iconTimer == null) {
			iconIndex = 0;
			TimerTask task = new TimerTask(){
				@Override
				public void run() {
					postAction(8, iconResources[iconIndex]);
					iconIndex++;
					if(iconIndex >= iconResources.length)
						iconIndex = 0;
				}
			};
			iconTimer = new Timer();
			iconTimer.schedule(task, 0, 10000);
		}
	}
	private void stopIconTimer() {
		if(iconTimer != null) {
			iconTimer.cancel();
			iconTimer = null;
		}
	}

	
	final boolean isWithRecordMode() {
		return withRecordButton.getTag().toString().equals("" + R.drawable.with_record_selector);
	}
	
	/**
	 * A take counts as short when it is under 120 seconds on a weekday; on Sunday (1) or Saturday
	 * (7) no take is short. Example: 90 s with weekday 4 is short, and 90 s with weekday 1 is not.
	 */
	final boolean isShortRecording() {
		return (System.currentTimeMillis() - recordStartTime) / 1000 < 2*60
				&& weekday != 1 && weekday != 7;
	}
	
	/**
	 * Shows the play image over the video and turns off its auto-hide.
	 */
	public void showPlayButton() {
		pauseImage.setBackgroundResource(R.drawable.play_0);
		pauseImage.setVisibility(View.VISIBLE);
		loadingCounter = -1;
	}
	
	/**
	 * Returns the seek bar and time label to position 0 and sets the play image, without changing
	 * visibility.
	 */
	private void resetPlayState() {
		pauseImage.setBackgroundResource(R.drawable.play_0);
		loadingCounter = -1;
		
		playSeekBar.setProgress(progressOffset);
		timeText.setText(formatTime(0));
	}
	
	/**
	 * Recounts the takes and shows one page of three. Example: with 5 takes and page -1, last is
	 * 1, start 3, end 2, so slots 0 and 1 show playable takes 4 and 5 and slot 2 shows a blank
	 * numbered 6. Arrows hide at the first and last pages.
	 */
	final boolean refreshStickers(int page) {
		recordCount = countRecordFiles();
		nextRecordPath = getRecordFilePath(recordCount + 1);
		int stickerCount = this.stickerImages.length;
		// Pages are zero-based, and Java division truncates toward zero, so a recordCount of 0
		// still gives last page 0.
		int last = (recordCount - 1) / stickerCount;
		if(page < 0)
			page = last;
		int start = page * stickerCount;
		// end is how many takes lie at or past this page's start; slots from end onward show a
		// blank sticker but keep their numbers.
		int end = recordCount - start;
		
		for (int i = 0; i < end && i < stickerCount; i++) {
			stickerImages[i].setImageResource(R.drawable.sticker_play_selector);
			stickerTexts[i].setText("" + (i + 1 + start));
		}
		for(int i = end; i < stickerCount; ++i) {
			if(stickerImages.length > i)
				stickerImages[i].setImageResource(R.drawable.sticker_bg);
			if(stickerTexts.length > i)
				stickerTexts[i].setText("" + (i + 1 + start));
		}
		
		if(page <= 0)
			this.leftArrowButton.setVisibility(View.INVISIBLE);
		else
			this.leftArrowButton.setVisibility(View.VISIBLE);
		if(page >= last)
			this.rightArrowButton.setVisibility(View.INVISIBLE);
		else
			this.rightArrowButton.setVisibility(View.VISIBLE);

		pageIndex = page;
		
		boolean result;
		// True when the best take falls on this page; otherwise the highlight is parked.
		if(bestIndex >= start + 1 && bestIndex <= start + stickerCount + 1) {
			result = true;
		}
		else {
			resetStickerScroll();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Counts every entry in today's folder after creating it, so a fresh day counts 0.
	 */
	private int countRecordFiles() {
		File externalFilesDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File recordDir = new File(externalFilesDir + "/Record" + "/" + currentDate);
		recordDir.mkdirs();
		int length = 0;
		File[] dirFiles = recordDir.listFiles();
		if(dirFiles != null) {
			Logger.logError("file"+currentDate+"length"+dirFiles.length);
			length = dirFiles.length;
		}
		return length;
	}
	
	// Returns false when the speaking audio download was started; the dialog is closed later.
	private boolean bindPracticeData(JSONObject json) {
		// Fills the screen from the lesson JSON: notice counts, lesson media, date and weekday,
		// and the sticker strip with the stored best take. The first JSON or parse error skips the
		// rest, and the method returns what was decided so far.
		boolean cancelDialog = true;
		View root = rootView;
		showRecordControls(true);
		try {
			Tracer.trace("json"+json.toString());
			JSONObject notice = json.getJSONObject("notice");
			JSONObject content = json.getJSONObject("contents");
			JSONObject user = json.getJSONObject("user");
			
			((TextView)root.findViewById(R.id.Notice2TextView)).setText(
					"" + notice.getInt("record"));
			((TextView)root.findViewById(R.id.Notice4TextView)).setText(
					"" + notice.getInt("study") / 60);
			((TextView)root.findViewById(R.id.TitleTextView)).setText(
					getResources().getString(R.string.today_news));
			
			String speakingPath = content.getString("speaking");
			int speakingType = content.getInt("speaking_type");
			// Type 1 is a video lesson, started once on load when the settings flag asks for it;
			// any other type shows the image gallery with audio.
			if(speakingType == 1)
			{
				if(speakingPath.length() > 0) {				
					this.speakingUrl = speakingPath;					
					if(userSettings.playVideoOnLoad) {
						playVideo(speakingPath);
						userSettings.playVideoOnLoad = false;
					}
				}
				
				this.videoLayout.setVisibility(View.VISIBLE);
				this.galleryLayout.setVisibility(View.GONE);
			}
			else
			{
				String joinedUrls = content.getString("image");
				imageUrls = joinedUrls.split(",");
				if(imageUrls != null) {
					galleryImages = new ImageData[imageUrls.length];
					setupGallery(root);
				}
				
				if(speakingPath.length() > 0) {
					String date = content.getString("date");
					// createPlayFile returns true for a new or empty file, so the audio is
					// downloaded once per lesson date and later played from the cache.
					if(createPlayFile("DS_VOICE_" + date + ".mp4")){
						requestSpeakingAudio(speakingPath);
						cancelDialog = false;
					}
					else {
						playMedia(outputFile.getPath());
					}
				}
				
				this.videoLayout.setVisibility(View.GONE);
				this.galleryLayout.setVisibility(View.VISIBLE);
			}
			
			String date = content.getString("date");
			((TextView)root.findViewById(R.id.DateTextView)).setText(
					date.replace("-", "."));
			
			String[] numbers = date.split("-");
			// Calendar months are zero-based, hence the minus one; the day of week, 1 to 7, picks
			// the name and feeds isShortRecording.
			Calendar cal = Calendar.getInstance();
			cal.set(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]) - 1,
					Integer.parseInt(numbers[2]));
			((TextView)root.findViewById(R.id.WeekTextView)).setText(weekNames[cal.get(Calendar.DAY_OF_WEEK)]);
			weekday = cal.get(Calendar.DAY_OF_WEEK);
			
			JSONArray uploads = null;
			try {
				uploads = user.getJSONArray("upload");
			}
			catch(Exception e) {}
			int bestTakeIndex = -1;
			// A best of -2 deletes that date's takes, and -1 uploads the one listed last and
			// deletes the rest; both then mean no best take.
			int bestIndex = user.getInt("best");
			if(bestIndex == -2) {
				cleanRecordFiles(false, user.getString("date"), uploads);
				bestIndex = 0;
			}
			if(bestIndex == -1) {
				cleanRecordFiles(true, user.getString("date"),uploads);
				bestIndex = 0;
			}
			this.bestIndex = bestIndex;
			// Best take n sits in slot (n - 1) % 3 of its page, so take 5 is the middle slot of
			// page 1.
			bestTakeIndex = bestIndex - 1;

			refreshStickers(-1);
			resetStickerScroll();
			// The tag is cleared first, so focusSticker's fallback for empty slots parks the
			// highlight.
			stickerBestLayout.setTag("-1");
			if(isStickerVisible()) {
				focusSticker(bestTakeIndex % stickerLayouts.length, false);
			}
			
			stickerBottomOffset = rootView.findViewById(R.id.BgLayout).getHeight() - 
					rootView.findViewById(R.id.StickerBgLayout).getHeight();
			// Zero means the layout is not measured yet; action 4 recomputes it 200 ms later.
			if(stickerBottomOffset == 0) {
				scheduleHeightCheck();
			}
			
			stickerBestLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cancelDialog;
	}

	private void scheduleHeightCheck() {		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(200);
					postAction(4, 0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Points outputFile at Play/<fileName> and returns true when the file still needs downloading,
	 * that is, when it was just created or is empty. A name that resolves outside Play gives
	 * false, though outputFile is still set.
	 */
	private boolean createPlayFile(String fileName) {
		boolean created = false;
		File externalFilesDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File playDir = new File(externalFilesDir + "/Play");
		playDir.mkdirs();
		File outputFile = new File(playDir + "/" + fileName);
		try {
			if(isInsideDir(playDir, outputFile))
				created = outputFile.createNewFile() || outputFile.length() == 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		this.outputFile = outputFile;
		return created;
	}
	
	/**
	 * Writes bestIndex into the user object of the cached lesson JSON; any error is printed and
	 * the method returns.
	 */
	private void saveBest(int bestIndex) {
		try {
			String jsonString = loadCachedJson(0);
			JSONObject json = new JSONObject(jsonString);
			
			JSONObject user = json.getJSONObject("user");
			user.put("best", bestIndex);

			saveCachedJson(0, json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves the highlight onto a slot of the current page. A negative index parks it, and an index
	 * of 3 or more does nothing and returns false. If the slot holds a take, the highlight scrolls
	 * over it, the slot becomes the tag and its number becomes bestIndex, and with playRecord the
	 * take is uploaded as best. An empty slot leaves the highlight on its previous slot or parks
	 * it.
	 */
	private boolean focusSticker(int stickerIndex, boolean playRecord) {
		boolean handled = false;
		
		if(stickerIndex < 0) {
			resetStickerScroll();
		}
		else if(stickerIndex < stickerLayouts.length){
			View sticker = stickerLayouts[stickerIndex];
			int position = Integer.parseInt(
					stickerTexts[stickerIndex].getText().toString());
			
			RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams)leftArrowButton
					.getLayoutParams();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)stickerBestLayout
					.getLayoutParams();
			params.width = sticker.getWidth();
			params.height = sticker.getHeight();
			// The scroll target is the slot's left edge. Example: slot 2, stickers 100 wide, and a
			// left arrow 40 wide with margin 20 give 260.
			int movable = (stickerIndex) * sticker.getWidth() + 
					leftParams.width + leftParams.leftMargin;
			if(position <= recordCount) {
				if(stickerIndex > -1 && stickerIndex < stickerLayouts.length) {
					stickerBestBgLayout.scrollTo(-movable, 0);
					if(playRecord) {
						if(pageIndex * stickerLayouts.length+ stickerIndex < recordCount) {
							int target = Integer.parseInt(
									stickerTexts[stickerIndex].getText().toString());
							uploadRecord(userSettings.userId, currentDate,
									getRecordFilePath(target), target, 0, -1);
						}
					}
				}
				else {
					resetStickerScroll();
				}
				
				stickerBestLayout.setTag("" + stickerIndex);
				bestIndex = position;
			}
			else {
				int lastTag = Integer.parseInt(stickerBestLayout.getTag().toString());
				if(lastTag < 0) {
					resetStickerScroll();
				}
				else {
					sticker = stickerLayouts[lastTag];
					
					int length = stickerImages.length;
					int start = pageIndex * length;
					if(lastTag >= start + 1 && lastTag <= start + length + 1) {
						movable = lastTag * sticker.getWidth() + 
								leftParams.width + leftParams.leftMargin;
						stickerBestBgLayout.scrollTo(-movable, 0);
					}
					else {
						resetStickerScroll();
					}
				}
			}
			handled = true;
		}
		
		return handled;
	}

	//--  Asynchronous Tasks  --//
	public Handler practiceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if(bundle.getBoolean("result")) {
				String jsonString = bundle.getString("data");
				try {
					JSONObject json = new JSONObject(jsonString);
					if(json.getString("result").equals("success"))
					{
						if(bindPracticeData(json)) {
							progressDialog.cancel();
						}
						saveCachedJson(0, json.toString());
					}
					else
					{
						Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
						progressDialog.cancel();
					}
				}catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
					progressDialog.cancel();
				}
			}
			else {
				Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
				progressDialog.cancel();
			}
        }
	};
	
	/**
	 * Shows the loading dialog, then posts the user id and date; practiceHandler gets the reply.
	 */
	public void requestPractice(String date) {
		progressDialog.show();
		
		while(requester.isRunning()){/*Wait for the previous request*/}
		requester.setUrl("http://lesson-host.example/app/lessons/", "study/", "practice.php");
		requester.clearParams();
		requester.addParam("id", userSettings.userId);
		requester.addParam("date", date);
		requester.addParam("key", "YOUR_API_KEY");
		requester.requestString("utf-8", "POST", practiceHandler);
	}
	
	/**
	 * Runs after a take is reported. Any reply the request layer marks as received triggers the
	 * upload of the newest take, and on success the returned record, user and study values are
	 * copied into the cached JSON.
	 */
	public Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Tracer.traceStep("Result");
			Bundle bundle = msg.getData();
			if(bundle.getBoolean("result")) {
				String jsonString = bundle.getString("data");
				saveRecordFile();
				Tracer.traceWithTag("MyLog", "mRecordResultHandler: " + jsonString);
				try {
					JSONObject json = new JSONObject(jsonString);
					if(json.getString("result").equals("success"))
					{
						JSONObject user =  json.getJSONObject("user");
						int record = user.getInt("record");
						
						JSONObject notice =  json.getJSONObject("notice");
						int result = notice.getInt("user");
						int record_count = notice.getInt("record");
						int study_time = notice.getInt("study");
						
						String jsonCache = loadCachedJson(0);
						if(jsonCache != null)
						{
							json = new JSONObject(jsonCache);
							
							user = json.getJSONObject("user");
							user.put("record", record);
							
							notice = json.getJSONObject("notice");
							notice.put("user", result);
							notice.put("record", record_count);
							notice.put("study", study_time);
							saveCachedJson(0, json.toString());
						}
					}
					else
					{
						Tracer.traceStep("startRequestRecordstartRequestRecordstartRequestRecord777");
						Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				Tracer.traceStep("startRequestRecordstartRequestRecordstartRequestRecord999");
				Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
			}
        }
	};
	
	/**
	 * Saves non-empty audio bytes, which also starts playback; the dialog closes whatever the
	 * outcome.
	 */
	public Handler speakingAudioHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if(bundle.getBoolean("result")) {
				try {
					byte[] data = bundle.getByteArray("data");
					if(data.length > 0) {
						saveVideoFile(data);					
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			else {
				Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
			}
			progressDialog.cancel();
        }
	};
	
	/**
	 * Logs a play event only when the replay report succeeds.
	 */
	public Handler playHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if(bundle.getBoolean("result")) {
				String jsonString = bundle.getString("data");
				try {
					JSONObject json = new JSONObject(jsonString);
					if(json.getString("result").equals("success"))
					{
						StudyActivity.logEventWithValue(StudyActivity.practicePage,
								"listen_AND_record", "play");
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
        }
	};
	
	/**
	 * Stores the bytes for gallery page Position; bindPracticeData sized the array to the image
	 * list.
	 */
	public Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int position = bundle.getInt("Position");
			byte[] data = bundle.getByteArray("ImageData");
			galleryImages[position] = new ImageData(PracticeFragment.this, data);    
        }
	};
	
	/**
	 * Handles an upload reply, using the comma-joined tag from uploadRecord. On success it clears
	 * the matching pending upload, removes a cleanup upload's files, and records the number as
	 * best; failures show a toast. The dialog closes in every case.
	 */
	public Handler uploadResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Bundle bundle = msg.getData();
        	if(bundle.getBoolean("result"))
        	{
        		String jsonString = bundle.getString("data");
				Tracer.trace("savePathsavePath "+jsonString+" saveDAte" );
	        	try {
	        		JSONObject json = new JSONObject(jsonString);
	        		if(json.getString("result").equals("success"))
        			{
	        			String[] tags = bundle.getString("tag").split(",");
	        			// The pending path saved by saveRecordFile is cleared only when this reply
	        			// is for that same file.
	        			if(tags[2].equals(userSettings.preferences.getString("savePath", "")))
	        				userSettings.preferencesEditor.putString("savePath", "").commit();
	        			// Tag 1 comes from cleanRecordFiles: the uploaded file and its date folder
	        			// are removed. File.delete leaves the folder in place while anything
	        			// remains in it.
	        			if(Integer.parseInt(tags[1]) == 1)
	        			{
		        			File uploadFile = new File(tags[2]);
		        			uploadFile.delete();
		    				File externalFilesDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		        			File noticeDir = new File(externalFilesDir + "/Record/" + tags[3]);
		        			noticeDir.delete();
		        			refreshStickers(-1);
	        			}
	        			saveBest(Integer.parseInt(tags[0]));
	        			int index = Integer.parseInt(tags[4]);
	        			if(index > -1) {
	        				ignoreValue(index);
	        			}
        			}
	        		else
	        		{
	        			Tracer.traceStep("startRequestRecordstartRequestRecordstartRequestRecord333");
	        			if(json.getString("state").equals("not_upload")) {
	        				Toast.makeText(getActivity(), R.string.not_upload, Toast.LENGTH_SHORT).show();
	        			}
	        			else
	        				Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
	        		}
        		} catch (JSONException e) {
        			Tracer.traceStep("startRequestRecordstartRequestRecordstartRequestRecord4444");
        			e.printStackTrace();
        			Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
        		}
	        }
        	else
        	{
        		Tracer.traceStep("startRequestRecordstartRequestRecordstartRequestRecor555");
        		Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
        	}
        	progressDialog.cancel();
        }
	};
	
	/**
	 * Runs action codes posted from other threads: 0 position tick, 1 gallery page, 2
	 * upload-finished toast, 3 seek to start, 4 re-align highlight, 5 show page, 6 focus slot
	 * without upload, 7 release check, 8 cover image.
	 */
	public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Bundle bundle = msg.getData();
        	int type = bundle.getInt("ActionKeyType");
        	switch(type) {
        	case 0:
        		if(progressTimer != null) {
    	        	int value = bundle.getInt("ActionKeyValue");
	            	playSeekBar.setProgress(value + progressOffset);
	            	timeText.setText(formatTime(value));
		        	
	            	if(getProgressState() != 0) {
	            		releaseMedia();
	            	}
	            	
            		// Counts ticks since the pause icon was revealed; after 52 ticks, about 1.3 s
            		// at 25 ms, the icon hides again.
            		if(loadingCounter > -1) {
						if(loadingCounter++ > 50) {
							pauseImage.setVisibility(View.GONE);
	            			loadingCounter = -1;
						}
	            	}
        		}
        		break;
        	case 1:
        		galleryPager.setCurrentItem(bundle.getInt("ActionKeyValue"), true);
        		break;
        	case 2:
        		String toastMsg = getActivity().getResources().getString(R.string.finish_upload_msg);
        		Toast toast = new Toast(getActivity());
        		View view = View.inflate(getActivity(), R.layout.toast, null);
        		TextView msgView = (TextView)view.findViewById(R.id.MsgTextView);
        		msgView.setText(toastMsg);
        		toast.setView(view);
        		toast.setDuration(Toast.LENGTH_SHORT);
        		// Custom toast placed toastOffset pixels from the top, centred horizontally.
        		toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, toastOffset);
        		toast.show();
        		
        		showRecordControls(true);
            	progressDialog.cancel();
        		break;
        	case 3:
        		int timeSeek = 0 - progressOffset;
				videoView.seekTo(timeSeek);
				setTimeText(timeSeek);
        		break;
        	case 4:
        		try {
        			if(isStickerVisible()) {
        				focusSticker(Integer.parseInt(stickerBestLayout.getTag().toString()), false);
            		}
	        		
	            	stickerBottomOffset = rootView.findViewById(R.id.BgLayout).getHeight() - 
	            			rootView.findViewById(R.id.StickerBgLayout).getHeight();
        		} catch(Exception ex) {
        			ex.printStackTrace();
        		}
        		break;
        	case 5:
        		refreshStickers(bundle.getInt("ActionKeyValue"));
        		break;
        	case 6:
        		focusSticker(bundle.getInt("ActionKeyValue"), false);
        		break;
        	case 7:
        		if(getProgressState() != 0) {
            		releaseMedia();
            	}
        		break;
        	case 8:
        		playCover.setImageResource(bundle.getInt("ActionKeyValue"));
            	break;
        	}
        	
        }
	};
	
	/**
	 * Answer to the short-take prompt. Button 1 stops the take through finishRecording(false); the
	 * other button only logs, and recording continues.
	 */
	public Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Bundle bundle = msg.getData();
        	int request = bundle.getInt("Request");
        	int selected = bundle.getInt("SelectButton");
        	if(request == 0) {
        		if(selected == 1) {
        			finishRecording(false);
        			StudyActivity.logEventWithValue(StudyActivity.practicePage,
        					"listen_AND_record", "record_stop");
        		}
        		else {
        			StudyActivity.logEventWithValue(StudyActivity.practicePage,
        					"listen_AND_record", "record");
        		}
        	}
        }
	};
	
	/**
	 * Builds the view and resets per-view state. The views that listeners read are looked up
	 * before layoutViews and bindViews run, and rootView is set last.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.practice, null);
		
		createProgressDialog();
		
		ready = true;
		paused = false;
		currentDate = userSettings.practiceDate;
		outputFile = null;
		savedIndex = 0;
		forceReplay = false;
		touchingBest = false;
		pendingTimer = null;
		dragged = false;
		repeatAll = false;
		loadingCounter = -1;
		
		weekNames = new String[] {
				"", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
		};
		
		// The Korean locale rotates 15 cover images; other locales rotate the 7 "_e" ones.
		if(userSettings.locale.equals(Locale.KOREA)) {
			iconResources = new int[] {
					R.drawable.play_window_1,
					R.drawable.play_window_2,
					R.drawable.play_window_3,
					R.drawable.play_window_4,
					R.drawable.play_window_5,
					R.drawable.play_window_6,
					R.drawable.play_window_7,
					R.drawable.play_window_8,
					R.drawable.play_window_1_e,
					R.drawable.play_window_2_e,
					R.drawable.play_window_3_e,
					R.drawable.play_window_4_e,
					R.drawable.play_window_5_e,
					R.drawable.play_window_6_e,
					R.drawable.play_window_7_e,
			};
		}
		else {
			iconResources = new int[] {
					R.drawable.play_window_1_e,
					R.drawable.play_window_2_e,
					R.drawable.play_window_3_e,
					R.drawable.play_window_4_e,
					R.drawable.play_window_5_e,
					R.drawable.play_window_6_e,
					R.drawable.play_window_7_e,
			};
		}
		
		timeText = (TextView)root.findViewById(R.id.TimeTextView);
		totalTimeText = (TextView)root.findViewById(R.id.TotalTimeTextView);
		galleryLayout = (RelativeLayout)root.findViewById(R.id.GalleryLayout);
		videoLayout = (RelativeLayout)root.findViewById(R.id.VideoLayout);
		controlLayout = (LinearLayout)root.findViewById(R.id.ControlLayout);
		pauseImage = (ImageView)root.findViewById(R.id.VideoPauseImageView);
		playCover = (ImageView)root.findViewById(R.id.PlayCoverImageView);
		stickerBestLayout = (RelativeLayout)root.findViewById(R.id.StickerBestLayout);
		// -1 marks that no slot is highlighted.
		stickerBestLayout.setTag("-1");
		loadingView = root.findViewById(R.id.VideoLoadingProgressBar);
		
		layoutViews(root);
		bindViews(root);		
		rootView = root;
		
		return root;
	}
	
	// Intentionally does nothing.
	private void saveCachedJson(int type, String data) {
	}
	
	@Override
	public void onDestroyView() {		
		super.onDestroyView();
		releaseMedia();
		// The picture pages go with the view (the pager saves no state naming them), so a later
		// lesson never shows them.
		if(galleryPager != null)
			galleryPager.setAdapter(null);
	}
	
	/**
	 * Reloads the lesson for the current practice date on every resume except the first.
	 */
	@Override
	public void onResume() {	
		super.onResume();
		currentDate = userSettings.practiceDate;
		if(!firstResume)
			requestPractice(currentDate);
		else
			firstResume = false;
	}
	
	/**
	 * Compares canonical paths with a trailing separator, so a sibling such as Record2 does not
	 * pass as inside Record; an I/O error counts as outside.
	 */
	private boolean isInsideDir(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Linear search for an exact name; entries that cannot be read as strings are skipped.
	 */
	private boolean containsName(String pattern, JSONArray array) {
		boolean contains = false;
		
		int length = array.length();
		for(int i = 0; i < length; ++i) {
			try {
				String name = array.getString(i);
				if(name.equals(pattern)) {
					contains = true;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return contains;
	}
}
