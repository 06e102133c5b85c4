/*
 * Shows a month calendar of the user's study days and a scrolling bar graph of daily study time,
 * both built from one server response. onCreateView builds the dialog and the 42 day cells. Each
 * onResume calls requestCalendar, whose calendarHandler parses the JSON and hands it to
 * handleData, which feeds fillCalendar and then drawGraph. Each day cell carries its state in its
 * view tag, and the click listener parses that tag to play a recording or open the date for
 * practice. The arrow buttons request the neighbouring month from selectedDate, which fillCalendar
 * sets, so a month must be loaded before the arrows can work.
 */
package com.cynetix.speanity150102;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cynetix.speanity150102.net.AppState;
import com.cynetix.speanity150102.net.HttpRequest;

@SuppressLint("NewApi")
public class MyStudyFragment extends Fragment {
	public boolean initialized;
	/**
	 * Set true once handleData parses a response without a JSONException, and reset to false each
	 * time the view is created.
	 */
	public boolean dataLoaded;
	
	/**
	 * "yyyy-mm-dd" of the first entry in the month last filled. The arrow listeners parse it, so a
	 * tap before the first response fails inside their catch.
	 */
	String selectedDate;
	private TextView yearMonthText;
	private String[] monthNames;
	/**
	 * Day cells in row order at index week * 7 + column, filled by setupLayout and rewritten on
	 * each fillCalendar.
	 */
	private View[] dayViews;
	
	AppState appState = AppState.getInstance();
	Dialog progressDialog;
	
	/**
	 * Replaced by a new instance when a request is still running, so the field always points at
	 * the newest request.
	 */
	private HttpRequest request = new HttpRequest();
	
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * Set in setupLayout from the screen width and read by drawGraph to size bars and centre the
	 * scroll.
	 */
	private int graphWidth;
	private int barWidth;
	private int barAreaHeight;
	private int barSpacing;
	
	SeekBar graphSeekBar;

	View rootView;
	/**
	 * scrollHandler moves the seek bar only while this is non-null.
	 */
	Timer progressTimer;
	/**
	 * Added to the progress value before it is applied to the seek bar.
	 */
	int scrollOffset;
	/**
	 * Written by scrollGraphTo and read by its thread after the delay, so a second call within
	 * that delay makes both pending messages carry the newer value.
	 */
	int scrollPosition;
	
	/**
	 * Starts true and is then set by fillCalendar for the month it shows. Only event logging reads
	 * it.
	 */
	boolean isCurrentMonth;
	
	/**
	 * Builds the modal progress dialog but does not show it. requestCalendar shows it and the
	 * handlers cancel it, so this must run before the first request. The dim flag and transparent
	 * background leave only the progress layout visible, and outside taps do not close it.
	 */
	private void showProgressDialog() {
		progressDialog = new Dialog(getActivity());
		Window window = progressDialog.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setContentView(R.layout.progress);
		progressDialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Sizes the calendar and graph areas as fractions of the screen. It also inflates and wires
	 * every day cell, so it must run once before fillCalendar indexes dayViews.
	 */
	private void setupLayout(View rootView) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		// fillCalendar later sets this height again, to the same 47.5% or to 54.3% when an extra
		// row is needed.
		int calendar_layout_height = (int)(screenHeight * 0.475f);
		int layout_margin = (int)(screenHeight * 0.007f);
		FrameLayout.LayoutParams layoutParams;
		
		layoutParams = (FrameLayout.LayoutParams)rootView.findViewById(R.id.CalendarLayout).getLayoutParams();
		layoutParams.height = calendar_layout_height;
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)rootView.findViewById(R.id.MyStudyScrollView).getLayoutParams();
		linearParams.height = calendar_layout_height;
		
		rootView.findViewById(R.id.YearMonthLayout).getLayoutParams().height = (int)(calendar_layout_height * 0.15f);
		rootView.findViewById(R.id.WeekLayout).getLayoutParams().height = (int)(calendar_layout_height * 0.1f);
					
		// Setup calendar layout
		int[] week_layout_ids = {R.id.Week1Layout, R.id.Week2Layout, R.id.Week3Layout, R.id.Week4Layout, R.id.Week5Layout, R.id.Week6Layout}; 
		// Seven equal columns across the width left after both margins. On a 1080x1920 screen the
		// calendar is 912 px high, the margin 13 px, each cell 1054 / 7 = 150 px wide and
		// (int)(912 * 0.144) = 131 px high, and each icon 75x65 px.
		int calendar_item_width = (screenWidth - layout_margin * 2) / 7;
		int calendar_item_height = (int)(calendar_layout_height * 0.144f);
		int icon_width = (int)(calendar_item_width * 0.5f);
		int icon_height = (int)(calendar_item_height * 0.5f);
		int icon_side_margin = (int)(calendar_item_width * 0.4f);
		int icon_top_margin = (int)(calendar_item_height * 0.08f);
		int record_side_margin = (int)(calendar_item_width * 0.05f);
		int day_text_margin = (int)(calendar_item_width * 0.01f);
		int day_text_top_margin = (int)(calendar_item_width * 0.02f);
		// Six week rows of seven cells gives 42 cells.
		dayViews = new View[week_layout_ids.length * 7];

