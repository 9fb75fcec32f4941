/*
 * Shows one person's profile card for a cluster: a large circular avatar, a name and four activity
 * stats. Either static newInstance stores a ClusterMember or a ClusterUser in the arguments,
 * together with a cluster id and an attached-directly flag. onCreate reads the flag.
 * onActivityCreated then unpacks the person, binds the views, shows photo and name at once, and
 * requests the stats, which fill in later through an asynchronous API callback. Inflating the
 * layout and destroying the view each post a TogglePostButtonEvent on the shared event bus.
 */
package com.synetro.android.fragments;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterUserStatsRequest;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.UserStats;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterUserStatsResponse;
import com.synetro.android.utils.CropCircleTransformation;
import com.synetro.android.utils.RelativeTimeCalculator;
import com.synetro.android.utils.Utils;
import com.squareup.picasso.Picasso;

public class ProfilePhotoFragment extends TabletFragment {

    private static final String ATTACHED_DIRECTLY = "attached_directly";
    private static final String CLUSTER_MEMBER = "cluster_member";
    private static final String CLUSTER_USER = "cluster_user";
    private static final String CLUSTER_ID = "cluster_id";
    private TextView viewedPhotosStat;
    private TextView commentsStat;
    private TextView photosLikedStat;
    private TextView lastVisitedStat;
    private TextView profileName;
    private ImageView profilePhoto;
    private ProgressBar loadingSpinner;

    @SuppressWarnings("UnusedDeclaration")
    public ProfilePhotoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean attachedDirectly = false;
        Bundle args = getArguments();

        if (args != null) {
            attachedDirectly = args.getBoolean(ATTACHED_DIRECTLY);
        }

        // The two inherited flags are always set opposite to each other, both from the one
        // attached-directly argument, which is false when no arguments exist.
        hasDarkened = !attachedDirectly;
        shouldDarkenBackground = attachedDirectly;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = null;
        String clusterId = null;
        String fullname = null;
        String profilePhotoUrl = null;

        // Initialize arguments
        Bundle args = getArguments();
        if (args != null) {

            // A member argument wins over a user argument if both keys are present; the two
            // branches differ only in the id getter they call. A missing name or avatar leaves its
            // local null, and loadName and loadPhoto turn that null into a fallback.
            if (args.containsKey(CLUSTER_MEMBER)) {

                ClusterMember clusterMember = (ClusterMember) args.getSerializable(CLUSTER_MEMBER);

                if (clusterMember != null) {
                    userId = clusterMember.getUserId();
                    if (clusterMember.getNames() != null) {
                        fullname = clusterMember.getNames().getFullName();
                    }
                    if (clusterMember.getAvatarUrls() != null) {
                        profilePhotoUrl = clusterMember.getAvatarUrls().getLarge();
                    }
                }
            } else if (args.containsKey(CLUSTER_USER)) {

                ClusterUser clusterUser = (ClusterUser) args.getSerializable(CLUSTER_USER);

                if (clusterUser != null) {
                    userId = clusterUser.getId();
                    if (clusterUser.getNames() != null) {
                        fullname = clusterUser.getNames().getFullName();
                    }
                    if (clusterUser.getAvatarUrls() != null) {
                        profilePhotoUrl = clusterUser.getAvatarUrls().getLarge();
                    }
                }
            }

            // The cluster id is read whichever person type was passed and is null when absent; it
            // goes with the user id into the stats request.
            clusterId = args.getString(CLUSTER_ID);
        }

        // Initialize views
        initializeViews();

        // Load profile photo
        loadPhoto(profilePhotoUrl);

        // Load cluster user name
        loadName(fullname);

