/*
 * Shows the detail screen of one cluster: a banner, a name and counts header, a tab bar of up to
 * four tabs and a floating post button. Each tab swaps a child fragment into
 * photo_layout_container. On resume the fragment first restores the cluster, its members and its
 * permission settings from a serialized file in the cache directory. It then fetches fresh details
 * from the server, and those details decide whether the tabs, an empty "first post" prompt or the
 * access screen is shown. onPause writes the same fields back to the file. It talks to the rest of
 * the app only through the default EventBus: it registers in onCreate, unregisters in onDestroy,
 * and its onEvent methods react to upload progress, refresh requests, scrolling, invitations and
 * post-button toggles.
 */
package com.synetro.android.fragments;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.api.AddPendingMembersRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterDetailRequest;
import com.synetro.android.api.MarkVisitForClusterRequest;
import com.synetro.android.application.ApplicationConstants;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.SendInvitationsDialog;
import com.synetro.android.events.AttachProfilePhotoFragmentEvent;
import com.synetro.android.events.CheckShowInviteNowDialogEvent;
import com.synetro.android.events.ClosePostOptionsEvent;
import com.synetro.android.events.ClusterSettingsUpdatedEvent;
import com.synetro.android.events.ContentScrollEvent;
import com.synetro.android.events.InvalidateOptionsMenuEvent;
import com.synetro.android.events.PhotoUploadProgressEvent;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.events.ScrollEvent;
import com.synetro.android.events.SendInvitationsEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.events.UpdateClusterDetailActionbarEvent;
import com.synetro.android.events.UploadsCompletedEvent;
import com.synetro.android.events.VideoUploadProgressEvent;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.utils.AssetUploadTask;
import com.synetro.android.utils.CropCircleTransformation;
import com.synetro.android.utils.Utils;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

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
import java.util.Map;

/**
 * Arguments and views are read in onActivityCreated, so clusterId, the view fields and context
 * stay null before that call; onResume and the event handlers rely on that setup having run.
 */