		for (int week = 0; week < week_layout_ids.length; week++) {
			LinearLayout week_layout = (LinearLayout)rootView.findViewById(week_layout_ids[week]);
			week_layout.getLayoutParams().height = calendar_item_height;
			for (int day = 0; day < 7; day++) {
				View itemView = View.inflate(getActivity(), R.layout.calendar_item, null);
				RelativeLayout.LayoutParams itemViewLayoutParams;
				
				// Day
				itemViewLayoutParams = (RelativeLayout.LayoutParams)itemView.findViewById(R.id.DayTextView).getLayoutParams();
				itemViewLayoutParams.rightMargin = day_text_top_margin;
				itemViewLayoutParams.topMargin = day_text_top_margin;
				
				// Lip
				itemViewLayoutParams = (RelativeLayout.LayoutParams)itemView.findViewById(R.id.LipImageView).getLayoutParams();
				itemViewLayoutParams.width = icon_width;
				itemViewLayoutParams.height = icon_height;
				// With a 150 px cell this is 60 - 75 + 3 + 7 = -5, so the lip icon sits just left
				// of the cell's left edge. The upload icon below starts at 60 + 7 = 67.
				itemViewLayoutParams.leftMargin = icon_side_margin - icon_width + day_text_top_margin + record_side_margin;
				itemViewLayoutParams.topMargin = icon_top_margin;
				
				// Upload
				itemViewLayoutParams = (RelativeLayout.LayoutParams)itemView.findViewById(R.id.UploadImageView).getLayoutParams();
				itemViewLayoutParams.width = icon_width;
				itemViewLayoutParams.height = icon_height;
				itemViewLayoutParams.leftMargin = icon_side_margin + record_side_margin;
				itemViewLayoutParams.rightMargin = day_text_top_margin;
				itemViewLayoutParams.topMargin = icon_top_margin;
				
				// Record
				itemViewLayoutParams = (RelativeLayout.LayoutParams)itemView.findViewById(R.id.RecordTextView).getLayoutParams();
				itemViewLayoutParams.width = icon_width;
				itemViewLayoutParams.height = icon_height;
				itemViewLayoutParams.leftMargin = day_text_margin;
				
				// Zero width with weight 1 shares the week row equally among its seven cells.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
				params.weight = 1.0f;
				week_layout.addView(itemView, params);
				
				// Starts each cell hidden with an empty tag, so a tap does nothing until
				// fillCalendar tags it.
				resetDayView(itemView);
				
				    itemView.setOnClickListener(new View.OnClickListener() {
				        @Override
				        public void onClick(View v) {
				        	try
				        	{
				        		// The tag is "", "yyyy-mm-dd", or "yyyy-mm-dd,file", as set by
				        		// resetDayView and fillCalendar. The empty case does nothing.
				        		String tag = v.getTag().toString();
				        		if (tag != null && tag.length() > 0) {
						        	String[] items = tag.split(",");			        	
						        	// A day with a file that is not today opens the player
						        	// and reports one replay. Every other tapped day goes to the
						        	// month check below.
						        	if (items.length > 1 && !items[0].equals(appState.today)) {
						        		showPlayer(items[1]);
						        		sendReplay(appState.userId, 1);
						        	}
						        	else {
						        		// Set before the month check, so it stays set even when
						        		// the toast refuses the tap.
						        		appState.playVideoOnLoad = true;
						        		Calendar cal = Calendar.getInstance();
						        		String[] item_arr = items[0].split("-");
						        		// Calendar.set takes a 0-based month.
						        		cal.set(Integer.parseInt(item_arr[0]), Integer.parseInt(item_arr[1]) - 1, Integer.parseInt(item_arr[2]));
						        		int tappedYear = cal.get(Calendar.YEAR);
						    			int tappedMonth = cal.get(Calendar.MONTH);
						    			
						    			String[] current_day = appState.today.split("-");
						    			cal.set(Integer.parseInt(current_day[0]), Integer.parseInt(current_day[1]) - 1, Integer.parseInt(current_day[2]));
						    			// Moving back one month from today gives the only earlier
						    			// month allowed. When today is in January this rolls to
						    			// December of the previous year.
						    			cal.add(Calendar.MONTH, -1);
						    			int year = cal.get(Calendar.YEAR);
						    			int month = cal.get(Calendar.MONTH);
						    			
						    			String[] day_arr = items[0].split("-");
						    			// dstDay and curDay hold the month field, not the day, so
						    			// together with the year test the first condition means
						    			// same year and month as today.
						    			String dstDay = day_arr[1];
						    			
						    			String[] c_day_arr = appState.today.split("-");
						    			String curDay = c_day_arr[1];
						    			
						    			// A record opens only if its year and month match
						    			// today's, or if it falls exactly one month
						    			// before that month.
						    			if ((dstDay.equals(curDay) && day_arr[0].equals(c_day_arr[0])) || (year == tappedYear && month == tappedMonth)) {
						    				openDay(items[0]);
						        		}
						    			else {
						    				Toast.makeText(getActivity(), R.string.show_only_lastmonth, Toast.LENGTH_SHORT).show();
						    			}
					        		}
				        		}
				        	} catch (Exception ex) {
				        		ex.printStackTrace();
				        	}
				        }
				    });
				// Row-major storage that fillCalendar's week * 7 + column index depends on.
				dayViews[week * 7 + day] = itemView;
			}
		}
		
