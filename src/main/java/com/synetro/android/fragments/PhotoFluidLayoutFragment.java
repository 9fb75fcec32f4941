/*
 * Shows a cluster's posts as a justified photo grid. Posts come from the API or from a per-cluster
 * file in the cache directory, are grouped by inherited logic, packed into rows whose height is
 * scaled so each row fills the screen width, and handed to a ListView adapter. Lifecycle order
 * matters: onCreate picks the target row height and loads resources, onActivityCreated reads
 * arguments, restores the cache and wires the adapter to the inflated view, onResume draws any
 * cached posts and then requests fresh or refreshed ones, and onPause writes posts, users and sort
 * choice back to the cache. GroupPhotosTask builds the row list off the main thread and copies it
 * into displayList only when it differs from what is shown. PhotosAdapter renders a top padding
 * row and then one list row per PhotoRowFluid, choosing a one-photo, two-photo,
 * three-or-more-photo or header layout, and loads images through Picasso, preferring the local
 * original file for the current user's own posts.
 */
package com.synetro.android.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.GetClusterPostsRequest.SortAction;
import com.synetro.android.events.AttachFeedLayoutEvent;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.events.StubEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.PhotoRowFluid;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.utils.ImageResizer;
import com.synetro.android.views.UntappableListView;
import com.squareup.picasso.Picasso;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Supplies the fluid row layout for PhotoLayoutFragment. clusterId, clusterPosts, clusterUsers,
 * clusterPhotoIds, sortAction, context, resources and the list views are inherited fields, shared
 * by the fetch callback, the grouping task and the adapter.
 */
public class PhotoFluidLayoutFragment extends PhotoLayoutFragment {
    /**
     * Map keys under which onPause stores the post list and the user map in the serialized cache;
     * the sort choice is stored under the literal key "cache_sort".
     */
    private final static String CACHE_FLUID_CLUSTER_PHOTOS = "cache_fluid_cluster_photos";
    private final static String CACHE_FLUID_USERS = "cache_fluid_users";
    /**
     * Target row height in pixels before scaling. onCreate sets it to 340 on tablets and 480 dpi
     * screens and to 200 elsewhere. Every packed row starts from this height and is then stretched
     * or shrunk to fit the screen width.
     */
    private int idealRowHeight = 200;
    /**
     * Set true once a posts request is sent and false when it succeeds or fails, so
     * getClusterPhotos drops calls while a request is in flight.
     */
    private boolean isLoading = false;
    /**
     * Counts posts requests sent; a response whose number is no longer the latest is ignored.
     */
    private int requestCount;
    /**
     * Rows currently shown by the adapter. The adapter holds this same list object, so
     * GroupPhotosTask refills it in place rather than replacing it. A null entry is rendered as a
     * header row.
     */
    private ArrayList<PhotoRowFluid> displayList;
    /**
     * Bound to photosList in initialize and created only there.
     */
    private PhotosAdapter photosAdapter;

    /**
     * Runs after onCreateView, so getView() is non-null by the time initialize runs. The order of
     * the steps matters: arguments must supply clusterId before checkCache builds the cache file
     * name, and checkCache must fill clusterPosts before onResume decides whether to draw cached
     * rows.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Keys match those written by newInstance; the member list is stored as a
            // Serializable, hence the unchecked cast.
            clusterId = args.getString("cluster_id");
            clusterOwnerId = args.getString("cluster_owner_id");
            clusterMembers = (ArrayList<ClusterMember>)args.getSerializable("cluster_members");
        }
        // The action bar view is replaced on each activity creation so the title matches this
        // screen.
        setupActionbarTitle();
        // Marks the first onResume so that it asks for a fresh first page instead of a refresh.
        isFreshStart = true;
        // The boolean result is ignored; only the side effect of filling clusterPosts and
        // sortAction from the cache matters here.
        checkCache();
        initialize();
        setupListeners();
    }

    /**
     * Installs a freshly inflated custom view in the activity's action bar and sets a fixed title
     * on it. getActivity() must be attached, which holds from onActivityCreated onward.
     */
    private void setupActionbarTitle() {
        final View v = LayoutInflater.from(context).inflate(R.layout.actionbar_cluster_detail, null);
        final TextView actionbarTitleView = (TextView) v.findViewById(R.id.actionbar_title);
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setCustomView(v);
        actionbarTitleView.setText("Photos & Videos");
    }

