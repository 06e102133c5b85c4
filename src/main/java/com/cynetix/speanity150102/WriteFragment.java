/*
 * Provides a dialog screen for writing a post: the user types a message, attaches one picture,
 * video or voice recording, picks tags, and posts it through the shared graph request object on
 * session. The three path fields hold the current attachment, and PictureImageView previews
 * whichever one is set. Posts with a recording first upload the file to the app server, and
 * fileUploadHandler passes the returned path to publishPost; all other posts go straight to
 * publishPost. uploadResultHandler parses the reply, reports the new id to resultHandler and
 * dismisses, either directly or for videos through startWrite and writeHandler. uploadRecord,
 * uploadFile and updateContent share one HttpRequest, so each waits until it is idle before
 * setting its URL and parameters.
 */
package com.cynetix.speanity150102;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.ProfilePictureView;

import com.cynetix.speanity150102.net.AppState;
import com.cynetix.speanity150102.net.HttpRequest;
import com.cynetix.speanity150102.net.LayoutHelper;
import com.cynetix.speanity150102.net.Tracer;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a result Handler or a CommunityFragment parent, because onCreate falls back to that
 * parent's writeIdHandler when none was given.
 */
public class WriteFragment extends DialogFragment {
	
	private LayoutHelper layoutHelper;
	AppState session;
	
	// View
	ImageView pictureView;
	TextView optionText;
	EditText messageEdit;
	private String placeName;
	/**
	 * Raw tag entries from tagsHandler, each an "id,name" string; publishPost uses the part before
	 * the first comma as the tag id.
	 */
	ArrayList tagList;
	/**
	 * Shown before tagSummary in optionText.
	 */
	String tagPrefix;
	String tagSummary;
	
	// Path
	String picturePath;
	String videoPath;
	String recordPath;
	
	// Temporary
	private int writeType;
	/**
	 * Holds the post id between startWrite and writeHandler's finish case, which forwards it to
	 * resultHandler.
	 */
	String writeId;

	/**
	 * Shown by publishPost and cancelled by uploadResultHandler or by the failure branches of
	 * fileUploadHandler; created in onCreateView.
	 */
	Dialog loadingDialog;
	
	/**
	 * Shared by uploadRecord, uploadFile and updateContent, so that one request's URL and
	 * parameters are never reset while another request is running.
	 */
	private HttpRequest uploader;
	ProgressDialog uploadDialog;
	/**
	 * studyId, studyDate, studyName and pendingBundle are read only by writeHandler case 1, which
	 * builds its graph request from them.
	 */
	String studyId;
	String studyDate;
	String studyName;
	Bundle pendingBundle;
		
	/**
	 * Receives each finished post's id as a "WriteId" bundle through sendWriteId.
	 */
	private Handler resultHandler;
	
	/**
	 * Used when the system re-creates the fragment; onCreate then takes the handler from the
	 * parent fragment.
	 */
	public WriteFragment(){
		this(null);
	}
	
	public WriteFragment(Handler handler){
		layoutHelper = LayoutHelper.getInstance();
		session = AppState.getInstance();
		uploader = new HttpRequest();
		resultHandler = handler;
	}
	