		int title_text_height = (int)(calendar_item_height * 0.8f);
		int layout_height = (int)(screenHeight * 0.3f);
		int view_margin = (int)(screenWidth * 0.05f);
		// On a 1080x1920 screen: bars 10 px wide, 43 px apart, 345 px tall at most (60% of 576),
		// and graphWidth 1080 - 2 * 54 = 972.
		barWidth = (int)(screenWidth * 0.01f);
		barAreaHeight = (int)(layout_height * 0.6f);
		barSpacing = (int)(screenWidth * 0.04f);
		graphWidth = screenWidth - view_margin * 2;
		
		rootView.findViewById(R.id.StepStudyLayout).getLayoutParams().height = (int)(screenWidth * 0.278f);
		rootView.findViewById(R.id.SkillsGraphLayout).getLayoutParams().height = (int)(screenWidth * 0.555f);
	}
	
	/**
	 * Stores the tapped date in shared app state and switches the host to tab 0. The cast requires
	 * the host activity to be a StudyActivity.
	 */
	private void openDay(String date)
	{
		appState.practiceDate = date;
		((StudyActivity)getActivity()).setTab(0);
		
		// Log the page event
		if (isCurrentMonth) {
			StudyActivity.logEvent(StudyActivity.manageMyStudyPage, "blank");
		} else {
			StudyActivity.logEvent(StudyActivity.manageMyStudyPage, "blank");
		}
	}
	
	/**
	 * Reports replays of a recording for the user. Its result goes only to replayHandler, which
	 * logs on success and stays silent on failure.
	 */
	private void sendReplay(String id, int count)
	{
		// HttpRequest is shared between requests. A previous request still running keeps its own,
		// and this one takes a new HttpRequest, so the main thread does not wait and the running
		// request's URL and params are not replaced.
		if (request.isRunning()) request = new HttpRequest();
		
		request.setUrl("https://study-service.example/app/", "study/", "replay.php");
		request.clearParams();
		request.addParam("id", id);
		request.addParam("count", "" + count);
		request.addParam("key", "YOUR_API_KEY");
		request.requestString("utf-8", "POST", replayHandler);
	}
   
	/**
	 * Asks the server for the month containing calendar_date. The dialog is shown first and
	 * calendarHandler cancels it on every outcome.
	 */
	final void requestCalendar(String id, String calendar_date, String date) {
		progressDialog.show();
		
		// Same as in sendReplay: a request still running keeps its own HttpRequest.
		if (request.isRunning()) request = new HttpRequest();
		
		request.setUrl("https://study-service.example/app/", "manage/", "mystudy.php");
		request.clearParams();
		request.addParam("id", id);
		request.addParam("calendar_date", calendar_date);
		request.addParam("date", date);
		request.addParam("key", "YOUR_API_KEY");
		request.requestString("utf-8", "POST", calendarHandler);
	}
	
	/**
	 * Expects the message Bundle to hold a boolean "result" and a string "data". A transport
	 * failure shows network_error. A server reply whose "result" is not "success", or that does
	 * not parse, shows network_fail. Only a success reaches handleData.
	 */
	public Handler calendarHandler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.cancel();
			if (msg.getData().getBoolean("result") == true) {
				String response = msg.getData().getString("data");
				Log.e("MyLog", "mDatasResultHandler: " + response);
				
				try {
					JSONObject jObject = new JSONObject(response);
					String result = jObject.getString("result");
					if (result.equals("success")) {
						handleData(jObject);
					} else {
						Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
				}
				
			}
			else {
				Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Needs the same Bundle layout as calendarHandler. It only logs an event, and failures are
	 * ignored.
	 */
	public Handler replayHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.getData().getBoolean("result") == true) {
				String response = msg.getData().getString("data");
				try {
					JSONObject jObject = new JSONObject(response);
					String result = jObject.getString("result");
					if (result.equals("success")) {
						if (isCurrentMonth) {
							StudyActivity.logEvent(StudyActivity.manageMyStudyPage, "listen");
						} else {
							StudyActivity.logEvent(StudyActivity.manageMyStudyPage, "listen");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Takes a byte array in "data" and the target path in "tag". Non-empty data is written by
	 * saveFile. The dialog is cancelled on success and on failure.
	 */
	public Handler downloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.getData().getBoolean("result")) {
				try {
					byte[] data = msg.getData().getByteArray("data");
					String path = msg.getData().getString("tag");
					if (data.length > 0) {
						saveFile(data, path);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
			}
			progressDialog.cancel();
		}
	};
	
	/**
	 * Fills the grid for the month of the first entry in jArray. It walks the month day by day,
	 * matching entries through a cursor that advances only on a match. Entries must therefore be
	 * in ascending date order within the month, since one whose day has already passed is never
	 * matched and blocks those after it.
	 */
	private void fillCalendar(JSONArray jArray) throws JSONException
	{
		JSONObject jObject = jArray.getJSONObject(0);
		String strDate = jObject.getString("date");
		String[] items = strDate.split("-");
		
		int year = Integer.parseInt(items[0]);
		int month = Integer.parseInt(items[1]);
		
		// Set date caption
		String yearMonthCaption = monthNames[month - 1] + " " + year;
		yearMonthText.setText(yearMonthCaption);
		selectedDate = strDate;
		
		View[] views = dayViews;
		Calendar calendar = Calendar.getInstance();
		
		// Year and month folded into one number (year * 12 + 0-based month), compared with the
		// device clock, not with appState.today.
		int thisMonth = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
		calendar.set(year, month - 1, 1);
		
		// The grid shows the displayed month as current only when its year and month match today's.
		if (thisMonth == calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH)) {
			isCurrentMonth = true;
		} else {
			isCurrentMonth = false;
		}
		
		// Init day views
		for (View view: views) {
			resetDayView(view);
		}
		
		// Check whether a day falls before the first grid cell (first week starting on Sunday), which needs an extra row
		boolean needsExtraRow = false;
		// First pass: the index formula puts Sunday (DAY_OF_WEEK 1) in week n at the last column
		// of row n - 1. Only a Sunday in week 1 goes negative, which means the grid needs a row
		// above the first week.
		for (int inc = 0; inc < 31; inc++) {
			if (month - 1 != calendar.get(Calendar.MONTH))
				break;
			int index = (calendar.get(Calendar.DAY_OF_WEEK) - 2) + (calendar.get(Calendar.WEEK_OF_MONTH) - 1) * 7;
			if (index < 0) {
				needsExtraRow = true;
				break;
			}
			calendar.add(Calendar.DATE, 1);
		}
		
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)rootView.findViewById(R.id.CalendarLayout).getLayoutParams();
		int index_offset = 0;
		if (needsExtraRow) {
			layoutParams.height = (int)(screenHeight * 0.543f);
			// Shifting every index by one row turns that Sunday's -1 into 6, the last cell of the
			// added top row.
			index_offset = 7;
		} else {
			layoutParams.height = (int)(screenHeight * 0.475f);
		}
		
		// Fill complete calendar
		calendar.set(year, month - 1, 1);
		int arr_idx = 0;
		for (int inc = 0; inc < 31; inc++) {
			if (month - 1 != calendar.get(Calendar.MONTH)) {
				break;
			}
			boolean is_filled = false;
			int day = calendar.get(Calendar.DATE);
			int index = (calendar.get(Calendar.DAY_OF_WEEK) - 2 + index_offset) + (calendar.get(Calendar.WEEK_OF_MONTH) - 1) * 7;
			// Days whose index passes the 42nd cell are skipped, and so are not drawn.
			if (index < views.length) {
				if (index < 0) index += 7 * 5;
				TextView textView = (TextView)views[index].findViewById(R.id.DayTextView);
				textView.setText("" + calendar.get(Calendar.DAY_OF_MONTH));
				textView.setVisibility(View.VISIBLE);
				
				// today is split as "yyyy-mm-dd", and its day part is compared as a number.
				if (isCurrentMonth && Integer.parseInt(appState.today.split("-")[2]) == calendar.get(Calendar.DAY_OF_MONTH)) {
					View innerView = views[index];
					innerView.findViewById(R.id.BgLayout).setBackgroundResource(R.drawable.calendar_item_1);
					TextView  dayText = (TextView)innerView.findViewById(R.id.DayTextView);
					dayText.setTextColor(Color.WHITE);
				} else {
					View innerView = views[index];
					innerView.findViewById(R.id.BgLayout).setBackgroundResource(R.drawable.calendar_item);
					TextView  dayText = (TextView)innerView.findViewById(R.id.DayTextView);
					dayText.setTextColor(Color.parseColor("#ab9f8d"));
				}
				
				// Day number of the entry under the cursor. items is replaced each time the cursor
				// advances.
				int day_num = Integer.parseInt(items[2]);
				if (day_num == day) {
					is_filled = true;
					TextView recordTextView = (TextView)views[index].findViewById(R.id.RecordTextView);
					int num = jObject.getInt("record");
					if (num > 0) {
						views[index].findViewById(R.id.LipImageView).setVisibility(View.VISIBLE);
						recordTextView.setText(num + "");
						recordTextView.setVisibility(View.VISIBLE);
						
						// Hide the day number while a record count is shown
						views[index].findViewById(R.id.DayTextView).setVisibility(View.GONE);
					}
					else {
						views[index].findViewById(R.id.LipImageView).setVisibility(View.INVISIBLE);
						recordTextView.setVisibility(View.INVISIBLE);
						
						// Show the day number when there is no record
						views[index].findViewById(R.id.DayTextView).setVisibility(View.VISIBLE);
					}
					// The tag "date,file" marks a day that has a server entry. The click handler
					// plays the file unless the date is today itself.
					views[index].setTag(strDate + "," + jObject.getString("file"));
				} else {
					// Future date check
					int m = month;
					String sm = "" + m;
					if (m < 10)
						sm = "0" + m;
					String sd = "" + day;
					if (day < 10)
						sd = "0" + day;
					String st = "" + year + sm + sd;
					String curDate = appState.today;
					// Only days on or before today get a date-only tag. Later days keep
					// the empty tag from resetDayView, so clicks on them do nothing.
					if (Integer.parseInt(st) <= Integer.parseInt(curDate.replace("-", ""))) {
						String dstDate = "" + year + "-" + sm + "-" + sd;
						views[index].setTag(dstDate);
					}
					views[index].findViewById(R.id.DayTextView).setVisibility(View.VISIBLE);
				}
			}
			
			// The cursor moves only past a matched entry. Once the array is used up, items keeps
			// the last entry and matches no later day.
			calendar.add(Calendar.DATE, 1);
			if (is_filled) {
				arr_idx++;
				if (arr_idx < jArray.length()) {
					jObject = jArray.getJSONObject(arr_idx);
					strDate = jObject.getString("date");
					items = strDate.split("-");
				}
			}
		}
	}
	
	/**
	 * Writes the bytes to the given path and then prunes the MyStudy folder under the app's
	 * external downloads directory. When that folder holds more than 30 files, only the single
	 * oldest by modification time is deleted, so a folder of 35 shrinks by one per call.
	 */
	private void saveFile(byte[] data, String name) {
		try {
			File file = new File(name); 
		    file.createNewFile();
		    FileOutputStream out = new FileOutputStream(file);
		    out.write(data, 0, data.length);
		    out.flush();
		    out.close();
		    
		    File extFilesDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    		File dir = new File(extFilesDir + "/" + "MyStudy");
    		File[] files = dir.listFiles();
    		if (files != null) {
    			if (files.length > 30) {
		    		// -1 marks "none seen yet", so the first non-null file is always taken as the
		    		// oldest so far.
		    		long oldestTime = -1;
		    		int oldest = 0;
		    		int index = 0;
		    		for (File f: files) {
		    			if (f != null) {
			    			long modified = f.lastModified();
			    			if (modified < oldestTime || oldestTime == -1) {
			    				oldestTime = modified;
			    				oldest = index;
			    			}
		    			}
		    			index++;
		    		}
		    		files[oldest].delete();
    			}
    		}
		    
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns {row of date_1, row of date_2}, with -1 where a date is absent. The search stops
	 * once both are found. A null date is never matched. Because of the else-if, a row matching
	 * date_1 is never tested against date_2. getString throws if a row lacks the key.
	 */
	private int[] findDateIndices(JSONArray jArray, String key, String date_1, String date_2) throws JSONException
	{
		int[] indices = {-1, -1};
		
		int count = jArray.length();
		for (int inc = 0; inc < count; inc++) {
			JSONObject jObject = jArray.getJSONObject(inc);
			if (date_1 != null && date_1.equals(jObject.getString(key)))
				indices[0] = inc;
			else if (date_2 != null && date_2.equals(jObject.getString(key)))
				indices[1] = inc;
			
			if (indices[0] > -1 && indices[1] > -1)
				break;
		}
		return indices;
	}
	
	private void reloadCalendar() {
		// Today serves as both the month to show and the reference date.
		requestCalendar(appState.userId, appState.today, appState.today);
	}
	
	/**
	 * Both arrows shift selectedDate by one month with Calendar.add, which clamps the day. A
	 * selected 31st moved into a 30-day month becomes the 30th. The result is zero-padded back to
	 * "yyyy-mm-dd" before the request.
	 */
	private void setArrowListeners(View rootView) {
		ImageButton button;
		
		button = (ImageButton)rootView.findViewById(R.id.LeftArrowImageButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{
					// Prev month
					String[] items = selectedDate.split("-");			
					Calendar calendar = Calendar.getInstance();
					calendar.set(Integer.parseInt(items[0]), Integer.parseInt(items[1]) - 1, Integer.parseInt(items[2]));
					calendar.add(Calendar.MONTH, -1);
					int month = calendar.get(Calendar.MONTH) + 1;
					int day = calendar.get(Calendar.DATE);
					String sm = "" + month;
					if (month < 10) sm = "0" + month;
					String sd = "" + day;
					if (day < 10) sd = "0" + day;
					String calendarDate = "" + calendar.get(Calendar.YEAR) + "-" + sm + "-" + sd;
					
					// calendar_date picks the month to show. date stays today for
					// highlighting and future checks.
					requestCalendar(appState.userId, calendarDate, appState.today);
					
					// Log the page event
					StudyActivity.logEvent(StudyActivity.manageMyStudyPage, "last");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		
		button = (ImageButton)rootView.findViewById(R.id.RightArrowImageButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{
					// Next month
					String[] items = selectedDate.split("-");			
					Calendar calendar = Calendar.getInstance();
					calendar.set(Integer.parseInt(items[0]), Integer.parseInt(items[1]) - 1, Integer.parseInt(items[2]));
					calendar.add(Calendar.MONTH, 1);
					int month = calendar.get(Calendar.MONTH) + 1;
					int day = calendar.get(Calendar.DATE);
					String sm = "" + month;
					if (month < 10) sm = "0" + month;
					String sd = "" + day;
					if (day < 10) sd = "0" + day;
					String calendarDate = "" + calendar.get(Calendar.YEAR) + "-" + sm + "-" + sd;
					
					requestCalendar(appState.userId, calendarDate, appState.today);
						
					// Log the page event
					StudyActivity.logEvent(StudyActivity.manageMyStudyPage, "next");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Opens PlayerFragment as a dialog in the child fragment manager, passing the file under the
	 * "Path" argument.
	 */
	private void showPlayer(String filePath) {
		PlayerFragment p = new PlayerFragment();
		Bundle arguments = new Bundle();
		arguments.putString("Path", filePath);
		p.setArguments(arguments);
		p.show(getChildFragmentManager(), "dialog");
	}
	
	@SuppressLint("NewApi")
	private void drawGraph(JSONObject graph) throws JSONException
	{
		String[] items = appState.today.split("-");
		int year = Integer.parseInt(items[0]);
		int month = Integer.parseInt(items[1]);
		int day = Integer.parseInt(items[2]);
		
		// Arrays are sized for the whole window and trimmed to the filled count i after the loop.
		int days = 30;
		int[] greenSticks = new int[days];
		int[] yellowSticks = new int[days];
		String[] labels = new String[days];
		boolean[] highlighted = new boolean[days];
		
		JSONArray jArray;
		
		jArray = graph.getJSONArray("day");

		Calendar calendar = Calendar.getInstance();
		// The window holds 30 days and ends 14 days after today. For example, a selected
		// day of the 20th starts the window on the 5th of the same month and ends it on the 4th of
		// the next month.
		calendar.set(year, month - 1, day);
		calendar.add(Calendar.DATE, 14);
		int last_year = calendar.get(Calendar.YEAR);
		int last_month = calendar.get(Calendar.MONTH) + 1;
		int last_day = calendar.get(Calendar.DATE);
		
		// Steps back 29 days from the last day, so today lands at index 15 of the 30.
		calendar.add(Calendar.DATE, -(days - 1));
		
		int i = 0;
		int highlightedDay = -1;
		loop:
		for (int inc = 0; inc < days; inc++) {
			int c_year = calendar.get(Calendar.YEAR);
			int c_month = calendar.get(Calendar.MONTH) + 1;
			int c_day = calendar.get(Calendar.DATE);
			
			String m = "" + c_month;
			if (c_month < 10)
				m = "0" + c_month;
			String d = "" + c_day;
			if (c_day < 10)
				d = "0" + c_day;
			
			String curDate = "" + c_year + "-" + m + "-" + d;
			// Calendar.MONTH is 0-based, so prevDate is the same day number in the previous month,
			// written as 1-based. January takes December of the year before. The yellow bars show
			// that previous-month value.
			int prev_m = (calendar.get(Calendar.MONTH) + 11) % 12 + 1;
			int prev_y = prev_m == 12 ? c_year - 1 : c_year;
			String pm = "" + prev_m;
			if (prev_m < 10)
				pm = "0" + prev_m;
			// The previous-month date keeps this day number. A 31st whose previous month is
			// shorter names a date no entry has, so its yellow bar is 0.
			String prevDate = "" + prev_y + "-" + pm + "-" + d;
			
			if (c_day == day) {
				highlighted[inc] = true;
				highlightedDay = inc;
			}
			else
				highlighted[inc] = false;
			
			// Labels go on every fifth bar (0, 5, 10, 15, 20, 25) and on today.
			if (inc % 5 == 0 || highlighted[inc])
				labels[inc] = "" + c_day;
			else
				labels[inc] = "";
			
			int[] indices = findDateIndices(jArray, "date", curDate, prevDate);
			// run is divided by 60 with truncation and capped at 60 to fit the series range 0..60.
			// For example, a run of 4500 gives 75, capped to 60, and 150 gives 2.
			if (indices[0] > -1)
				greenSticks[inc] = jArray.getJSONObject(indices[0]).getInt("run") / 60;
			else
				greenSticks[inc] = 0;
			if (greenSticks[inc] > 60) greenSticks[inc] = 60;
			
			if (indices[1] > -1)
				yellowSticks[inc] = jArray.getJSONObject(indices[1]).getInt("run") / 60;
			else
				yellowSticks[inc] = 0;
			if (yellowSticks[inc] > 60) yellowSticks[inc] = 60;
			
			i++;
			
			// The last day is reached on the thirtieth step, so the loop stops there with i equal
			// to the number of days filled.
			if (c_year > last_year || (c_year == last_year && c_month > last_month) || (c_year == last_year && c_month == last_month && c_day >= last_day))
				break loop;
			
			calendar.add(Calendar.DATE, 1);
		}
		
		// Today is at index 15, so clearing labels 14 and 16 keeps their text off the highlighted
		// label.
		if (highlightedDay > -1) {
			labels[highlightedDay - 1] = "";
			labels[highlightedDay + 1] = "";
		}
		
		try {
			greenSticks = Arrays.copyOf(greenSticks, i);
			yellowSticks = Arrays.copyOf(yellowSticks, i);
			labels = Arrays.copyOf(labels, i);
			highlighted = Arrays.copyOf(highlighted, i);
		} catch (NoSuchMethodError ex) {
			int[] o_greenSticks = greenSticks.clone();
			int[] o_yellowSticks = yellowSticks.clone();
			String[] o_labels = labels.clone();
			boolean[] o_highlighted = highlighted.clone();
			
			greenSticks = new int[i];
			yellowSticks = new int[i];
			labels = new String[i];
			highlighted = new boolean[i];
			
			for (int ii = 0; ii < i; ii++)
			{
				greenSticks[ii] = o_greenSticks[ii];
				yellowSticks[ii] = o_yellowSticks[ii];
				labels[ii] = o_labels[ii];
				highlighted[ii] = o_highlighted[ii];
			}
		}

		GraphView graphView = (GraphView)rootView.findViewById(R.id.GraphView);
		
		// All sizes come from the graph view's current height, so they are 0 if the view has not
		// been laid out yet.
		int textSize = (int)(graphView.getHeight() * 0.06f);
		int textColor =  Color.parseColor("#603917");
		int offsetY = (int)(graphView.getHeight() * 0.98f);
		// Each load draws its own series, not on top of the last load's.
		graphView.initItems();
		graphView.addTextItem(labels, textSize, barSpacing, textColor, offsetY).setHighlight(highlighted, (int)(graphView.getHeight() * 0.08f), Color.parseColor("#603917"));

		int barBottom = (int)(graphView.getHeight() * 0.88f);
		int barTop = barBottom - barAreaHeight;
		// The green and yellow series get opposite offsets of half a bar width, so each day's two
		// bars sit side by side.
		int offset = (int)(barWidth * 0.5f);
		GraphSeries series = graphView.addIconItem(greenSticks, R.drawable.green_stick, barWidth, barSpacing, barTop, barBottom);
		series.setRange(0, 60);
		series.offset = offset;

		series = graphView.addIconItem(yellowSticks, R.drawable.yellow_stick, barWidth, barSpacing, barTop, barBottom);
		series.setRange(0, 60);
		series.offset = -offset;

		graphView.setViewWidth(-1);
		graphView.resetBackground();
		// Centres the scroll on the middle of the drawn width. For example, a 2000 px graph in a
		// 972 px window scrolls to 1000 - 486 = 514.
		scrollGraphTo(graphView.getViewWidth() / 2 - graphWidth / 2);
		
		// Height below the bar baseline. The two lines below are placed from it, one on the
		// baseline and one half of barBottom above it.
		int view_height = graphView.getHeight() - barBottom;
		RelativeLayout.LayoutParams layoutParams;
		
		layoutParams = (RelativeLayout.LayoutParams)rootView.findViewById(R.id.HorizontalLineLayout).getLayoutParams();
		layoutParams.bottomMargin = view_height - layoutParams.height / 2;
		layoutParams = (RelativeLayout.LayoutParams)rootView.findViewById(R.id.HorizontalCenterLineImageView).getLayoutParams();
		layoutParams.bottomMargin = view_height + barBottom / 2;
	}
	
	/**
	 * Hides every part of a cell and clears its tag, so the click listener ignores it. Background
	 * and text colour are left for fillCalendar to set.
	 */
	private void resetDayView(View localView) {
		localView.findViewById(R.id.DayTextView).setVisibility(View.INVISIBLE);
		localView.findViewById(R.id.UploadImageView).setVisibility(View.INVISIBLE);
		localView.findViewById(R.id.LipImageView).setVisibility(View.INVISIBLE);
		localView.findViewById(R.id.RecordTextView).setVisibility(View.INVISIBLE);
		localView.setTag("");
	}
	
	/**
	 * Stores the target and posts it to scrollHandler from a background thread after 50 ms, so the
	 * scroll runs later on the handler's thread, after the current message (including drawGraph)
	 * has returned.
	 */
	public void scrollGraphTo(int value) {
		scrollPosition = value;
		Thread scrollThread = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(50);
					Message msg = scrollHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("ActionKeyType", 1);
					b.putInt("ActionKeyValue", scrollPosition);
					msg.setData(b);
					scrollHandler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		scrollThread.start();
	}
	
	/**
	 * Type 0 sets the seek bar from a value plus scrollOffset. Type 1 scrolls the graph's
	 * HorizontalScrollView to an absolute x.
	 */
	public Handler scrollHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (b.getInt("ActionKeyType")) {
			case 0://seek bar
				if (progressTimer != null) {
					int progress = b.getInt("ActionKeyValue");
					graphSeekBar.setProgress(progress + scrollOffset);
				}
				break;
			case 1://graph scroll
				HorizontalScrollView scrollView = (HorizontalScrollView)rootView.findViewById(R.id.GraphScrollView);
				scrollView.scrollTo(b.getInt("ActionKeyValue"), 0);
				break;
			}
		}
	};
	
	/**
	 * Needs a "user" object holding a "day" array and a "graph" object. Any missing key or a throw
	 * from fillCalendar is caught here, which skips the graph and leaves dataLoaded unchanged.
	 */
	public void handleData(JSONObject data) {
		try {
			JSONObject userObject = data.getJSONObject("user");
			
			JSONArray days = userObject.getJSONArray("day");
			// An empty day array only shows a toast and leaves the previous month on screen.
			if (days != null && days.length() > 0) {
				fillCalendar(days);
			}
			else {
				Toast.makeText(getActivity(), R.string.nodata_month_msg, Toast.LENGTH_SHORT).show();
			}
			
			JSONObject graph = userObject.getJSONObject("graph");
			if (graph != null) {
				drawGraph(graph);
			}
			else {
				Toast.makeText(getActivity(), R.string.nodata_month_msg, Toast.LENGTH_SHORT).show();
			}
		
			dataLoaded = true;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Building the dialog and the day cells here comes before onResume, whose request shows
		// the dialog and fills those cells.
		View rootView = inflater.inflate(R.layout.mystudy, null);
		
		showProgressDialog();
		
		yearMonthText = (TextView)rootView.findViewById(R.id.YearMonthTextView);
		
		monthNames = new String[] {"JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"};
		initialized = false;
		dataLoaded = false;
		
		isCurrentMonth = true;
		
		setupLayout(rootView);
		setArrowListeners(rootView);
		// Stored only after setupLayout, which uses its parameter. The handlers and drawGraph use
		// this field later.
		this.rootView = rootView;
		
		// Log the page event
		StudyActivity.logEvent(StudyActivity.manageMyStudyPage, StudyActivity.manageMyStudyPage);
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume fetches the month of today again, replacing any month reached with
		// the arrows.
		reloadCalendar();
	}
	
}
