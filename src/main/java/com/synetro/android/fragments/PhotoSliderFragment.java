/*
 * Shows a cluster's photos in a ViewPager with one SinglePhotoFragment per photo id, opened at a
 * given index. newInstance packs the ids, the cached posts, the start index and the comments flag
 * into arguments, which onActivityCreated reads before building the pager. The host activity must
 * implement ViewPagerItemChangedListener, because onCreate casts it and onPause reports the
 * current page to it. The controls visibility shared between pages travels over the default
 * EventBus as a Boolean, and this fragment keeps the last value so new pages start in the same
 * state.
 */
package com.synetro.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synetro.android.R;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.utils.ZoomOutPageTransformer;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides a view pager that contains fragments displaying cluster photos.
 */
public class PhotoSliderFragment extends Fragment {

    private final static String CLUSTER_ID = "cluster_id";
    private final static String CLUSTER_OWNER_ID = "cluster_owner_id";
    private final static String PHOTO_INDEX = "photo_index";
    private final static String CLUSTER_PHOTO_IDS = "cluster_photo_ids";
    private final static String CACHED_PHOTOS = "cached_photos";
    private final static String SHOULD_LAUNCH_COMMENTS = "should_launch_comments";

    private EventBus eventBus;

    private String clusterId;
    private String clusterOwnerId;
    private ArrayList<String> clusterPhotoIds;
    private HashMap<String, ClusterPost> cachedPhotos;

    private ViewPagerItemChangedListener viewPagerItemChangedListener;

    /**
     * The -1 start value is replaced in onActivityCreated; args.getInt returns 0 when the key is
     * missing.
     */
    private int photoIndex = -1;
    private ViewPager photoSlider;
    private PhotoSliderAdapter pagerAdapter;

    /**
     * Passed to each new page so it opens with the controls in the current state.
     */
    private boolean areControlsShown = true;
    private boolean shouldLaunchComments = false;

    public interface ViewPagerItemChangedListener {
        void onViewPagerItemChanged(int position);
    }

    public static PhotoSliderFragment newInstance(String clusterId, String clusterOwnerId, ArrayList<String>
            clusterPhotoIds, HashMap<String, ClusterPost> cachedPhotos, int photoIndex, boolean shouldLaunchComments) {
        PhotoSliderFragment photoSliderFragment = new PhotoSliderFragment();
        Bundle args = new Bundle();
        photoSliderFragment.setArguments(args);
        args.putString(CLUSTER_ID, clusterId);
        args.putString(CLUSTER_OWNER_ID, clusterOwnerId);
        args.putStringArrayList(CLUSTER_PHOTO_IDS, clusterPhotoIds);
        args.putSerializable(CACHED_PHOTOS, cachedPhotos);
        args.putInt(PHOTO_INDEX, photoIndex);
        args.putBoolean(SHOULD_LAUNCH_COMMENTS, shouldLaunchComments);
        return photoSliderFragment;
    }

    public PhotoSliderFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        eventBus.register(this);

        // The cast throws ClassCastException if the host activity does not implement
        // ViewPagerItemChangedListener.
        viewPagerItemChangedListener = (ViewPagerItemChangedListener) getActivity();
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_slider, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        clusterId = args.getString(CLUSTER_ID);
        clusterOwnerId = args.getString(CLUSTER_OWNER_ID);
        clusterPhotoIds = args.getStringArrayList(CLUSTER_PHOTO_IDS);
        // The cached posts may hold only some ids or be null; pages without a cached post get null
        // for it.
        cachedPhotos = (HashMap<String, ClusterPost>) args.getSerializable(CACHED_PHOTOS);
        photoIndex = args.getInt(PHOTO_INDEX);
        shouldLaunchComments = args.getBoolean(SHOULD_LAUNCH_COMMENTS);

        setupPhotoSlider();
    }

    private void setupPhotoSlider() {
        photoSlider = (ViewPager) getView().findViewById(R.id.photo_slider);

        // The fragment manager given to the adapter is this fragment's child manager, so the pages
        // are its children.
        pagerAdapter = new PhotoSliderAdapter(getChildFragmentManager());
        photoSlider.setPageTransformer(true, new ZoomOutPageTransformer());
        photoSlider.setAdapter(pagerAdapter);
        // Runs after setAdapter so the pager has pages to move to.
        photoSlider.setCurrentItem(photoIndex);
    }

    /*
     * Gets a reference to the fragment that takes up the entire view window.
     */
    public Fragment getShownFragment() {
        // Returns null if the current page has not been created or its entry was removed in
        // destroyItem.
        return pagerAdapter.getCurrentFragment(photoSlider.getCurrentItem());
    }

    /*
     * Tracks whether the controls are shown and rebroadcasts any change.
     */
    public void onEvent(Boolean isShown) {
        // Posting the value back on the bus this fragment listens to delivers it here again; the
        // equality check stops that from repeating forever.
        if (areControlsShown != isShown) {
            areControlsShown = isShown;
            eventBus.post(isShown);
        }
    }

    /*
     * Updates the listener with the most recent position of the view pager.
     */
    private void notifyNewPosition() {
        if (viewPagerItemChangedListener != null) {
            viewPagerItemChangedListener.onViewPagerItemChanged(photoSlider.getCurrentItem());
        }
    }

    @Override
    public void onPause() {
        // Reports the position before pausing so the host learns the last page viewed.
        notifyNewPosition();
        super.onPause();
    }

    private class PhotoSliderAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps each position to its live page fragment; filled in instantiateItem and emptied in
         * destroyItem so getShownFragment can find the visible page.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public PhotoSliderAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            String clusterPhotoId = null;
            ClusterPost photo = null;

            // A position past the id list leaves the id null; HashMap accepts a null key, so the
            // cache lookup then returns null unless a null key was stored.
            if (clusterPhotoIds != null && position < clusterPhotoIds.size()) {
                clusterPhotoId = clusterPhotoIds.get(position);
            }
            if (cachedPhotos != null) {
                photo = cachedPhotos.get(clusterPhotoId);
            }

            // Page numbers are 1-based: with 3 ids, position 2 becomes page 3 of 3.
            return SinglePhotoFragment.newInstance(
                    clusterId,
                    clusterOwnerId,
                    clusterPhotoId,
                    clusterPhotoIds != null ? clusterPhotoIds.size() : getCount(),
                    position + 1,
                    photo,
                    areControlsShown,
                    shouldLaunchComments);
        }

        @Override
        public int getCount() {
            // Uses the id list when it is non-empty, otherwise the cached posts' size, otherwise 0
            // pages.
            return (clusterPhotoIds != null && clusterPhotoIds.size() > 0) ? clusterPhotoIds.size() : ((cachedPhotos !=
                    null) ? cachedPhotos.size() : 0);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        public Fragment getCurrentFragment(int key) {
            return registeredFragments.get(key);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            registeredFragments.remove(position);
        }

    }

}
