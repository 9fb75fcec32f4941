/*
 * Base fragment for a scrolling feed of cluster photos, which subclasses fill in through hooks
 * such as getIdAtPosition, getClusterPhotos and showBottomLoading. onCreate registers with the
 * default EventBus, caches the Resources in a static field and sets up empty collections and the
 * current user id. setupListeners wires the list's scroll listener. It hides or shows the action
 * bar, posts ScrollEvent and ContentScrollEvent, reports a photo as viewed shortly after scrolling
 * stops, and asks for the next page when the last row appears. The grouping methods filter posts
 * through shouldShowPhoto, append shown ids to the caller's list and split posts into display
 * groups, while the sort dialog's choice comes back through onEvent.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.MarkPhotoViewedRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.ListDialog;
import com.synetro.android.events.ActionSelectedEvent;
import com.synetro.android.events.ContentScrollEvent;
import com.synetro.android.events.ScrollEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.utils.RelativeTimeCalculator;
import com.synetro.android.utils.Utils;
import com.synetro.android.views.UntappableListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoLayoutFragment extends Fragment {

    /**
     * Values for currentOrientation, picked in onActivityCreated from the R.bool.isLandscape
     * resource.
     */
    public final static int PORTRAIT = 1;
    public final static int LANDSCAPE = 2;

    public final static String CLUSTER_ID = "cluster_id";
    public final static String CLUSTER_OWNER_ID = "cluster_owner_id";
    public final static String CLUSTER_MEMBERS = "cluster_members";
    public final static String CACHE_PHOTO_IDS = "cache_photo_ids";
    public final static String CACHE_SORT = "cache_sort";

    /**
     * Static, so it is shared by every instance and reassigned in each onCreate;
     * calculateScreenWidth, showSortDialog and onActivityCreated read it, so they depend on
     * onCreate having run first.
     */
    protected static Resources resources;
    protected View loadingMorePosts;
    protected View loadingSpinner;

    protected int currentOrientation;
    protected int lastOrientation;

    protected String clusterId;
    protected String clusterOwnerId;
    protected ArrayList<ClusterMember> invitedMembers;
    protected ArrayList<ClusterMember> clusterMembers;
    protected String currentUserId;
    protected Context context;

    protected LinkedHashMap<String, ClusterUser> clusterUsers;
    protected ArrayList<ClusterPost> clusterPosts;
    protected ArrayList<String> clusterPhotoIds;
    
    protected UntappableListView photosList;
    protected EventBus eventBus = EventBus.getDefault();

    protected GetClusterPostsRequest.SortAction sortAction;
    protected boolean isFreshStart;

    /**
     * Largest gap between consecutive upload times that still keeps two posts from one user in the
     * same group, in whatever unit getUploadTime returns.
     */
    private final static int TIME_INTERVAL = 60;

    /**
     * Set once the end of the list is reached and paging starts; while true, no further page is
     * requested.
     */
    protected boolean loadingMore = false;
    /**
     * Start id of the last page request, so reaching the end again with the same last id does not
     * request the same page twice.
     */
    private String previousStartPhotoId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        context = getActivity();
        currentOrientation = resources.getBoolean(R.bool.isLandscape) ? LANDSCAPE : PORTRAIT;
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so onEvent gets
        // ActionSelectedEvent for the fragment's whole life, even while it has no view.
        eventBus.register(this);
        setHasOptionsMenu(true);
        initialize();
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Hook for subclasses that need the padding resource counted more than once in
     * calculateScreenWidth.
     */
    protected int getPaddingMultiplier() {
        return 1;
    }

    protected int calculateScreenWidth() {
        int screenWidth = Utils.getScreenWidth(context);
        int paddingMultiplier = getPaddingMultiplier();
        int tempPadding = resources.getDimensionPixelSize(R.dimen.photo_layout_padding) * paddingMultiplier;
        // On big tablets the feed only gets its weighted share of the width. For example, width
        // 1200, list weight 1, feed weight 2 and padding 16 give 2*1200/3 = 800, minus 16 = 784.
        // Multiplying before dividing avoids losing the fraction early.
        if (resources.getBoolean(R.bool.isBigTablet)) {
            int listWeight = resources.getInteger(R.integer.clusters_list_weight);
            int feedWeight = resources.getInteger(R.integer.cluster_detail_weight);
            screenWidth = feedWeight*screenWidth/(feedWeight+listWeight);
        }
        return screenWidth - tempPadding;
    }

    private void initialize() {
        resources = getResources();

        clusterPhotoIds = new ArrayList<String>();
        clusterUsers = new LinkedHashMap<String, ClusterUser>();
        clusterPosts = new ArrayList<ClusterPost>();
        clusterMembers = new ArrayList<ClusterMember>();
        invitedMembers = new ArrayList<ClusterMember>();
        currentUserId = ClusterApplication.getInstance().getApplicationPreferences().getString("cluster_user_id", "");
    }

    /**
     * Runs on the Timer's background thread, so postVisit is called off the UI thread.
     */
    class PostVisitTask extends TimerTask {
        private String photoId;

        public PostVisitTask(String photoId) {
            this.photoId = photoId;
        }

        public void run() {
            postVisit(photoId);
        }
    }

    /**
     * Fire-and-forget report that a photo was seen; both success and failure are ignored.
     */
    private void postVisit(String photoId) {
        MarkPhotoViewedRequest req = new MarkPhotoViewedRequest(photoId);
        ApiRequest.ApiResponseListener listener = new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
            }

            @Override
            public void onFailure(ApiResponse result) {
            }
        };
        req.post(listener);
    }

    /**
     * Subclasses map a list position to the photo id that postVisit reports; this default gives
     * null.
     */
    protected String getIdAtPosition(int position) {
        return null;
    }

    /**
     * Holds only the most recently created Timer, so a touch scroll can cancel only the latest
     * pending report.
     */
    private Timer timer;
    /**
     * Stays false until the first scroll state change, so onScroll calls from the initial layout
     * do not post ContentScrollEvent.
     */
    private boolean hasScrollStarted = false;

    private void notifyFragmentScroll(int top) {
        eventBus.post(new ContentScrollEvent(top));
    }

    private void hideNavigation(boolean shouldHide) {
        eventBus.post(new ScrollEvent(shouldHide));
    }

    protected void setupListeners() {
        photosList.setOnScrollListener(new AbsListView.OnScrollListener() {
            int mLastFirstVisibleItem = 0;
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                hasScrollStarted = true;
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // User stopped scrolling, they've probably
                    // seen the image at the current position for a
                    // little while.  We'll call the server back with
                    // this position.
                    int firstPosition = view.getFirstVisiblePosition();
                    String photoId = getIdAtPosition(firstPosition);
                    timer = new Timer();
                    // A 750 ms delay gives a new touch scroll the chance to cancel the report
                    // before it is sent.
                    timer.schedule(new PostVisitTask(photoId), 750);
                }
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    // User is scrolling so scrolled images don't matter.
                    if (timer != null) {
                        timer.cancel();
                    }
                }
            }
            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view.getId() == photosList.getId()) {
                    final int currentFirstVisibleItem = photosList.getFirstVisiblePosition();

                    // Compares the first visible position with the one from the previous callback.
                    // Moving down hides the bars, moving up shows them, and an unchanged position
                    // changes nothing.
                    if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                        // getActionBar can return null when the activity has no action bar, and
                        // the empty catch lets the navigation event still be posted.
                        try {
                            getActivity().getActionBar().hide();
                        } catch(Exception e){
                        }
                        hideNavigation(true);
                    } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                        try {
                            getActivity().getActionBar().show();
                        } catch(Exception e) {
                        }
                        hideNavigation(false);
                    }
                    mLastFirstVisibleItem = currentFirstVisibleItem;
                }
                if (firstVisibleItem > 0 ) {
                    photosList.setFirstVisibleItem(firstVisibleItem);
                } else {
                    // While the first row is on screen, its bottom edge is handed to the list and
                    // its top is broadcast so other views can follow the scroll offset.
                    View v = photosList.getChildAt(0);
                    if (v != null) {
                        photosList.setBottomOffset(v.getBottom());
                        if (hasScrollStarted) {
                            notifyFragmentScroll(v.getTop());
                        }
                    }
                }
                photosList.setFirstVisibleItem(firstVisibleItem);

                // Paging triggers when the last visible row is the last row. For example, first 5
                // plus 5 visible equals total 10. The totalItemCount > 1 check keeps a single-row
                // list from triggering it.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((totalItemCount > 1) && (lastInScreen == totalItemCount) && !loadingMore) {
                    loadingMore = true;
                    if (clusterPhotoIds != null && clusterPhotoIds.size() > 0) {
                        // The last collected photo id marks where the next page starts, which is
                        // why the grouping methods append ids in display order.
                        final String tempStartPhotoId = clusterPhotoIds.get(clusterPhotoIds.size() - 1);
                        if (previousStartPhotoId == null || !previousStartPhotoId.equals(tempStartPhotoId)) {
                            loadMorePhotos(tempStartPhotoId);
                        }
                    }
                }
            }
        });
    }

    private void loadMorePhotos(String newStartPhotoId) {
        showBottomLoading();
        String startPhotoId = newStartPhotoId;
        int limit = 0;
        // The limit of 0 is passed through unchanged, and getClusterPhotos decides what it means.
        getClusterPhotos(startPhotoId, limit);
        previousStartPhotoId = startPhotoId;
    }

    protected void showBottomLoading() {
    }

    protected void getClusterPhotos(String startPhotoId, int limit) {

    }

    /**
     * A post is shown when it is null, belongs to the current user, has no flags, or is flagged by
     * the current user. It is also shown when the current user owns the cluster, so posts flagged
     * only by others are hidden from everyone else.
     */
    protected boolean shouldShowPhoto(ClusterPost photo) {
        return(photo == null || currentUserId.equals(photo.getUserId()) || photo.getFlaggedUsers() == null || photo.getFlaggedUsers().size() <= 0 || photo.getFlaggedUsers().contains(currentUserId) || currentUserId.equals(clusterOwnerId));
    }

    /**
     * Sorts posts in place with their natural order and keeps one open group per user in the map.
     * A post joins that group when the previous member's upload time minus its own is under
     * TIME_INTERVAL. For example, 1000 then 950 gives 50, so it joins, while 1000 then 900 gives
     * 100, so a new group starts. Groups are listed in the order their first post appears.
     */
    protected ArrayList<ArrayList<ClusterPost>> groupPhotosByTimeAndUser(ArrayList<ClusterPost> posts, ArrayList<String> photoIds) {
        Collections.sort(posts);
        ArrayList<ArrayList<ClusterPost>> photoGroups = new ArrayList<ArrayList<ClusterPost>>();
        Map<String, ArrayList<ClusterPost>> photosGroupMap = new HashMap<String, ArrayList<ClusterPost>>();

        for(ClusterPost photo : posts) {
            // The user is attached before filtering, so hidden posts also get their ClusterUser
            // set.
            photo.setClusterUser(clusterUsers.get(photo.getUserId()));
            if (shouldShowPhoto(photo)) {
                // photoIds only grows here and in the other grouping methods, so regrouping into
                // the same list without clearing it first adds duplicate ids. Its last entry is the
                // start id for the next page.
                photoIds.add(photo.getId());
                String userId = photo.getUserId();
                ArrayList<ClusterPost> photosArray = photosGroupMap.get(userId);
                if (photosArray != null) {
                    int size = photosArray.size();
                    ClusterPost clusterPost = photosArray.get(size - 1);

                    if (clusterPost.getUploadTime() - photo.getUploadTime() < TIME_INTERVAL) {
                        photosArray.add(photo);
                    } else {
                        ArrayList<ClusterPost> tempPhotosArray = new ArrayList<ClusterPost>();
                        photosGroupMap.put(userId, tempPhotosArray);
                        tempPhotosArray.add(photo);
                        photoGroups.add(tempPhotosArray);
                    }
                } else {
                    photosArray = new ArrayList<ClusterPost>();
                    photosGroupMap.put(userId, photosArray);
                    photosArray.add(photo);
                    photoGroups.add(photosArray);
                }
            }
        }
        return photoGroups;
    }

    /**
     * No sorting here: a group is a run of consecutive shown posts by one user. For example, users
     * A, A, B, A give three groups: [A, A], [B], [A].
     */
    protected ArrayList<ArrayList<ClusterPost>> groupPhotosByUser(ArrayList<ClusterPost> posts, ArrayList<String> photoIds) {
        ArrayList<ArrayList<ClusterPost>> photoGroups = new ArrayList<ArrayList<ClusterPost>>();
        ArrayList<ClusterPost> memberPhotos = new ArrayList<ClusterPost>();
        String uploaderId = "";

        for(ClusterPost photo : posts) {
            photo.setClusterUser(clusterUsers.get(photo.getUserId()));
            if (shouldShowPhoto(photo)) {
                photoIds.add(photo.getId());
                if (uploaderId.equals(photo.getUserId())) {
                    memberPhotos.add(photo);
                } else {
                    uploaderId = photo.getUserId();
                    memberPhotos = new ArrayList<ClusterPost>();
                    memberPhotos.add(photo);
                    photoGroups.add(memberPhotos);
                }
            }
        }
        return photoGroups;
    }

    protected ArrayList<ArrayList<ClusterPost>> groupSortedSectionsForDisplay(ArrayList<ClusterPost> posts, ArrayList<String> photoIds) {
        ArrayList<ClusterPost> shownPosts = new ArrayList<ClusterPost>();
        for(ClusterPost photo : posts) {
            // As in the other grouping methods, the user lookup comes before the visibility check.
            photo.setClusterUser(clusterUsers.get(photo.getUserId()));
            if (shouldShowPhoto(photo)) {
                photoIds.add(photo.getId());
                shownPosts.add(photo);
            }
        }
        ArrayList<ArrayList<ClusterPost>> photoGroups = new ArrayList<ArrayList<ClusterPost>>();
        // One group holds the posts that shouldShowPhoto accepts, in their order.
        photoGroups.add(shownPosts);
        return photoGroups;
    }

    protected String buildUploadTimeHeader(String firstName, long photoTime) {
        // The result is the first name, an em dash, then the relative time of the photo, for
        // example "Ann — 5 minutes ago" style text from RelativeTimeCalculator.
        return firstName + " \u2014 " + RelativeTimeCalculator.calculateRelativeTime(photoTime);
    }

    protected void onSortActionChanged() {
    }

    /**
     * The LinkedHashMap keeps the dialog options in insertion order. currentOption marks the
     * active sort, and it stays null for CANCEL. sortAction must be set before this is called,
     * because the switch dereferences it.
     */
    protected void showSortDialog() {

        Map<String, Enum<?>> options = new LinkedHashMap<String, Enum<?>>();
        options.put(resources.getString(R.string.upload_time), GetClusterPostsRequest.SortAction.UPLOAD_TIME);
        options.put(resources.getString(R.string.photographer), GetClusterPostsRequest.SortAction.PHOTOGRAPHER);
        options.put(resources.getString(R.string.time_taken), GetClusterPostsRequest.SortAction.TIME_TAKEN);
        options.put(resources.getString(R.string.favorites), GetClusterPostsRequest.SortAction.FAVORITES);
        options.put(resources.getString(R.string.cancel), GetClusterPostsRequest.SortAction.CANCEL);

        String currentOption = null;
        switch (sortAction) {
            case UPLOAD_TIME:
                currentOption = resources.getString(R.string.upload_time);
                break;
            case PHOTOGRAPHER:
                currentOption = resources.getString(R.string.photographer);
                break;
            case TIME_TAKEN:
                currentOption = resources.getString(R.string.time_taken);
                break;
            case FAVORITES:
                currentOption = resources.getString(R.string.favorites);
                break;
        }

        // The selection is applied in onEvent when an ActionSelectedEvent carrying a SortAction
        // arrives.
        ListDialog listDialog = ListDialog.newInstance(options, currentOption);

        listDialog.show(getFragmentManager(), "ListDialog");
    }

    /**
     * Static nested holders keep no reference to the fragment, so cached row views do not hold it
     * alive.
     */
    static class PaddingRowHolder {
    }

    static class BannerRowHolder {
        View untappableView;
    }

    static class HeaderRowHolder {
        TextView groupHeaderTime;
        TextView clusterGroupHeader;
        TextView avatarInitials;
        ImageView avatarImage;
    }

    /**
     * Stores any SortAction received, CANCEL included, but only calls onSortActionChanged for a
     * real sort choice. Actions of other enum types are ignored.
     */
    public void onEvent (ActionSelectedEvent actionSelectedEvent) {
        Enum<?> genericAction = actionSelectedEvent.getGenericAction();
        if (genericAction instanceof GetClusterPostsRequest.SortAction) {
            sortAction = (GetClusterPostsRequest.SortAction) genericAction;
            if (sortAction != GetClusterPostsRequest.SortAction.CANCEL) {
                onSortActionChanged();
            }
        }
    }
}
