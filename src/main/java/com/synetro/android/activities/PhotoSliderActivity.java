/*
 * Shows one cluster's photos in a full-screen pager hosted by PhotoSliderFragment. onCreate builds
 * the fragment from intent extras and attaches it under the tag that onBackPressed later looks up.
 * The pager reports each page change through onViewPagerItemChanged, which keeps photoIndex
 * current. That lets onSaveInstanceState store the index so a recreated activity reopens on the
 * same page. Back presses close an overlay inside the shown page before leaving the activity.
 */
package com.synetro.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.fragments.PhotoSliderFragment;
import com.synetro.android.fragments.SinglePhotoFragment;
import com.synetro.android.models.ClusterPost;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoSliderActivity extends FragmentActivity implements PhotoSliderFragment.ViewPagerItemChangedListener {

	public static final String CLUSTER_ID = "cluster_id";
	public static final String CLUSTER_OWNER_ID = "cluster_owner_id";
	public static final String CLUSTER_PHOTO_IDS = "cluster_photo_ids";
	public static final String CACHED_PHOTOS = "cached_photos";
	public static final String PHOTO_INDEX = "photo_index";
	public static final String SHOULD_LAUNCH_COMMENTS = "should_launch_comments";
	
	private PhotoSliderFragment photoSliderFragment;
	private int photoIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_fragment_container);
		
		// Clears the container's padding so the slider spans the screen edge to edge.
		findViewById(R.id.fragment_container).setPadding(0, 0, 0, 0);
	
		String clusterId = null;
		String clusterOwnerId = null;
		ArrayList<String> clusterPhotoIds = null;
		HashMap<String, ClusterPost> cachedPhotos = null;
		boolean shouldLaunchComments = false;
		
		Intent intent = getIntent();
		// Without the photo id list, every argument stays null or false and photoIndex keeps its
		// current value, which is 0 on a fresh instance.
		if (intent.hasExtra(CLUSTER_PHOTO_IDS)) {
			
			clusterId = intent.getStringExtra(CLUSTER_ID);
			clusterOwnerId = intent.getStringExtra(CLUSTER_OWNER_ID);
			clusterPhotoIds = (ArrayList<String>)intent.getSerializableExtra(CLUSTER_PHOTO_IDS);
			cachedPhotos = (HashMap<String, ClusterPost>) intent.getSerializableExtra(CACHED_PHOTOS);
			shouldLaunchComments = intent.getBooleanExtra(SHOULD_LAUNCH_COMMENTS, false);
			
			// A saved index takes precedence over the intent's, so after recreation the pager
			// reopens on the page last shown rather than the one first requested.
			if (savedInstanceState != null && savedInstanceState.containsKey(PHOTO_INDEX)) {
				photoIndex = savedInstanceState.getInt(PHOTO_INDEX);
			}
			else {
				// Falls back to -1 when the caller passed no index.
				photoIndex = intent.getIntExtra(PHOTO_INDEX, -1);
			}
		}
		
		attachPhotoSliderFragment(clusterId, clusterOwnerId, clusterPhotoIds, cachedPhotos, photoIndex, shouldLaunchComments);
	}
	
	private void attachPhotoSliderFragment(String clusterId, String clusterOwnerId, ArrayList<String> clusterPhotoIds, HashMap<String, ClusterPost> cachedPhotos, int photoIndex, boolean shouldLaunchComments) {
		photoSliderFragment = PhotoSliderFragment.newInstance(clusterId, clusterOwnerId, clusterPhotoIds, cachedPhotos, photoIndex, shouldLaunchComments);
		
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// The tag must match the lookup in onBackPressed; replace drops whatever fragment already
		// sits in the container.
		fragmentTransaction.replace(R.id.fragment_container, photoSliderFragment, "PhotoSliderFragment").commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		PhotoSliderFragment psf = (PhotoSliderFragment) getSupportFragmentManager().findFragmentByTag("PhotoSliderFragment");
		// getShownFragment gives the page fragment now on screen, and the overlays are looked up
		// in its child fragment manager.
		Fragment f = psf.getShownFragment();
		if (f != null) {
			Fragment profilePhotoFragment =  f.getChildFragmentManager().findFragmentByTag("ProfilePhotoFragment");
			Fragment photoCommentsFragment =  f.getChildFragmentManager().findFragmentByTag(SinglePhotoFragment.PHOTO_COMMENTS_FRAGMENT_TAG);

			FragmentTransaction ft =  f.getChildFragmentManager().beginTransaction();
			// Only one layer closes per press: the profile photo overlay first, then the comments
			// overlay, which slides down. Back leaves the activity only when neither is present.
			if (profilePhotoFragment != null) {
				ft.remove(profilePhotoFragment).commit();
			}
			else if (photoCommentsFragment != null) {
				ft.setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_down);
				ft.remove(photoCommentsFragment).commit();
			}
			else {
				super.onBackPressed();
			}
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Besides the framework state, only the current index is stored; onCreate reads it back under the same key.
		outState.putInt(PHOTO_INDEX, photoIndex);
	}

	@Override
	public void onViewPagerItemChanged(int position) {
		// Called by the slider on each page change; without it onSaveInstanceState would store a
		// stale index.
		photoIndex = position;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ClusterApplication.getInstance().flushEvents();
	}
}
