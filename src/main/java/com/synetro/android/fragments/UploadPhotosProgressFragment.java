/*
 * Shows a full-size progress bar while photos upload, using TabletFragment for layout and dialog
 * sizing. The total photo count comes from the arguments set in newInstance and is read in
 * onActivityCreated. The fragment is registered on the default EventBus from onCreate to
 * onDestroy. Each PhotoUploadProgressEvent is turned into an overall percentage by
 * Utils.calculatePhotoUploadProgress, and the bar animates to that value.
 */
package com.synetro.android.fragments;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import com.synetro.android.R;
import com.synetro.android.events.PhotoUploadProgressEvent;
import com.synetro.android.utils.Utils;

import de.greenrobot.event.EventBus;

public class UploadPhotosProgressFragment extends TabletFragment {
	
	private static final String TOTAL_PHOTOS_SIZE = "total_photos_size";

	/**
	 * This hides the base class's field but holds the same default EventBus instance.
	 */
	private EventBus eventBus = EventBus.getDefault();
	
	private int totalPhotosSize;
	
	private ProgressBar progressBar; 
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			// Without arguments totalPhotosSize stays 0, and that 0 is passed to the progress
			// calculation.
			totalPhotosSize = args.getInt(TOTAL_PHOTOS_SIZE);
		}
		// Runs after super so the base has already built and sized the view; this private method
		// is separate from the base's private initializeViews.
		initializeViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionbarTitleResource = R.string.finishing;
		// Registration lasts from onCreate to onDestroy, longer than the view, so events can
		// arrive while progressBar is null; updateProgress checks for that.
		eventBus.register(this);
		// shouldDarkenBackground stays false, so on big tablets the base's hasDarkened branch
		// darkens the background at once with no delay.
		hasDarkened = true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Clearing the menu removes every item that was added before this fragment, so none shows
	    // while uploading.
	    menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		eventBus.unregister(this);
	}

	public static UploadPhotosProgressFragment newInstance(int totalPhotosSize) {
		UploadPhotosProgressFragment uploadPhotosProgressFragment = new UploadPhotosProgressFragment();
		Bundle args = new Bundle();
		uploadPhotosProgressFragment.setArguments(args);
		args.putInt(TOTAL_PHOTOS_SIZE, totalPhotosSize);
		return uploadPhotosProgressFragment;
	}
	
	@Override
	protected View getSubView() {
		return LayoutInflater.from(context).inflate(R.layout.fragment_upload_photos_progress, null);
	}
	
	private void initializeViews() {
		View v = getView();
		// makes the view clickable so it intercepts clicks,
		// preventing them from passing through to views beneath
		v.setOnClickListener(null);
		progressBar = (ProgressBar) v.findViewById(R.id.upload_progress);
	}

	/**
	 * EventBus finds this method by its name and calls it for each PhotoUploadProgressEvent posted
	 * while the fragment is registered.
	 */
	public void onEvent(PhotoUploadProgressEvent pup) {
		int photoNumber = pup.getPhotoNumber();
		double singleProgress = pup.getProgress();
		boolean isFullsizeUpload = false;
		PhotoUploadProgressEvent.STEP step = pup.getStep();
		if (!isFullsizeUpload) {
			int uploadProgress = Utils.calculatePhotoUploadProgress(totalPhotosSize, photoNumber, step, singleProgress);
			updateProgress(uploadProgress);
		}
	}

	private void updateProgress(int uploadProgress) {
		if (progressBar != null) {
			// The bar animates from its current value to the new one over half a second and slows
			// down near the end, so frequent events blend into smooth movement.
			ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", uploadProgress);
			animation.setDuration(500); // 0.5 second
			animation.setInterpolator(new DecelerateInterpolator());
			animation.start();
		}
	}
}