    /**
     * Chooses the target row height before any layout runs and caches resources, which the adapter
     * constructor and initialize read later. Example: a phone with densityDpi 480 gets 340; a 320
     * dpi phone not flagged as a tablet keeps 200.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        // These are configuration-qualified boolean resources, so each reads true only on devices
        // whose resource folders set it.
        boolean isBigTablet = resources.getBoolean(R.bool.isBigTablet);
        boolean isSmallTablet = resources.getBoolean(R.bool.isSmallTablet);
        boolean is480DpiPhone = resources.getDisplayMetrics().densityDpi == 480;
        if (isBigTablet || isSmallTablet || is480DpiPhone) {
            idealRowHeight = 340;
        }
        else {
            idealRowHeight = 200;
        }
    }

    /**
     * Clears items already in the menu and inflates this screen's grid menu, which supplies the
     * action_sort item handled in onOptionsItemSelected.
     */
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)   {
        menu.clear();
        inflater.inflate(R.menu.menu_photo_grid, menu);
    }

    /**
     * Only the sort item is handled here, by opening the inherited sort dialog.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort:
                showSortDialog();
                break;
        }
        // Every item, handled or not, is still passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. The layout must contain photos_grid,
        // loading_spinner and loading_more_posts, which initialize looks up.
        View v = inflater.inflate(R.layout.fragment_photo_layout, container, false);
        return v;
    }

    /**
     * Factory that packs the cluster id, owner id and member list into arguments that
     * onActivityCreated reads back under the same keys.
     */
    public static PhotoFluidLayoutFragment newInstance(String clusterId, String clusterOwnerId, ArrayList<ClusterMember> clusterMembers) {
        PhotoFluidLayoutFragment photoFluidLayoutFragment = new PhotoFluidLayoutFragment();
        Bundle args = new Bundle();
        photoFluidLayoutFragment.setArguments(args);
        args.putString("cluster_id", clusterId);
        args.putString("cluster_owner_id", clusterOwnerId);
        args.putSerializable("cluster_members", clusterMembers);
        return photoFluidLayoutFragment;
    }

    /**
     * When posts are already known, from the cache or an earlier load, they are drawn at once so
     * the grid is not empty while the network request runs. The first resume after creation
     * requests from the start with limit 0. Later resumes call refreshClusterPhotos, which asks
     * for as many posts as are held: 120 posts held means limit 120.
     */
    public void onResume() {
        super.onResume();
        if (clusterPosts != null) {
            setupList();
        }
        if (isFreshStart) {
            getFreshClusterPhotos();
            isFreshStart = false;
        }
        else{
            refreshClusterPhotos();
        }
    }

    @SuppressWarnings("unchecked")
    private boolean checkCache() {
        Map<String, Object> cacheMap = new HashMap<String, Object>();
        ObjectInputStream is;
        FileInputStream fs = null;
        try {
            // The file name is the fixed prefix joined with clusterId, the same name onPause
            // writes, so each cluster has its own cache file in the app's cache directory.
            fs = new FileInputStream(new File(context.getCacheDir(), "CDG".concat(clusterId)));
            is = new ObjectInputStream(fs);
            // Unchecked cast; the shape of the map is fixed by what onPause writes.
            cacheMap = (Map<String, Object>)is.readObject();
            is.close();
            if (cacheMap != null) {
                ArrayList<ClusterPost> cachedClusterPosts = (ArrayList<ClusterPost>) cacheMap.get(CACHE_FLUID_CLUSTER_PHOTOS);
                Map<String, ClusterUser> storedClusterUsers = (Map<String, ClusterUser>) cacheMap.get(CACHE_FLUID_USERS);
                LinkedHashMap<String, ClusterUser> cachedClusterUsers = (storedClusterUsers != null) ? new LinkedHashMap<String, ClusterUser>(storedClusterUsers) : new LinkedHashMap<String, ClusterUser>();
                // A null sort choice in the cache leaves sortAction as it was; getClusterPhotos
                // later falls back to UPLOAD_TIME.
                SortAction cachedSortAction = (SortAction)cacheMap.get("cache_sort");
                if (cachedClusterPosts != null) {
                    clusterPosts = cachedClusterPosts;
                }
                if (cachedClusterUsers != null) {
                    clusterUsers = cachedClusterUsers;
                }
                if (cachedSortAction != null) {
                    sortAction = cachedSortAction;
                }
                // Returns true only when the cache held a post list.
                if (cachedClusterPosts != null && cachedClusterUsers != null) {
                    return true;
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is the normal result on the first visit to a cluster, before
            // any onPause has written its file.
            e.printStackTrace();
        }
        catch (StreamCorruptedException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        finally {
            IOUtils.closeQuietly(fs);
        }
        return false;
    }

    /**
     * Serializes the current posts, users and sort choice into this cluster's cache file before
     * the superclass pause runs, so checkCache can restore them next time. writeObject throws
     * NotSerializableException, an IOException, if anything in the map is not Serializable; the
     * error is printed, no cache is written and the pause continues.
     */
    public void onPause() {
        Map<String, Object> cacheMap = new HashMap<String, Object>();
        cacheMap.put(CACHE_FLUID_CLUSTER_PHOTOS, clusterPosts);
        cacheMap.put(CACHE_FLUID_USERS, clusterUsers);
        cacheMap.put("cache_sort", sortAction);
        FileOutputStream fs = null;
        ObjectOutputStream os;
        try {
            // FileOutputStream truncates an existing file, so each pause replaces the previous
            // snapshot entirely.
            fs = new FileOutputStream(new File(context.getCacheDir(), "CDG".concat(clusterId)));
            os = new ObjectOutputStream(fs);
            os.writeObject(cacheMap);
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            IOUtils.closeQuietly(fs);
        }

        super.onPause();
    }

    /**
     * Must run after onCreateView, because it needs getView(), and after onCreate, because it
     * needs resources. It creates the shared displayList and hands that same object to the
     * adapter, so later in-place changes to the list are what the ListView shows.
     */
    private void initialize() {
        View v = getView();
        displayList = new ArrayList<PhotoRowFluid>();
        photosAdapter = new PhotosAdapter(context, displayList);
        photosList = (UntappableListView)v.findViewById(R.id.photos_grid);
        loadingSpinner = v.findViewById(R.id.loading_spinner);
        loadingMorePosts = v.findViewById(R.id.loading_more_posts);
        // The adapter starts with an empty list; rows appear only after the first GroupPhotosTask
        // or notifyList call.
        photosList.setAdapter(photosAdapter);
        photosList.setBackgroundColor(resources.getColor(R.color.White));
    }

    /**
     * Requests posts from the beginning with limit 0. onResume makes this call on first start, and
     * onSortActionChanged makes it after clearing everything.
     */
    public void getFreshClusterPhotos() {
        getClusterPhotos(null, 0);
    }

    /**
     * Re-requests from the beginning with a limit equal to the number of posts held, so a refresh
     * covers everything already loaded. With no posts yet it behaves like getFreshClusterPhotos.
     */
    public void refreshClusterPhotos() {
        getClusterPhotos(null, (clusterPosts == null) ? 0 : clusterPosts.size());
    }

    /**
     * Sends one GRID_REQUEST for the cluster with the current sort, start id and limit. If a
     * request is already in flight the call is dropped, not queued. On success the response's
     * users are merged into clusterUsers, its posts replace the held posts when startPhotoId is
     * null or are appended otherwise, and the grid is rebuilt. On failure the in-flight flag and
     * the spinners are cleared. Only the latest request's answer is used.
     */
    protected void getClusterPhotos(final String startPhotoId, int limit) {
        if (!isLoading) {
            // A null sort (no cache and no user choice) defaults to UPLOAD_TIME, and this is the
            // value onPause later saves.
            if (sortAction == null){
                sortAction = SortAction.UPLOAD_TIME;
            }

            final int requestNumber = ++requestCount;
            (new GetClusterPostsRequest(clusterId, sortAction, startPhotoId,
                    limit, GetClusterPostsRequest.REQUEST_TYPE.GRID_REQUEST)).get(new ApiRequest.ApiResponseListener() {
                public void onSuccess(ApiResponse result) {
                    if (requestNumber != requestCount)
                        return;
                    isLoading = false;
                    ClusterPostsResponse response = (ClusterPostsResponse)result.getDeserializedResult();
                    // putAll keeps users already known and overwrites entries with the same key,
                    // so users from earlier pages stay available.
                    clusterUsers.putAll(response.getUsers());
                    // An empty page leaves clusterPosts and clusterPhotoIds untouched, but
                    // setupList still runs so the loading views are updated.
                    if (response.getPosts().size() > 0) {
                        if (startPhotoId == null) {
                            clusterPosts.clear();
                        }
                        // clusterPhotoIds is emptied whenever new posts arrive and nothing in this
                        // callback refills it. PhotoViewOnClickListener looks photo ids up in this
                        // list.
                        clusterPhotoIds.clear();
                        clusterPosts.addAll(response.getPosts());
                    }
                    // Runs for both paging and fresh loads; GroupPhotosTask decides whether the
                    // visible rows actually change.
                    setupList();
                }

                public void onFailure(ApiResponse result) {
                    if (requestNumber != requestCount)
                        return;
                    isLoading = false;
                    loadingMorePosts.setVisibility(View.GONE);
                    loadingSpinner.setVisibility(View.GONE);
                    loadingMore = false;
                }
            });
            // Set after get() returns; the flag blocks a second call made before the callback
            // fires.
            isLoading = true;
        }
    }

    /**
     * Shows the footer spinner. GroupPhotosTask.onPostExecute and notifyList hide it again.
     */
    protected void showBottomLoading() {
        loadingMorePosts.setVisibility(View.VISIBLE);
    }

    /**
     * With posts, grouping and row packing run in a background task. With none, the views are
     * updated directly, so an empty cluster shows the list and hides both spinners. A new task is
     * started on every call, and overlapping calls each end in their own onPostExecute.
     */
    private void setupList() {
        if (clusterPosts != null && clusterPosts.size() > 0) {
            (new GroupPhotosTask()).execute();
        } else {
            notifyList();
        }
    }

    /**
     * Runs when the sort choice changes. It scrolls to adapter position 1, the first row after the
     * padding row, and empties every held list so no rows in the old order remain. It then asks
     * for a fresh first page in the new order. The cache file is rewritten only at the next
     * onPause.
     */
    protected void onSortActionChanged() {
        photosList.setSelection(1);
        clusterPhotoIds.clear();
        displayList.clear();
        clusterUsers.clear();
        clusterPosts.clear();
        photosAdapter.notifyDataSetChanged();
        isLoading = false;
        getFreshClusterPhotos();
    }

    /**
     * Brings the views to the loaded state: both spinners hidden, list visible, and adapter
     * pointed at displayList. The adapter also gets the current sort so header rows render in the
     * matching style.
     */
    private void notifyList() {
        loadingSpinner.setVisibility(View.GONE);
        loadingMorePosts.setVisibility(View.GONE);
        photosList.setVisibility(View.VISIBLE);
        photosAdapter.setPhotosDisplayList(displayList);
        photosAdapter.notifyDataSetChanged();
        photosAdapter.setSortAction(sortAction);
        photosAdapter.notifyDataSetChanged();
        // Clears the inherited loadingMore flag and records the orientation the rows were laid out
        // for.
        loadingMore = false;
        lastOrientation = currentOrientation;
    }

    /**
     * Returns true when the new rows differ from the shown ones and must be applied, false when
     * they match. Rows are compared position by position: header or photo row, photo count, then
     * per photo the thumbnail URL, comment and favorite counts and flagged-user count. Edge cases:
     * nothing shown yet gives true; an empty or null new list while rows are shown gives false, so
     * an empty result never wipes the grid; different row counts give true.
     */
    private boolean compareOldNewDisplayList(ArrayList<PhotoRowFluid> tempDisplayList) {
        if (displayList != null && displayList.size() != 0) {
            if (tempDisplayList != null && tempDisplayList.size() != 0) {
                int tempSize = tempDisplayList.size();
                int displaySize = displayList.size();
                // Unequal sizes skip this block and reach the final return true.
                if (tempSize == displaySize) {
                    for (int i = 0; i < tempSize; ++i) {

                        // both rows must be either null (header) or set
                        if ((tempDisplayList.get(i) == null) == (displayList.get(i) == null)) {

                            // Two null rows are both headers and count as equal without further
                            // checks.
                            if (tempDisplayList.get(i) != null) {
                                // check and compare arraylist photos for each item
                                ArrayList<ClusterPost> photos = tempDisplayList.get(i).getPhotos();
                                ArrayList<ClusterPost> currentPhotos = displayList.get(i).getPhotos();
                                // A row whose photo list exists on only one side counts as
                                // changed.
                                if ((currentPhotos == null) != (photos == null)) {

                                    return true;
                                }

                                if (photos != null) {
                                    int innerPhotosSize = photos.size();
                                    int innerCurrentPhotosSize = currentPhotos.size();
                                    // Different photo counts in the same row position count as
                                    // changed; e.g. 3 photos versus 4.
                                    if (innerPhotosSize == innerCurrentPhotosSize) {
                                        for (int j = 0; j < innerPhotosSize; ++j) {
                                            ClusterPost tempPhoto = photos.get(j);
                                            ClusterPost currentPhoto = currentPhotos.get(j);
                                            if ((tempPhoto == null) == (currentPhoto == null)) {

                                                if (tempPhoto != null) {
                                                    // Counts and flags are compared only when both posts
                                                    // have image URLs; if either lacks them the row is
                                                    // treated as changed. Example: same thumbnail,
                                                    // commentsCount 3 versus 4 gives true.
                                                    if (tempPhoto.getImageUrls() != null && currentPhoto.getImageUrls() != null) {
                                                        if (tempPhoto.getImageUrls() != null && !tempPhoto.getImageUrls().getThumbnail().equals(currentPhoto.getImageUrls().getThumbnail()) ||
                                                                tempPhoto.getCommentsCount() != currentPhoto.getCommentsCount() ||
                                                                tempPhoto.getFavoritesCount() != currentPhoto.getFavoritesCount() ||
                                                                (tempPhoto.getFlaggedUsers() == null) != (currentPhoto.getFlaggedUsers() == null) ||
                                                                (tempPhoto.getFlaggedUsers() != null && tempPhoto.getFlaggedUsers().size() != currentPhoto.getFlaggedUsers().size())) {
                                                            return true;
                                                        }
                                                    }
                                                    else {

                                                        return true;
                                                    }
                                                }
                                            } else {

                                                return true;
                                            }
                                        }
                                    } else {

                                        return true;
                                    }
                                }
                            }
                        } else {

                            return true;
                        }

                    }
                    // Every row matched, so the shown list is kept.
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Packs the grouped posts into rows on a background thread. Each photo's natural width is its
     * aspect ratio times idealRowHeight. Photos are added to the open row until the running width
     * would reach the screen width less the gaps; the row then closes, and its height is scaled so
     * its photos fill the width exactly. The result is null when the rows match displayList, which
     * tells onPostExecute to leave the grid alone.
     */
    public class GroupPhotosTask extends AsyncTask<Void, Void, ArrayList<PhotoRowFluid>> {
        // Copied on the UI thread when the task is made, so a response that refills clusterPosts
        // meanwhile does not change the list being grouped; the ids replace clusterPhotoIds on the
        // UI thread.
        private final ArrayList<ClusterPost> posts = new ArrayList<ClusterPost>(clusterPosts);
        private final ArrayList<String> photoIds = new ArrayList<String>();

        @Override
        protected ArrayList<PhotoRowFluid> doInBackground(Void... params) {
            // Inherited grouping of the copy of clusterPosts into sections. Each inner list
            // becomes one or more rows, and no row spans two groups.
            ArrayList<ArrayList<ClusterPost>> photoGroups = groupSortedSectionsForDisplay(posts, photoIds);
            int screenWidth = calculateScreenWidth();
            // Gap in pixels between cells; a row of n photos loses n − 1 gaps of width.
            int tempPadding = resources.getDimensionPixelSize(R.dimen.photo_cell_padding);
            ArrayList<PhotoRowFluid> tempDisplayList = new ArrayList<PhotoRowFluid>();
            for (ArrayList<ClusterPost> photos: photoGroups) {
                // Per-group state: photoRowWidth is the summed natural width of the open row and
                // subList holds its photos. photoIndex counts positions in the open row and is
                // reset when a row closes. processedCount counts photos seen in the group and is
                // never reset.
                double photoRowWidth = 0;
                ArrayList<ClusterPost> subList = new ArrayList<ClusterPost>();
                int photoIndex = 0;
                int processedCount = 0;
                for(ClusterPost photo : photos) {
                    processedCount++;
                    photoIndex++;
                    int totalRowPadding = (photoIndex - 1) * tempPadding;
                    double photoWidth = photo.getAspectRatio() * idealRowHeight;
                    photoRowWidth += photoWidth;
                    // Worked example with screenWidth 1080, idealRowHeight 200, padding 4 and
                    // aspect ratios 1.5, 1.5, 1.5, 1.0. Running widths 300, 600 and 900 stay below
                    // 1080, 1076 and 1072, so the first three photos are added. The fourth brings
                    // the total to 1100, which is not below 1068, so the overflow branch runs.
                    if (photoRowWidth < (screenWidth - totalRowPadding)) {
                        subList.add(photo);

                        // Last photo of the group while the row still fits: close the row and
                        // scale its height up by screenWidth / photoRowWidth. For example, 900 px
                        // of photos at height 200 become a 240 px row.
                        if (photoIndex == photos.size() || processedCount == photos.size()) {
                            double newRowHeight = idealRowHeight * (screenWidth / photoRowWidth);
                            PhotoRowFluid photoRow = new PhotoRowFluid(subList, (int)Math.floor(newRowHeight));
                            tempDisplayList.add(photoRow);
                            continue;
                        }
                    }
                    else if (subList.size() == 0){
                        double newRowHeight = idealRowHeight * (screenWidth / photoRowWidth);
                        subList.add(photo);
                        PhotoRowFluid photoRow = new PhotoRowFluid(subList, (int)Math.floor(newRowHeight));
                        tempDisplayList.add(photoRow);
                        subList = new ArrayList<ClusterPost>();
                        photoRowWidth = 0;
                    }
                    else {
                        // Take back the photo that overflowed, close the row without it, and start
                        // a new row holding only that photo. In the example the width returns to
                        // 900, the three photos get height 200 × 1080 / 900 = 240, and the fourth
                        // opens the next row at width 200.
                        photoRowWidth -= photoWidth;
                        double newRowHeight = idealRowHeight * (screenWidth / photoRowWidth);
                        PhotoRowFluid photoRow = new PhotoRowFluid(subList, (int)newRowHeight);
                        tempDisplayList.add(photoRow);
                        subList = new ArrayList<ClusterPost>();
                        subList.add(photo);
                        photoRowWidth = photoWidth;
                        // If the carried photo is the group's last, its one-photo row is closed
                        // too. In the example processedCount 4 equals size 4, so that row is 200 ×
                        // 1080 / 200 = 1080 px high.
                        if (processedCount == photos.size()) {
                            double finalRowHeight = idealRowHeight * (screenWidth / photoRowWidth);
                            PhotoRowFluid newPhotoRow = new PhotoRowFluid(subList, (int)Math.floor(finalRowHeight));
                            tempDisplayList.add(newPhotoRow);
                            continue;
                        }
                        // Restarts the within-row counter after a row closes, counting the carried
                        // photo; the padding term is computed from it.
                        photoIndex = 1;
                    }

                }
            }
            // Unchanged rows are reported as null, so onPostExecute neither touches displayList
            // nor notifies the adapter.
            if (!compareOldNewDisplayList(tempDisplayList)) {
                tempDisplayList = null;
            }
            return tempDisplayList;
        }

        @Override
        protected void onPostExecute(ArrayList<PhotoRowFluid> tempDisplayList) {
            super.onPostExecute(tempDisplayList);
            loadingMorePosts.setVisibility(View.GONE);
            clusterPhotoIds.clear();
            clusterPhotoIds.addAll(photoIds);
            if (tempDisplayList != null) {
                // Rows are copied into the existing displayList so the reference held by the
                // adapter stays valid; notifyList then shows the list and hides the top spinner.
                displayList.clear();
                displayList.addAll(tempDisplayList);
                photosAdapter.notifyDataSetChanged();
                notifyList();

            }
        }
    }

    @Override
    protected int getPaddingMultiplier() {
        return 1;
    }

    /**
     * Posts an AttachFeedLayoutEvent on the inherited eventBus for its subscribers to handle.
     */
    private void attachFeedLayout() {
        eventBus.post(new AttachFeedLayoutEvent());
    }

    /**
     * Posts the enum value itself as the event object, so subscribers receive a
     * ClustersActivity.FRAGMENT_NAME.
     */
    private void attachFragment(ClustersActivity.FRAGMENT_NAME fragmentName) {
        eventBus.post(fragmentName);
    }

    /**
     * View holders stored in each recycled row's tag, one class per layout, so findViewById runs
     * only when a row view is first inflated.
     */
    static class OneRowHolder {
        ImageView photo1;
        ImageView photoFlagged1;
        TextView overlayText;
        View videoIcon;
    }

    /**
     * The two-cell layout also keeps the cell containers, which getView sizes to match each photo.
     */
    static class TwoRowHolder {
        ImageView photo1;
        ImageView photo2;
        ImageView photoFlagged1;
        ImageView photoFlagged2;
        TextView overlayText1;
        TextView overlayText2;
        RelativeLayout cellContainer1;
        RelativeLayout cellContainer2;
        View videoIcon1;
        View videoIcon2;
    }

    /**
     * Layout for rows of three or more photos. The first three cells are fixed in the layout; any
     * further photos are inflated into additionalPhotosContainer on each bind.
     */
    static class ThreeRowHolder {
        ImageView photo1;
        ImageView photo2;
        ImageView photo3;
        ImageView photoFlagged1;
        ImageView photoFlagged2;
        ImageView photoFlagged3;
        TextView overlayText1;
        TextView overlayText2;
        TextView overlayText3;
        RelativeLayout cellContainer1;
        RelativeLayout cellContainer2;
        RelativeLayout cellContainer3;
        LinearLayout additionalPhotosContainer;
        View videoIcon1;
        View videoIcon2;
        View videoIcon3;
    }

    /**
     * Maps display rows to list views. Adapter position 0 is always a padding row, so adapter
     * position p shows displayList[p − 1] and getCount is one more than the row count. The row
     * type follows the number of photos in the row, and null rows are headers that describe the
     * row after them.
     */
    public class PhotosAdapter extends BaseAdapter {
        /**
         * Captured at construction and used for inflation and for Picasso.
         */
        private Context context;
        /**
         * Background shown behind cells while their image loads. Placeholder slots are switched to
         * TransparentColor instead.
         */
        private int GreyColor;
        private int TransparentColor;
        private ArrayList<PhotoRowFluid> photosDisplayList;
        /**
         * The adapter's own copy of the sort choice. notifyList sets it, and it decides the header
         * style. It is never null after construction or after setSortAction.
         */
        private SortAction sortAction;

        /**
         * Values returned by getItemViewType; ListView requires each one to be below
         * getViewTypeCount.
         */
        private static final int PADDING_ROW_TYPE = 0;
        private static final int ONE_ROW_TYPE = 1;
        private static final int TWO_ROW_TYPE = 2;
        private static final int THREE_ROW_TYPE = 3;
        private static final int HEADER_ROW_TYPE = 4;

        /**
         * The list passed in is the same object the fragment later refills, so no setter call is
         * needed after updates. A newly built adapter always starts at UPLOAD_TIME because the
         * field is still null when the check runs.
         */
        public PhotosAdapter(Context context, ArrayList<PhotoRowFluid> photosDisplayList) {
            this.context = context;
            this.photosDisplayList = photosDisplayList;
            this.GreyColor = resources.getColor(R.color.c_gray);
            this.TransparentColor = resources.getColor(android.R.color.transparent);
            if (this.sortAction == null) {
                this.sortAction = SortAction.UPLOAD_TIME;
            }
        }

        public void setPhotosDisplayList (ArrayList<PhotoRowFluid> photosDisplayList) {
            this.photosDisplayList = photosDisplayList;
        }

        /**
         * Null is replaced with UPLOAD_TIME, so header rows always have a style to render.
         */
        public void setSortAction(SortAction sortAction) {
            if (sortAction != null) {
                this.sortAction = sortAction;
            }
            else {
                this.sortAction = SortAction.UPLOAD_TIME;
            }
        }

        /**
         * One extra slot for the padding row; with a null list the adapter shows the padding row
         * alone.
         */
        public int getCount() {
            return (photosDisplayList != null) ? photosDisplayList.size() + 1 : 1;
        }

        /**
         * Takes a displayList index, not an adapter position. Returns the row's photos, or null
         * for a header row or an index past the end; e.g. getItem(size) is null.
         */
        public ArrayList<ClusterPost> getItem(int position) {
            return (position < photosDisplayList.size() && photosDisplayList.get(position) != null) ? photosDisplayList.get(position).getPhotos() : null;
        }

        /**
         * Every row reports id 0, so item ids cannot tell rows apart.
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Converts the adapter position to a display index before looking at the row. Examples:
         * position 1 holding two photos gives TWO_ROW_TYPE; five photos or an empty list gives
         * THREE_ROW_TYPE; a null row gives HEADER_ROW_TYPE.
         */
        public int getItemViewType(int position) {
            if (position == 0) {
                return PADDING_ROW_TYPE;
            }

            ArrayList<ClusterPost> itemList = getItem(position - 1);
            if (itemList != null) {
                switch(itemList.size()){
                    case 1:
                        return ONE_ROW_TYPE;
                    case 2:
                        return TWO_ROW_TYPE;
                    default:
                        return THREE_ROW_TYPE;
                }
            }

            return HEADER_ROW_TYPE;
        }

        /**
         * Must exceed the largest type value, 4, for recycling to work. ListView hands back only a
         * convertView of the same type, which is why each case can cast the tag to its own holder
         * class.
         */
        public int getViewTypeCount() {
            return 6;
        }

        @SuppressLint("CutPasteId")
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            int rowType = getItemViewType(position);
            // From here on position is the displayList index; for the padding row it becomes −1
            // and is not used.
            position--;
            switch(rowType) {
                case ONE_ROW_TYPE:
                    OneRowHolder oneRowHolder;
                    if (convertView == null ) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.cluster_detail_one_item, null);
                        oneRowHolder = new OneRowHolder();
                        oneRowHolder.photo1 = (ImageView)convertView.findViewById(R.id.photo1);
                        oneRowHolder.photoFlagged1 = (ImageView)convertView.findViewById(R.id.flagged_photo1);
                        oneRowHolder.overlayText = (TextView)convertView.findViewById(R.id.overlay_text);
                        oneRowHolder.videoIcon = convertView.findViewById(R.id.video_icon);
                        convertView.setTag(oneRowHolder);
                    }
                    else {
                        oneRowHolder = (OneRowHolder)convertView.getTag();
                    }
                    // The row height is the one chosen by GroupPhotosTask. Each cell's width is
                    // its aspect ratio times that height; e.g. aspect 1.5 at 240 gives 360 px.
                    int rowHeight = photosDisplayList.get(position).getRowHeight();
                    int rowWidth = (int)(getItem(position).get(0).getAspectRatio() * rowHeight);
                    ViewGroup.LayoutParams singleLP1 = oneRowHolder.photo1.getLayoutParams();
                    singleLP1.height = rowHeight;
                    singleLP1.width = rowWidth;
                    // Overlay text keeps 5% of the cell width clear on each side; e.g. 18 px for a
                    // 360 px cell.
                    int textPadding1 = (int)(rowWidth * .05);
                    oneRowHolder.photo1.setLayoutParams(singleLP1);
                    String assetUrl = getItem(position).get(0).getOriginalAssetUrl();
                    String imageUrl;
                    // Single-photo rows use the medium image when present and fall back to the
                    // thumbnail; the other row types always use the thumbnail.
                    if (getItem(position).get(0).getImageUrls().getMedium() == null) {
                        imageUrl = getItem(position).get(0).getImageUrls().getThumbnail();
                    } else {
                        imageUrl = getItem(position).get(0).getImageUrls().getMedium();
                    }

                    // For the current user's own post, the original file on this device is loaded
                    // if it still exists; otherwise the server image is loaded.
                    if (getItem(position).get(0).getUserId().equals(currentUserId) && assetUrl != null) {
                        File photoFile = new File(assetUrl);
                        if(photoFile.exists()){
                            // When checkRotation returns 6 or 8, resize receives (height, width)
                            // instead of (width, height); any other value keeps the normal order.
                            int currentOrientation = ImageResizer.checkRotation(getItem(position).get(0).getOriginalAssetUrl());
                            if (currentOrientation == 6 || currentOrientation == 8) {
                                Picasso.with(context)
                                        .load(photoFile)
                                        .resize(rowHeight, rowWidth)
                                        .into(oneRowHolder.photo1);
                            }
                            else {
                                Picasso.with(context)
                                        .load(photoFile)
                                        .resize(rowWidth, rowHeight)
                                        .into(oneRowHolder.photo1);
                            }
                        }
                        else {
                            Picasso.with(context)
                                    .load(imageUrl)
                                    .resize(rowWidth, rowHeight)
                                    .into(oneRowHolder.photo1);
                        }
                    }
                    else {
                        Picasso.with(context)
                                .load(imageUrl)
                                .resize(rowWidth, rowHeight)
                                .into(oneRowHolder.photo1);
                    }

                    if (getItem(position).get(0).getOverlay() != null) {
                        oneRowHolder.overlayText.setVisibility(View.VISIBLE);
                        // The overlay reuses the photo's layout params so it covers exactly the
                        // same area.
                        oneRowHolder.overlayText.setLayoutParams(oneRowHolder.photo1.getLayoutParams());
                        oneRowHolder.overlayText.setPadding(textPadding1, 0, textPadding1, 0);
                        // The font size is the overlay's fraction multiplied by the row height, in
                        // pixels; e.g. fontSize 0.1 at a 240 px row gives 24 px.
                        float fontSize = rowHeight * getItem(position).get(0).getOverlay().getFontSize();
                        oneRowHolder.overlayText.setText(getItem(position).get(0).getOverlay().getText());
                        oneRowHolder.overlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    }
                    else {
                        oneRowHolder.overlayText.setVisibility(View.GONE);
                    }

                    // getFlaggedUsers must be non-null here. A non-empty list shows the flagged
                    // image sized like the photo.
                    if (getItem(position).get(0).getFlaggedUsers().size() > 0) {
                        oneRowHolder.photoFlagged1.setLayoutParams(oneRowHolder.photo1.getLayoutParams());
                        oneRowHolder.photoFlagged1.setVisibility(View.VISIBLE);
                    } else {
                        oneRowHolder.photoFlagged1.setVisibility(View.GONE);
                    }

                    // A new listener is made on each bind with the display index and slot, so a
                    // recycled view never opens the photo it showed before.
                    oneRowHolder.photo1.setOnClickListener(new PhotoViewOnClickListener(position, 0));
                    // Posts whose kind is "v" show the video icon; all others hide it.
                    if (getItem(position).get(0).getKind().equals("v")) {
                        oneRowHolder.videoIcon.setVisibility(View.VISIBLE);
                    }
                    else {
                        oneRowHolder.videoIcon.setVisibility(View.GONE);
                    }
                    break;
                case TWO_ROW_TYPE:
                    TwoRowHolder twoRowHolder;
                    if (convertView == null ) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.cluster_detail_two_item, null);
                        twoRowHolder = new TwoRowHolder();
                        twoRowHolder.photo1 = (ImageView)convertView.findViewById(R.id.photo1);
                        twoRowHolder.photo2 = (ImageView)convertView.findViewById(R.id.photo2);
                        twoRowHolder.photoFlagged1 = (ImageView)convertView.findViewById(R.id.flagged_photo1);
                        twoRowHolder.photoFlagged2 = (ImageView)convertView.findViewById(R.id.flagged_photo2);
                        twoRowHolder.overlayText1 = (TextView)convertView.findViewById(R.id.overlay_text1);
                        twoRowHolder.overlayText2 = (TextView)convertView.findViewById(R.id.overlay_text2);
                        twoRowHolder.cellContainer1 = (RelativeLayout)convertView.findViewById(R.id.cell_container1);
                        twoRowHolder.cellContainer2 = (RelativeLayout)convertView.findViewById(R.id.cell_container2);
                        twoRowHolder.videoIcon1 = convertView.findViewById(R.id.video_icon1);
                        twoRowHolder.videoIcon2 = convertView.findViewById(R.id.video_icon2);
                        convertView.setTag(twoRowHolder);
                    }
                    else {
                        twoRowHolder = (TwoRowHolder)convertView.getTag();
                    }

                    // Same sizing as the one-photo row, done per cell so each photo keeps its own
                    // width at the shared height.
                    int twoRowHeight = photosDisplayList.get(position).getRowHeight();
                    int twoRowWidth1 = (int)(getItem(position).get(0).getAspectRatio() * twoRowHeight);
                    ViewGroup.LayoutParams twoLP1 = twoRowHolder.photo1.getLayoutParams();
                    twoLP1.height = twoRowHeight;
                    twoLP1.width = twoRowWidth1;
                    int twoTextPadding1 = (int)(twoRowWidth1 * .05);
                    twoRowHolder.photo1.setLayoutParams(twoLP1);
                    int twoRowWidth2 = (int)(getItem(position).get(1).getAspectRatio() * twoRowHeight);
                    ViewGroup.LayoutParams twoLP2 = twoRowHolder.photo2.getLayoutParams();
                    twoLP2.height = twoRowHeight;
                    twoLP2.width = twoRowWidth2;
                    int twoTextPadding2 = (int)(twoRowWidth2 * .05);
                    twoRowHolder.photo2.setLayoutParams(twoLP2);

                    // Only this first cell's requests use centerCrop; the second cell loads the
                    // same way without it.
                    if (getItem(position).get(0).getUserId().equals(currentUserId) && getItem(position).get(0).getOriginalAssetUrl() != null) {
                        File photoFile = new File(getItem(position).get(0).getOriginalAssetUrl());
                        if(photoFile.exists()){
                            int currentOrientation = ImageResizer.checkRotation(getItem(position).get(0).getOriginalAssetUrl());
                            if (currentOrientation == 6 || currentOrientation == 8) {
                                Picasso.with(context)
                                        .load(photoFile)
                                        .centerCrop()
                                        .resize(twoRowHeight, twoRowWidth1)
                                        .into(twoRowHolder.photo1);
                            }
                            else {
                                Picasso.with(context)
                                        .load(photoFile)
                                        .centerCrop()
                                        .resize(twoRowWidth1, twoRowHeight)
                                        .into(twoRowHolder.photo1);
                            }
                        }
                        else {
                            Picasso.with(context)
                                    .load(getItem(position).get(0).getImageUrls().getThumbnail())
                                    .centerCrop()
                                    .resize(twoRowWidth1, twoRowHeight)
                                    .into(twoRowHolder.photo1);
                        }
                    }
                    else {
                        Picasso.with(context)
                                .load(getItem(position).get(0).getImageUrls().getThumbnail())
                                .resize(twoRowWidth1, twoRowHeight)
                                .into(twoRowHolder.photo1);
                    }

                    if (getItem(position).get(1).getUserId().equals(currentUserId) && getItem(position).get(1).getOriginalAssetUrl() != null) {
                        File photoFile = new File(getItem(position).get(1).getOriginalAssetUrl());
                        if(photoFile.exists()){
                            int currentOrientation = ImageResizer.checkRotation(getItem(position).get(1).getOriginalAssetUrl());
                            if (currentOrientation == 6 || currentOrientation == 8) {
                                Picasso.with(context)
                                        .load(photoFile)
                                        .resize(twoRowHeight, twoRowWidth2)
                                        .into(twoRowHolder.photo2);
                            }
                            else {
                                Picasso.with(context)
                                        .load(photoFile)
                                        .resize(twoRowWidth2, twoRowHeight)
                                        .into(twoRowHolder.photo2);
                            }
                        }
                        else {
                            Picasso.with(context)
                                    .load(getItem(position).get(1).getImageUrls().getThumbnail())
                                    .resize(twoRowWidth2, twoRowHeight)
                                    .into(twoRowHolder.photo2);
                        }
                    }
                    else {
                        Picasso.with(context)
                                .load(getItem(position).get(1).getImageUrls().getThumbnail())
                                .resize(twoRowWidth2, twoRowHeight)
                                .into(twoRowHolder.photo2);
                    }

                    if (getItem(position).get(0).getOverlay() != null) {
                        twoRowHolder.overlayText1.setVisibility(View.VISIBLE);
                        twoRowHolder.overlayText1.setLayoutParams(twoRowHolder.photo1.getLayoutParams());
                        twoRowHolder.overlayText1.setPadding(twoTextPadding1, 0, twoTextPadding1, 0);
                        float fontSize = twoRowHeight * getItem(position).get(0).getOverlay().getFontSize();
                        twoRowHolder.overlayText1.setText(getItem(position).get(0).getOverlay().getText());
                        twoRowHolder.overlayText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    }
                    else {
                        twoRowHolder.overlayText1.setVisibility(View.GONE);
                    }

                    if (getItem(position).get(1).getOverlay() != null) {
                        twoRowHolder.overlayText2.setVisibility(View.VISIBLE);
                        twoRowHolder.overlayText2.setLayoutParams(twoRowHolder.photo2.getLayoutParams());
                        twoRowHolder.overlayText2.setPadding(twoTextPadding2, 0, twoTextPadding2, 0);
                        float fontSize = twoRowHeight * getItem(position).get(1).getOverlay().getFontSize();
                        twoRowHolder.overlayText2.setText(getItem(position).get(1).getOverlay().getText());
                        twoRowHolder.overlayText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    }
                    else {
                        twoRowHolder.overlayText2.setVisibility(View.GONE);
                    }

                    if (getItem(position).get(0).getFlaggedUsers().size() > 0) {
                        twoRowHolder.photoFlagged1.setLayoutParams(twoRowHolder.photo1.getLayoutParams());
                        twoRowHolder.photoFlagged1.setVisibility(View.VISIBLE);
                    } else {
                        twoRowHolder.photoFlagged1.setVisibility(View.GONE);
                    }

                    if (getItem(position).get(1).getFlaggedUsers().size() > 0) {
                        twoRowHolder.photoFlagged2.setLayoutParams(twoRowHolder.photo2.getLayoutParams());
                        twoRowHolder.photoFlagged2.setVisibility(View.VISIBLE);
                    } else {
                        twoRowHolder.photoFlagged2.setVisibility(View.GONE);
                    }
                    twoRowHolder.photo1.setOnClickListener(new PhotoViewOnClickListener(position, 0));
                    twoRowHolder.photo2.setOnClickListener(new PhotoViewOnClickListener(position, 1));

                    if (getItem(position).get(0).getKind().equals("v")) {
                        twoRowHolder.videoIcon1.setVisibility(View.VISIBLE);
                    }
                    else {
                        twoRowHolder.videoIcon1.setVisibility(View.GONE);
                    }

                    if (getItem(position).get(1).getKind().equals("v")) {
                        twoRowHolder.videoIcon2.setVisibility(View.VISIBLE);
                    }
                    else {
                        twoRowHolder.videoIcon2.setVisibility(View.GONE);
                    }

                    // Each cell container takes its photo's width and the row height.
                    ViewGroup.LayoutParams tlp1 = twoRowHolder.cellContainer1.getLayoutParams();
                    ViewGroup.LayoutParams tlp2 = twoRowHolder.cellContainer2.getLayoutParams();
                    tlp1.height = twoRowHeight;
                    tlp1.width = twoRowWidth1;
                    tlp2.height = twoRowHeight;
                    tlp2.width = twoRowWidth2;
                    twoRowHolder.cellContainer1.setLayoutParams(tlp1);
                    twoRowHolder.cellContainer2.setLayoutParams(tlp2);
                    break;
                case THREE_ROW_TYPE:
                    ThreeRowHolder threeRowHolder;
                    if (convertView == null ) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.cluster_detail_three_item, null);
                        threeRowHolder = new ThreeRowHolder();
                        threeRowHolder.photo1 = (ImageView)convertView.findViewById(R.id.photo1);
                        threeRowHolder.photo2 = (ImageView)convertView.findViewById(R.id.photo2);
                        threeRowHolder.photo3 = (ImageView)convertView.findViewById(R.id.photo3);
                        threeRowHolder.photoFlagged1 = (ImageView)convertView.findViewById(R.id.flagged_photo1);
                        threeRowHolder.photoFlagged2 = (ImageView)convertView.findViewById(R.id.flagged_photo2);
                        threeRowHolder.photoFlagged3 = (ImageView)convertView.findViewById(R.id.flagged_photo3);
                        threeRowHolder.overlayText1 = (TextView)convertView.findViewById(R.id.overlay_text1);
                        threeRowHolder.overlayText2 = (TextView)convertView.findViewById(R.id.overlay_text2);
                        threeRowHolder.overlayText3 = (TextView)convertView.findViewById(R.id.overlay_text3);
                        threeRowHolder.cellContainer1 = (RelativeLayout)convertView.findViewById(R.id.cell_container1);
                        threeRowHolder.cellContainer2 = (RelativeLayout)convertView.findViewById(R.id.cell_container2);
                        threeRowHolder.cellContainer3 = (RelativeLayout)convertView.findViewById(R.id.cell_container3);
                        threeRowHolder.videoIcon1 = convertView.findViewById(R.id.video_icon1);
                        threeRowHolder.videoIcon2 = convertView.findViewById(R.id.video_icon2);
                        threeRowHolder.videoIcon3 = convertView.findViewById(R.id.video_icon3);
                        threeRowHolder.additionalPhotosContainer = (LinearLayout)convertView.findViewById(R.id.additional_photos_container);
                        convertView.setTag(threeRowHolder);
                    }
                    else {
                        threeRowHolder = (ThreeRowHolder)convertView.getTag();
                    }
                    // Extra cells from the row this view showed before are removed. Without this,
                    // a recycled view would keep old photos after the third slot.
                    threeRowHolder.additionalPhotosContainer.removeAllViews();

                    // Widths here are floored; for positive values this gives the same result as
                    // the int casts in the other cases.
                    int threeRowHeight = photosDisplayList.get(position).getRowHeight();
                    int threeRowWidth1 = (int)Math.floor(getItem(position).get(0).getAspectRatio() * threeRowHeight);
                    ViewGroup.LayoutParams threeLP1 = threeRowHolder.photo1.getLayoutParams();
                    threeLP1.height = threeRowHeight;
                    threeLP1.width = threeRowWidth1;
                    int threeTextPadding1 = (int)(threeRowWidth1 * .05);
                    threeRowHolder.photo1.setLayoutParams(threeLP1);
                    int threeRowWidth2 = (int)Math.floor(getItem(position).get(1).getAspectRatio() * threeRowHeight);
                    ViewGroup.LayoutParams threeLP2 = threeRowHolder.photo2.getLayoutParams();
                    threeLP2.height = threeRowHeight;
                    threeLP2.width = threeRowWidth2;
                    int threeTextPadding2 = (int)(threeRowWidth2 * .05);
                    threeRowHolder.photo2.setLayoutParams(threeLP2);
                    int threeRowWidth3 = (int)Math.floor(getItem(position).get(2).getAspectRatio() * threeRowHeight);
                    ViewGroup.LayoutParams threeLP3 = threeRowHolder.photo3.getLayoutParams();
                    threeLP3.height = threeRowHeight;
                    threeLP3.width = threeRowWidth3;
                    int threeTextPadding3 = (int)(threeRowWidth3 * .05);
                    threeRowHolder.photo3.setLayoutParams(threeLP3);


                    // Each photo from index 3 onward gets a freshly inflated single cell appended
                    // to additionalPhotosContainer. These cells are not recycled and are rebuilt
                    // on every bind.
                    int photosSize = getItem(position).size();
                    if (getItem(position) != null && (photosSize > 3)) {
                        for (int cellIndex =3; cellIndex < photosSize; ++cellIndex) {
                            View singleCell = LayoutInflater.from(context).inflate(R.layout.single_photo_cell, null);
                            RelativeLayout cellContainer = (RelativeLayout)singleCell.findViewById(R.id.cell_container);
                            ImageView photo = (ImageView)singleCell.findViewById(R.id.photo);
                            ImageView flaggedPhoto = (ImageView)singleCell.findViewById(R.id.flagged_photo);
                            TextView overlayText = (TextView)singleCell.findViewById(R.id.overlay_text);
                            View videoIcon = singleCell.findViewById(R.id.video_icon);
                            int threeRowWidth = (int)Math.floor(getItem(position).get(cellIndex).getAspectRatio() * threeRowHeight);
                            ViewGroup.LayoutParams threeLP = photo.getLayoutParams();
                            threeLP.height = threeRowHeight;
                            threeLP.width = threeRowWidth;
                            int threeTextPadding = (int)(threeRowWidth * .05);
                            photo.setLayoutParams(threeLP);

                            if (getItem(position).get(cellIndex).getUserId().equals(currentUserId) && getItem(position).get(cellIndex).getOriginalAssetUrl() != null) {
                                File photoFile = new File(getItem(position).get(cellIndex).getOriginalAssetUrl());
                                if (photoFile.exists())  {
                                    int currentOrientation = ImageResizer.checkRotation(getItem(position).get(cellIndex).getOriginalAssetUrl());
                                    if (currentOrientation == 6 || currentOrientation == 8) {
                                        Picasso.with(context)
                                                .load(photoFile)
                                                .resize(threeRowHeight, threeRowWidth)
                                                .into(photo);
                                    }
                                    else {
                                        Picasso.with(context)
                                                .load(photoFile)
                                                .resize(threeRowWidth, threeRowHeight)
                                                .into(photo);
                                    }
                                }
                                else {
                                    Picasso.with(context)
                                            .load(getItem(position).get(cellIndex).getImageUrls().getThumbnail())
                                            .resize(threeRowWidth, threeRowHeight)
                                            .into(photo);
                                }
                            }
                            else {
                                Picasso.with(context)
                                        .load(getItem(position).get(cellIndex).getImageUrls().getThumbnail())
                                        .resize(threeRowWidth, threeRowHeight)
                                        .into(photo);
                            }

                            if (getItem(position).get(cellIndex).getOverlay() != null) {
                                overlayText.setVisibility(View.VISIBLE);
                                overlayText.setLayoutParams(photo.getLayoutParams());
                                overlayText.setPadding(threeTextPadding, 0, threeTextPadding, 0);
                                float fontSize = threeRowHeight * getItem(position).get(cellIndex).getOverlay().getFontSize();
                                overlayText.setText(getItem(position).get(cellIndex).getOverlay().getText());
                                overlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                            }
                            else {
                                overlayText.setVisibility(View.GONE);
                            }
                            // Grey background behind each extra cell until its image arrives.
                            photo.setBackgroundColor(GreyColor);
                            if (getItem(position).get(cellIndex).getFlaggedUsers().size() > 0) {
                                flaggedPhoto.setLayoutParams(photo.getLayoutParams());
                                flaggedPhoto.setVisibility(View.VISIBLE);
                            } else {
                                flaggedPhoto.setVisibility(View.GONE);
                            }
                            // The listener carries the real slot index, e.g. 4 for the fifth
                            // photo, which PhotoViewOnClickListener uses to pick the post from the
                            // row.
                            photo.setOnClickListener(new PhotoViewOnClickListener(position, cellIndex));
                            if (getItem(position).get(cellIndex).getKind().equals("v")) {
                                videoIcon.setVisibility(View.VISIBLE);
                            }
                            else {
                                videoIcon.setVisibility(View.GONE);
                            }
                            ViewGroup.LayoutParams clp = cellContainer.getLayoutParams();
                            if (clp != null) {
                                clp.height = threeRowHeight;
                                clp.width = threeRowWidth;
                                cellContainer.setLayoutParams(clp);
                            }
                            threeRowHolder.additionalPhotosContainer.addView(singleCell);
                        }
                    }
                    if (getItem(position).get(0).getUserId().equals(currentUserId) && getItem(position).get(0).getOriginalAssetUrl() != null) {
                        File photoFile = new File(getItem(position).get(0).getOriginalAssetUrl());
                        if(photoFile.exists()){
                            int currentOrientation = ImageResizer.checkRotation(getItem(position).get(0).getOriginalAssetUrl());
                            if (currentOrientation == 6 || currentOrientation == 8) {
                                Picasso.with(context)
                                        .load(photoFile)
                                        .resize(threeRowHeight, threeRowWidth1)
                                        .into(threeRowHolder.photo1);
                            }
                            else {
                                Picasso.with(context)
                                        .load(photoFile)
                                        .resize(threeRowWidth1, threeRowHeight)
                                        .into(threeRowHolder.photo1);
                            }
                        }
                        else {
                            Picasso.with(context)
                                    .load(getItem(position).get(0).getImageUrls().getThumbnail())
                                    .resize(threeRowWidth1, threeRowHeight)
                                    .into(threeRowHolder.photo1);
                        }
                    }
                    else {
                        Picasso.with(context)
                                .load(getItem(position).get(0).getImageUrls().getThumbnail())
                                .resize(threeRowWidth1, threeRowHeight)
                                .into(threeRowHolder.photo1);
                    }

                    if (getItem(position).get(0).getOverlay() != null) {
                        threeRowHolder.overlayText1.setVisibility(View.VISIBLE);
                        threeRowHolder.overlayText1.setLayoutParams(threeRowHolder.photo1.getLayoutParams());
                        threeRowHolder.overlayText1.setPadding(threeTextPadding1, 0, threeTextPadding1, 0);
                        float fontSize = threeRowHeight * getItem(position).get(0).getOverlay().getFontSize();
                        threeRowHolder.overlayText1.setText(getItem(position).get(0).getOverlay().getText());
                        threeRowHolder.overlayText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    }
                    else {
                        threeRowHolder.overlayText1.setVisibility(View.GONE);
                    }

                    // Slots 2 and 3 are set to grey on every bind because the placeholder branches
                    // below switch them to transparent.
                    threeRowHolder.photo2.setBackgroundColor(GreyColor);
                    threeRowHolder.photo3.setBackgroundColor(GreyColor);

                    if (getItem(position).get(0).getFlaggedUsers().size() > 0) {
                        threeRowHolder.photoFlagged1.setLayoutParams(threeRowHolder.photo1.getLayoutParams());
                        threeRowHolder.photoFlagged1.setVisibility(View.VISIBLE);
                    } else {
                        threeRowHolder.photoFlagged1.setVisibility(View.GONE);
                    }

                    threeRowHolder.photo1.setOnClickListener(new PhotoViewOnClickListener(position, 0));
                    if (getItem(position).get(0).getKind().equals("v")) {
                        threeRowHolder.videoIcon1.setVisibility(View.VISIBLE);
                    }
                    else {
                        threeRowHolder.videoIcon1.setVisibility(View.GONE);
                    }
                    // A post with a null id in slot 2 or 3 is treated as an empty placeholder: its
                    // image, flag, icon and click listener are cleared and the slot becomes
                    // transparent. Slot 1 has no such check.
                    if (getItem(position).get(1).getId() != null) {
                        if (getItem(position).get(1).getUserId().equals(currentUserId) && getItem(position).get(1).getOriginalAssetUrl() != null) {
                            File photoFile = new File(getItem(position).get(1).getOriginalAssetUrl());
                            if(photoFile.exists()){
                                int currentOrientation = ImageResizer.checkRotation(getItem(position).get(1).getOriginalAssetUrl());
                                if (currentOrientation == 6 || currentOrientation == 8) {
                                    Picasso.with(context)
                                            .load(photoFile)
                                            .resize(threeRowHeight, threeRowWidth2)
                                            .into(threeRowHolder.photo2);
                                }
                                else {
                                    Picasso.with(context)
                                            .load(photoFile)
                                            .resize(threeRowWidth2, threeRowHeight)
                                            .into(threeRowHolder.photo2);
                                }
                            }
                            else {
                                Picasso.with(context)
                                        .load(getItem(position).get(1).getImageUrls().getThumbnail())
                                        .resize(threeRowWidth2, threeRowHeight)
                                        .into(threeRowHolder.photo2);
                            }
                        }
                        else {
                            Picasso.with(context)
                                    .load(getItem(position).get(1).getImageUrls().getThumbnail())
                                    .resize(threeRowWidth2, threeRowHeight)
                                    .into(threeRowHolder.photo2);
                        }

                        if (getItem(position).get(1).getOverlay() != null) {
                            threeRowHolder.overlayText2.setVisibility(View.VISIBLE);
                            threeRowHolder.overlayText2.setLayoutParams(threeRowHolder.photo2.getLayoutParams());
                            threeRowHolder.overlayText2.setPadding(threeTextPadding2, 0, threeTextPadding2, 0);
                            float fontSize = threeRowHeight * getItem(position).get(1).getOverlay().getFontSize();
                            threeRowHolder.overlayText2.setText(getItem(position).get(1).getOverlay().getText());
                            threeRowHolder.overlayText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                        }
                        else {
                            threeRowHolder.overlayText2.setVisibility(View.GONE);
                        }

                        if (getItem(position).get(1).getFlaggedUsers().size() > 0) {
                            threeRowHolder.photoFlagged2.setLayoutParams(threeRowHolder.photo2.getLayoutParams());
                            threeRowHolder.photoFlagged2.setVisibility(View.VISIBLE);
                        } else {
                            threeRowHolder.photoFlagged2.setVisibility(View.GONE);
                        }

                        threeRowHolder.photo2.setOnClickListener(new PhotoViewOnClickListener(position, 1));
                        if (getItem(position).get(1).getKind().equals("v")) {
                            threeRowHolder.videoIcon2.setVisibility(View.VISIBLE);
                        }
                        else {
                            threeRowHolder.videoIcon2.setVisibility(View.GONE);
                        }
                    }
                    else {
                        // Clearing the drawable and the listener matters because the view may come
                        // from a row where this slot held a real photo.
                        threeRowHolder.photo2.setImageDrawable(null);
                        threeRowHolder.photo2.setBackgroundColor(TransparentColor);
                        threeRowHolder.photoFlagged2.setVisibility(View.GONE);
                        threeRowHolder.photo2.setOnClickListener(null);
                        threeRowHolder.videoIcon2.setVisibility(View.GONE);
                    }

                    if (getItem(position).get(2).getId() != null) {
                        if (getItem(position).get(2).getUserId().equals(currentUserId) && getItem(position).get(2).getOriginalAssetUrl() != null) {
                            File photoFile = new File(getItem(position).get(2).getOriginalAssetUrl());
                            if(photoFile.exists()){
                                int currentOrientation = ImageResizer.checkRotation(getItem(position).get(2).getOriginalAssetUrl());
                                if (currentOrientation == 6 || currentOrientation == 8) {
                                    Picasso.with(context)
                                            .load(photoFile)
                                            .resize(threeRowHeight, threeRowWidth3)
                                            .into(threeRowHolder.photo3);
                                }
                                else {
                                    Picasso.with(context)
                                            .load(photoFile)
                                            .resize(threeRowWidth3, threeRowHeight)
                                            .into(threeRowHolder.photo3);
                                }
                            }
                            else {
                                Picasso.with(context)
                                        .load(getItem(position).get(2).getImageUrls().getThumbnail())
                                        .resize(threeRowWidth3, threeRowHeight)
                                        .into(threeRowHolder.photo3);
                            }
                        }
                        else {
                            Picasso.with(context)
                                    .load(getItem(position).get(2).getImageUrls().getThumbnail())
                                    .resize(threeRowWidth3, threeRowHeight)
                                    .into(threeRowHolder.photo3);
                        }

                        if (getItem(position).get(2).getOverlay() != null) {
                            threeRowHolder.overlayText3.setVisibility(View.VISIBLE);
                            threeRowHolder.overlayText3.setLayoutParams(threeRowHolder.photo3.getLayoutParams());
                            threeRowHolder.overlayText3.setPadding(threeTextPadding3, 0, threeTextPadding3, 0);
                            float fontSize = threeRowHeight * getItem(position).get(2).getOverlay().getFontSize();
                            threeRowHolder.overlayText3.setText(getItem(position).get(2).getOverlay().getText());
                            threeRowHolder.overlayText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                        }
                        else {
                            threeRowHolder.overlayText3.setVisibility(View.GONE);
                        }

                        if (getItem(position).get(2).getFlaggedUsers().size() > 0) {
                            threeRowHolder.photoFlagged3.setLayoutParams(threeRowHolder.photo3.getLayoutParams());
                            threeRowHolder.photoFlagged3.setVisibility(View.VISIBLE);
                        } else {
                            threeRowHolder.photoFlagged3.setVisibility(View.GONE);
                        }
                        threeRowHolder.photo3.setOnClickListener(new PhotoViewOnClickListener(position, 2));
                        if (getItem(position).get(2).getKind().equals("v")) {
                            threeRowHolder.videoIcon3.setVisibility(View.VISIBLE);
                        }
                        else {
                            threeRowHolder.videoIcon3.setVisibility(View.GONE);
                        }

                    }
                    else {
                        threeRowHolder.photo3.setImageDrawable(null);
                        threeRowHolder.photo3.setBackgroundColor(TransparentColor);
                        threeRowHolder.photoFlagged3.setVisibility(View.GONE);
                        threeRowHolder.photo3.setOnClickListener(null);
                        threeRowHolder.videoIcon3.setVisibility(View.GONE);
                    }
                    ViewGroup.LayoutParams clp1 = threeRowHolder.cellContainer1.getLayoutParams();
                    ViewGroup.LayoutParams clp2 = threeRowHolder.cellContainer2.getLayoutParams();
                    ViewGroup.LayoutParams clp3 = threeRowHolder.cellContainer3.getLayoutParams();
                    clp1.height = threeRowHeight;
                    clp1.width = threeRowWidth1;
                    clp2.height = threeRowHeight;
                    clp2.width = threeRowWidth2;
                    clp3.height = threeRowHeight;
                    clp3.width = threeRowWidth3;
                    threeRowHolder.cellContainer1.setLayoutParams(clp1);
                    threeRowHolder.cellContainer2.setLayoutParams(clp2);
                    threeRowHolder.cellContainer3.setLayoutParams(clp3);
                    break;
                case HEADER_ROW_TYPE:
                    HeaderRowHolder headerRowHolder;
                    // Header rows describe the row that follows them. getItem(position + 1)
                    // returns the next row's photos, and the first of these supplies the user's
                    // short name and avatar. If the next row is missing or is another header, the
                    // recycled view keeps its old contents.
                    if (convertView == null ) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.cluster_group_header_item, null);
                        headerRowHolder = new HeaderRowHolder();
                        headerRowHolder.avatarImage = (ImageView)convertView.findViewById(R.id.avatar_image);
                        headerRowHolder.clusterGroupHeader = (TextView) convertView.findViewById(R.id.cluster_group_header);
                        convertView.setTag(headerRowHolder);
                    }
                    else {
                        headerRowHolder = (HeaderRowHolder)convertView.getTag();
                    }
                    ArrayList<ClusterPost> nextClusterPosts = null;
                    nextClusterPosts = getItem(position + 1);
                    if (nextClusterPosts != null && nextClusterPosts.get(0) != null) {
                        ClusterPost photo = nextClusterPosts.get(0);
                        ClusterUser user = photo.getClusterUser();
                        String shortName = user.getNames().getShortName();
                        String memberAvatarUrl = user.getAvatarUrls().getSmall();
                        String headerTitle = "";
                        // The header's height depends on the sort. UPLOAD_TIME, PHOTOGRAPHER and
                        // any other value get full height with a title; TIME_TAKEN and FAVORITES
                        // get a 10 px strip with an empty title. lp is null for a view inflated
                        // without a parent and not yet laid out by the list; then the height is
                        // left alone.
                        ViewGroup.LayoutParams lp = convertView.getLayoutParams();
                        if (sortAction == null) {
                            sortAction = SortAction.UPLOAD_TIME;
                        }

                        switch (sortAction) {
                            case UPLOAD_TIME:
                                if (lp != null) {
                                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                    convertView.setLayoutParams(lp);
                                }
                                // UPLOAD_TIME passes the user's short name and the post's upload
                                // time to the inherited buildUploadTimeHeader; PHOTOGRAPHER shows
                                // the name alone.
                                headerTitle = buildUploadTimeHeader(shortName, photo.getUploadTime());
                                break;
                            case PHOTOGRAPHER:
                                if (lp != null) {
                                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                    convertView.setLayoutParams(lp);
                                }
                                headerTitle = shortName;
                                break;
                            case TIME_TAKEN:
                                if (lp != null) {
                                    lp.height = 10;
                                    convertView.setLayoutParams(lp);
                                }
                                break;
                            case FAVORITES:
                                if (lp != null) {
                                    lp.height = 10;
                                    convertView.setLayoutParams(lp);
                                }
                                break;
                            default:
                                if (lp != null) {
                                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                    convertView.setLayoutParams(lp);
                                }

                                headerTitle = buildUploadTimeHeader(shortName, photo.getUploadTime());
                                break;
                        }

                        // With no avatar URL, the bundled empty avatar drawable is loaded instead.
                        if (memberAvatarUrl != null) {
                            Picasso.with(context)
                                    .load(memberAvatarUrl)
                                    .into(headerRowHolder.avatarImage);
                        }
                        else {
                            Picasso.with(context)
                                    .load(R.drawable.ic_empty_avatar)
                                    .into(headerRowHolder.avatarImage);
                        }
                        headerRowHolder.clusterGroupHeader.setText(headerTitle);
                    }
                    break;
                case PADDING_ROW_TYPE:
                    // The padding row at adapter position 0 is inflated against the list so its
                    // layout params apply; its holder carries no views.
                    if (convertView == null ) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.navigation_bar_padding_row_item, viewGroup, false);
                        BannerRowHolder bannerRowHolder = new BannerRowHolder();
                        convertView.setTag(bannerRowHolder);
                    }
                    else {
                        BannerRowHolder bannerRowHolder = ( BannerRowHolder)convertView.getTag();
                    }
                    break;
                default:
                    // Reached by no value getItemViewType returns; any other type would get a
                    // blank View.
                    convertView = new View(context);
                    break;
            }
            return convertView;
        }
    }

    /**
     * Opens PhotoSliderActivity for one photo. position is a displayList index, already shifted
     * past the padding row, and index is the slot within that row's photos.
     */
    public class PhotoViewOnClickListener implements View.OnClickListener {
        private int position;
        private int index;

        /**
         * Leaves position and index at 0, the first photo of the first row, until the setters are
         * called.
         */
        public PhotoViewOnClickListener() {

        }
        public PhotoViewOnClickListener(int position, int index) {
            this.position = position;
            this.index = index;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void onClick(View v) {
            // Taps that arrive while displayList is empty, such as right after
            // onSortActionChanged, do nothing.
            if (displayList != null && displayList.size() > 0) {
                // Reads displayList at tap time, so position must still be a valid row and index a
                // valid slot in the current list.
                ClusterPost photo = displayList.get(position).getPhotos().get(index);
                String photoId = photo.getId();
                // The slider receives the whole ordered id list plus this photo's position in it;
                // indexOf gives −1 when the id is absent.
                int photoIndex = clusterPhotoIds.indexOf(photoId);
                // Only the tapped post is sent as a ready object, keyed by its id; the rest are
                // passed as ids.
                HashMap<String, ClusterPost> cachedPhotos = new HashMap<String, ClusterPost>();
                cachedPhotos.put(photoId, photo);
                Intent i = new Intent(context, PhotoSliderActivity.class);
                i.putExtra("cluster_id", clusterId);
                i.putExtra("photo_index", photoIndex);
                i.putExtra("cluster_owner_id", clusterOwnerId);
                i.putExtra("cluster_photo_ids", clusterPhotoIds);
                i.putExtra("cached_photos", cachedPhotos);
                startActivity(i);
            }
        }
    }

    /**
     * Empty handler for StubEvent.
     */
    public void onEvent(StubEvent stubEvent) {
    }

    /**
     * Re-requests all currently held posts when a RefreshClusterPhotosEvent arrives; the call is
     * dropped if a request is already in flight.
     */
    public void onEvent(RefreshClusterPhotosEvent refreshClusterPhotosEvent) {
        refreshClusterPhotos();
    }
}