        // Fetch user stats
        fetchUserStats(userId, clusterId);
    }

    @Override
    protected void setupTabletUI() {
        super.setupTabletUI();
        // In the tablet layout the dialog's own action bar container is hidden as well, so no
        // title bar shows there either.
        getView().findViewById(R.id.dialog_actionbar_container).setVisibility(View.GONE);
    }

    @Override
    protected void setupActionbar() {
        // Drops the container padding so the card fills its area and hides the activity action
        // bar; SelectClusteredPhotosFragment shows the bar again in its own setupActionbar.
        getView().findViewById(R.id.child_fragment_container).setPadding(0,0,0,0);
        getActivity().getActionBar().hide();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items other fragments put in the menu, so this screen shows no
        // menu items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    public static ProfilePhotoFragment newInstance(ClusterMember clusterMember, String clusterId, boolean attachedDirectly) {
        ProfilePhotoFragment profilePhotoFragment = new ProfilePhotoFragment();
        Bundle args = new Bundle();
        // The bundle is attached before it is filled; the later puts still reach the fragment
        // because setArguments holds the same Bundle object.
        profilePhotoFragment.setArguments(args);
        args.putSerializable(CLUSTER_MEMBER, clusterMember);
        args.putString(CLUSTER_ID, clusterId);
        args.putBoolean(ATTACHED_DIRECTLY, attachedDirectly);
        return profilePhotoFragment;
    }

    public static ProfilePhotoFragment newInstance(ClusterUser clusterUser, String clusterId, boolean attachedDirectly) {
        ProfilePhotoFragment profilePhotoFragment = new ProfilePhotoFragment();
        Bundle args = new Bundle();
        profilePhotoFragment.setArguments(args);
        // Stored under CLUSTER_USER, which onActivityCreated reads only when no CLUSTER_MEMBER key
        // exists.
        args.putSerializable(CLUSTER_USER, clusterUser);
        args.putString(CLUSTER_ID, clusterId);
        args.putBoolean(ATTACHED_DIRECTLY, attachedDirectly);
        return profilePhotoFragment;
    }

    /**
     * Must run after the view exists because it reads getView(); setting a null click listener
     * still makes the root clickable, so taps stop at the card instead of reaching views below it.
     */
    private void initializeViews() {

        // Views
        View v = getView();
        v.setOnClickListener(null);
        v.setOnLongClickListener(null);
        loadingSpinner = (ProgressBar) v.findViewById(R.id.loading_spinner);
        profilePhoto = (ImageView) v.findViewById(R.id.profile_photo);
        profileName = (TextView) v.findViewById(R.id.profile_name);
        lastVisitedStat = (TextView) v.findViewById(R.id.last_visited_stat);
        photosLikedStat = (TextView) v.findViewById(R.id.photos_liked_stat);
        commentsStat = (TextView) v.findViewById(R.id.comments_stat);
        viewedPhotosStat = (TextView) v.findViewById(R.id.viewed_photos_stat);
    }

    /**
     * Every inflation posts the toggle with true; onDestroyView later posts the two-argument form
     * with false.
     */
    @Override
    protected View getSubView() {
        eventBus.post(new TogglePostButtonEvent(true));
        return LayoutInflater.from(context).inflate(R.layout.fragment_profile_photo, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        eventBus.post(new TogglePostButtonEvent(false, true));
    }

    private void fetchUserStats(String userId, String clusterId) {

        // The request is sent with whatever ids were found, even null ones. On success the result
        // is cast to ClusterUserStatsResponse and passed to loadUserStats; on failure nothing
        // runs, so the stat views keep the text from the layout.
        new GetClusterUserStatsRequest(clusterId, userId).get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                ClusterUserStatsResponse clusterUserStatsResponse = (ClusterUserStatsResponse) response.getDeserializedResult();
                loadUserStats(clusterUserStatsResponse.getStats());
            }

            @Override
            public void onFailure(ApiResponse result) {
            }
        });
    }

    private void loadUserStats(UserStats userStats) {
        // The last visit time is turned into a relative label by RelativeTimeCalculator, while the
        // three counts are printed as plain numbers, e.g. a favorites count of 12 shows as 12.
        lastVisitedStat.setText(RelativeTimeCalculator.calculateRelativeTime(userStats.getLastVisitTime()));
        photosLikedStat.setText(String.valueOf(userStats.getFavoritesCount()));
        commentsStat.setText(String.valueOf(userStats.getCommentsCount()));
        viewedPhotosStat.setText(String.valueOf(userStats.getViewedPhotosCount()));
    }

    private void loadPhoto(String profilePhotoUrl) {
        // Both branches crop to a circle; a null URL loads the bundled no-avatar drawable instead
        // of the network image.
        if (profilePhotoUrl != null) {
            Picasso.with(context).load(profilePhotoUrl).transform(new CropCircleTransformation()).into(profilePhoto);
        } else {
            Picasso.with(context).load(R.drawable.ic_no_avatar).transform(new CropCircleTransformation()).into(profilePhoto);
        }
    }

    private void loadName(String fullname) {
        if (fullname != null) {
            profileName.setText(fullname);
        } else {
            profileName.setText("Unknown");
        }
    }

    /**
     * Off the main thread, passes the first bitmap given to execute to Utils.fastblur with 10 as
     * the second argument.
     */
    class BlurImageTask extends AsyncTask<Bitmap, Bitmap, Bitmap> {
        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            return Utils.fastblur(params[0], 10);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
        }
    }
}
