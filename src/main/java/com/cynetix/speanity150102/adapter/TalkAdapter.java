/*
 * Renders chat rows made from TalkItem objects inside a TalkDialog. Each inflated row holds three
 * sections: a date label, the user's own message and another sender's message. getView shows one
 * of them and hides the other two, then shows text, audio or an image inside a message according
 * to the item's kind. Every size is scaled from a 720 px design width by the screen width given to
 * the constructor. Pictures and avatars load through two separate ImageLoader instances, and taps
 * on audio buttons and pictures go to the dialog's playAudio and showImage.
 */
package com.cynetix.speanity150102.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynetix.speanity150102.R;
import com.cynetix.speanity150102.TalkDialog;
import com.cynetix.speanity150102.bitmap.ImageLoader;
import com.cynetix.speanity150102.bitmap.RecyclingImageView;
import com.cynetix.speanity150102.net.LayoutHelper;

import java.util.ArrayList;

public class TalkAdapter extends ArrayAdapter{

	private LayoutHelper layoutHelper = LayoutHelper.getInstance();
	public LayoutInflater inflater = null;
	/**
	 * Scratch field: each assignment below creates a new params object, so no two views share one.
	 */
	private LinearLayout.LayoutParams layoutParams;
	private ArrayList items;
	private ImageLoader imageLoader;
	/**
	 * Loader for sender avatars; imageLoader handles message pictures.
	 */
	private ImageLoader profileLoader;
	TalkDialog dialog;
	private int screenWidth;
	
	public TalkAdapter(Context context, int viewId, ArrayList items, LayoutInflater inflater, ImageLoader profileLoader, ImageLoader imageLoader, TalkDialog dialog, int screenWidth) {
		super(context, viewId, items);
		
		this.inflater = inflater;
		this.items = items;
		this.profileLoader = profileLoader;
		this.imageLoader = imageLoader;
		this.dialog = dialog;
		this.screenWidth = screenWidth;
	}
	
