/*
 * Shows a scrolling list of clusters, filling it first from a serialized copy in the app cache and
 * then from a network request whose result replaces the list and rewrites the cache. The inner
 * adapter lays out its rows as a header, an optional unverified-email row, one row per cluster and
 * a bottom padding row. It reads the fragment's static resources and its emailToVerify field.
 * Tapping a row either highlights it and posts a selection event at once on big tablets, or plays
 * a slide animation that posts the event when it ends. Navigation requests, refreshes and
 * confirmation-dialog answers all travel through the default EventBus, which this fragment joins
 * in onCreate and leaves in onDestroy.
 */
package com.synetro.android.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterListRequest;
import com.synetro.android.api.ResendEmailVerification;
import com.synetro.android.application.ApplicationConstants;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.events.AttachCreateClusterChooseFragmentEvent;
import com.synetro.android.events.ClusterSelectedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.RefreshClustersListEvent;
import com.synetro.android.events.SetupEmptyClusterDetailEvent;
import com.synetro.android.events.UpdateClustersListActionbarEvent;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.UnreadKinds;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterListReponse;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ClustersFragment extends Fragment {

    /**
     * Default bus shared app-wide; this fragment both posts navigation events on it and receives
     * the onEvent callbacks at the bottom of the class.
     */
    private EventBus eventBus = EventBus.getDefault();

    /**
     * Current cluster list; the cache read and every successful network response replace it
     * wholesale, and loadClusters hands it to the adapter by reference.
     */
    private ArrayList<Cluster> clusters = new ArrayList<>();
    /**
     * Maps an email address to the clusters waiting for that address to be verified; LinkedHashMap
     * keeps insertion order, which decides which email the unverified row shows.
     */
    private LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters = new LinkedHashMap<>();
    /**
     * First visible row, saved in onPause and restored in onResume and loadClusters; reset to 0
     * when a refresh brings more clusters than before.
     */
    private int listIndex = 0;
    /**
     * Static and assigned in onActivityCreated; the adapter's isBigTablet field initializer reads
     * it, so it must be set before the adapter is constructed.
     */
    private static Resources resources;
    private Context context;

    private View navigationBar;
    private View fourthTab;
    private ImageView firstTabIcon;
    private ImageView secondTabIcon;
    private ImageView thirdTabIcon;
    private ImageView fourthTabIcon;

    private RelativeLayout emptyClustersContainer;
    private ProgressBar loadingSpinner;

    private View createNewSpaceContainer;
    private View createNewSpaceButton;

    private ListView clustersList;

    private ClusterAdapter clusterAdapter;

    /**
     * File name of the serialized cluster list inside the app cache directory, shared by
     * checkCache and writeToCache.
     */
    private static final String CLUSTER_LIST = "clusterList";

    private Cluster newCluster;
    /**
     * Email shown in the unverified row; getView sets it and that row's click listener reads it
     * later when building the dialog.
     */
    private String emailToVerify;

    /**
     * Runs setup in a fixed order: context and resources first because everything after uses them,
     * then the view lookups, which the nav bar, listeners and adapter steps all depend on.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
        resources = getResources();

        // On big tablets the action bar is left alone here; the UpdateClustersListActionbarEvent
        // handler can still apply it later.
        if(!resources.getBoolean(R.bool.isBigTablet)){
            setActionbarInfo();
        }

        initializeViews();

        // The nav bar stays hidden until animateTabBar reveals it during a row transition.
        navigationBar.setVisibility(View.GONE);
        initializeTransitionNavBar();


        setupListeners();
        initializeClustersList();
    }

    /**
     * Fills the nav bar icons by looking up each TabFragmentSet entry in the TabIcons map; the
     * first three slots are always filled, so the set needs at least three entries.
     */
    private void initializeTransitionNavBar(){
        int firstTabDrawable = ApplicationConstants.TabIcons.get(ApplicationConstants.TabFragmentSet[0]);
        firstTabIcon.setImageResource(firstTabDrawable);

        int secondTabDrawable = ApplicationConstants.TabIcons.get(ApplicationConstants.TabFragmentSet[1]);
        secondTabIcon.setImageResource(secondTabDrawable);

        int thirdTabDrawable = ApplicationConstants.TabIcons.get(ApplicationConstants.TabFragmentSet[2]);
        thirdTabIcon.setImageResource(thirdTabDrawable);

        int totalTabSize = ApplicationConstants.TabFragmentSet.length;


        // A set of length 4 fills slot four from index 3; with exactly three tabs the fourth slot
        // is hidden instead.
        if(totalTabSize > 3){
            int fourthTabDrawable = ApplicationConstants.TabIcons.get(ApplicationConstants.TabFragmentSet[3]);
            fourthTabIcon.setImageResource(fourthTabDrawable);
        } else {
            fourthTab.setVisibility(View.GONE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pairs with the unregister in onDestroy, so the onEvent handlers stay active for the
        // whole fragment lifetime, including while it is paused or before its views exist.
        eventBus.register(this);

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onDestroy() {

        // Unregisters before super so no bus event reaches a fragment that is being torn down.
        eventBus.unregister(this);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Replaces the action bar content with a custom layout titled with the your_spaces string;
     * called from onActivityCreated on non-tablets and again whenever
     * UpdateClustersListActionbarEvent arrives.
     */
    private void setActionbarInfo(){
        //set actionbar custom layout and xml
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.show();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setBackgroundDrawable(resources.getDrawable(R.drawable.ab_background));

        // The event path can run before onActivityCreated has assigned context, so it falls back
        // to the activity directly.
        if(context == null) context = getActivity();

        // Inflated with no parent because setCustomView attaches it afterwards.
        View v  = LayoutInflater.from(context).inflate(R.layout.actionbar_cluster_detail, null);


        TextView actionbarTitleView = (TextView)v.findViewById(R.id.actionbar_title);
        actionbarTitleView.setAlpha(1.f);

        actionBar.setCustomView(v);
        actionbarTitleView.setText(R.string.your_spaces);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; initializeViews looks up the children later through
        // getView(), which returns this view only after this method has returned.
        return inflater.inflate(R.layout.fragment_clusters, container, false);
    }

    private void initializeViews(){

        // Safe to use here because onActivityCreated runs after onCreateView has supplied the
        // view.
        View v = getView();

        clustersList = (ListView) v.findViewById(R.id.clusters_list);
        loadingSpinner = (ProgressBar) v.findViewById(R.id.loading_spinner);

        emptyClustersContainer = (RelativeLayout) v.findViewById(R.id.empty_clusters_container);
        createNewSpaceContainer = v.findViewById(R.id.create_new_space_container);
        createNewSpaceButton = v.findViewById(R.id.create_new_space);
        navigationBar = v.findViewById(R.id.navigation_bar);

        fourthTab= v.findViewById(R.id.fourth_tab);

        firstTabIcon = (ImageView) v.findViewById(R.id.first_tab_icon);
        secondTabIcon = (ImageView) v.findViewById(R.id.second_tab_icon);
        thirdTabIcon = (ImageView) v.findViewById(R.id.third_tab_icon);
        fourthTabIcon = (ImageView) v.findViewById(R.id.fourth_tab_icon);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears entries added by other fragments or the activity before inflating the main menu,
        // so items are not duplicated.
        menu.clear();

        inflater.inflate(R.menu.main, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The profile item opens settings only when ClusterApplication has a user; otherwise the
        // tap does nothing here and falls through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_profile:
                if(ClusterApplication.getInstance().getCurrentUser() != null){
                    attachSettingsFragment(ClustersActivity.FRAGMENT_NAME.SETTINGS_FRAGMENT);
                }
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the enum value itself on the bus; whichever subscriber handles FRAGMENT_NAME performs
     * the fragment swap.
     */
    private void attachSettingsFragment(ClustersActivity.FRAGMENT_NAME fragmentName){
        this.eventBus.post(fragmentName);
    }

    private void setupListeners(){
        createNewSpaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachCreateClusterFragment();
            }
        });
    }

    private void attachCreateClusterFragment(){
        // True when the list is null or empty: 0 clusters gives true and 3 clusters gives false.
        // The flag travels with the event to whoever attaches the create screen.
        boolean isEmpty = !(clusters != null && clusters.size() != 0);
        eventBus.post(new AttachCreateClusterChooseFragmentEvent(isEmpty));
    }

    private void initializeClustersList(){
        // The adapter starts with the current, possibly empty, list and map; loadClusters swaps in
        // new references later.
        clusterAdapter = new ClusterAdapter(context, clusters, unverifiedClusters);
        clustersList.setAdapter(clusterAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cached data is shown immediately when present, then the network request refreshes it
        // asynchronously.
        if(checkCache()){
            loadClusters();
        }

        getClusters();
        // Applies the saved index to whatever rows are showing now, usually the cached ones;
        // loadClusters reapplies it when the network result arrives.
        clustersList.setSelectionFromTop(listIndex, 0);
    }

    @Override
    public void onPause() {
        // Saved here so the scroll position survives the fragment going to the background and can
        // be reapplied in onResume.
        listIndex = clustersList.getFirstVisiblePosition();
        super.onPause();
    }

    /**
     * Reads the serialized list from the cache file into clusters and returns true when a non-null
     * list came back; a missing file, an unreadable stream or a failed cast all end in the catch
     * and return false.
     */
    private boolean checkCache(){
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            final File f = new File(context.getCacheDir(), CLUSTER_LIST);
            fis = new FileInputStream(f);
            ois = new ObjectInputStream(fis);
            this.clusters = (ArrayList<Cluster>) ois.readObject();
            ois.close();

            if (clusters != null) {
                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (ois != null) ois.close(); else if (fis != null) fis.close();
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Serializes the current clusters list into the file checkCache reads, overwriting it; every
     * exception is swallowed, so a failed write only means no cached list on the next resume.
     */
    private void writeToCache(){
        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        try {
            final File f = new File(context.getCacheDir(), CLUSTER_LIST);
            fos = new FileOutputStream(f);
            os = new ObjectOutputStream(fos);
            os.writeObject(clusters);
            os.close();
        } catch (Exception e) {
        } finally {
            try {
                if (os != null) os.close(); else if (fos != null) fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fetches the list asynchronously; on success it replaces both the clusters list and the
     * unverified map, redraws through loadClusters, then persists the list with writeToCache.
     * Failures leave the displayed data untouched.
     */
    private void getClusters(){
        ApiRequest getClusterListRequest = new GetClusterListRequest();
        getClusterListRequest.get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                ClusterListReponse clusterListResult= (ClusterListReponse) result.getDeserializedResult();

                // Jumps back to the top only when a previously non-empty list grows: 3 cached
                // clusters and 4 returned set listIndex to 0, while 4 returned after 4 keeps the
                // saved position.
                if(clusterListResult.getClusters() != null && clusters != null && clusters.size() > 0
                        && clusterListResult.getClusters().size() > clusters.size()){
                    listIndex = 0;
                }
                clusters = clusterListResult.getClusters() != null ? clusterListResult.getClusters() : new ArrayList<Cluster>();
                // The map from the response may be null; loadClusters and the adapter both treat
                // null the same as empty.
                unverifiedClusters = clusterListResult.getUnverifiedClusters();
                loadClusters();
                writeToCache();
            }

            @Override
            public void onFailure(ApiResponse result) {

            }
        });
    }



    /**
     * Chooses between the empty state and the list; the null checks skip all work until
     * initializeViews has bound the views.
     */
    private void loadClusters() {
        if (emptyClustersContainer != null && clustersList != null) {
            // The empty state needs both no clusters and no unverified entries; a user who has
            // only unverified clusters still gets the list so the verify row can appear.
            if (clusters.size() <= 0 && (unverifiedClusters == null || unverifiedClusters.size() <= 0)) {
                // Cleared first so repeated calls do not stack several copies of the empty layout.
                emptyClustersContainer.removeAllViews();
                clustersList.setVisibility(View.GONE);

                emptyClustersContainer.setVisibility(View.VISIBLE);
                View v = LayoutInflater.from(context).inflate(R.layout.empty_clusters_layout, emptyClustersContainer, false);

                View downArrow = v.findViewById(R.id.down_arrow);

                // On big tablets the detail pane is told to show its empty state as well.
                if (resources.getBoolean(R.bool.isBigTablet)) {
                   setupEmptyClusterDetail();
                }

                // The inflated layout is added and its arrow animated only when the layout
                // contains a down_arrow view.
                if (downArrow != null) {
                    Animation scaleAnim = AnimationUtils.loadAnimation(context, R.anim.bounce_down_arrow);
                    downArrow.startAnimation(scaleAnim);
                    emptyClustersContainer.addView(v);
                }
            } else {
                emptyClustersContainer.setVisibility(View.GONE);
                clustersList.setVisibility(View.VISIBLE);

                // The adapter must be given the new references because getClusters replaces the
                // lists rather than mutating them.
                clusterAdapter.setClusters(clusters);
                clusterAdapter.setUnverifiedClusters(unverifiedClusters);

                clusterAdapter.notifyDataSetChanged();
                clustersList.setSelectionFromTop(listIndex, 0);

                // On big tablets the first cluster is selected automatically by posting a
                // ClusterSelectedEvent flagged true, so the detail pane has content whenever
                // clusters exist.
                if (resources.getBoolean(R.bool.isBigTablet)) {
                    if (clusters != null && clusters.size() > 0) {
                        attachFirstClusterDetail(null, clusters.get(0));
                    }
                }
            }
        }
    }

    /**
     * Callback contract for reporting a chosen cluster by its id.
     */
    public static interface ClusterSelectedListener {
        public void onClusterSelected(String clusterId);
    }

    private void setupEmptyClusterDetail(){
        eventBus.post(new SetupEmptyClusterDetailEvent());
    }

    /**
     * The View parameter is not read; only the cluster and the true flag go out in the event.
     */
    private void attachFirstClusterDetail(View v, Cluster cluster){
        eventBus.post(new ClusterSelectedEvent(cluster, true));
    }


    /**
     * Null clusters are dropped; otherwise the event carries the false flag, unlike the automatic
     * first selection.
     */
    private void attachClusterDetailFragment(Cluster cluster) {
        if (cluster != null) {
            eventBus.post(new ClusterSelectedEvent(cluster, false));
        }
    }

    /**
     * Big tablets highlight the tapped row by id and post the selection immediately; other devices
     * run the slide animation and post only when it finishes.
     */
    private void beginClusterTransition(View v, Cluster cluster) {

        if (resources.getBoolean(R.bool.isBigTablet)) {
            // The stored id drives the overlay choice in getView, so the tapped row is drawn
            // without its overlay.
            clusterAdapter.setSelectedClusterId(cluster.getId());
            clusterAdapter.notifyDataSetChanged();
            attachClusterDetailFragment(cluster);
        } else {
            beginClusterTransitionAnimation(v, cluster);
        }
    }

    private void beginClusterTransitionAnimation(View v, final Cluster cluster){

        // Marks every other cluster invisible so getView renders their rows INVISIBLE, leaving
        // only the tapped row on screen while it moves.
        for (Cluster tempCluster : clusters) {
            if (!cluster.getId().equals(tempCluster.getId())) {
                tempCluster.setVisible(false);
            }
        }

        clusterAdapter.setClusters(clusters);
        clusterAdapter.notifyDataSetChanged();

        // The cast is needed because context holds the activity typed as a Context.
        int actionbarHeight = ((Activity)context).getActionBar().getHeight();
        int tabBarHeight = (int)resources.getDimension(R.dimen.normal_height);

        // Delta that moves the row from its current y to just below the action bar and tab bar: a
        // row at y 500 with bars of 112 and 96 pixels gives -500 + 208 = -292, so the row slides
        // up 292 pixels.
        float translateAmount = (-1.f * v.getY() + (actionbarHeight + tabBarHeight));

        TranslateAnimation cellAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.f, Animation.ABSOLUTE, 0.f, Animation.ABSOLUTE, 0.f, Animation.ABSOLUTE, translateAmount);

        // fast_out_slow_in exists only from Lollipop on, so older versions use
        // accelerate_decelerate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            cellAnimation.setInterpolator(context, android.R.interpolator.fast_out_slow_in);
        } else {
            cellAnimation.setInterpolator(context, android.R.interpolator.accelerate_decelerate);
        }

        cellAnimation.setDuration(400);
        // Fill-after keeps the row at its end position instead of snapping back before the detail
        // screen appears.
        cellAnimation.setFillAfter(true);


        cellAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // The detail fragment is requested only after the 400 ms slide, so the row visibly
            // reaches the top first.
            @Override
            public void onAnimationEnd(Animation animation) {
                attachClusterDetailFragment(cluster);
            }
        });

        // The inner content shifts by an integer resource amount over 200 ms, half the row's slide
        // time.
        int clustersRowVerticalTranslation = resources.getInteger(R.integer.cluster_row_vertical_translation);

        View clusterContentContainer = v.findViewById(R.id.cluster_content_container);
        TranslateAnimation contentAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.f, Animation.ABSOLUTE, 0.f, Animation.ABSOLUTE, 0.f, Animation.ABSOLUTE, clustersRowVerticalTranslation);
        contentAnimation.setInterpolator(context, android.R.anim.accelerate_decelerate_interpolator);

        contentAnimation.setDuration(200);
        contentAnimation.setFillAfter(true);

        View clusterName = v.findViewById(R.id.cluster_name);

        Animation fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);

        fadeOutAnimation.setFillAfter(true);
        Animation slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_up_far);
        slideUpAnimation.setDuration(100);
        slideUpAnimation.setStartOffset(100);
        slideUpAnimation.setFillAfter(true);

        Animation slideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_down);
        slideDownAnimation.setFillAfter(true);
        slideDownAnimation.setDuration(200);

        // All animations start together; the row slide is the longest at 400 ms, and its end
        // listener drives navigation.
        v.startAnimation(cellAnimation);

        clusterName.startAnimation(fadeOutAnimation);
        // The create-new-space footer slides down out of the way during the transition.
        createNewSpaceContainer.startAnimation(slideDownAnimation);
        clusterContentContainer.startAnimation(contentAnimation);

        animateTabBar();

    }

    /**
     * Makes the nav bar visible before starting its animation so the animation is actually drawn.
     */
    private void animateTabBar() {
        navigationBar.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_down);
        navigationBar.startAnimation(animation);
    }

    /**
     * Posts the resend-verification request; success shows a short toast and failure is silent. It
     * runs only from the confirmation handler for request code 20.
     */
    private void sendVerifyEmailRequest() {
        ResendEmailVerification sendVerificationEmailRequest = new ResendEmailVerification();
        sendVerificationEmailRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                Toast.makeText(context, "Verification email sent!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(ApiResponse result) {

            }
        });
    }

    /**
     * Adapter over the fragment's lists: row 0 is a header, row 1 is the unverified row when any
     * exist, the last row is bottom padding and the rows between are clusters.
     */
    public class ClusterAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<Cluster> clusters;
        /**
         * Cached result of checking the unverified map; setUnverifiedClusters recomputes it and
         * getItemViewType reads it.
         */
        private boolean areUnverifiedClusters = false;

        private LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters;

        private static final int ACTIONBAR_CELL = 0;
        private static final int UNVERIFIED_CELL = 1;
        private static final int CLUSTER_CELL = 2;
        private static final int BOTTOM_PADDING_CELL = 3;

        /**
         * Number of non-cluster rows: header plus bottom padding, plus one more when the
         * unverified row is shown.
         */
        private int listIncrement = 2;

        private String selectedClusterId;
        /**
         * Evaluated once at construction from the outer static resources.
         */
        private boolean isBigTablet = resources.getBoolean(R.bool.isBigTablet);

        public ClusterAdapter(Context context, ArrayList<Cluster> clusters, LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters) {
            this.context = context;
            this.clusters = clusters;
            // Routed through the setter so areUnverifiedClusters and listIncrement are derived
            // from the initial map too.
            setUnverifiedClusters(unverifiedClusters);
        }


        public void setClusters(ArrayList<Cluster> clusters) {
            this.clusters = clusters;
            notifyDataSetChanged();
        }

        public void setSelectedClusterId(String selectedClusterId) {
            this.selectedClusterId = selectedClusterId;
            notifyDataSetChanged();
        }

        public void setUnverifiedClusters(LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters) {
            this.unverifiedClusters = unverifiedClusters;

            // Null and empty maps are treated alike; both mean no unverified row.
            areUnverifiedClusters = unverifiedClusters != null && unverifiedClusters.size() > 0;

            // The extra row makes room for the unverified banner between the header and the
            // clusters.
            listIncrement = areUnverifiedClusters ? 3 : 2;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Example: 5 clusters with unverified entries give 5 + 3 = 8 rows, laid out as 0
            // header, 1 unverified, 2 to 6 clusters and 7 padding; without unverified entries the
            // count is 7.
            return clusters.size() + listIncrement;
        }

        @Override
        public Cluster getItem(int position) {
            // Takes a cluster index, not a list position; getView converts the position first, and
            // an index past the end returns null.
            return position < clusters.size()? clusters.get(position) : null;
        }

        @Override
        public int getItemViewType(int position){
            // The header and unverified checks come before the last-row check, so a list with no
            // clusters and no unverified entries still yields 2 rows, typed header then padding.
            if(position == 0){
                return ACTIONBAR_CELL;
            } else if (areUnverifiedClusters && position == 1){
                return UNVERIFIED_CELL;
            } else if (position == getCount() - 1) {
                return BOTTOM_PADDING_CELL;
            } else {
                return CLUSTER_CELL;
            }
        }

        @Override
        public int getViewTypeCount(){
            // Matches the four row constants so ListView keeps a separate recycle pool per type
            // and never hands one type's view to another.
            return 4;
        }

        @Override
        public long getItemId(int position) {
            //TODO Fix this
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            final int rowType = getItemViewType(position);

                switch(rowType) {
                    // Header and padding rows are inflated anew on every call rather than reusing
                    // convertView.
                    case ACTIONBAR_CELL: {
                        view = LayoutInflater.from(context).inflate(R.layout.actionbar_list_cell, parent, false);
                        break;
                    }
                    case UNVERIFIED_CELL: {
                        UnverifiedRowHolder unverifiedRowHolder;

                        // Child lookups happen only when a fresh row is inflated; later calls
                        // reuse the holder stored in the tag.
                        if (view == null) {
                            view = LayoutInflater.from(context).inflate(R.layout.unverified_cluster_row_item, parent, false);

                            unverifiedRowHolder = new UnverifiedRowHolder();

                            unverifiedRowHolder.unverifiedClusterBanner = (ImageView) view.findViewById(R.id.unverified_cluster_banner);
                            unverifiedRowHolder.unverifiedClusterCount = (TextView) view.findViewById(R.id.unverified_cluster_count_field);
                            unverifiedRowHolder.verifyEmailButton = (Button) view.findViewById(R.id.verify_email_button);
                            unverifiedRowHolder.verifyEmailDescription = (TextView) view.findViewById(R.id.verify_email_description);

                            view.setTag(unverifiedRowHolder);
                        } else {
                            unverifiedRowHolder = (UnverifiedRowHolder) view.getTag();
                        }

                        // the last unverified email is the one shown
                        for(String email : unverifiedClusters.keySet()) {
                            emailToVerify = email;
                        }

                        // The name and banner come from the first cluster in that email's list.
                        String unverifiedClusterName = unverifiedClusters.get(emailToVerify).get(0).getName();
                        String unverifiedClusterBannerUrl = unverifiedClusters.get(emailToVerify).get(0).getBannerImages().getBanner();

                        int unverifiedClustersCount = unverifiedClusters.get(emailToVerify).size();

                        // A count of exactly one picks the singular string; any other count is
                        // formatted into the plural string, so 3 fills x_unverified_clusters with
                        // 3.
                        String unverifiedCountText = (unverifiedClustersCount == 1) ? resources.getString(R.string.one_unverified_cluster) : resources.getString(R.string.x_unverified_clusters, unverifiedClustersCount);
                        String verifyEmailDescriptionText = resources.getString(R.string.verify_to_access, emailToVerify, unverifiedClusterName);

                        Picasso.with(context).load(unverifiedClusterBannerUrl).into(unverifiedRowHolder.unverifiedClusterBanner);

                        unverifiedRowHolder.unverifiedClusterCount.setText(unverifiedCountText);
                        unverifiedRowHolder.verifyEmailDescription.setText(verifyEmailDescriptionText);

                        // The listener reads emailToVerify at click time; request code 20 links
                        // the dialog's answer to the check in
                        // onEvent(ConfirmationButtonClickedEvent).
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ConfirmationDialog verifyEmailDialog = ConfirmationDialog.newInstance(emailToVerify, resources.getString(R.string.verify_email_description), resources.getString(R.string.send_email), resources.getString(R.string.cancel), ConfirmationDialog.REQUEST_CODE_VERIFY_EMAIL);
                                verifyEmailDialog.show(getFragmentManager(), "VerifyEmailDialog");
                            }
                        });

                        break;
                    }

                    case CLUSTER_CELL: {

                        // Skips the leading non-cluster rows: with listIncrement 2, position 1
                        // maps to index 0; with 3, position 2 maps to 2 - 2 = 0.
                        final int clusterPosition = position - (listIncrement - 1);

                        RowHolder rowHolder;
                        if(view == null){
                            view = LayoutInflater.from(context).inflate(R.layout.cluster_row_item, parent, false);

                            rowHolder = new RowHolder();
                            rowHolder.clusterBanner = (ImageView)view.findViewById(R.id.cluster_banner);
                            rowHolder.clusterName = (TextView)view.findViewById(R.id.cluster_name);
                            rowHolder.clusterInfo = (TextView)view.findViewById(R.id.cluster_info);
                            rowHolder.activityCount = (TextView)view.findViewById(R.id.activity_count);
                            rowHolder.radialGradientOverlay = view.findViewById(R.id.radial_gradient_overlay);

                            rowHolder.activityContainer = view.findViewById(R.id.activity_container);
                            rowHolder.activityDescription = (TextView)view.findViewById(R.id.activity_description);

                            rowHolder.invitedView = view.findViewById(R.id.invited_view);

                            view.setTag(rowHolder);
                        } else {
                            rowHolder = (RowHolder)view.getTag();
                        }

                        final Cluster cluster = getItem(clusterPosition);

                        if(cluster != null) {
                            // On big tablets the selected row hides its overlay so it stands out;
                            // every other row, and every row on other devices, shows the overlay.
                            if (selectedClusterId != null && cluster.getId().equals(selectedClusterId) && isBigTablet) {
                                rowHolder.radialGradientOverlay.setVisibility(View.INVISIBLE);
                            } else {
                                rowHolder.radialGradientOverlay.setVisibility(View.VISIBLE);
                            }

                            // With a banner photo id the banner URL is loaded; otherwise the image
                            // is cleared, so a recycled row's old banner does not linger, and a
                            // solid colour background is shown.
                            if(cluster.getBannerPhotoId()!=null){
                                String bannerImageUrl = cluster.getBannerImages().getBanner();

                                Picasso.with(context).load(bannerImageUrl).into(rowHolder.clusterBanner);
                            } else {
                                rowHolder.clusterBanner.setImageDrawable(null);
                                rowHolder.clusterBanner.setBackgroundDrawable(resources.getDrawable(R.color.cluster_blue));
                            }

                            rowHolder.clusterName.setText(cluster.getName());
                            rowHolder.clusterInfo.setText(resources.getString(R.string.cluster_row_info_string, cluster.getMembersCount(), cluster.getPhotosCount()));

                            // With no recorded visit, the invited view replaces the activity
                            // summary.
                            if (cluster.getLastVisitTime() == null) {
                                rowHolder.invitedView.setVisibility(View.VISIBLE);
                                rowHolder.activityContainer.setVisibility(View.GONE);
                            } else {
                                rowHolder.invitedView.setVisibility(View.GONE);

                                UnreadKinds unreadKinds = cluster.getUnreadKinds();

                                if (unreadKinds != null) {
                                    // Sum of all fifteen unread kinds; it is both the number
                                    // displayed and the single switch between singular and plural
                                    // labels.
                                    int totalActivityCount = unreadKinds.getAddedPhoto() + unreadKinds.getAddedVideo() + unreadKinds.getAddedTextPost()
                                            + unreadKinds.getAddedUser() + unreadKinds.getChatMessage() + unreadKinds.getCommentedPhoto() + unreadKinds.getEditedCluster()
                                            + unreadKinds.getFavoritedPhoto() + unreadKinds.getJoinedCluster() + unreadKinds.getLeftCluster() + unreadKinds.getNudgedMember()
                                            + unreadKinds.getRemovedJoin() + unreadKinds.getRemovedUser() + unreadKinds.getRequestedJoin() + unreadKinds.getSentInvitation();

                                    StringBuilder activityDescription = new StringBuilder();

                                    // Counts labels written so far; it controls comma placement
                                    // and caps the optional kinds.
                                    int totalActivities = 0;

                                    // Photos, videos, notes and messages are always listed when
                                    // present; comments, favorites, requests and updates follow
                                    // only while fewer than two labels exist. Example: 1 photo, 1
                                    // video and 1 comment give a total of 3, and the comment label
                                    // is dropped because two labels already exist.
                                    if (unreadKinds.getAddedPhoto() > 0) {
                                        // Singular only when the whole total is 1, so 2 photos
                                        // alone, or 1 photo plus 1 message, both take plural
                                        // labels.
                                        if (totalActivityCount == 1) {
                                            activityDescription.append(resources.getString(R.string.Photo));
                                        } else {
                                            activityDescription.append(resources.getString(R.string.Photos));
                                        }

                                        totalActivities++;
                                    }

                                    if (unreadKinds.getAddedVideo() > 0) {
                                        if (totalActivities > 0) activityDescription.append(", ");

                                        if (totalActivityCount == 1) {
                                            activityDescription.append(resources.getString(R.string.Video));
                                        } else {
                                            activityDescription.append(resources.getString(R.string.Videos));
                                        }

                                        totalActivities++;
                                    }

                                    if (unreadKinds.getAddedTextPost() > 0) {
                                        if (totalActivities > 0) activityDescription.append(", ");

                                        if (totalActivityCount == 1) {
                                            activityDescription.append(resources.getString(R.string.Note));
                                        } else {
                                            activityDescription.append(resources.getString(R.string.Notes));
                                        }

                                        totalActivities++;
                                    }

                                    if (unreadKinds.getChatMessage() > 0) {
                                        if (totalActivities > 0) activityDescription.append(", ");

                                        if (totalActivityCount == 1) {
                                            activityDescription.append(resources.getString(R.string.Message));
                                        } else {
                                            activityDescription.append(resources.getString(R.string.Messages));
                                        }

                                        totalActivities++;
                                    }

                                    if (unreadKinds.getCommentedPhoto() > 0 && totalActivities < 2) {
                                        if (totalActivities > 0) activityDescription.append(", ");

                                        if (totalActivityCount == 1) {
                                            activityDescription.append(resources.getString(R.string.comment));
                                        } else {
                                            activityDescription.append(resources.getString(R.string.comments));
                                        }

                                        totalActivities++;
                                    }

                                    if (unreadKinds.getFavoritedPhoto() > 0 && totalActivities < 2) {
                                        if (totalActivities > 0) activityDescription.append(", ");

                                        if (totalActivityCount == 1) {
                                            activityDescription.append(resources.getString(R.string.favorite));
                                        } else {
                                            activityDescription.append(resources.getString(R.string.favorites));
                                        }

                                        totalActivities++;
                                    }

                                    if (unreadKinds.getRequestedJoin() > 0 && totalActivities < 2) {
                                        if (totalActivities > 0) activityDescription.append(", ");

                                        if (totalActivityCount == 1) {
                                            activityDescription.append(resources.getString(R.string.request));
                                        } else {
                                            activityDescription.append(resources.getString(R.string.requests));
                                        }

                                        totalActivities++;
                                    }

                                    // All membership and settings kinds collapse into one update
                                    // label.
                                    if ((unreadKinds.getAddedUser() > 0 || unreadKinds.getEditedCluster() > 0 || unreadKinds.getJoinedCluster() > 0
                                            || unreadKinds.getLeftCluster() > 0 || unreadKinds.getNudgedMember() > 0 || unreadKinds.getRemovedJoin() > 0
                                            || unreadKinds.getRemovedUser() > 0 || unreadKinds.getSentInvitation() > 0) && totalActivities < 2) {

                                        if (totalActivities > 0)
                                            activityDescription.append(", ");

                                        if (totalActivityCount == 1) {
                                            activityDescription.append(resources.getString(R.string.update));
                                        } else {
                                            activityDescription.append(resources.getString(R.string.updates));
                                        }

                                        totalActivities++;
                                    }

                                    // A zero total hides the container even though unreadKinds
                                    // exists.
                                    if (totalActivityCount > 0) {

                                        rowHolder.activityContainer.setVisibility(View.VISIBLE);
                                        rowHolder.activityCount.setText(String.valueOf(totalActivityCount));
                                        rowHolder.activityDescription.setText(activityDescription.toString());
                                    } else {
                                        rowHolder.activityContainer.setVisibility(View.GONE);
                                    }
                                } else {
                                    rowHolder.activityContainer.setVisibility(View.GONE);
                                }

                            }

                            // Rows hidden by the transition render invisible but keep their space,
                            // so the list layout does not shift during the animation.
                            if(!cluster.isVisible()){
                                view.setVisibility(View.INVISIBLE);
                            } else {
                                view.setVisibility(View.VISIBLE);
                            }

                            // A new listener on every bind captures this row's cluster, so a
                            // recycled view acts on the cluster it currently shows.
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    beginClusterTransition(v, cluster);
                                }
                            });
                        }
                        break;
                    }
                    case BOTTOM_PADDING_CELL: {
                        view = LayoutInflater.from(context).inflate(R.layout.clusters_list_bottom_cell, parent, false);
                        break;
                    }
                    // None of the four types reaches this branch; it returns an empty View rather
                    // than null.
                    default: {
                        view = new View(context);
                    }
                }
            return view;
        }
    }

    /**
     * Holds a cluster row's child views in its tag so rebinding skips findViewById.
     */
    static class RowHolder {
        ImageView clusterBanner;
        TextView clusterName;
        TextView clusterInfo;

        View radialGradientOverlay;
        View activityContainer;

        TextView activityCount;
        TextView activityDescription;

        View invitedView;
    }

    static class CreateClusterRowHolder {

    }

    /**
     * Same caching for the unverified row; verifyEmailButton is looked up, but the click listener
     * is set on the whole row.
     */
    static class UnverifiedRowHolder {
        ImageView unverifiedClusterBanner;
        TextView unverifiedClusterCount;

        TextView verifyEmailDescription;
        Button verifyEmailButton;
    }

    /**
     * Lets other screens force a network refresh; the result flows through loadClusters and
     * writeToCache as usual.
     */
    public void onEvent(RefreshClustersListEvent refreshClustersListEvent){
        getClusters();
    }

    /**
     * Reapplies the custom action bar on request, regardless of the tablet check in
     * onActivityCreated.
     */
    public void onEvent(UpdateClustersListActionbarEvent updateClustersListActionbarEvent){
        setActionbarInfo();
    }

    /**
     * Sends the verification email only for a positive answer to the dialog opened with request
     * code 20; other codes and negative answers do nothing here.
     */
    public void onEvent(ConfirmationButtonClickedEvent confirmationButtonClickedEvent) {
        ConfirmationButtonClickedEvent.SelectedButton selectedButton = confirmationButtonClickedEvent.getSelectedButton();
        if(selectedButton.equals(ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON)){
            if(confirmationButtonClickedEvent.getRequestCode() == ConfirmationDialog.REQUEST_CODE_VERIFY_EMAIL) {
                sendVerifyEmailRequest();
            }
        }
    }
}
