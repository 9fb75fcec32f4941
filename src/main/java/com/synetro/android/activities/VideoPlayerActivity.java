/*
 * Plays the video whose URI string arrives in the VIDEO_PATH extra, full screen in a VideoView
 * with a stock MediaController. A loading spinner shows until playback is ready.
 */
package com.synetro.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.synetro.android.R;

public class VideoPlayerActivity extends Activity {
	
	public static final String VIDEO_PATH = "video_path";
	
	private VideoView videoView;
	private View loadingSpinner;
	
	@Override
	protected void onCreate(Bundle args) {
		super.onCreate(args);
		setContentView(R.layout.activity_video_player);
		getActionBar().hide();
		
		String videoPath = null;
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(VIDEO_PATH)) {
			videoPath = intent.getStringExtra(VIDEO_PATH);
		}
		
		// Views must be bound first, because loadVideoPlayer uses both fields.
		initializeViews();
		loadVideoPlayer(videoPath);
	}
	
	private void initializeViews() {
		videoView = (VideoView) findViewById(R.id.video_view);
		loadingSpinner = findViewById(R.id.loading_spinner);
	}
	
	private void loadVideoPlayer(String videoPath) {
		videoView.setVideoURI(Uri.parse(videoPath));
		MediaController mediaController = new MediaController(this);
		mediaController.setPadding(0, 0, 0, 0);
		videoView.setMediaController(mediaController);
		// The spinner stays visible until the media is prepared. The start call below only
		// requests playback, which VideoView begins once preparation finishes.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				loadingSpinner.setVisibility(View.GONE);
				
			}
		});
		videoView.start();
	}
}