	// scales a size given for a 720 px wide screen
	private int scale(int size){
		// Integer scaling from the 720 px design; 300 becomes 450 at 1080 px wide and 200 at 480
		// px.
		return (size*screenWidth)/720;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// The list recycles rows, so only a missing row is inflated.
		if (view == null)
		{
			view = inflater.inflate(R.layout.model_talk, null);
		}
		TalkItem item = null;
		// A position past the end leaves item null, and the view is returned as it came.
		if(items.size()>position)item = (TalkItem)items.get(position);
		
		if (item != null)
		{
			// Captured as final for the image click listeners; it is null unless the item is of
			// kind 2.
			final String imageUrl = item.getImageUrl();
			LinearLayout dateLabelLayout = (LinearLayout)view.findViewById(R.id.model_talk_date_label_layout);
			TextView dateLabelText = (TextView)view.findViewById(R.id.model_talk_date_label_textView);
			
        	LinearLayout meLayout = (LinearLayout)view.findViewById(R.id.model_talk_layout_me);
        	LinearLayout youTextLayout = (LinearLayout)view.findViewById(R.id.model_talk_yout_text_layout);
        	LinearLayout meTextLayout = (LinearLayout)view.findViewById(R.id.model_talk_me_text_layout);
    		
        	LinearLayout youLayout = (LinearLayout)view.findViewById(R.id.model_talk_layout_you);
        	LinearLayout youContentsLayout = (LinearLayout)view.findViewById(R.id.model_talk_you_contents_layout);
        	
        	FrameLayout imgFrame = (FrameLayout) view.findViewById(R.id.model_talk_img_frame);

        	RecyclingImageView profileImg = (RecyclingImageView) view.findViewById(R.id.model_talk_profile_imgView);
        	TextView youName = (TextView)view.findViewById(R.id.model_talk_textView0);
        	TextView meText = (TextView)view.findViewById(R.id.model_talk_textView6);
        	TextView youText = (TextView)view.findViewById(R.id.model_talk_textView1);
        	
        	TextView meTime = (TextView)view.findViewById(R.id.model_talk_textView5);
        	TextView youTime = (TextView)view.findViewById(R.id.model_talk_textView3);
        	
        	LinearLayout meAudioLayout = (LinearLayout)view.findViewById(R.id.model_talk_audio_layout1);
        	LinearLayout youAudioLayout = (LinearLayout)view.findViewById(R.id.model_talk_audio_layout0);
        	
        	Button meAudioBtn = (Button)view.findViewById(R.id.model_talk_button1);
        	Button youAudioBtn = (Button)view.findViewById(R.id.model_talk_button0);
        	TextView meAudioText = (TextView)view.findViewById(R.id.model_talk_textView7);
        	TextView youAudioText = (TextView)view.findViewById(R.id.model_talk_textView2);
        	
        	RecyclingImageView meImg = (RecyclingImageView)view.findViewById(R.id.model_talk_imageView1);
        	RecyclingImageView youImg = (RecyclingImageView)view.findViewById(R.id.model_talk_imageView0);
    		
    		
    		// Date label rows come from items with a negative kind and show only the date text.
    		if(item.isDateLabel()){
    			youLayout.setVisibility(View.GONE);
    			meLayout.setVisibility(View.GONE);
    			
    			dateLabelLayout.setVisibility(View.VISIBLE);
    			
    			// The date label is 45 design pixels high, with 20 on each side and a 15 gap
    			// below.
    			layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scale(45));
    			layoutParams.bottomMargin = scale(15);
    			layoutParams.leftMargin = scale(20);
    			layoutParams.rightMargin = scale(20);
    			dateLabelLayout.setLayoutParams(layoutParams);
    			dateLabelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(24));
    			
    			dateLabelText.setText(item.getDateText());
    			
    		}else if(item.isMine()){
    			youLayout.setVisibility(View.GONE);
    			dateLabelLayout.setVisibility(View.GONE);

    			meLayout.setVisibility(View.VISIBLE);
    			
    			meLayout.setPadding(scale(30), 0, scale(15), 0);
    			
    			// Kind 0 is text, 1 is audio and 2 is an image. Each branch sets the visibility of
    			// all three child views, because a recycled row may have shown a different kind.
    			if ( item.getKind() == 0 ){ 
    				meText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(24));
    				meText.setText(item.getContent());
    				meText.setVisibility(View.VISIBLE);
        			meAudioLayout.setVisibility(View.GONE);
        			meImg.setVisibility(View.GONE);
    			}else if(item.getKind() == 1){
    				meText.setVisibility(View.GONE);
        			meAudioLayout.setVisibility(View.VISIBLE);
    				meImg.setVisibility(View.GONE);

    				// Audio block margins, the same values for both senders.
    				layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    				layoutParams.topMargin = scale(20);
    				layoutParams.bottomMargin = scale(10);
    				layoutParams.leftMargin = scale(65);
    				layoutParams.rightMargin = scale(65);
    				meAudioLayout.setLayoutParams(layoutParams);
    				
    				layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    				layoutParams.topMargin = scale(16);
    				meAudioText.setLayoutParams(layoutParams);
    				meAudioText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(16));
    				
    				// The duration is the mm:ss text from TalkItem, or empty when no duration was
    				// given, which leaves just "Audio ".
    				meAudioText.setText("Audio "+item.getDuration());
    				
