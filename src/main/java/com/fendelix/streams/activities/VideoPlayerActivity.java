/*
 * Plays the video whose URL comes from the launching intent in a VideoView with standard media
 * controls, starting playback as soon as the activity is created.
 */
package com.fendelix.streams.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.fendelix.streams.R;

public class VideoPlayerActivity extends AbstractBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_NONE, true);
		setContentView(R.layout.activity_videoplayer);
		
		VideoView videoview = (VideoView) findViewById(R.id.videoview);
		// The key "url" must match the extra written by createIntent.
		Uri video = Uri.parse(getIntent().getStringExtra("url"));
		videoview.setVideoURI(video);
		  
		MediaController mediaController = new MediaController(this);
		videoview.setMediaController(mediaController);
		  
		videoview.start();
	}	
	
	/**
	 * Create intent for showing this activity with the given video URL
	 */
	public static Intent createIntent(Context context, String url) {
		Intent i = new Intent(context, VideoPlayerActivity.class);
		i.putExtra("url", url);
		return i;
	}		
}