	// 글쓰기 완료시에 호출
	public Handler uploadResultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {	
			// Cancelled first, so the spinner closes on every outcome, including a missing reply.
			loadingDialog.cancel();
			
			// A missing "data" string is reported as a network error, and the dialog stays open.
			String jsonData = msg.getData().getString("data");
			if(jsonData == null)
				Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
			else
			{
				try
				{
					Tracer.trace("upload" + jsonData);
					JSONObject json = new JSONObject(jsonData);
					// Non-video posts finish here: updateContent registers the reply's id with the
					// app server, resultHandler gets the id, and the dialog closes. Video posts
					// instead go through startWrite and writeHandler, which skip updateContent.
					if(videoPath == null)
					{
						updateContent(json);
						Toast.makeText(getActivity(), R.string.finish_write_msg, Toast.LENGTH_SHORT).show();
						sendWriteId(json.getString("id"));
						dismiss();
					}
					else
						startWrite(json.getString("id"));
				}
				catch (Exception e)
				{
					// Malformed JSON or a reply without "id" ends here, leaving the dialog open so
					// the user can try again.
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	public Handler updateHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The update.php reply is only traced; it has no effect on the post or the dialog.
			Tracer.trace("upload" + msg.getData().toString());
		}
	};

	public Handler recordResultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) 
		{
			// Only failure is shown to the user, as a network_error toast.
			if(msg.getData().getBoolean("result") == true)
			{
				// 성공
				String jsonData = msg.getData().getString("data");
			}
			else
				Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
		}
	};

	public Handler fileUploadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {	
			// This progress dialog was handed to uploader.uploadFile, and it is closed here
			// whatever the result.
			if(uploadDialog != null && uploadDialog.isShowing())
				uploadDialog.dismiss();
			
			if(msg.getData().getBoolean("result") == true)
			{
				// 성공
				String jsonData = msg.getData().getString("data");
				// "tag" carries the typed message that uploadFile passed in as tagStr.
				String tagStr = msg.getData().getString("tag");
				Log.e("MyLog", "mUploadFileResultHandler: "+ jsonData);
				JSONObject json;
				try {

                    json = new JSONObject(jsonData);
                    // On "success", datas.path (the uploaded file's server path) becomes
                    // publishPost's pictureUrl, which is then embedded in the post text.
                    if (json.getString("result").equals("success")) {
                        JSONObject jsonObject = json.getJSONObject("datas");
                        String strImg = jsonObject.getString("path");

                        publishPost(session.facebookPageId, tagStr, "page name", "page description", strImg);
                    } else {
                        Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
                        loadingDialog.cancel();
                    }
				} catch (JSONException e) {
					e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.network_fail, Toast.LENGTH_SHORT).show();
                    loadingDialog.cancel();
				}

			}
			else
			{
				Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
				loadingDialog.cancel();
			}
		}
	};
	
	public Handler dialogHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// "Request" is the code given to showConfirmDialog: 0 means the picture prompt,
			// anything else the recording prompt. "SelectButton" 0 is the first button.
			int request = msg.getData().getInt("Request");
			int result = msg.getData().getInt("SelectButton");
			
			if(request == 0)	// picture
			{
				if(result == 0){	// Ok
					picturePath = null;
					pictureView.setImageBitmap(null);
				}
			}
			else{	// record
				if(result == 0){	// Ok
					recordPath = null;
					pictureView.setImageBitmap(null);
				}
				else{	// Listen again
					// The recording prompt's second button replays the clip instead of cancelling.
					if(recordPath != null)
						showRecordDialog(recordPath);
				}
			}
		}
	};
	
	public void setPicture(String path){
		picturePath = path;
		videoPath = null;
		recordPath = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Subsamples the preview to save memory; the decoder rounds this down to a power of two,
		// so 3 acts as 2 and a 4000x3000 photo decodes at 2000x1500.
		options.inSampleSize = 3;
		pictureView.setImageBitmap(BitmapFactory.decodeFile(path, options));
	}
	
	public void setVideo(){
		picturePath = null;
		// The path comes from session.videoPath, not from a parameter, so callers must store it
		// there before calling; the preview is the small MICRO_KIND thumbnail.
		videoPath = session.videoPath;
		recordPath = null;
		pictureView.setImageBitmap(ThumbnailUtils.createVideoThumbnail(session.videoPath, MediaStore.Video.Thumbnails.MICRO_KIND));
	}
	
	public Handler tagsHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Each entry is "id,name", and index 1 of the split is the name.
			ArrayList<String> result = msg.getData().getStringArrayList("Tags");
			
			// With one tag the summary is built from its name. With more, it uses the last tag's
			// name plus the number of the others, e.g. 3 tags give count 2.
			if(result.size() == 1)
				tagSummary = result.get(0).split(",")[1] + "\ufffd\u0530\ufffd \ufffd\u0532\ufffd";
			else if(result.size() > 1){
				int count = result.size() - 1;
				tagSummary = result.get(count).split(",")[1] + "\ufffd\u053f\ufffd " + count + "\ufffd\ufffd\ufffd \ufffd\u0532\ufffd";
			}
			else
				tagSummary = "";
			
			// The list is replaced, not merged, so it always equals the latest selection.
			tagList = result;
			
			// The option line is cleared when both prefix and summary are empty.
			if(tagPrefix.length() > 0 || tagSummary.length() > 0)
				optionText.setText(" --- " + tagPrefix + tagSummary);
			else
				optionText.setText("");
			
		}
	};
	
	public Handler recordPathHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A recorder closed without a path leaves the current attachment as it was.
			if (msg.getData().getString("Path") == null) return;
			recordPath = msg.getData().getString("Path");
			long startTime = msg.getData().getLong("Time");
			// Only the picture is cleared; videoPath keeps its value.
			picturePath = null;
			if(recordPath != null && recordPath.length() > 0)
			{
				pictureView.setImageResource(R.drawable.microphone);
                // A zero "Time" skips the report; otherwise the "RecordTime" duration goes to
                // uploadRecord as study number 1.
                if(startTime != 0) {
                    uploadRecord(session.userId, session.today, 1, msg.getData().getInt("RecordTime"));
                }
			}
		}
	};
	
	private Uri imageUri = null; 

	
	private void showRecorderDialog(int type){
		RecordFragment dialog = new RecordFragment(recordPathHandler);
		Bundle args = new Bundle();
		// The record button passes 1.
		args.putInt("RequestType", type);
		dialog.setArguments(args);
		dialog.show(getChildFragmentManager(), "dialog");
	}
	
	private void showConfirmDialog(int request, int imageId, String message, String okStr, String cancelStr){
		
		MessageDialog dialog = new MessageDialog(dialogHandler);
		Bundle args = new Bundle();
		// dialogHandler switches on this code: 0 for the picture prompt, 1 for the recording
		// prompt.
		args.putInt("Request", request);
		args.putInt("TitleImageId", imageId);
		args.putString("Message", message);
		args.putString("FirstButtonText", okStr);
		args.putString("SecondButtonText", cancelStr);
		dialog.setArguments(args);
		
		dialog.show(getChildFragmentManager(), "dialog");
	}
	
	// 녹음 파일 다시 듣기
	final void showRecordDialog(String path){
		PlayerFragment dialog = new PlayerFragment();
		Bundle args = new Bundle();
		args.putString("Path", path);
		dialog.setArguments(args);
		dialog.show(getChildFragmentManager(), "dialog");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// getDialog() exists by this point, so the window can resize when the keyboard opens and
		// keep the message field visible.
		getDialog().getWindow().setSoftInputMode(
	        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen theme with no title bar.
        setStyle(STYLE_NORMAL, android.R.style.Theme_NoTitleBar);
        // recreated by the system: the handler is the restored community's
        if(resultHandler == null)
        	resultHandler = ((CommunityFragment) getParentFragment()).writeIdHandler;
    }  
	
	@Override
	public void onResume() {
		super.onResume();
		// Registers again on resume, so session.writeFragment points at the visible instance;
		// onCreateView sets it too.
		session.writeFragment = this;
	}
	
	public void sendWriteId(String id){
		// resultHandler is the constructor argument or the parent's writeIdHandler.
		Message msg = resultHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("WriteId", id);
		msg.setData(data);
		resultHandler.sendMessage(msg);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		
		session.writeFragment = this;
				
		View v = inflater.inflate(R.layout.write, root, false);

		// Created before any button can reach publishPost, which shows it.
		initLoadingDialog();
		
		// 프로파일 이미지 표시
		ProfilePictureView pictureView = (ProfilePictureView) v.findViewById(R.id.ProfilePictureView);
		pictureView.setProfileId(session.facebookUserId);

		// The local ProfilePictureView above shadows this field; the field holds the attachment
		// preview.
		this.pictureView = (ImageView) v.findViewById(R.id.PictureImageView);
		optionText = (TextView) v.findViewById(R.id.OptionTextView);
		messageEdit = (EditText) v.findViewById(R.id.MessageEditText);
		// Tag state resets whenever the view is rebuilt.
		tagList = new ArrayList();
		tagPrefix = "";
		tagSummary = "";
		
		
		bindButtons(v);
		
		Bundle args = getArguments();
		if(args != null)
		{
			writeType = args.getInt("Type");
			applyRequestType(v, writeType);
		}
      
        return v;
        
    }
	
	private void applyRequestType(View v, int type){
	}
	
	private void bindButtons(View v){
		// Write
		v.findViewById(R.id.WriteTextView).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            if(!isNetworkAvailable(getActivity()))
	                showNetworkError(getActivity());
                else
                {
                	Tracer.trace("startUploadFile1");
                	String message = messageEdit.getText().toString();
					// Without a recording the text posts directly. With one, the file is uploaded
					// first and fileUploadHandler publishes, carrying the message along as tagStr.
					if(recordPath == null)
                	{
                		Tracer.trace("startUploadFile11");
						publishPost(session.facebookPageId, message, "page name", "page description", "");
                	}
					else
						uploadFile(session.userId, session.today, recordPath, message);
    	            StudyActivity.logEventWithValue(StudyActivity.communityExpressionPage, "write", "write");
                }
			}
		});
		
		// Camera
		v.findViewById(R.id.CameraImageView).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracer.traceStep("img button1");
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType(android.provider.MediaStore.Images.Media.CONTENT_TYPE);
				// Started on the activity, so the results for request code 1 (and 3 for video) go
				// to the activity, not to this fragment.
				getActivity().startActivityForResult(intent, 1);
				StudyActivity.logEventWithValue(StudyActivity.communityExpressionPage, "posting", "photo");
			}
		});
		v.findViewById(R.id.VideoImageView).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracer.traceStep("video button1");				
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType(android.provider.MediaStore.Video.Media.CONTENT_TYPE);
				getActivity().startActivityForResult(intent, 3);
				StudyActivity.logEventWithValue(StudyActivity.communityExpressionPage, "posting", "video");
			}
		});
		v.findViewById(R.id.RecordImageView).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRecorderDialog(1);
                StudyActivity.logEventWithValue(StudyActivity.communityExpressionPage, "posting", "record");
			}
		});

		// 이미지 뷰 클릭시 안내창 띄움
		v.findViewById(R.id.PictureImageView).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checked in the order picture, video, recording; a video gets no prompt.
				if(picturePath != null){	// 사진
					showConfirmDialog(0, R.drawable.garbagecan, getResources().getString(R.string.delete_picture_msg), getResources().getString(R.string.ok), getResources().getString(R.string.cancel));
				}
				else if(videoPath != null){	// 비디오
				}
				else if(recordPath != null){	// 녹음
					showConfirmDialog(1, R.drawable.garbagecan, getResources().getString(R.string.record_file), getResources().getString(R.string.delete), getResources().getString(R.string.again_listening));
				}
			}
		});
	}
	
	private void initLoadingDialog(){
		loadingDialog = new Dialog(getActivity());
		Window win = loadingDialog.getWindow();
		// Dims the screen behind a transparent spinner, and outside touches cannot dismiss it, so
		// only code closes it.
		win.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		loadingDialog.setContentView(R.layout.progress);
		loadingDialog.setCanceledOnTouchOutside(false);
	}
	
	private void uploadRecord(String id, String date, int studyNum, long studyTime){
		if(!isNetworkAvailable(getActivity()))
			showNetworkError(getActivity());
		else
		{
	        while(uploader.isRunning());  
    	   	// The empty loop above blocks the calling thread until the shared uploader is idle.
    	   	// The request reports the recording's duration with the fixed type "1", and
    	   	// recordResultHandler gets the reply.
    	   	uploader.setUrl("http://api.example/app/speanity/", "study/", "record.php");
    	   	uploader.clearParams();
    	   	uploader.addParam("id", id);
    	   	uploader.addParam("date", date);
    	   	uploader.addParam("type", "1");
    	   	uploader.addParam("num", "" + studyNum);
    	   	uploader.addParam("study", "" + studyTime);
    	   	uploader.addParam("key", "YOUR_API_KEY");
    	   	uploader.requestString("utf-8", "POST", recordResultHandler);
		}
	}
	private void publishPost(String pageId, String content, String name, String description, String pictureUrl){
	    // Shown here and cancelled in uploadResultHandler once the post reply arrives.
	    loadingDialog.show();
		String edge = "/feed";
        if(writeType == 1)
        {
        }

	    Bundle params = new Bundle();
        String message="";
	    params.putString("message", message + content);
        int tag_size=0;
        String tags="";
        String tagIds[];
        tag_size=tagList.size();
        tagIds=new String[tag_size];
        // Splits each entry at commas: e.g. "11,Ann" and "22,Bob" give tagIds {11,22} and tags
        // "11,22,"; recordings drop the trailing comma.
        for(int ii=0; ii<tagList.size(); ii++) {
            String tag=tagList.get(ii).toString();
            String tagParts[]=tag.split(",");
            tags+=tagParts[0]+",";
            tagIds[ii]=tagParts[0];
        }
        if(placeName!=null && placeName.length()>0)
            params.putString("place", placeName);
		if(picturePath != null && picturePath.length()>0) {
			try {
                if(tags.length()>0)
                    params.putStringArray("tags", tagIds);
                File file = new File(picturePath);
                // The descriptor is stored under the file's own name. If the file is missing, edge
                // stays "/feed" and only text is posted.
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                params.putParcelable(file.getName(), fd);
                edge = "/photos";
                params.putString("message", ""+message + content + "\n\n" + pictureUrl);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
		}
		if(videoPath != null && videoPath.length()>0) {
            Tracer.trace("start upload video");
            try {
                File file = new File(videoPath);
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                params.putParcelable(file.getName(), fd);
                edge = "/videos";
                // Videos carry their text as "description" rather than "message".
                params.putString("description", ""+message + content + "\n\n" + pictureUrl);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
		}
		if(recordPath != null && recordPath.length()>0) {
            if(tags.length()>0)
                params.putString("tags", tags.substring(0, tags.length()-1));
            // Recordings stay on "/feed"; the uploaded file path is appended in brackets and
            // marked [RECORD].
            params.putString("message", ""+message + content + "\n\n[" + pictureUrl + "][RECORD]");
        }

        session.graphRequest.request(pageId+edge, params, 1);
        // uploadResultHandler, passed in this second call, is where the reply is parsed and
        // loadingDialog is cancelled.
        session.graphRequest.request(uploadResultHandler, pageId+","+ content);	    
	}
	
	private void uploadFile(String id, String date, String path, String tagStr){
		if(!isNetworkAvailable(getActivity()))
			showNetworkError(getActivity());
		else
		{
			Tracer.trace("startUploadFile2");
	        while(uploader.isRunning());  
    	   	uploader.setUrl("http://api.example/app/speanity/", "study/", "uploadfile.php");    	    
    	   	uploader.clearParams();
    	   	uploader.addParam("id", id);
    	   	uploader.addParam("date", date);
    	   	uploader.addParam("type", "" + 1);
    	   	// The recording is sent as the multipart "file" field.
    	   	uploader.addFileParam("file", path, true);
    	   	uploader.addParam("key", "YOUR_API_KEY");

    	   	// A new ProgressDialog for each upload; fileUploadHandler dismisses it.
    	   	uploadDialog = new ProgressDialog(getActivity());
    	   	uploader.uploadFile("utf-8", "POST", tagStr, fileUploadHandler, getActivity(), uploadDialog);
		}
	}
	
	// 네트워크 연결 확인
    public boolean isNetworkAvailable(Context context) {
    	ConnectivityManager connectivityManager 
          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// getNetworkInfo returns null for a radio the device lacks, and that counts as
    	// disconnected.
    	NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	boolean wifiAvailable = wifiInfo != null && wifiInfo.isConnected();
    	NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	boolean mobileAvailable = false;
    	if(mobileInfo != null)
    		mobileAvailable = mobileInfo.isConnected();    	
    	
    	return wifiAvailable || mobileAvailable;
    }
    
    public void showNetworkError(Context context){
		// Both buttons only dismiss the dialog. scaleLayout adjusts the root layout before the
		// dialog is shown.
		Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
		dialog.setContentView(R.layout.dialog_basic);
		
		TextView titleText = (TextView) dialog.findViewById(R.id.title_text);
		titleText.setText(context.getString(R.string.network_error));
		
		TextView mainText = (TextView) dialog.findViewById(R.id.main_text);
		mainText.setText(context.getString(R.string.network_error_exit));
		
		LinearLayout root = (LinearLayout) dialog.findViewById(R.id.layout_root);
		// OK
		Button ok_bt = (Button) dialog.findViewById(R.id.ok_button);
		ok_bt.setOnClickListener(new OkClickListener(dialog));
		
		Button cancel_bt = (Button) dialog.findViewById(R.id.cancel_button);
		cancel_bt.setOnClickListener(new CancelClickListener(dialog));
		layoutHelper.scaleLayout(root);		
		dialog.show();
    }

	/**
	 * Each listener keeps the dialog it closes.
	 */
	class OkClickListener implements OnClickListener 
	{
		private final Dialog dialog;
		public OkClickListener(Dialog dialog) 
		{
			this.dialog = dialog;
		}
		@Override
		public void onClick(View v) 
		{
			dialog.dismiss();
		}
	}
	class CancelClickListener implements OnClickListener 
	{
		private final Dialog dialog;
		public CancelClickListener(Dialog dialog) 
		{
			this.dialog = dialog;
		}
		@Override
		public void onClick(View v) 
		{
			dialog.dismiss();
		}
	}
	
	/**
	 * Hands off to a worker thread that posts to writeHandler. handleMessage still runs on the
	 * looper writeHandler was created with, so its Toast and dismiss never run on the worker
	 * thread.
	 */
	final void startWrite(String id)
	{
		writeId = id;
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				sendWriteType(0);
			}
		});
		thread.start();
	}
	
	private void sendWriteType(int type)
	{
		// The message comes from writeHandler, so sendMessage delivers it there.
		Message msg = writeHandler.obtainMessage();
		Bundle data = new Bundle();
        data.putInt("Type", type);
        writeHandler.sendMessage(msg);
	}
	private void updateContent(JSONObject json)
	{
		String id = "";
        try {
        	// Prefers "post_id" and falls back to "id". An empty id, including one left by a parse
        	// error, skips the update.php call.
        	if(!json.isNull("post_id"))
        		id = json.getString("post_id");
        	else if(!json.isNull("id"))
        		id = json.getString("id");
        	
		} catch (JSONException e) {
			e.printStackTrace();
		}
        if(id.equals("") == false)
        {
			Tracer.trace("upload" + id);
        	while(uploader.isRunning()); 
    	   	// Waits for the shared uploader, then registers the post for session.userId;
    	   	// updateHandler only traces the reply.
    	   	uploader.setUrl("http://api.example/app/speanity/", "new/", "update.php");    	   	
    	   	uploader.clearParams();
    	   	uploader.addParam("myid", session.userId);
    	   	uploader.addParam("contentsid", id);
    	   	uploader.addParam("key", "YOUR_API_KEY");
    	   	uploader.requestString("utf-8", "POST", updateHandler);
        }
	}
	public Handler writeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) 
		{
			// Case 0 finishes a post: toast, dismiss, then report writeId. Case 1 publishes
			// pendingBundle to studyId+studyDate, and uploadResultHandler gets the reply.
			int type = msg.getData().getInt("Type");
			switch (type)
			{
			case 0:
				Toast.makeText(getActivity(), R.string.finish_write_msg, Toast.LENGTH_SHORT).show();
				dismiss();
				sendWriteId(writeId);
				break;
			case 1:
				Tracer.traceStep("upload2" + studyId + studyDate + ".." + pendingBundle);
				session.graphRequest.request( studyId + studyDate, pendingBundle, 1);
				session.graphRequest.request(uploadResultHandler, studyId + "," + studyName);
				break;
			}
		}
	};
}