public class ClusterDetailFragment extends Fragment implements
		ClusterAccessFragment.AccessRequestedListener {
	// constants
	public static final String CLUSTER_ID = "cluster_id";
	/**
	 * Argument keys written by the newInstance factories and read back in onActivityCreated.
	 */
	public static final String FROM_CLUSTERS = "from_clusters";
	public static final String BANNER_IMAGE_URL = "banner_image_url";
	private static final String ARE_NEW_ACTIVITIES = "are_new_activities";

	/**
	 * Key under which onPause stores the Cluster in the cache map and checkCache reads it back.
	 */
	public static final String CLUSTER = "cluster";
	public static final String CACHED_PHOTOS = "cached_photos";
	public static final String CLUSTER_PHOTO_IDS = "cluster_photo_ids";
	/**
	 * Keys of the remaining cache-map entries; the writer in onPause and the reader in checkCache
	 * must use the same keys, or restored values come back null and are ignored.
	 */
	private static final String CACHED_PERMISSION_SETTINGS = "cached_permissions_settings";
	private static final String CACHE_MEMBERS = "cache_members";
	private static final String CACHED_PHOTO_LAYOUT = "cached_photo_layout";
	/**
	 * Extra argument keys filled only by the longer newInstance overload; with the shorter one
	 * they read back as null or 0.
	 */
	private static final String CLUSTER_NAME = "cluster_name";
	private static final String CLUSTER_PHOTOS_COUNT = "cluster_photos_count";
	private static final String CLUSTER_MEMBERS_COUNT = "cluster_members_count";

	public static final String CLUSTER_OWNER_ID = "cluster_owner_id";

	/**
	 * showInviteNowDialog looks this tag up in the child fragment manager so a second dialog is
	 * not stacked on one already showing.
	 */
	private static final String SEND_INVITATIONS_DIALOG_TAG = SendInvitationsDialog.class
			.getSimpleName();

	// active fragments
	private static final String PHOTO_MAP_FRAGMENT_TAG = PhotoMapFragment.class
			.getName();
	/**
	 * Tags passed to replace when a tab's child fragment is attached.
	 */
	private static final String PHOTO_FLUID_LAYOUT_FRAGMENT_TAG = PhotoFluidLayoutFragment.class
			.getSimpleName();
	private static final String PHOTO_FEED_LAYOUT_FRAGMENT_TAG = PhotoFeedLayoutFragment.class
			.getSimpleName();
	private static final String ACTIVITY_FEED_FRAGMENT_TAG = ActivityFeedFragment.class
			.getSimpleName();
	/**
	 * Milestones reuse the PhotoFeedLayoutFragment class, so a suffix keeps their tag distinct
	 * from the plain feed tag.
	 */
	private static final String MILESTONES_FRAGMENT_TAG = PhotoFeedLayoutFragment.class
			.getSimpleName().concat("Milestones");
	private static final String MEMBERS_FRAGMENT_TAG = ClusterMembersFragment.class
			.getSimpleName().concat("Detail");

	public static final String PHOTO_INDEX = "photo_index";
	public static final String ONLY_SHOW_SMART_MATCH = "only_show_smart_match";

	/**
	 * Saved-instance key that keeps the invite-dialog flag across recreation, so the dialog is not
	 * offered twice after a rotation.
	 */
	private static final String HAS_SHOWN_INVITE_DIALOG = "has_shown_invite_dialog";

	// fragment layouts
	private static final int FLUID_LAYOUT = 1;
	private static final int FEED_LAYOUT = 2;
	private static final double FIFTH = 0.2;
	private static final double THREE_FIFTH = 0.6;
	private static final float AB_START_ALPHA = 0.2941176470588235F; // 75 / 255

	/**
	 * Static, so every instance shares the two rotations; initializeRotationAnimations sets their
	 * duration and fill on each onCreate. This one turns the post button from 135 degrees back to
	 * 0 around its centre.
	 */
	private static RotateAnimation rotateAnimationShowPlus = new RotateAnimation(
			135.0F, 0, Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, .5f);
	/**
	 * Turns the post button from 0 to 135 degrees around its centre.
	 */
	private static RotateAnimation rotateAnimationShowX = new RotateAnimation(
			0.0F, 135.0F, Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, .5f);

	// models
	private String currentUserId;

	// views
	private View uploadProgressBarContainer;
	private TextView uploadProgressBarText;
	private View photoLayoutContainer;
	private View navigationBar;
	private ImageView bannerImage;
	private TextView clusterName;
	private TextView clusterInfo;
	private View emptyClusterDetailContainer;
	private View clusterBannerContainer;
	private LinearLayout shareWithContainer;
	private View uploadPhotosText;
	private View downArrow;
	private View postContentButton;
	private View firstTab;
	private View secondTab;
	private View thirdTab;
	private View fourthTab;
	private ImageView firstTabIcon;
	private ImageView secondTabIcon;
	private ImageView thirdTabIcon;
	private ImageView fourthTabIcon;
	private View firstTabSelector;
	private View secondTabSelector;
	private View thirdTabSelector;
	private View fourthTabSelector;
	private ProgressBar uploadProgressBar;

	/**
	 * Chooses where the title goes: the activity's right_title view on big tablets, or the custom
	 * action bar view otherwise.
	 */
	private boolean isBigTablet;
	/**
	 * Set just before the invite dialog is shown and cleared when it is dismissed or fails to
	 * show; it gates checkShouldShowInviteNowDialog.
	 */
	private boolean hasShownInviteNowDialog = false;

	// data
	private String clusterId;
	/**
	 * Null until checkCache or fetchClusterDetails fills it; many methods check it, and
	 * checkShouldAttachPhotoLayout relies on its callers having done so.
	 */
	private Cluster cluster;
	private String clusterOwnerId;
	private ArrayList<ClusterMember> clusterMembers = new ArrayList<>();
	private ArrayList<String> clusterPermissionSettings = new ArrayList<>();

	private int clusterMembersCount;
	private int clusterPhotosCount;
	private String clusterNameText;
	/**
	 * Static and reassigned in every onActivityCreated, so all instances share the Resources of
	 * the activity that set it most recently.
	 */
	private static Resources resources;

	/**
	 * True only when opened from the cluster list; it arms the delayed visit post and is cleared
	 * once that post succeeds.
	 */
	private boolean cameFromClusterList = false;
	private boolean areNewActivities = false;
	private Context context;
	private ActionBar actionBar;
	private TextView actionbarTitleView;
	private FragmentManager childFragmentManager;
	/**
	 * Only written to and read back from the cache file here.
	 */
	private int currentPhotoLayout;
	private String bannerImageUrl;
	private boolean hasLoadedBannerImage;
	/**
	 * Read by onCreateOptionsMenu; attachClusterAccessFragment sets it so the menu is rebuilt
	 * empty, and checkShouldAttachPhotoLayout clears it.
	 */
	private boolean shouldHideActionBar;
	private Drawable actionBarBackgroundDrawable;
	/**
	 * Tracks whether the navigation bar is slid away, so repeated scroll events run each slide
	 * animation only once per change of direction.
	 */
	private boolean hasHiddenNavigation;
	/**
	 * Set by TogglePostButtonEvent; the post button's click listener uses it to choose between
	 * closing the options and opening them.
	 */
	private boolean isPostOptionsOpen;
	private EventBus eventBus = EventBus.getDefault();
	private float actionBarTextAlpha = 0.f;
	/**
	 * Null until a tab is attached; attachTabFragment treats a null request as the first tab and
	 * ignores a request for the tab already shown.
	 */
	private TAB_POSITION currentTab = null;
	// tablet view components
	private TextView rightActionbarTitle;
	private boolean hasAttachedPhotoLayout;
	/**
	 * Makes the post-permission check run once, so the toast listener it may install is not later
	 * swapped again.
	 */
	private boolean hasCheckedPostButtonPermissionOnce = false;
	/**
	 * Scheduled by postVisitDelayed, five seconds after a fresh open from the cluster list.
	 */
	Runnable postVisitRunnable = new Runnable() {
		public void run() {
			postVisit();
		}
	};
	/**
	 * Posted 500 ms after an upload finishes; the null check covers a view that was never found.
	 */
	private Runnable hideProgressBarRunnable = new Runnable() {
		@Override
		public void run() {
			if (uploadProgressBarContainer != null) {
				uploadProgressBarContainer.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * The framework recreates fragments through this constructor, so all inputs travel in the
	 * arguments Bundle set by newInstance.
	 */
	public ClusterDetailFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @return A new instance of fragment ClusterDetailFragment.
	 */
	public static ClusterDetailFragment newInstance(String clusterId,
			boolean cameFromClusterList, String bannerAssetUrl,
			boolean areNewActivities) {
		// The Bundle is attached before it is filled; this works because setArguments keeps the
		// same Bundle object the puts then write into.
		ClusterDetailFragment fragment = new ClusterDetailFragment();
		Bundle args = new Bundle();
		// The short form leaves owner id, name and counts unset, so onActivityCreated reads them
		// as null and 0.
		fragment.setArguments(args);
		args.putString(CLUSTER_ID, clusterId);
		args.putBoolean(FROM_CLUSTERS, cameFromClusterList);
		args.putString(BANNER_IMAGE_URL, bannerAssetUrl);
		args.putBoolean(ARE_NEW_ACTIVITIES, areNewActivities);
		return fragment;
	}

	public static ClusterDetailFragment newInstance(String clusterId,
			String clusterOwnerId, boolean cameFromClusterList,
			String bannerAssetUrl, boolean areNewActivities,
			String clusterName, int membersCount, int photosCount) {
		ClusterDetailFragment fragment = new ClusterDetailFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		args.putString(CLUSTER_ID, clusterId);
		args.putString(CLUSTER_OWNER_ID, clusterOwnerId);
		args.putBoolean(FROM_CLUSTERS, cameFromClusterList);
		args.putString(BANNER_IMAGE_URL, bannerAssetUrl);
		args.putBoolean(ARE_NEW_ACTIVITIES, areNewActivities);
		args.putString(CLUSTER_NAME, clusterName);
		args.putInt(CLUSTER_MEMBERS_COUNT, membersCount);
		args.putInt(CLUSTER_PHOTOS_COUNT, photosCount);
		return fragment;
	}

	/**
	 * Registering here and unregistering in onDestroy keeps the onEvent handlers live for the
	 * whole fragment lifetime; the shared rotation animations are configured at the same point.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		eventBus.register(this);
		initializeRotationAnimations();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		eventBus.unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_cluster_detail, container,
				false);
	}

	/**
	 * Order matters here: views must be found before the banner margin and the pulse animation use
	 * them, and the action bar drawable must be loaded before setActionbarInfo applies it.
	 * Arguments are read afterwards, so setActionbarInfo's header refill does nothing on the first
	 * run because cluster is still null.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		resources = getResources();

		// A fresh start may offer the invite dialog; a recreation keeps the saved flag, which
		// defaults to false if missing.
		if (null == savedInstanceState) {
			hasShownInviteNowDialog = false;
		} else {
			hasShownInviteNowDialog = savedInstanceState.getBoolean(
					HAS_SHOWN_INVITE_DIALOG, false);
		}
		isBigTablet = resources.getBoolean(R.bool.isBigTablet);
		// Null when the preference is absent; it is used to leave the current user out of the
		// shared-with list.
		currentUserId = ClusterApplication.getInstance()
				.getApplicationPreferences()
				.getString("cluster_user_id", null);
		initializeViews();
		initializeBannerMargin();
		navigationBar.setVisibility(View.VISIBLE);
		animatePostButton();
		actionBarBackgroundDrawable = resources
				.getDrawable(R.drawable.ab_background);
		// On big tablets the title goes into a view owned by the activity, and the custom action
		// bar is not installed.
		if (isBigTablet) {
			rightActionbarTitle = (TextView) ((Activity) context)
					.findViewById(R.id.right_title);
		} else {
			setActionbarInfo();
		}
		childFragmentManager = getChildFragmentManager();
		Bundle args = getArguments();
		clusterId = args.getString(CLUSTER_ID);
		cameFromClusterList = args.getBoolean(FROM_CLUSTERS);
		bannerImageUrl = args.getString(BANNER_IMAGE_URL, null);
		areNewActivities = args.getBoolean(ARE_NEW_ACTIVITIES);
		clusterNameText = args.getString(CLUSTER_NAME);
		clusterMembersCount = args.getInt(CLUSTER_MEMBERS_COUNT);
		clusterPhotosCount = args.getInt(CLUSTER_PHOTOS_COUNT);
		clusterOwnerId = args.getString(CLUSTER_OWNER_ID);

		initializeTabIcons();
		setupListeners();

		// The visit is posted only on a fresh open from the list, not when the fragment is
		// recreated from saved state.
		if (cameFromClusterList && savedInstanceState == null) {
			postVisitDelayed();
		}

	}

	/**
	 * Starts the pulse animation on the post button; clearAnimation in the permission check and
	 * the toggle handler stops it.
	 */
	private void animatePostButton() {
		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.pulse_anim);
		postContentButton.startAnimation(animation);

	}

	private void animateTabBar() {
		navigationBar.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.slide_in_down);
		navigationBar.startAnimation(animation);
	}

	/**
	 * Fills the screen in stages. It shows the banner from the argument URL and the header from
	 * the argument name and counts. If the cache file restored both a cluster and its members, the
	 * tab content is attached at once. Finally it asks the server for fresh details, which run the
	 * same membership and layout checks again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadBannerImageUrlIntoView();
		setupClusterDetail(clusterNameText, clusterMembersCount,
				clusterPhotosCount);
		if (checkCache()) {
			checkShouldAttachPhotoLayout();
		}
		fetchClusterDetails();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved before super so the flag is in the Bundle the framework keeps.
		outState.putBoolean(HAS_SHOWN_INVITE_DIALOG, hasShownInviteNowDialog);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Replaces the action bar content with the actionbar_cluster_detail layout, showing the
	 * home-as-up arrow. It also runs when UpdateClusterDetailActionbarEvent arrives;
	 * setupClusterDetails then refills the title if a cluster is already loaded.
	 */
	private void setActionbarInfo() {
		actionBar = getActivity().getActionBar();
		actionBar.show();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_HOME_AS_UP);
		View v = LayoutInflater.from(context).inflate(
				R.layout.actionbar_cluster_detail, null);
		actionbarTitleView = (TextView) v.findViewById(R.id.actionbar_title);
		actionBar.setCustomView(v);
		actionBar.setBackgroundDrawable(actionBarBackgroundDrawable);
		setupClusterDetails();
	}

	private void initializeViews() {
		// getView is non-null here because this runs from onActivityCreated, after onCreateView
		// returned the inflated layout.
		View v = getView();
		photoLayoutContainer = v.findViewById(R.id.photo_layout_container);
		clusterBannerContainer = v.findViewById(R.id.cluster_banner_container);
		emptyClusterDetailContainer = v
				.findViewById(R.id.empty_cluster_detail_container);
		bannerImage = (ImageView) v.findViewById(R.id.banner_image);
		clusterName = (TextView) v.findViewById(R.id.cluster_name);
		clusterInfo = (TextView) v.findViewById(R.id.cluster_info);
		shareWithContainer = (LinearLayout) v
				.findViewById(R.id.share_with_container);
		uploadPhotosText = v.findViewById(R.id.upload_photos_text);
		downArrow = v.findViewById(R.id.down_arrow);
		firstTab = v.findViewById(R.id.first_tab);
		secondTab = v.findViewById(R.id.second_tab);
		thirdTab = v.findViewById(R.id.third_tab);
		fourthTab = v.findViewById(R.id.fourth_tab);
		firstTabIcon = (ImageView) v.findViewById(R.id.first_tab_icon);
		secondTabIcon = (ImageView) v.findViewById(R.id.second_tab_icon);
		thirdTabIcon = (ImageView) v.findViewById(R.id.third_tab_icon);
		fourthTabIcon = (ImageView) v.findViewById(R.id.fourth_tab_icon);
		firstTabSelector = v.findViewById(R.id.first_tab_selector);
		secondTabSelector = v.findViewById(R.id.second_tab_selector);
		thirdTabSelector = v.findViewById(R.id.third_tab_selector);
		fourthTabSelector = v.findViewById(R.id.fourth_tab_selector);
		uploadProgressBar = (ProgressBar) v
				.findViewById(R.id.upload_progress_bar);
		uploadProgressBarContainer = v
				.findViewById(R.id.upload_progress_bar_container);
		uploadProgressBarText = (TextView) v
				.findViewById(R.id.upload_progress_bar_text);
		postContentButton = v.findViewById(R.id.post_content_button);
		navigationBar = v.findViewById(R.id.navigation_bar);
	}

	/**
	 * Pushes the banner below both the action bar and the tab bar by setting its top margin to
	 * their summed heights; for example 56 px plus 48 px gives a 104 px margin.
	 */
	private void initializeBannerMargin() {
		int actionbarHeight = getActivity().getActionBar().getHeight();
		int tabBarHeight = (int) resources
				.getDimension(R.dimen.normal_height);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) clusterBannerContainer
				.getLayoutParams();
		lp.setMargins(0, actionbarHeight + tabBarHeight, 0, 0);
		clusterBannerContainer.setLayoutParams(lp);
	}

	/**
	 * Each tab slot shows the icon that TabIcons maps to the fragment kind at the same index of
	 * TabFragmentSet. The first three slots are always filled; the fourth is filled only when the
	 * set has more than three entries and is hidden otherwise.
	 */
	private void initializeTabIcons() {
		int firstTabDrawable = ApplicationConstants.TabIcons
				.get(ApplicationConstants.TabFragmentSet[0]);
		firstTabIcon.setImageResource(firstTabDrawable);

		int secondTabDrawable = ApplicationConstants.TabIcons
				.get(ApplicationConstants.TabFragmentSet[1]);

		secondTabIcon.setImageResource(secondTabDrawable);

		int thirdTabDrawable = ApplicationConstants.TabIcons
				.get(ApplicationConstants.TabFragmentSet[2]);

		thirdTabIcon.setImageResource(thirdTabDrawable);

		int totalTabSize = ApplicationConstants.TabFragmentSet.length;

		if (totalTabSize > 3) {
			int fourthTabDrawable = ApplicationConstants.TabIcons
					.get(ApplicationConstants.TabFragmentSet[3]);

			fourthTabIcon.setImageResource(fourthTabDrawable);
		} else {

			fourthTab.setVisibility(View.GONE);
		}
	}

	private void setupListeners() {
		firstTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attachTabFragment(TAB_POSITION.FIRST_TAB);
			}
		});
		secondTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attachTabFragment(TAB_POSITION.SECOND_TAB);
			}
		});
		thirdTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attachTabFragment(TAB_POSITION.THIRD_TAB);
			}
		});
		fourthTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attachTabFragment(TAB_POSITION.FOURTH_TAB);
			}
		});

		// The post button posts the POST_OPTIONS_FRAGMENT enum on the bus to open the options, or
		// a ClosePostOptionsEvent when they are open. checkShouldShowPostButton may later replace
		// this listener with a toast.
		postContentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPostOptionsOpen) {
					eventBus.post(new ClosePostOptionsEvent());
				} else {
					eventBus.post(ClustersActivity.FRAGMENT_NAME.POST_OPTIONS_FRAGMENT);
				}
			}
		});
	}

	/**
	 * Tapping the tab already shown is ignored, so its child fragment is not recreated. The null
	 * check must come after the same-tab check; a null request on first load means the first tab.
	 */
	private void attachTabFragment(TAB_POSITION tabPosition) {
		if (currentTab != null && currentTab == tabPosition) {
			return;
		}
		if (tabPosition == null) {
			tabPosition = TAB_POSITION.FIRST_TAB;
		}

		unselectTabs();

		// The fragment kind configured for the chosen slot; it drives both the banner visibility
		// and which child fragment is attached.
		ClusterApplication.TAB_FRAGMENTS tabIcon = null;

		switch (tabPosition) {
		case FIRST_TAB:
			selectTab(firstTabIcon, firstTabSelector);
			tabIcon = ApplicationConstants.TabFragmentSet[0];
			break;

		case SECOND_TAB:
			selectTab(secondTabIcon, secondTabSelector);
			tabIcon = ApplicationConstants.TabFragmentSet[1];
			break;
		case THIRD_TAB:
			selectTab(thirdTabIcon, thirdTabSelector);
			tabIcon = ApplicationConstants.TabFragmentSet[2];
			break;

		case FOURTH_TAB:
			selectTab(fourthTabIcon, fourthTabSelector);
			tabIcon = ApplicationConstants.TabFragmentSet[3];
			break;
		}


        // Only the feed and grid kinds show the banner; every other kind hides it.
        if (tabIcon == ClusterApplication.TAB_FRAGMENTS.FEED_FRAGMENT
                || tabIcon == ClusterApplication.TAB_FRAGMENTS.GRID_FRAGMENT) {
            // show the banner for the feed fragment and grid fragment
            clusterBannerContainer.setVisibility(View.VISIBLE);
        } else {
            // hide for others
            clusterBannerContainer.setVisibility(View.GONE);
        }

		// Each case builds a new child instance and replaces whatever the container currently
		// holds.
		switch (tabIcon) {
		case FEED_FRAGMENT:
			attachPhotoFeedLayoutFragment();
			break;

		case GRID_FRAGMENT:
			attachPhotoFluidLayoutFragment();
			break;

		case MAP_FRAGMENT:
			attachPhotoMapFragment();
			break;

		case ACTIVITY_FRAGMENT:
			attachActivityFeedFragment();
			break;

		case MILESTONE_FRAGMENT:
			attachMilestonesFragment();
			break;

		case MEMBERS_FRAGMENT:
			attachMembersFragment();
			break;
		}

		// Recorded after attaching, so the next tap on the same slot returns early.
		currentTab = tabPosition;
	}

	/**
	 * API 16 and later use setImageAlpha; older versions fall back to setAlpha(int). 255 is fully
	 * opaque.
	 */
	private void selectTab(ImageView tabIcon, View tabSelector) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			tabIcon.setImageAlpha(255);
		} else {
			tabIcon.setAlpha(255);
		}
		tabSelector.setVisibility(View.VISIBLE);
	}

	/**
	 * Dims all four icons to alpha 205 and hides every selector, so selectTab can then highlight
	 * exactly one.
	 */
	private void unselectTabs() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			firstTabIcon.setImageAlpha(205);
			secondTabIcon.setImageAlpha(205);
			thirdTabIcon.setImageAlpha(205);
			fourthTabIcon.setImageAlpha(205);
		} else {
			firstTabIcon.setAlpha(205);
			secondTabIcon.setAlpha(205);
			thirdTabIcon.setAlpha(205);
			fourthTabIcon.setAlpha(205);
		}
		firstTabSelector.setVisibility(View.GONE);
		secondTabSelector.setVisibility(View.GONE);
		thirdTabSelector.setVisibility(View.GONE);
		fourthTabSelector.setVisibility(View.GONE);
	}

	private void attachPhotoFeedLayoutFragment() {
		Fragment photoFeedLayoutFragment = PhotoFeedLayoutFragment.newInstance(
				clusterId, clusterOwnerId, clusterNameText);
		attachChildFragment(photoFeedLayoutFragment,
				PHOTO_FEED_LAYOUT_FRAGMENT_TAG, true);
	}

	/**
	 * Passes null as the third argument, where the feed variant passes the cluster name.
	 */
	private void attachPhotoFluidLayoutFragment() {
		Fragment photoFluidLayoutFragment = PhotoFluidLayoutFragment
				.newInstance(clusterId, clusterOwnerId, null);
		attachChildFragment(photoFluidLayoutFragment,
				PHOTO_FLUID_LAYOUT_FRAGMENT_TAG, true);
	}

	/**
	 * The map fragment gets the photo count from the fragment arguments, not from the loaded
	 * cluster.
	 */
	private void attachPhotoMapFragment() {
		Fragment photoMapFragment = PhotoMapFragment.newInstance(clusterId,
				clusterPhotosCount, clusterOwnerId);
		attachChildFragment(photoMapFragment, PHOTO_MAP_FRAGMENT_TAG, true);
	}

	/**
	 * The muted flag falls back to false while no cluster has been loaded.
	 */
	private void attachActivityFeedFragment() {
		boolean isMuted = cluster == null ? false : cluster.isMuted();
		Fragment activityFeedFragment = ActivityFeedFragment.newInstance(
				clusterId, clusterOwnerId, isMuted);
		attachChildFragment(activityFeedFragment, ACTIVITY_FEED_FRAGMENT_TAG,
				true);

	}

	/**
	 * Milestones are a PhotoFeedLayoutFragment built with an extra true flag and attached under
	 * their own tag.
	 */
	private void attachMilestonesFragment() {
		Fragment milestonesFragment = PhotoFeedLayoutFragment.newInstance(
				clusterId, clusterOwnerId, clusterNameText, true);
		attachChildFragment(milestonesFragment, MILESTONES_FRAGMENT_TAG, true);
	}

	/**
	 * Hands the current member list, as last loaded from the cache or the server, to the members
	 * tab.
	 */
	private void attachMembersFragment() {
		Fragment membersFragment = ClusterMembersFragment.newInstance(clusterId,
				clusterMembers, true, true);
		attachChildFragment(membersFragment, MEMBERS_FRAGMENT_TAG, true);
	}

	private void postVisitDelayed() {
		// The Handler binds to the calling thread's looper, which is the main thread here, so
		// postVisit runs there after 5000 ms.
		Handler h = new Handler();
		h.postDelayed(postVisitRunnable, 5000);
	}

	/**
	 * Used when the user is not a member. It hides the options menu by setting the flag and asking
	 * for a menu rebuild, then puts the access screen into the same container the tabs use. A
	 * failing commit is reported through trackEvent, with the exception message, rather than
	 * crashing.
	 */
	private void attachClusterAccessFragment(boolean hasRequestedAccess) {
		shouldHideActionBar = true;
		eventBus.post(new InvalidateOptionsMenuEvent());
		Fragment clusterAccessFragment = ClusterAccessFragment.newInstance(
				clusterId, hasRequestedAccess);
		FragmentTransaction ft = childFragmentManager.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_left);
        try {
            ft.replace(R.id.photo_layout_container, clusterAccessFragment,
                       "ClusterAccessFragment").commit();
        } catch (Exception e) {
            Map<String, String> events = new HashMap<>();
            events.put("exception", e.getMessage());
            ClusterApplication.getInstance().trackEvent("AttachClusterAccessException", events);
        }
    }

    /**
     * When the flag is set, the replacement uses the fade_in and fade_out animations; every call
     * shown passes true. A commit that throws is reported through trackEvent with the tag.
     */
    private void attachChildFragment(Fragment fragment, String fragmentTag,
			boolean shouldAnimateFromBottom) {
		FragmentTransaction ft = childFragmentManager.beginTransaction();
		if (shouldAnimateFromBottom) {
			ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		}
        try {
            ft.replace(R.id.photo_layout_container, fragment, fragmentTag)
              .commit();
        } catch (Exception e) {
            Map<String, String> events = new HashMap<>();
            events.put("exception", e.getMessage());
            events.put("fragmentTag", fragmentTag);
            events.put("fragmentName", fragmentTag);
            ClusterApplication.getInstance().trackEvent("AttachChildFragment CDF", events);
        }
	}

	/**
	 * Sets the photos count of the current Cluster
	 */
	public void updateClusterPhotosCount(int photosSize) {
		// Adds the delta to the stored count, so 3 photos plus 2 new ones gives 5. The caller must
		// make sure cluster is non-null.
		int currentPhotosCount = cluster.getPhotosCount();
		int newPhotosCount = currentPhotosCount + photosSize;
		cluster.setPhotosCount(newPhotosCount);
	}

	/**
	 * On success the members, cluster and permission settings are replaced only when the response
	 * deserialized. The follow-up steps run either way: banner, post permission, then membership,
	 * which attaches the tabs or the access screen, and finally the settings broadcast. Failure
	 * leaves the cached state on screen.
	 */
	private void fetchClusterDetails() {
		GetClusterDetailRequest getClusterDetailRequest = new GetClusterDetailRequest(
				clusterId);
		getClusterDetailRequest
				.get(new ApiRequest.ApiResponseListener() {
					@Override
					public void onSuccess(ApiResponse result) {
						ClusterDetailResponse clusterDetailResponse = (ClusterDetailResponse) result
								.getDeserializedResult();
						if (clusterDetailResponse != null) {
							clusterMembers = clusterDetailResponse.getMembers();
							cluster = clusterDetailResponse.getCluster();
							clusterPermissionSettings = clusterDetailResponse
									.getPermissionSettings();
						}
						setupBannerImage();
						checkShouldShowPostButton();
						checkIfMember();
						updateClusterSettings();
					}

					@Override
					public void onFailure(ApiResponse result) {

					}
				});

	}

	/**
	 * Runs once per fragment instance, and only after permissions are known. With the POST
	 * permission the button stays fully opaque and keeps its listener. Without it the pulse stops,
	 * the button drops to half alpha and a tap only shows a toast.
	 */
	private void checkShouldShowPostButton() {
		if (cluster != null && cluster.getPermissions() != null
				&& !hasCheckedPostButtonPermissionOnce) {
			if (cluster.getPermissions().contains(
					Cluster.ClusterPermissions.POST.getValue())) {
				postContentButton.setAlpha(1.f);
			} else {
                // disable any clicks
                postContentButton.clearAnimation();
                postContentButton.setAlpha(0.5f);
                postContentButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Toast.makeText(
									context,
									"Sorry! The administrator has disabled posting for this group.",
									Toast.LENGTH_SHORT).show();
						}
					});
			}
			// so we dont remove the listener down the line...
			hasCheckedPostButtonPermissionOnce = true;
		}
	}

	private void checkIfMember() {

		// With no cluster from either the cache or the response, the user gets a toast and neither
		// the tabs nor the access screen is attached.
		if (cluster == null) {
			Toast.makeText(context, R.string.whoops_problem, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		boolean isMember = cluster.isMember();
		if (isMember) {
			checkShouldAttachPhotoLayout();
		} else {
			attachClusterAccessFragment(cluster.isHasRequestedToJoin());
		}
	}

	/**
	 * Broadcasts the current cluster, members and permission settings; checkCache sends the same
	 * event after restoring from the file.
	 */
	private void updateClusterSettings() {
		eventBus.post(new ClusterSettingsUpdatedEvent(cluster, clusterMembers,
				clusterPermissionSettings));
	}

	/**
	 * Clears the menu-hiding flag and refreshes the header. Content is shown when the cluster has
	 * photos or a video upload is running; otherwise the empty first-post prompt is shown. The
	 * invite dialog is considered only on big tablets or when the activity's primary back stack
	 * has exactly one entry. This relies on context being a ClustersActivity and on cluster being
	 * non-null.
	 */
	private void checkShouldAttachPhotoLayout() {
		shouldHideActionBar = false;
		setupClusterDetails();
		if (cluster.getPhotosCount() > 0
				|| ClusterApplication.getInstance().isVideoUploadInProgress()) {
			hideFirstPostText();
			attachTabFragment(currentTab);
			int backStackCount = ((ClustersActivity) context)
					.getPrimaryFragmentManager().getBackStackEntryCount();
			if (isBigTablet || backStackCount == 1) {
				checkShouldShowInviteNowDialog();
			}
		} else {
			showFirstPostText();
		}
	}

	/**
	 * Offers the dialog only when a pending member exists, it has not been offered yet, and the
	 * cluster has content. For example, one pending member, the flag false and 3 photos shows it.
	 * The flag is set first so repeated checks do not stack dialogs.
	 */
	private void checkShouldShowInviteNowDialog() {

		boolean arePendingMembers = arePendingMembers();
		if (arePendingMembers
				&& !hasShownInviteNowDialog
				&& (cluster.getPhotosCount() > 0 || ClusterApplication
						.getInstance().isVideoUploadInProgress())) {
			hasShownInviteNowDialog = true;
			showInviteNowDialog();
		}
	}

	/**
	 * A null or empty member list counts as no pending members.
	 */
	private boolean arePendingMembers() {
		if (clusterMembers != null) {
			for (ClusterMember member : clusterMembers) {
				if (member.isPending()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * If a dialog with this tag already exists nothing happens. If show throws, the flag is reset
	 * so a later check can try again.
	 */
	private void showInviteNowDialog() {
		Fragment sendInvitationsFragment = childFragmentManager
				.findFragmentByTag(SEND_INVITATIONS_DIALOG_TAG);
		if (sendInvitationsFragment == null) {
			SendInvitationsDialog send_invitations_dialog = SendInvitationsDialog
					.newInstance(cluster.getName(),
							cluster.getBannerImages().getBanner(),
							cluster.getBannerPhotoOriginalAssetUrl(),
							cluster.getBannerPhotoId(), clusterMembers);
            try {
                send_invitations_dialog.show(childFragmentManager,
                                             SEND_INVITATIONS_DIALOG_TAG);
            } catch (Exception e) {
                setHasShownInviteNowDialog(false);
            }
        }
	}

	/**
	 * Switches from the empty prompt to the content container and banner, and stops the down-arrow
	 * animation before hiding it.
	 */
	private void hideFirstPostText() {
		photoLayoutContainer.setVisibility(View.VISIBLE);
		clusterBannerContainer.setVisibility(View.VISIBLE);
		emptyClusterDetailContainer.setVisibility(View.GONE);
		uploadPhotosText.setVisibility(View.GONE);
		if (downArrow != null) {
			downArrow.clearAnimation();
			downArrow.setVisibility(View.GONE);
		}
	}

	/**
	 * Switches to the empty prompt. The action bar goes fully opaque and the title fully visible
	 * because no banner is shown behind them. The shared-with rows are cleared before rebuilding
	 * so repeated calls do not duplicate them.
	 */
	private void showFirstPostText() {
		photoLayoutContainer.setVisibility(View.GONE);
		clusterBannerContainer.setVisibility(View.GONE);
		shareWithContainer.removeAllViews();
		actionBarBackgroundDrawable.setAlpha(255);
		if (actionbarTitleView != null) {
			actionBarTextAlpha = 1.f;
			actionbarTitleView.setAlpha(actionBarTextAlpha);
		}
		setupSharedWithContainer();
		emptyClusterDetailContainer.setVisibility(View.VISIBLE);
		if (downArrow != null) {
			downArrow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Lists every member except the current user, two per row. With 5 other members, rows start at
	 * i = 0, 2 and 4; the last row has only a left member, so its right avatar and name are
	 * hidden. Members with a null user id are always kept.
	 */
	private void setupSharedWithContainer() {
		ArrayList<ClusterMember> otherMembers = new ArrayList<>();

		for (ClusterMember member : clusterMembers) {
			if (member.getUserId() != null
					&& member.getUserId().equals(currentUserId)) {
				continue;
			}
			otherMembers.add(member);
		}
		for (int i = 0; i < otherMembers.size(); i += 2) {
			View v = LayoutInflater.from(context).inflate(
					R.layout.shared_with_row_item, shareWithContainer, false);
			TextView leftName = (TextView) v.findViewById(R.id.left_name);
			TextView rightName = (TextView) v.findViewById(R.id.right_name);

			TextView leftAvatarInitials = (TextView) v
					.findViewById(R.id.left_avatar_initials);
			TextView rightAvatarInitials = (TextView) v
					.findViewById(R.id.right_avatar_initials);

			ImageView leftAvatar = (ImageView) v.findViewById(R.id.left_avatar);
			ImageView rightAvatar = (ImageView) v
					.findViewById(R.id.right_avatar);

			ClusterMember leftMember = otherMembers.get(i);

			loadSharedWithMember(leftMember, leftName, leftAvatarInitials,
					leftAvatar);

			if (i + 1 < otherMembers.size()) {
				ClusterMember rightMember = otherMembers.get(i + 1);
				loadSharedWithMember(rightMember, rightName,
						rightAvatarInitials, rightAvatar);
			} else {
				rightAvatar.setVisibility(View.GONE);
				rightName.setVisibility(View.GONE);
			}
			shareWithContainer.addView(v);
		}
	}

	/**
	 * A null member or one without names leaves the row views as inflated. A small avatar URL is
	 * loaded when present; otherwise a placeholder avatar is drawn with the initials over it.
	 * Tapping the avatar posts an event to open that member's profile.
	 */
	private void loadSharedWithMember(final ClusterMember member,
			TextView memberName, TextView avatarInitials, ImageView avatar) {
		if (null == member || member.getNames() == null) {
			return;
		}
		memberName.setText(member.getNames().getShortName());

		if (member.getAvatarUrls() != null
				&& member.getAvatarUrls().getSmall() != null) {
			Picasso.with(context).load(member.getAvatarUrls().getSmall())
					.transform(new CropCircleTransformation()).into(avatar);
			// INVISIBLE keeps the initials view's space in the row
			avatarInitials.setVisibility(View.INVISIBLE);
		} else {
			Picasso.with(context).load(R.drawable.ic_empty_avatar)
					.transform(new CropCircleTransformation()).into(avatar);
			avatarInitials.setText(member.getNames().getInitials());
			avatarInitials.setVisibility(View.VISIBLE);
		}

		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eventBus.post(new AttachProfilePhotoFragmentEvent(member, true));
			}
		});
	}

	/**
	 * Uses the loaded cluster's values; before any load, onResume calls setupClusterDetail with
	 * the argument values instead.
	 */
	private void setupClusterDetails() {
		if (cluster != null) {
			setupClusterDetail(cluster.getName(), cluster.getMembersCount(),
					cluster.getPhotosCount());
		}
	}

	/**
	 * Sets the Cluster name, members count, and photos count.
	 */
	private void setupClusterDetail(String clusterNameText, int membersCount,
			int photosCount) {

		// The in-layout name view fades out and stays hidden because of setFillAfter; the name
		// itself goes to the action bar title or, on tablets, to the right title.
		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.fade_out);
		animation.setFillAfter(true);

		clusterName.startAnimation(animation);

		// The info line is the cluster_row_info_string resource formatted with the member count
		// and the photo count, in that order.
		clusterInfo.setText(resources.getString(R.string.cluster_row_info_string,
				membersCount, photosCount));
		if (actionbarTitleView != null) {
			actionbarTitleView.setText(clusterNameText);
		} else if (rightActionbarTitle != null) {
			rightActionbarTitle.setText(clusterNameText);
		}
	}

	/**
	 * Sets the banner image for the cluster.
	 */
	private void setupBannerImage() {
		// check to see if we need to setup the banner
		if (cluster != null && (bannerImageUrl != null || !bannerAssetUrlExists())) {
			// Short-circuit matters here: the local-file check, which loads the file as a side
			// effect, runs only when no URL is known yet. A URL from the arguments keeps the
			// server banner; otherwise an existing local original file wins, and the server banner
			// is the fallback.
			setBannerImageUrl();
			loadBannerImageUrlIntoView();
		}
	}

	/**
	 * Overwrites the URL only when the cluster has a non-empty banner photo id and banner images;
	 * otherwise any earlier URL is kept.
	 */
	private void setBannerImageUrl() {
		if (cluster.getBannerPhotoId() != null
				&& !cluster.getBannerPhotoId().isEmpty()
				&& cluster.getBannerImages() != null) {
			bannerImageUrl = cluster.getBannerImages().getBanner();
		}
	}

	/**
	 * Returns true only when the original asset path is set and the file exists on disk, and in
	 * that case it has already loaded the file into the banner.
	 */
	private boolean bannerAssetUrlExists() {
		String bannerAssetUrl = cluster.getBannerPhotoOriginalAssetUrl();
		if (bannerAssetUrl != null) {
			File file = new File(bannerAssetUrl);
			if (file.exists()) {
				loadBannerFromAssetUrl(file);
				return true;
			}
		}
		return false;
	}

	/**
	 * Resizes to the screen width by 180 dp, then centre-crops; with 2.0 px per dp the target
	 * height is 360 px.
	 */
	private void loadBannerFromAssetUrl(File bannerImageFile) {
		int screenWidth = Utils.getScreenWidth(context);
		float pxInDp = Utils.getNumberPxInDp(context);
		int displayHeight = (int) (180.f * pxInDp);
		Picasso.with(context).load(bannerImageFile).centerCrop()
				.resize(screenWidth, displayHeight).into(bannerImage);

		hasLoadedBannerImage = true;
	}

	/**
	 * Public and a no-op when no URL is known; onResume calls it before any data has been loaded.
	 */
	public void loadBannerImageUrlIntoView() {
		if (bannerImageUrl != null) {
			Picasso.with(context).load(bannerImageUrl).into(bannerImage);
			hasLoadedBannerImage = true;
		}
	}

	/**
	 * Reads the map that onPause serialized to the cache directory under "CD" followed by the
	 * cluster id. Each entry replaces its field only when present. The method returns true, after
	 * posting the settings event, only when a cluster and a member list are available after the
	 * merge. A missing file or a read error is printed and gives false.
	 */
	private boolean checkCache() {
		if (clusterId != null) {
			Map<String, Object> cacheMap = new HashMap<String, Object>();
			try {
				File directory = context.getCacheDir();
				FileInputStream fis = new FileInputStream(new File(directory,
						"CD".concat(clusterId)));

				try {
					ObjectInputStream ois = new ObjectInputStream(fis);
					cacheMap = (Map) ois.readObject();
					ois.close();
				} finally {
					fis.close();
				}
				if (cacheMap != null) {
					ArrayList<ClusterMember> cachedClusterMembers = (ArrayList<ClusterMember>) cacheMap
							.get(CACHE_MEMBERS);
					Cluster cachedCluster = (Cluster) cacheMap.get(CLUSTER);
					Integer cachedCurrentPhotoLayout = (Integer) cacheMap
							.get(CACHED_PHOTO_LAYOUT);
					ArrayList<String> cachedPermissionsSettings = (ArrayList<String>) cacheMap
							.get(CACHED_PERMISSION_SETTINGS);

					if (cachedClusterMembers != null) {
						clusterMembers = cachedClusterMembers;
					}
					if (cachedCluster != null) {
						cluster = cachedCluster;
					}
					if (cachedPermissionsSettings != null) {
						clusterPermissionSettings = cachedPermissionsSettings;
					}
					if (cachedCurrentPhotoLayout != null) {
						currentPhotoLayout = cachedCurrentPhotoLayout;
					}
					if (cluster != null && clusterMembers != null) {
						eventBus.post(new ClusterSettingsUpdatedEvent(cluster,
								clusterMembers, clusterPermissionSettings));
						return true;
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void onPause() {
		// Written even when some values are null; each pause overwrites the previous file. The
		// stored objects must be serializable, because ObjectOutputStream throws an IOException
		// otherwise, which is caught below.
		Map<String, Object> cacheMap = new HashMap<String, Object>();
		if (clusterId != null) {
			cacheMap.put(CACHE_MEMBERS, clusterMembers);
			cacheMap.put(CLUSTER, cluster);
			cacheMap.put(CACHED_PHOTO_LAYOUT, currentPhotoLayout);
			cacheMap.put(CACHED_PERMISSION_SETTINGS, clusterPermissionSettings);
			try {
				File directory = context.getCacheDir();
				FileOutputStream fos = new FileOutputStream(new File(directory,
						"CD".concat(clusterId)));
				try {
					ObjectOutputStream os = new ObjectOutputStream(fos);
					os.writeObject(cacheMap);
					os.close();
				} finally {
					fos.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The cache is written before super.onPause.
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared first so the access screen, which sets shouldHideActionBar, shows an empty menu
		// instead of the cluster menu.
		menu.clear();
		if (!shouldHideActionBar) {
			inflater.inflate(R.menu.menu_cluster_detail, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		// Home goes back through the activity; settings asks for SPACE_SETTINGS_FRAGMENT on the
		// bus. Other items go to the default handling.
		switch (item.getItemId()) {
		case android.R.id.home:
			((Activity) context).onBackPressed();
			consumed = true;
			break;
		case R.id.action_settings:
			attachFragment(ClustersActivity.FRAGMENT_NAME.SPACE_SETTINGS_FRAGMENT);
			consumed = true;
			break;
		}
		if (consumed) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Posts the enum itself on the bus, the same way the post button requests
	 * POST_OPTIONS_FRAGMENT.
	 */
	private void attachFragment(ClustersActivity.FRAGMENT_NAME fragmentName) {
		eventBus.post(fragmentName);
	}

	/**
	 * Tells the server this cluster was visited; success clears cameFromClusterList, and failure
	 * is ignored.
	 */
	private void postVisit() {
		MarkVisitForClusterRequest markVisitForClusterRequest = new MarkVisitForClusterRequest(
				clusterId);
		markVisitForClusterRequest
				.post(new ApiRequest.ApiResponseListener() {
					@Override
					public void onSuccess(ApiResponse response) {

						cameFromClusterList = false;
					}

					@Override
					public void onFailure(ApiResponse result) {

					}
				});
	}

	/**
	 * Does nothing until a cluster is loaded. On success it shows a toast and records a tracking
	 * event with no parameters.
	 */
	private void sendPendingInvitations(String invitationMessage) {
		if (cluster != null) {
			AddPendingMembersRequest addPendingMembersRequest = new AddPendingMembersRequest(
					cluster.getId(), invitationMessage);
			addPendingMembersRequest
					.post(new ApiRequest.ApiResponseListener() {
						@Override
						public void onSuccess(ApiResponse response) {
							Toast.makeText(context, "Invitations Sent!", Toast.LENGTH_SHORT).show();
							HashMap<String, String> params = new HashMap<>();
							ClusterApplication.getInstance().trackEvent("Sent Pending Invitations", params);
						}

						@Override
						public void onFailure(ApiResponse result) {

						}
					});
		}
	}

	/**
	 * Clears the pending flag on the local copies, so arePendingMembers returns false and the
	 * invite dialog is not offered again. This runs before the request is sent, whatever its
	 * outcome.
	 */
	private void updatePendingMembers() {
		for (ClusterMember member : clusterMembers) {
			if (member != null) {
				member.setPending(false);
			}
		}
	}

	@Override
	public void onAccessRequested() {
		
	}

	/**
	 * Setting this to false will let us show the dialog again if user navigates
	 * forward.
	 */
	private void setHasShownInviteNowDialog(boolean hasShownInviteNowDialog) {
		this.hasShownInviteNowDialog = hasShownInviteNowDialog;
	}

	/**
	 * Animates the bar from its current value to the new one over 500 ms and shows text such as
	 * "<message> 42%". The view changes go through runOnUiThread because EventBus onEvent methods
	 * run on the posting thread. builder2 is a final copy so the inner Runnable can capture it.
	 */
	private void updateProgress(final int uploadProgress, int messageString) {
		if (uploadProgressBar != null) {
			final ObjectAnimator animation = ObjectAnimator.ofInt(
					uploadProgressBar, "progress", uploadProgress);
			animation.setDuration(500); // 0.5 second
			animation.setInterpolator(new DecelerateInterpolator());
			StringBuilder builder = new StringBuilder();
			builder.append(resources.getString(messageString));
			builder.append(" ");
			builder.append(uploadProgress);
			builder.append("%");
			final StringBuilder builder2 = builder;
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					uploadProgressBarContainer.setVisibility(View.VISIBLE);
					animation.start();
					uploadProgressBarText.setText(builder2.toString());
				}
			});
		}
	}

	/**
	 * Uses the default uploading message.
	 */
	private void updateProgress(final int uploadProgress) {
		updateProgress(uploadProgress, R.string.uploading);
	}

	/**
	 * Ignores events for other clusters. Thumbnail uploads and videos each get their own overall
	 * percentage from Utils; other upload types do not move the bar.
	 */
	public void onEvent(PhotoUploadProgressEvent photoUploadProgressEvent) {
		String clusterId = photoUploadProgressEvent.getClusterId();
		if (cluster != null && clusterId != null && cluster.getId() != null
				&& clusterId.equals(cluster.getId())) {
			int photoNumber = photoUploadProgressEvent.getPhotoNumber();
			int photosSize = photoUploadProgressEvent.getPhotosCount();
			double singleProgress = photoUploadProgressEvent.getProgress();
			AssetUploadTask.UPLOAD_TYPE upload_type = photoUploadProgressEvent.getUpload_type();
			PhotoUploadProgressEvent.STEP step = photoUploadProgressEvent
					.getStep();
			if (upload_type == AssetUploadTask.UPLOAD_TYPE.PHOTO_THUMBNAIL) {
				int uploadProgress = Utils.calculatePhotoUploadProgress(
						photosSize, photoNumber, step, singleProgress);
				updateProgress(uploadProgress);
			} else if (upload_type == AssetUploadTask.UPLOAD_TYPE.VIDEO) {
				int uploadProgress = Utils.calculateVideoUploadProgress(
						photosSize, photoNumber, step);
				updateProgress(uploadProgress);
			}
		}

	}

	public void onEvent(VideoUploadProgressEvent videoUploadProgressEvent) {
		String clusterId = videoUploadProgressEvent.getClusterId();
		if (cluster != null && clusterId != null && cluster.getId() != null
				&& clusterId.equals(cluster.getId())) {
			double progressPercentage = videoUploadProgressEvent
					.getProgressPercentage();
			// video preparation accounts for the first 80% of the progress bar
			int progress = (int) (progressPercentage * 80F);
			// For example, a progress value of 0.5 gives 40 on the bar.
			updateProgress(progress, R.string.preparing_video);
		}
	}

	public void onEvent(UploadsCompletedEvent uploadsCompletedEvent) {
		AssetUploadTask.UPLOAD_TYPE upload_type = uploadsCompletedEvent.getUpload_type();
		// Full-size photo completions leave the bar alone. The 500 ms delay matches the progress
		// animation, so the last fill is seen before the bar hides.
		if (upload_type != AssetUploadTask.UPLOAD_TYPE.PHOTO_FULLSIZE) {
			Handler h = new Handler();
			h.postDelayed(hideProgressBarRunnable, 500);
		}
	}

	/**
	 * Re-fetches from the server and runs the same membership and layout checks as onResume.
	 */
	public void onEvent(RefreshClusterDetailsEvent refreshClusterDetailsEvent) {
		fetchClusterDetails();
	}

	public void onEvent(
			UpdateClusterDetailActionbarEvent updateClusterDetailActionbarEvent) {
		setActionbarInfo();
	}

	public void onEvent(RefreshClusterPhotosEvent refreshClusterPhotosEvent) {
		// Negative sizes are ignored. The zero-photo test is taken before the count is updated: a
		// cluster going from 0 to 3 photos switches from the empty prompt to the tabs right away,
		// before the server refresh below.
		if (refreshClusterPhotosEvent.getPhotosSize() >= 0) {
			boolean shouldShowInvite = cluster != null && cluster.getPhotosCount() == 0;
			if (cluster != null) {
				updateClusterPhotosCount(refreshClusterPhotosEvent.getPhotosSize());
			}
			if (shouldShowInvite) {
				checkShouldAttachPhotoLayout();
			}
			fetchClusterDetails();
		}
	}

	public void onEvent(CheckShowInviteNowDialogEvent checkShowInviteNowDialogEvent) {
		checkShouldShowInviteNowDialog();
	}

	/**
	 * The action bar is hidden or shown on every event, but the navigation bar slides only when
	 * its state changes. It is set GONE at the end of the slide out and VISIBLE at the start of
	 * the slide in.
	 */
	public void onEvent(final ScrollEvent scrollEvent) {
		Animation fadeInAnimation = AnimationUtils.loadAnimation(context,
				R.anim.navigation_slide_in_down);
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(context,
				R.anim.navigation_slide_out_up);
		if (scrollEvent.isShouldHide()) {
			((Activity) context).getActionBar().hide();
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					navigationBar.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			if (!hasHiddenNavigation) {
				navigationBar.startAnimation(fadeOutAnimation);
				hasHiddenNavigation = true;
			}
		} else {
			((Activity) context).getActionBar().show();
			fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					navigationBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			if (hasHiddenNavigation) {
				navigationBar.startAnimation(fadeInAnimation);
				hasHiddenNavigation = false;
			}
		}
	}


	public void onEvent(ContentScrollEvent contentScrollEvent) {
		int top = contentScrollEvent.getTop();
		// Moves the banner by half the content offset for a parallax effect; a top of 200 places
		// it at 100.
		bannerImage.setTop(top / 2);
	}

	public void onEvent(SendInvitationsEvent sendInvitationsEvent) {
		// Sending marks members as no longer pending before the request is made; dismissing resets
		// the flag so the dialog can be offered again later.
		switch (sendInvitationsEvent.getAction()) {
		case SEND_INVITATIONS:
			updatePendingMembers();
			sendPendingInvitations(sendInvitationsEvent.getInvitationMessage());
			break;

		case DISMISSED:
			setHasShownInviteNowDialog(false);
			break;

		default:
			break;
		}
	}

	public void onEvent(TogglePostButtonEvent togglePostButtonEvent) {
		boolean shouldHidePostButton = togglePostButtonEvent
				.isShouldHidePostButton();
		// Hiding stops the pulse and removes the button. Showing stops the pulse, rotates to the
		// plus or the X, and records whether the options are open for the click listener.
		if (shouldHidePostButton) {
			postContentButton.clearAnimation();
			postContentButton.setVisibility(View.GONE);
        } else {
			boolean shouldShowPlusButton = togglePostButtonEvent
					.isShouldShowPlusButton();
			postContentButton.clearAnimation();
			postContentButton.setVisibility(View.VISIBLE);
			if (shouldShowPlusButton) {
				rotateShowPlusButton();
				isPostOptionsOpen = false;
			} else {
				rotateShowXButton();
				isPostOptionsOpen = true;
			}
		}
	}

	/**
	 * On versions before Lollipop no rotation runs, but the caller still updates
	 * isPostOptionsOpen.
	 */
	private void rotateShowPlusButton() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			postContentButton.startAnimation(rotateAnimationShowPlus);
		}
	}

	private void rotateShowXButton() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			postContentButton.startAnimation(rotateAnimationShowX);
		}
	}

	/**
	 * Each rotation lasts 200 ms, and setFillAfter keeps the button at the end angle instead of
	 * snapping back.
	 */
	private void initializeRotationAnimations() {
		rotateAnimationShowPlus.setDuration(200);
		rotateAnimationShowPlus.setFillAfter(true);
		rotateAnimationShowX.setDuration(200);
		rotateAnimationShowX.setFillAfter(true);
	}


	/**
	 * The four slots map in order to indexes 0 to 3 of ApplicationConstants.TabFragmentSet.
	 */
	public enum TAB_POSITION {
		FIRST_TAB, SECOND_TAB, THIRD_TAB, FOURTH_TAB
	}


	static class PaddingRowHolder {

	}


}