    				// The item's content is the value passed to playAudio when the button is
    				// tapped.
    				final String content = item.getContent();
    				meAudioBtn.setOnClickListener(new OnClickListener() {
    					@Override
    					public void onClick(View v) {
							dialog.playAudio(content);
    					}
    				});
    				
    			}else if(item.getKind()==2){
    				meText.setVisibility(View.GONE);
        			meAudioLayout.setVisibility(View.GONE);
    				meImg.setVisibility(View.VISIBLE);
    				
        			// Pictures are a fixed 300 by 300 design-pixel square with a gray background
        			// behind the image.
        			layoutParams = new LinearLayout.LayoutParams(scale(300), scale(300));
    				meImg.setLayoutParams(layoutParams);
    				meImg.setBackgroundColor(Color.GRAY);
    				
    				// A null URL or the literal string "null" skips loading, and no click handler
    				// is attached here.
    				if((item.getImageUrl()!=null) && (!item.getImageUrl().equals("null"))){
    					imageLoader.loadImage(item.getImageUrl(), meImg);
    					meImg.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.showImage(imageUrl);
							}
						});
    				}
    			}
    			
    			// Margins of the column holding the time label next to the bubble.
    			layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    			layoutParams.leftMargin = scale(25);
    			layoutParams.bottomMargin = scale(10);
    			meTextLayout.setLayoutParams(layoutParams);
    			
    			// Own messages have their time right-aligned; messages from others left-align it.
    			meTime.setPadding(0, 0, scale(6), 0);
    			meTime.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    			meTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(16));
    			meTime.setText(item.getTimeText());
    		}else {
    			dateLabelLayout.setVisibility(View.GONE);
    			meLayout.setVisibility(View.GONE);
    			youLayout.setVisibility(View.VISIBLE);
    			// Messages from others are padded 30 on the left and 40 on the right, against 30
    			// and 15 for own messages.
    			youLayout.setPadding(scale(30), 0, scale(40), 0);
    			
    			// The avatar frame is 100 by 100 design pixels and pinned to the top of the row.
    			layoutParams = new LinearLayout.LayoutParams(scale(100), scale(100));
    			layoutParams.rightMargin = scale(8);
    			layoutParams.gravity = Gravity.TOP;
    			imgFrame.setLayoutParams(layoutParams);
    			
    			layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    			layoutParams.leftMargin = scale(40);
    			youName.setLayoutParams(layoutParams);
    			youName.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(24));
    			
    			youName.setText(item.getSenderName());

    			// The width is reset to wrap content on every bind, so the fixed width set below
    			// for a long message does not carry over to a recycled row.
    			layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    			youContentsLayout.setLayoutParams(layoutParams);
    			if ( item.getKind() == 0 ){ 
        			youText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(24));
    				youText.setText(item.getContent());
    				youText.setVisibility(View.VISIBLE);
        			youAudioLayout.setVisibility(View.GONE);
        			youImg.setVisibility(View.GONE);
    			}else if(item.getKind() == 1){
    				youText.setVisibility(View.GONE);
        			youAudioLayout.setVisibility(View.VISIBLE);
    				youImg.setVisibility(View.GONE);

    				layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    				layoutParams.topMargin = scale(20);
    				layoutParams.bottomMargin = scale(10);
    				layoutParams.leftMargin = scale(65);
    				layoutParams.rightMargin = scale(65);
    				youAudioLayout.setLayoutParams(layoutParams);
    				
    				layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    				layoutParams.topMargin = scale(16);
    				youAudioText.setLayoutParams(layoutParams);
    				youAudioText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(16));
    				
    				youAudioText.setText("Audio "+item.getDuration());

    				final String content = item.getContent();
    				youAudioBtn.setOnClickListener(new OnClickListener() {
    					@Override
    					public void onClick(View v) {
							dialog.playAudio(content);
    					}
    				});
    			}else if(item.getKind()==2){
    				youText.setVisibility(View.GONE);
        			youAudioLayout.setVisibility(View.GONE);
    				youImg.setVisibility(View.VISIBLE);
    				youImg.setBackgroundColor(Color.GRAY);

        			layoutParams = new LinearLayout.LayoutParams(scale(300), scale(300));
    				youImg.setLayoutParams(layoutParams);
    				if((item.getImageUrl()!=null) && (!item.getImageUrl().equals("null"))){
    					imageLoader.loadImage(item.getImageUrl(), youImg);
    					youImg.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.showImage(imageUrl);
							}
						});
    				}
    			}
    			
    			// The time column for others fills the parent, with margins on the right and
    			// bottom.
    			layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    			layoutParams.rightMargin = scale(25);
    			layoutParams.bottomMargin = scale(6);
    			youTextLayout.setLayoutParams(layoutParams);
    			
    			youTime.setPadding(scale(6), 0, 0, 0);
    			youTime.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    			youTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(16));
    			youTime.setText(item.getTimeText());
    			
    			// Text from others longer than 30 characters gets a fixed width of 400 design
    			// pixels (600 at 1080 px wide), so it wraps instead of growing with the text.
    			if((item.getKind() == 0) && (item.getContent().length()>30)){
    				layoutParams = new LinearLayout.LayoutParams(scale(400), LayoutParams.WRAP_CONTENT);
        			youContentsLayout.setLayoutParams(layoutParams);
    			}
    			
    			// The profile image is only loaded when a URL exists; otherwise a recycled view's
    			// previous avatar is cleared.
    			if((item.getProfileImageUrl()!=null) && (!item.getProfileImageUrl().equals( "null"))){
    				profileLoader.loadImage(item.getProfileImageUrl(), profileImg);
    			}else{
    				profileImg.setImageDrawable(null);
    			}
    			
    		}
	  	}
		return view;
	}
	
}
