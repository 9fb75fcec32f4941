/*
 * Hosts the spaces list and moves the user between many screens by swapping fragments into
 * containers chosen from screen-size flags read at creation. Other components post events to the
 * default EventBus, and the onEvent handlers here turn them into fragment changes, API requests,
 * DatabaseHelper inserts and AssetUploadService starts, then post refresh events back out. State
 * shared by these flows is read by most attach methods, and many of them do nothing while
 * currentCluster is null; that state is currentCluster, currentClusterMembers, the permission
 * settings, newCluster and the upload counters. Creating a space runs through name, members, the
 * create request, the pending member add and a final selection, in that order, with newCluster
 * carrying data between the steps. Posting media inserts rows, shows a comments screen and starts
 * the upload service, and completion events reset that flow.
 */
package com.synetro.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.AcceptInvitationCodeRequest;
import com.synetro.android.api.AddMembersToClusterRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.api.PostNoteRequest;
import com.synetro.android.application.ApplicationConstants;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.AcceptInvitationCodeDialog;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.dialogs.JoinedClusterInvitationCodeDialog;
import com.synetro.android.events.AcceptInvitationCodeEvent;
import com.synetro.android.events.AcknowledgementClickedEvent;
import com.synetro.android.events.AttachAddMembersFragmentEvent;
import com.synetro.android.events.AttachChooseCoverPhotoFragmentEvent;
import com.synetro.android.events.AttachClusterMembersFragmentEvent;
import com.synetro.android.events.AttachCreateClusterChooseFragmentEvent;
import com.synetro.android.events.AttachCreateClusterTypeSelectedEvent;
import com.synetro.android.events.AttachProfilePhotoFragmentEvent;
import com.synetro.android.events.ClosePostOptionsEvent;
import com.synetro.android.events.ClusterCoverChangedEvent;
import com.synetro.android.events.ClusterDeletedEvent;
import com.synetro.android.events.ClusterSelectedEvent;
import com.synetro.android.events.ClusterSettingsUpdatedEvent;
import com.synetro.android.events.ContactsInvitedEvent;
import com.synetro.android.events.CreateClusterNameSelectedEvent;
import com.synetro.android.events.InvalidateOptionsMenuEvent;
import com.synetro.android.events.InvitationLinkSkippedEvent;
import com.synetro.android.events.LocationPostedEvent;
import com.synetro.android.events.LockOrientationEvent;
import com.synetro.android.events.NotePostedEvent;
import com.synetro.android.events.PhotoCommentsCompletedEvent;
import com.synetro.android.events.PhotosSelectedEvent;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.events.RefreshClustersListEvent;
import com.synetro.android.events.RemoveFragmentEvent;
import com.synetro.android.events.SendInvitationsEvent;
import com.synetro.android.events.SetupEmptyClusterDetailEvent;
import com.synetro.android.events.StartCameraEvent;
import com.synetro.android.events.ThumbnailsPostCompletedEvent;
import com.synetro.android.events.UpdateApplicationEvent;
import com.synetro.android.events.UpdateClusterDetailActionbarEvent;
import com.synetro.android.events.UpdateClustersListActionbarEvent;
import com.synetro.android.events.UploadsCompletedEvent;
import com.synetro.android.events.VideoSelectedEvent;
import com.synetro.android.fragments.AddMembersFragment;
import com.synetro.android.fragments.ChangeCoverPhotoFragment;
import com.synetro.android.fragments.ClusterDetailFragment;
import com.synetro.android.fragments.ClusterMembersFragment;
import com.synetro.android.fragments.ClustersFragment;
import com.synetro.android.fragments.CreateClusterChooseTypeFragment;
import com.synetro.android.fragments.CreateClusterFinishedFragment;
import com.synetro.android.fragments.CreateClusterNameFragment;
import com.synetro.android.fragments.EnterInvitationCodeFragment;
import com.synetro.android.fragments.InvitationLinkFragment;
import com.synetro.android.fragments.MyProfileFragment;
import com.synetro.android.fragments.NotificationsSettingsFragment;
import com.synetro.android.fragments.PhotoCommentsUploadFragment;
import com.synetro.android.fragments.PostLocationFragment;
import com.synetro.android.fragments.PostNoteFragment;
import com.synetro.android.fragments.PostOptionsFragment;
import com.synetro.android.fragments.ProfilePhotoFragment;
import com.synetro.android.fragments.SelectClusteredPhotosFragment;
import com.synetro.android.fragments.SelectVideoFragment;
import com.synetro.android.fragments.SettingsFragment;
import com.synetro.android.fragments.SpaceSettingsFragment;
import com.synetro.android.fragments.UploadPhotosProgressFragment;
import com.synetro.android.models.AvatarUrl;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Contact;
import com.synetro.android.models.Names;
import com.synetro.android.models.NewCluster;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.models.VideoInformation;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.CreateClusterResponse;
import com.synetro.android.services.AssetUploadService;
import com.synetro.android.services.ClusterFirebaseMessagingService;
import com.synetro.android.utils.AssetUploadTask;
import com.synetro.android.utils.DatabaseHelper;
import com.synetro.android.utils.Prefs;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ClustersActivity extends FragmentActivity implements JoinedClusterInvitationCodeDialog.ShowClusterListener {

  /**
   * Intent extra keys checked by redirectScreenFlow; only the presence of the two SHOULD_ flags
   * matters there, not their values, while INVITATION_CODE carries the code itself.
   */
  public static final String SHOULD_START_INVITE_CODE = "should_start_invite_code";
  public static final String INVITATION_CODE = "invitation_code";
  public static final String SHOULD_START_CLUSTER_DETAIL = "should_start_cluster_detail";
  public static final String SHOULD_SHOW_MANY_SPACES_TEXT = "should_show_many_spaces_text";
  /**
   * Request code given to the update dialog; an AcknowledgementClickedEvent carrying this code
   * opens the update link, and any other code resets the create-space flow instead.
   */
  private static final int REQUEST_CODE_UPDATE_APP = 7;
  /**
   * Assigned in onCreate and read later by dialogs and onDestroy; being static, it holds whichever
   * activity instance created it last.
   */
  private static Resources resources;
  /**
   * Screen-class flags read from bool resources in onCreate; together they choose containers,
   * animations, back stack use and whether the custom tablet action bar is used.
   */
  private boolean isBigTablet;
  private boolean isSmallTabletLandscape;
  private boolean isSmallTabletPortait;
  /**
   * Container for overlay screens: the dialog container on big tablets and landscape small
   * tablets, the child container otherwise; only attachChildFragment uses it.
   */
  private int childFragmentContainer;
  /**
   * Each screen is found, reused and removed through its tag, so tags must stay distinct; most are
   * simple class names, while notifications, settings and join space use full class names.
   */
  private static final String POST_OPTIONS_FRAGMENT_TAG = PostOptionsFragment.class.getSimpleName();
  private static final String SELECT_PHOTOS_FRAGMENT_TAG = SelectClusteredPhotosFragment.class.getSimpleName();
  private static final String SELECT_VIDEO_FRAGMENT_TAG = SelectVideoFragment.class.getSimpleName();
  private static final String POST_NOTE_FRAGMENT_TAG = PostNoteFragment.class.getSimpleName();
  private static final String PHOTO_COMMENTS_UPLOAD_FRAGMENT_TAG = PhotoCommentsUploadFragment.class.getSimpleName();
  private static final String UPLOAD_PHOTOS_PROGRESS_FRAGMENT_TAG = UploadPhotosProgressFragment.class.getSimpleName();
  private static final String MY_PROFILE_FRAGMENT = MyProfileFragment.class.getSimpleName();
  private static final String CLUSTERS_FRAGMENT_TAG = ClustersFragment.class.getSimpleName();
  private static final String CLUSTER_DETAIL_FRAGMENT_TAG = ClusterDetailFragment.class.getSimpleName();
  /**
   * The big-tablet detail uses its own tag so attachClusterDetailFragment can tell it apart from
   * the phone-size detail and remove whichever variant no longer fits the screen.
   */
  private static final String CLUSTER_DETAIL_FRAGMENT_TAG_BIG = ClusterDetailFragment.class.getSimpleName() + "_BIG";
  private static final String CHANGE_COVER_PHOTO_FRAGMENT_TAG = ChangeCoverPhotoFragment.class.getSimpleName();
  private static final String INVITATION_LINK_FRAGMENT_TAG = InvitationLinkFragment.class.getSimpleName();
  private static final String SPACE_SETTINGS_FRAGMENT_TAG = SpaceSettingsFragment.class.getSimpleName();
  private static final String PROFILE_PHOTO_FRAGMENT_TAG = ProfilePhotoFragment.class.getSimpleName();
  private static final String CLUSTER_MEMBERS_FRAGMENT_TAG = ClusterMembersFragment.class.getSimpleName();
  private static final String ADD_MEMBERS_FRAGMENT_TAG = AddMembersFragment.class.getSimpleName();
  private static final String NOTIFICATIONS_FRAGMENT_TAG = NotificationsSettingsFragment.class.getName();
  private static final String SETTINGS_FRAGMENT_TAG = SettingsFragment.class.getName();
  private static final String JOIN_SPACE_FRAGMENT_TAG = EnterInvitationCodeFragment.class.getName();
  private static final String CREATE_CLUSTER_CHOOSE_TYPE_FRAGMENT_TAG = CreateClusterChooseTypeFragment.class.getSimpleName();
  private static final String CREATE_CLUSTER_NAME_FRAGMENT_TAG = CreateClusterNameFragment.class.getSimpleName();
  private static final String CREATE_CLUSTER_FINISHED_FRAGMENT_TAG = CreateClusterFinishedFragment.class.getSimpleName();
  private static final String POST_LOCATION_FRAGMENT_TAG = PostLocationFragment.class.getSimpleName();
  /**
   * The milestone screen reuses PostNoteFragment but has its own tag, so it and a plain note
   * screen are found and removed separately.
   */
  private static final String POST_MILESTONE_FRAGMENT = PostNoteFragment.class.getSimpleName().concat("Milestone");
  /**
   * Extra that makes redirectScreenFlow open LoginActivity and finish this activity.
   */
  public static final String FINISH = "finish";
  /**
   * Request code for the camera; onActivityResult only uploads when this code comes back with
   * RESULT_OK.
   */
  public static final int RESULT_CODE_TAKE_PHOTO = 5;
  public static final int RESULT_CODE_TRIM_VIDEO = 6;
  /**
   * Absolute path of the file the camera writes to; set before the camera starts and kept in the
   * saved state so the upload can still find it if the activity is recreated while the camera is
   * open.
   */
  private String cameraPath;
  /**
   * Set when the post options screen is attached and cleared by resetUploadingFlow.
   */
  private boolean isPostingFlowStarted;

  /**
   * Upload progress state; it is written to the saved state only while currentCluster is non-null
   * and is zeroed by resetUploadingFlow.
   */
  private int totalPhotosToUploadSize;
  private boolean areCommentsFinished;
  private boolean isUploadFinished;
  /**
   * True from the moment the finished screen of space creation is attached until
   * resetCreateClusterFlow runs.
   */
  private boolean isOnCreateClusterFinishedScreen;
  /**
   * Cleared by resetUploadingFlow; restoring from a bundle that lacks the key leaves it null,
   * which is why that method checks for null before clearing.
   */
  private Map<String, String> photoIds = new HashMap<String, String>();
  /**
   * In-progress space creation: built by AttachCreateClusterChooseFragmentEvent, then filled with
   * the name, invited contacts and the server's cluster, and set back to null whenever a detail
   * fragment is attached.
   */
  private NewCluster newCluster;
  private EventBus eventBus = EventBus.getDefault();
  /**
   * Cluster whose detail is shown; set by attachClusterDetailFragment and
   * ClusterSettingsUpdatedEvent, and required by most attach methods and by every upload path.
   */
  private Cluster currentCluster = null;
  private FragmentManager fragmentManager;
  /**
   * Custom action bar views, assigned only in initializeTabletActionbarIcons, which runs only on
   * big tablets; the enable and disable helpers use them without a null check.
   */
  private View welcomeTextContainer;
  private View notificationsIcon;
  private View settingsIcon;
  private View postIcon;
  /**
   * Both lists are replaced as a whole by ClusterSettingsUpdatedEvent; fragments receive them when
   * first created, so an already existing fragment keeps the values it was given.
   */
  private ArrayList<ClusterMember> currentClusterMembers = new ArrayList<ClusterMember>();
  private ArrayList<String> currentClusterPermissionSettings = new ArrayList<String>();

  /**
   * Keys for the saved instance state written in onSaveInstanceState and read back in onCreate.
   */
  private static final String TOTAL_PHOTOS_TO_UPLOAD_SIZE = "total_photos_to_upload_size";
  private static final String IS_UPLOAD_FINISHED = "is_upload_finished";
  private static final String ARE_COMMENTS_FINISHED = "are_comments_finished";
  private static final String UPLOADING_PHOTO_IDS = "uploading_photo_ids";
  private static final String UPLOADING_PHOTO_COMMENTS = "uploading_photo_comments";
  private static final String CURRENT_CLUSTER = "current_cluster";
  private static final String NEW_CLUSTER = "new_cluster";
  private static final String CAMERA_PATH = "camera_path";
  private static final String INTENT_DIVIDER = "//";
  /**
   * JSON keys that onNewIntent requires before it opens a profile photo screen.
   */
  private static final String AVATAR = "avatar";
  private static final String NAME = "name";
  private static final String USERID = "userid";
  /**
   * Extension appended to the millisecond timestamp that names each camera file.
   */
  private static final String PNG_EXTENSION = ".png";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Registered before any screen is built so that events posted while fragments start are
      // delivered; onDestroy unregisters.
      eventBus.register(this);

      setContentView(R.layout.activity_clusters);

      // Filled before any handler or dialog reads the static field.
      resources = getResources();

      fragmentManager = getSupportFragmentManager();

      // A pending invitation stored in preferences is accepted once at start-up; the key is set
      // back to null right after the request is sent, without waiting for the response, so a
      // failed accept is not tried again on the next start.
      SharedPreferences sharedPreferences = ClusterApplication.getInstance().getApplicationPreferences();
      if(sharedPreferences.contains("invitation_to_accept") && sharedPreferences.getString("invitation_to_accept", null)!= null){
          // theres an incoming invite that should be added to the space
          addUserToCluster(sharedPreferences.getString("invitation_to_accept", null));
          sharedPreferences.edit().putString("invitation_to_accept", null).commit();
      }
      // The same one-time handling for an invitation code stored under a separate key; both can
      // run in one start.
      if(sharedPreferences.contains("invitation_code_to_accept") && sharedPreferences.getString("invitation_code_to_accept", null)!= null){
          // theres an incoming invite that should be added to the space
          addUserToCluster(sharedPreferences.getString("invitation_code_to_accept", null));
          sharedPreferences.edit().putString("invitation_code_to_accept", null).commit();
      }

      // Shows the update dialog when a non-empty update URL is stored.
      checkShouldPromptUpdate();

      // A push token the server refused before sign-in, or that log-out unregistered, is sent now
      // that a user is signed in.
      Prefs prefs = new Prefs(this);
      String pushToken = prefs.getFcmToken();
      // Sent only while a token exists and the stored flag says it has not been sent yet.
      if (!prefs.getFcmSent() && pushToken != null) {
          ClusterFirebaseMessagingService.registerToken(pushToken);
      }

      isBigTablet = resources.getBoolean(R.bool.isBigTablet);
      isSmallTabletPortait = resources.getBoolean(R.bool.isSmallTabletPortrait);
      isSmallTabletLandscape = resources.getBoolean(R.bool.isSmallTabletLandscape);

      // On big tablets and landscape small tablets overlay screens go into a dialog-style
      // container beside the list, while phones and portrait tablets stack them over it.
      childFragmentContainer = (isBigTablet || isSmallTabletLandscape ? R.id.dialog_fragment_container : R.id.child_fragment_container);

      // Big tablets hide the platform action bar and use icons from the layout; other devices keep
      // the platform bar with a fixed title.
      if (isBigTablet) {
          initializeTabletActionbarIcons();
          getActionBar().hide();
      } else {
          getActionBar().setTitle(R.string.your_spaces);
      }

      // The list is attached first so it lies under any detail screen or redirect started below.
      attachClustersFragment();

      Intent intent = getIntent();
      if (intent != null) {
          // A redirect returns from onCreate at once, so the saved state below is not restored in
          // that case.
          boolean shouldRedirectScreenFlow = redirectScreenFlow(intent);
          if (shouldRedirectScreenFlow) {
              return;
          }
      }

      // Upload keys exist only if a cluster was selected at save time; missing keys give 0 and
      // false, and photoIds becomes null.
      if (savedInstanceState != null) {
          totalPhotosToUploadSize = savedInstanceState.getInt(TOTAL_PHOTOS_TO_UPLOAD_SIZE);
          isUploadFinished = savedInstanceState.getBoolean(IS_UPLOAD_FINISHED);
          areCommentsFinished = savedInstanceState.getBoolean(ARE_COMMENTS_FINISHED);
          photoIds = (Map<String, String>) (savedInstanceState.getSerializable(UPLOADING_PHOTO_IDS));
          currentCluster = (Cluster) savedInstanceState.getSerializable(CURRENT_CLUSTER);
          if (savedInstanceState.containsKey(NEW_CLUSTER)) {
              newCluster = (NewCluster) savedInstanceState.getSerializable(NEW_CLUSTER);
          }
          if (savedInstanceState.containsKey(CAMERA_PATH)) {
              cameraPath = savedInstanceState.getString(CAMERA_PATH);
          }
          // Big tablets and portrait small tablets show the detail again at once;
          // attachClusterDetailFragment ignores a null cluster, so nothing happens if none was
          // saved.
          if (isBigTablet || isSmallTabletPortait) {
              attachClusterDetailFragment(currentCluster);
          }
      }
  }

    @Override
    protected void onResume() {
        super.onResume();
        // On big tablets this re-runs selection for the current cluster; because the id matches,
        // only the icons are shown and the welcome text hidden, and the detail fragment is left in
        // place; a null cluster does nothing.
        if(isBigTablet){
            newClusterSelected(currentCluster);
        }
    }

    @Override
  protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The upload counters are grouped with the cluster, so they are lost when no cluster is
      // selected.
      if (currentCluster != null) {
          outState.putSerializable(CURRENT_CLUSTER, currentCluster);
          outState.putInt(TOTAL_PHOTOS_TO_UPLOAD_SIZE, totalPhotosToUploadSize);
          outState.putBoolean(IS_UPLOAD_FINISHED, isUploadFinished);
          outState.putBoolean(ARE_COMMENTS_FINISHED, areCommentsFinished);
          outState.putSerializable(UPLOADING_PHOTO_IDS, (Serializable) photoIds);
      }
      if (newCluster != null) {
          outState.putSerializable(NEW_CLUSTER, newCluster);
      }
      // Written even when null; onCreate then reads back null.
      outState.putString(CAMERA_PATH, cameraPath);
  }

    /**
     * Some messages should navigate them to a different screen, this is the place to do it
     */
    private boolean redirectScreenFlow(Intent intent) {
        // The checks run in order and the first extra found wins; an intent with both the detail
        // flag and the invite flag opens only the detail.
        if (intent.hasExtra(SHOULD_START_CLUSTER_DETAIL)) {
            // The id travels under a separate cluster_id extra next to the flag.
            String clusterIdToLaunch = intent.getStringExtra("cluster_id");
            attachClusterDetailFragmentWithId(clusterIdToLaunch);
            return true;
        } else if (intent.hasExtra(SHOULD_START_INVITE_CODE)) {
            String inviteCode = intent.getStringExtra(INVITATION_CODE);
            showAcceptInvitationCodeDialog(inviteCode);
            return true;
        } else if (intent.hasExtra(FINISH)) {
            // Restart the app
            Intent finishIntent = new Intent(this, LoginActivity.class);
            startActivity(finishIntent);
            finish();
            return true;
        }

        return false;
    }

    /**
     * The dialog is tagged so the fragment manager can find it; the user's acceptance comes back
     * as AcceptInvitationCodeEvent.
     */
    private void showAcceptInvitationCodeDialog(String invitationCode) {
        AcceptInvitationCodeDialog acceptInvitationCodeDialog = AcceptInvitationCodeDialog.newInstance(invitationCode);
        acceptInvitationCodeDialog.show(fragmentManager, "AcceptInvitationCodeDialog");
    }

    // when the user enters an invitation code, they are added to the cluster
    // whose invitation code is entered
    public void onEvent(AcceptInvitationCodeEvent acceptInvitationCodeEvent) {
        // Accepts a code entered in the dialog; success shows a toast and asks the list to reload,
        // failure only shows a toast.
        String invitationCode = acceptInvitationCodeEvent.getInvitationCode();
        new AcceptInvitationCodeRequest(invitationCode).post(new ApiRequest.ApiResponseListener() {
            public void onSuccess(ApiResponse result) {
                Toast.makeText(ClustersActivity.this, "Successfully accepted invitation!", Toast.LENGTH_SHORT) .show();
                refreshClustersList();
            }

            public void onFailure(ApiResponse result) {
                Toast.makeText(ClustersActivity.this, "Unable to accept invitation. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onEvent(LockOrientationEvent lockOrientationEvent) {
        // Locked keeps the current orientation while a screen asks for it; unlocking hands control
        // back to the sensor.
        if (lockOrientationEvent.isShouldLock()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Wires the layout's own action bar icons on big tablets: profile opens settings, the settings
     * icon opens the current space's settings and the post icon opens post options.
     */
    private void initializeTabletActionbarIcons() {
      View profileIcon = findViewById(R.id.profile_icon);
      welcomeTextContainer = findViewById(R.id.no_clusters_container);
      notificationsIcon = findViewById(R.id.notifications_icon);
      settingsIcon = findViewById(R.id.settings_icon);
      postIcon = findViewById(R.id.post_icon);

      profileIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              attachSettingsFragment();
          }
      });

      notificationsIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
          }
      });

      settingsIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              attachSpaceSettingsFragment();
          }
      });

      postIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              attachPostOptionsFragment();
          }
      });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String jsonDataStr = intent.getDataString();
        if(jsonDataStr != null){
            final String INTENT_SCHEME_DIVIDER = "//";
            int startingIndex = jsonDataStr.indexOf(INTENT_SCHEME_DIVIDER);
            String jsonDataStrStripped = jsonDataStr.substring(startingIndex + INTENT_SCHEME_DIVIDER.length());
            try {
                JSONObject j = new JSONObject(jsonDataStrStripped);
                // The screen opens only when avatar, name and user id are all present and
                // non-null; a user object is built from them and shown through the member photo
                // screen, which also needs a selected cluster.
                if (!j.isNull(AVATAR) && !j.isNull(NAME) && !j.isNull(USERID)) {
                    Names names = new Names();
                    names.setFullName(j.getString(NAME));
                    AvatarUrl avatarUrl = new AvatarUrl();
                    avatarUrl.setLarge(j.getString(AVATAR));
                    ClusterUser user = new ClusterUser();
                    user.setId(j.getString(USERID));
                    user.setNames(names);
                    user.setAvatarUrls(avatarUrl);
                    attachProfilePhotoFragment(user, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // setIntent is never called here, so getIntent keeps returning the intent the activity was
        // created with.
        super.onNewIntent(intent);
    }

    /**
     * hide actionbar and show welcome text
     */
    private void setupEmptyClusterDetail() {
        // Uses the tablet icon views, so it depends on initializeTabletActionbarIcons having run;
        // both detail variants are removed, each also popping the back stack.
        disableTabletActionbar();
        showWelcomeText();
        removeFragment(CLUSTER_DETAIL_FRAGMENT_TAG);
        removeFragment(CLUSTER_DETAIL_FRAGMENT_TAG_BIG);
    }

    /**
     * show actionbar and hide welcome text
     */
    private void setupNonEmptyClusterDetail() {
        // Counterpart of setupEmptyClusterDetail, called when a cluster is selected on a big
        // tablet.
        enableTabletActionbar();
        hideWelcomeText();
    }

  private void disableTabletActionbar() {
    // INVISIBLE keeps the icons' space in the layout, so the bar does not shift when they return.
    notificationsIcon.setVisibility(View.INVISIBLE);
    settingsIcon.setVisibility(View.INVISIBLE);
    postIcon.setVisibility(View.INVISIBLE);
  }

  private void enableTabletActionbar() {
      notificationsIcon.setVisibility(View.VISIBLE);
      settingsIcon.setVisibility(View.VISIBLE);
      postIcon.setVisibility(View.VISIBLE);
  }

  private void showWelcomeText() {
      // The container is assigned only on big tablets, so on other devices this does nothing.
      if (welcomeTextContainer != null) {
          welcomeTextContainer.setVisibility(View.VISIBLE);
      }
  }

  private void hideWelcomeText() {
      if (welcomeTextContainer != null) {
          welcomeTextContainer.setVisibility(View.GONE);
      }
  }

  private void attachCreateClusterChooseTypeFragment(boolean shouldShowManySpacesText) {
      // Reuses an existing instance by tag, in which case the new argument is not applied; every
      // attach method below follows this find-or-create pattern.
      Fragment createClusterChooseTypeFragment = fragmentManager.findFragmentByTag(CREATE_CLUSTER_CHOOSE_TYPE_FRAGMENT_TAG);
      if (createClusterChooseTypeFragment == null) {
          createClusterChooseTypeFragment = CreateClusterChooseTypeFragment.newInstance(shouldShowManySpacesText);
      }
      attachChildFragment(getSlideUpFragmentTransaction(), createClusterChooseTypeFragment, CREATE_CLUSTER_CHOOSE_TYPE_FRAGMENT_TAG);
  }

    private void attachCreateClusterNameFragment(String clusterType) {
        Fragment createClusterNameFragment = fragmentManager.findFragmentByTag(CREATE_CLUSTER_NAME_FRAGMENT_TAG);
        if (createClusterNameFragment == null) {
            createClusterNameFragment = CreateClusterNameFragment.newInstance(clusterType);
        }
        attachChildFragment(getSlideLeftFragmentTransaction(), createClusterNameFragment, CREATE_CLUSTER_NAME_FRAGMENT_TAG);
    }

    /**
     * Creation-flow variant: goes into the overlay container and needs no selected cluster, unlike
     * attachAddMembersFragment, which uses the detail container and the current cluster.
     */
    private void attachCreateAddMembersFragment() {
        Fragment addMembersFragment = fragmentManager.findFragmentByTag(ADD_MEMBERS_FRAGMENT_TAG);
        if (addMembersFragment == null) {
            addMembersFragment = new AddMembersFragment();
        }
        attachChildFragment(getSlideLeftFragmentTransaction(), addMembersFragment, ADD_MEMBERS_FRAGMENT_TAG);
        // Analytics event with an empty parameter map.
        HashMap<String, String> params = new HashMap<String, String>();
        ClusterApplication.getInstance().trackEvent("Add Members to Cluster Started", params);
    }

    /**
     * Attaches the create cluster finished screen unless it is already added
     */
    private void attachCreateClusterFinishedFragment() {
        // The finished screen is attached without a back stack entry, so back skips over it; an
        // instance that is already added is not replaced a second time.
        Fragment createClusterFinishedFragment = fragmentManager.findFragmentByTag(CREATE_CLUSTER_FINISHED_FRAGMENT_TAG);
        if (createClusterFinishedFragment == null) {
            createClusterFinishedFragment = new CreateClusterFinishedFragment();
        }
        if(!createClusterFinishedFragment.isAdded()) {
            attachChildFragment(getSlideLeftFragmentTransaction(), createClusterFinishedFragment, CREATE_CLUSTER_FINISHED_FRAGMENT_TAG, false);
        }
    }

    public void onEvent(AttachCreateClusterTypeSelectedEvent createClusterTypeSelectedEvent) {
        // Second step of creation: the chosen type is handed to the name screen.
        attachCreateClusterNameFragment(createClusterTypeSelectedEvent.getType());
    }

    public void onEvent(CreateClusterNameSelectedEvent createClusterNameSelectedEvent) {
        // Needs newCluster to be set already by AttachCreateClusterChooseFragmentEvent; the name
        // is kept there until createCluster sends it.
        newCluster.setClusterName(createClusterNameSelectedEvent.getClusterName());
        // Step completed, move on to adding members
        attachCreateAddMembersFragment();
    }

    public void onEvent(ContactsInvitedEvent contactsInvitedEvent) {
        // One event serves two flows: inviting during space creation, or adding members to the
        // current space.
        boolean isCreatingCluster = contactsInvitedEvent.isCreatingCluster();
        ArrayList<Contact> invitedContacts = contactsInvitedEvent.getInvitedContacts();
        if (isCreatingCluster) {
            // A skip is stored as null invited contacts, which addPendingMembersToCluster reads as
            // the signal to finish without a member request.
            if (contactsInvitedEvent.isChoseToSkip()) {
                // Saved invited contacts will stay as null
                newCluster.setInvitedContacts(null);
            } else {
                newCluster.setInvitedContacts(invitedContacts);
            }
            // If API already set up cluster, just add members
            if (newCluster.getCluster() != null && newCluster.getCluster().getId() != null) {
                addPendingMembersToCluster();
            } else {
                createCluster(); // Step completed, create the cluster
            }
            // The finished screen shows at once while the create or add requests run; their
            // callbacks finish or reset the flow.
            isOnCreateClusterFinishedScreen = true;
            attachCreateClusterFinishedFragment();
        } else {
            // Outside creation, a null or empty list does nothing and leaves the add members
            // screen open; otherwise the request is sent and the screen is removed before the
            // response arrives.
            if (invitedContacts != null && invitedContacts.size() > 0) {
                boolean arePendingMembers = contactsInvitedEvent.isArePendingMembers();
                String invitationMessage = contactsInvitedEvent.getInvitationMessage();
                addMembersToCluster(invitedContacts, invitationMessage, arePendingMembers);
                removeFragment(ADD_MEMBERS_FRAGMENT_TAG);
            }
        }
    }

  public void onEvent(AttachProfilePhotoFragmentEvent attachProfilePhotoFragmentEvent){
      ClusterMember clusterMember = attachProfilePhotoFragmentEvent.getClusterMember();
      ClusterUser clusterUser = attachProfilePhotoFragmentEvent.getClusterUser();
      boolean attachedDirectly = attachProfilePhotoFragmentEvent.isAttachedDirectly();
      // A member takes precedence when both a member and a plain user are present; with neither,
      // nothing opens.
      if (clusterMember != null) {
          attachProfilePhotoFragment(clusterMember, attachedDirectly);
      } else if (clusterUser != null) {
          attachProfilePhotoFragment(clusterUser, attachedDirectly);
      }
  }

  public void onEvent(AttachCreateClusterChooseFragmentEvent createClusterChooseFragmentWrapper) {
        // Any creation already in progress is discarded; the flow then goes straight to the name
        // screen with a null type, so the type screen is not shown on this path.
        newCluster = new NewCluster();
        attachCreateClusterNameFragment(null);
    }

    public void onEvent(AttachClusterMembersFragmentEvent attachClusterMembersFragmentEvent) {
        attachClusterMembersFragment(attachClusterMembersFragmentEvent.isAttachedDirectly());
    }

    public void onEvent(AttachAddMembersFragmentEvent attachAddMembersFragmentEvent) {
        attachAddMembersFragment(attachAddMembersFragmentEvent.isAttachedDirectly());
    }

    public void onEvent(PhotosSelectedEvent photosSelectedEvent) {
        uploadPhotos(photosSelectedEvent.getSelectedPhotos());
    }

    public void onEvent(VideoSelectedEvent videoSelectedEvent) {
        uploadVideo(videoSelectedEvent.getVideoInformation());
    }

    public void onEvent(NotePostedEvent notePostedEvent) {
        postNote(notePostedEvent.getNote(), notePostedEvent.getFontAspectRatio());
    }

    public void onEvent(LocationPostedEvent locationPostedEvent) {
        postLocation(locationPostedEvent);
    }

    public void onEvent(PhotoCommentsCompletedEvent photoCommentsCompletedEvent) {
        // Marks comments done, writes them into the stored upload rows for the set and starts the
        // upload service again so the comments are sent; with no set id nothing is stored, but the
        // flow is still reset.
        areCommentsFinished = true;
        String uploadSetId = photoCommentsCompletedEvent.getUploadSetId();
        Map<String, String> photoComments = photoCommentsCompletedEvent.getPhotoComments();
        if (uploadSetId != null) {
            new DatabaseHelper().updateAssetUploadsWithComments(uploadSetId, photoComments);
            startUploadService(uploadSetId);
        }
        resetUploadingFlow();
    }

    public void onEvent(AttachChooseCoverPhotoFragmentEvent attachChooseCoverPhotoFragmentEvent) {
        attachChangeCoverPhotoFragment(attachChooseCoverPhotoFragmentEvent.isAttachedDirectly());
    }

    public void onEvent(FRAGMENT_NAME fragmentName){
      // Maps a requested screen to its attach method; names without a case here, such as the feed,
      // map and layout screens, fall to default and do nothing.
      switch(fragmentName){
          case SETTINGS_FRAGMENT:
              attachSettingsFragment();
              break;
          case POST_OPTIONS_FRAGMENT:
              attachPostOptionsFragment();
              break;
          case SELECT_PHOTOS_FRAGMENT:
              // Null bucket name when opened from this menu.
              attachSelectPhotosFragment(null);
              break;
          case SELECT_VIDEO_FRAGMENT:
              attachSelectVideoFragment();
              break;
          case ADD_NOTE_FRAGMENT:
              attachPostNoteFragment();
              break;
          case JOIN_SPACE_FRAGMENT:
              attachJoinSpaceFragment();
              break;
          case NOTIFICATIONS_SETTINGS_FRAGMENT:
              attachNotificationsSettingsFragment();
              break;
          case SPACE_SETTINGS_FRAGMENT:
              attachSpaceSettingsFragment();
              break;
          case MY_PROFILE_PHOTO_FRAGMENT:
              attachMyProfileFragment();
              break;
          case INVITATION_LINK_FRAGMENT:
              attachInvitationLinkFragment();
              break;
          case POST_LOCATION_FRAGMENT:
              attachPostLocationFragment();
              break;
          case POST_MILESTONE_FRAGMENT:
              attachPostMilestoneFragment();
              break;
           default:
               break;
      }
    }

    public void onEvent(RemoveFragmentEvent removeFragmentEvent){
      FRAGMENT_NAME fragment_name = removeFragmentEvent.getFragment_name();

      // Only the post options screen can be removed through this event; every other name is
      // ignored.
      switch(fragment_name){
          case POST_OPTIONS_FRAGMENT:
              removeFragment(POST_OPTIONS_FRAGMENT_TAG);
              break;
          default:
              break;
      }
    }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Only a successful camera result with a remembered path uploads; a cancelled capture leaves
      // cameraPath set to the same unused file path.
      if ((resultCode == RESULT_OK) && requestCode == RESULT_CODE_TAKE_PHOTO && cameraPath != null) {
          uploadCameraPhoto();
      }
  }

  private void uploadCameraPhoto() {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Bounds-only decoding reads size and MIME type without loading pixels; if the file cannot
      // be decoded, the width and height come back as -1 and the type as null, and those values
      // are stored as they are.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(cameraPath, options);

      int width = options.outWidth;
      int height = options.outHeight;
      String mimeType = options.outMimeType;
      PhotoInformation photoInformation = new PhotoInformation();
      photoInformation.setOriginalAssetUrl(cameraPath);
      photoInformation.setOriginalWidth(width);
      photoInformation.setOriginalHeight(height);
      photoInformation.setMimeType(mimeType);
      // Capture time in whole seconds, for example 12,345 ms becomes 12.
      photoInformation.setPhotoTime(System.currentTimeMillis() / 1000);
      photoInformation.setCameraPhoto(true);

      // A single-photo set goes through the same path as gallery picks; TreeSet needs
      // PhotoInformation to be Comparable.
      TreeSet<PhotoInformation> photosToUpload = new TreeSet<PhotoInformation>();
      photosToUpload.add(photoInformation);
      uploadPhotos(photosToUpload);
  }

  /**
   * Builds a file in the public DCIM directory named by the current milliseconds, for example
   * 12345.png, and passes it as the capture output; the path is kept in a field because
   * onActivityResult reads it from there, not from the result data.
   */
  private void startCameraActivity() {
      Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

      File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
      String fileNameStamp = String.valueOf(System.currentTimeMillis()).concat(PNG_EXTENSION);
      File output = new File(dir, fileNameStamp);

      takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
      cameraPath = output.getAbsolutePath();

      startActivityForResult(takePhotoIntent, RESULT_CODE_TAKE_PHOTO);
  }

  public void onEvent(StartCameraEvent startCameraEvent) {
      startCameraActivity();
  }

  private void attachSettingsFragment() {
        Fragment settingsFragment = fragmentManager.findFragmentByTag(SETTINGS_FRAGMENT_TAG);
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }
        attachChildFragment(getSlideUpFragmentTransaction(), settingsFragment, SETTINGS_FRAGMENT_TAG);
    }

    private void attachJoinSpaceFragment() {
        Fragment joinSpaceFragment = fragmentManager.findFragmentByTag(JOIN_SPACE_FRAGMENT_TAG);
        if (joinSpaceFragment == null) {
            joinSpaceFragment = new EnterInvitationCodeFragment();
        }
        attachChildFragment(getSlideLeftFragmentTransaction(), joinSpaceFragment, JOIN_SPACE_FRAGMENT_TAG);
    }

    // "Show me" in JoinedClusterInvitationCodeDialog, over the join screen: opens the space just joined
    @Override
    public void onShowCluster(String clusterId) {
        removeFragment(JOIN_SPACE_FRAGMENT_TAG);
        refreshClustersList();
        attachClusterDetailFragmentWithId(clusterId);
    }

    private void attachNotificationsSettingsFragment() {
        Fragment notificationsFragment = fragmentManager.findFragmentByTag(NOTIFICATIONS_FRAGMENT_TAG);
        if (notificationsFragment == null) {
            notificationsFragment = new NotificationsSettingsFragment();
        }
        attachChildFragment(getSlideLeftFragmentTransaction(), notificationsFragment, NOTIFICATIONS_FRAGMENT_TAG);
    }

    private void attachMyProfileFragment() {
        Fragment myProfileFragment = fragmentManager.findFragmentByTag(MY_PROFILE_FRAGMENT);
        if (myProfileFragment == null) {
            myProfileFragment = new MyProfileFragment();
        }
        attachChildFragment(getSlideLeftFragmentTransaction(), myProfileFragment, MY_PROFILE_FRAGMENT);
    }

    /**
     * Null transactions get a plain one without animation; when requested, the back stack entry is
     * named by the tag. Any exception from replace or commit, such as committing after state was
     * saved, is reported as an analytics event, and the screen is simply not shown.
     */
    private void attachChildFragment(FragmentTransaction ft, Fragment fragment, String fragmentTag, boolean addToBackStack) {
        if (ft == null) {
            ft = fragmentManager.beginTransaction();
        }

        if (addToBackStack) {
            ft.addToBackStack(fragmentTag);
        }
        try {
            ft.replace(childFragmentContainer, fragment, fragmentTag).commit();
        } catch (Exception e) {
            Map<String, String> events = new HashMap<String, String>();
            events.put("fragmentTag", fragmentTag);
            // Both fields carry the tag, since the tag is the class name for these screens.
            events.put("fragmentName", fragmentTag);
            events.put("exception", e.getMessage());
            ClusterApplication.getInstance().trackEvent("AttachChildFragmentException", events);
        }
    }

    private void attachChildFragment(FragmentTransaction ft, Fragment fragment, String fragmentTag) {
        // Overlay screens are put on the back stack by default so back closes them.
        attachChildFragment(ft, fragment, fragmentTag, true);
    }

    /**
     * Same as attachChildFragment, but it replaces whatever occupies the cluster detail container,
     * which is where posting, members and settings screens sit.
     */
    private void attachMainChildFragment(FragmentTransaction ft, Fragment fragment, String fragmentTag, boolean addToBackStack) {
        if (ft == null) {
            ft = fragmentManager.beginTransaction();
        }
        if (addToBackStack) {
            ft.addToBackStack(fragmentTag);
        }
        try {
            ft.replace(R.id.cluster_detail_container, fragment, fragmentTag).commit();
        } catch (Exception e) {
            Map<String, String> events = new HashMap<String, String>();
            events.put("fragmentTag", fragmentTag);
            events.put("fragmentName", fragmentTag);
            events.put("exception", e.getMessage());
            ClusterApplication.getInstance().trackEvent("AttachChildFragmentException", events);
        }
    }

    private void attachMainChildFragment(FragmentTransaction ft, Fragment fragment, String fragmentTag) {
        attachMainChildFragment(ft, fragment, fragmentTag, true);
    }

  private void attachSpaceSettingsFragment() {
      // Needs a selected cluster; a newly created settings screen gets the current permission
      // settings, while a reused one keeps its earlier values.
      if (currentCluster != null) {
          Fragment spaceSettingsFragment = fragmentManager.findFragmentByTag(SPACE_SETTINGS_FRAGMENT_TAG);
          if (spaceSettingsFragment == null) {
              spaceSettingsFragment = SpaceSettingsFragment.newInstance(currentCluster, currentClusterPermissionSettings);
          }
          attachMainChildFragment(getSlideUpFragmentTransaction(), spaceSettingsFragment, SPACE_SETTINGS_FRAGMENT_TAG);
      }
  }

  private void attachPostOptionsFragment() {
      // Flags the posting flow as started; resetUploadingFlow clears the flag.
      isPostingFlowStarted = true;

      FragmentTransaction ft = fragmentManager.beginTransaction();
      // No enter animation and a fade on exit and on pop, so the options appear at once and fade
      // out.
      ft.setCustomAnimations(0, R.anim.fade_out, 0, R.anim.fade_out);

      Fragment postOptionsFragment = fragmentManager.findFragmentByTag(POST_OPTIONS_FRAGMENT_TAG);
      if (postOptionsFragment == null) {
          // Gets the member list as it is now; a reused instance keeps the list it was built with.
          postOptionsFragment = PostOptionsFragment.newInstance(currentClusterMembers);
      }
      attachMainChildFragment(ft, postOptionsFragment, POST_OPTIONS_FRAGMENT_TAG);
  }

    private void attachPostLocationFragment() {
        if (currentCluster != null) {
            Fragment postLocationFragment = fragmentManager.findFragmentByTag(POST_LOCATION_FRAGMENT_TAG);
            if (postLocationFragment == null) {
                postLocationFragment = PostLocationFragment.newInstance(currentCluster.getName());
            }
            attachMainChildFragment(getSlideUpFragmentTransaction(), postLocationFragment, POST_LOCATION_FRAGMENT_TAG);
        }
    }

  private void attachSelectPhotosFragment(String bucketName) {
      if (currentCluster != null) {
          Fragment selectPhotosFragment = fragmentManager.findFragmentByTag(SELECT_PHOTOS_FRAGMENT_TAG);
          if (selectPhotosFragment == null) {
              selectPhotosFragment = SelectClusteredPhotosFragment.newInstance(bucketName, false);
          }
          attachMainChildFragment(getSlideUpFragmentTransaction(), selectPhotosFragment, SELECT_PHOTOS_FRAGMENT_TAG);
      }
  }

  private void attachSelectVideoFragment() {
      if (currentCluster != null) {
          Fragment selectVideoFragment = fragmentManager.findFragmentByTag(SELECT_VIDEO_FRAGMENT_TAG);
          if (selectVideoFragment == null) {
              selectVideoFragment = SelectVideoFragment.newInstance(currentCluster.getId());
          }
          attachMainChildFragment(getSlideUpFragmentTransaction(), selectVideoFragment, SELECT_VIDEO_FRAGMENT_TAG);
      }
  }

    private void attachPostNoteFragment() {
        if (currentCluster != null) {
            Fragment postNoteFragment = fragmentManager.findFragmentByTag(POST_NOTE_FRAGMENT_TAG);
            if (postNoteFragment == null) {
                postNoteFragment = new PostNoteFragment();
            }
            attachMainChildFragment(getSlideUpFragmentTransaction(), postNoteFragment, POST_NOTE_FRAGMENT_TAG);
        }
    }

    /**
     * Note screen variant with a product flavor, used after creating a space or skipping the
     * invitation link; it shares the plain note tag, so an existing note screen is reused
     * whichever variant created it.
     */
    private void attachPostNoteFragment(ClusterApplication.PRODUCT_FLAVOR product_flavor) {
        if (currentCluster != null) {
            Fragment postNoteFragment = fragmentManager.findFragmentByTag(POST_NOTE_FRAGMENT_TAG);
            if (postNoteFragment == null) {
                postNoteFragment = PostNoteFragment.newInstance(currentCluster.getName(), product_flavor);
            }
            attachMainChildFragment(getSlideUpFragmentTransaction(), postNoteFragment, POST_NOTE_FRAGMENT_TAG);
        }
    }

  private void attachPostMilestoneFragment() {
      if (currentCluster != null) {
          Fragment postNoteFragment = fragmentManager.findFragmentByTag(POST_MILESTONE_FRAGMENT);
          if (postNoteFragment == null) {
              // Same fragment class as the note screen, made with a milestone flag and kept under
              // its own tag.
              postNoteFragment = PostNoteFragment.newInstance(currentCluster.getName(), true);
          }
          attachMainChildFragment(getSlideUpFragmentTransaction(), postNoteFragment, POST_MILESTONE_FRAGMENT);
      }
  }

    /**
     * All three comment-screen overloads share one tag, so an instance that is already attached is
     * reused with its original upload set; resetUploadingFlow removes it at the end of each
     * posting flow.
     */
    private void attachPhotoCommentUploadFragment(String uploadSetId, TreeSet<PhotoInformation> photosToUpload) {
        Fragment photoCommentUploadFragment = fragmentManager.findFragmentByTag(PHOTO_COMMENTS_UPLOAD_FRAGMENT_TAG);
        if (photoCommentUploadFragment == null) {
            photoCommentUploadFragment = PhotoCommentsUploadFragment.newInstance(uploadSetId, photosToUpload);
        }
        attachMainChildFragment(getSlideLeftFragmentTransaction(), photoCommentUploadFragment, PHOTO_COMMENTS_UPLOAD_FRAGMENT_TAG);
    }

    private void attachPhotoCommentUploadFragment(String uploadSetId, VideoInformation videoInformation) {
        Fragment photoCommentUploadFragment = fragmentManager.findFragmentByTag(PHOTO_COMMENTS_UPLOAD_FRAGMENT_TAG);
        if (photoCommentUploadFragment == null) {
            photoCommentUploadFragment = PhotoCommentsUploadFragment.newInstance(uploadSetId, videoInformation);
        }
        attachMainChildFragment(getSlideLeftFragmentTransaction(), photoCommentUploadFragment, PHOTO_COMMENTS_UPLOAD_FRAGMENT_TAG);
    }

    private void attachPhotoCommentUploadFragment(String uploadSetId, LocationPostedEvent locationPostedEvent) {
        Fragment photoCommentUploadFragment = fragmentManager.findFragmentByTag(PHOTO_COMMENTS_UPLOAD_FRAGMENT_TAG);
        if (photoCommentUploadFragment == null) {
            photoCommentUploadFragment = PhotoCommentsUploadFragment.newInstance(uploadSetId, locationPostedEvent);
        }
        attachMainChildFragment(getSlideLeftFragmentTransaction(), photoCommentUploadFragment, PHOTO_COMMENTS_UPLOAD_FRAGMENT_TAG);
    }

    /**
     * @param attachedDirectly If directly attached, controls whether to attach with animation
     */
    private void attachAddMembersFragment(boolean attachedDirectly) {
        if (currentCluster != null) {
            Fragment addMembersFragment = fragmentManager.findFragmentByTag(ADD_MEMBERS_FRAGMENT_TAG);
            if (addMembersFragment == null) {
                addMembersFragment = AddMembersFragment.newInstance(currentCluster.getName(), currentCluster.getPhotosCount(), currentClusterMembers, attachedDirectly);
            }
            attachMainChildFragment(attachedDirectly ? getSlideUpFragmentTransaction() : getSlideLeftFragmentTransaction(), addMembersFragment, ADD_MEMBERS_FRAGMENT_TAG);
            HashMap<String, String> params = new HashMap<String, String>();
            ClusterApplication.getInstance().trackEvent("Add Members to Cluster Started", params);
        }
    }

    /**
     * @param attachedDirectly If directly attached, controls whether to attach with animation
     */
    private void attachClusterMembersFragment(boolean attachedDirectly) {
        if (currentCluster != null) {
            Fragment clusterMembersFragment = fragmentManager.findFragmentByTag(CLUSTER_MEMBERS_FRAGMENT_TAG);
            if (clusterMembersFragment == null) {
                clusterMembersFragment = ClusterMembersFragment.newInstance(currentCluster.getId(), currentClusterMembers, attachedDirectly);
            }
            attachMainChildFragment(attachedDirectly ? getSlideUpFragmentTransaction() : getSlideLeftFragmentTransaction(), clusterMembersFragment, CLUSTER_MEMBERS_FRAGMENT_TAG);
        }
    }

  private void attachChangeCoverPhotoFragment(boolean attachedDirectly) {
      if (currentCluster != null) {
          Fragment changeCoverPhotoFragment = fragmentManager.findFragmentByTag(CHANGE_COVER_PHOTO_FRAGMENT_TAG);
          if (changeCoverPhotoFragment == null) {
              changeCoverPhotoFragment = ChangeCoverPhotoFragment.newInstance(currentCluster.getId(), attachedDirectly);
          }
          attachMainChildFragment((attachedDirectly ? getSlideUpFragmentTransaction() : getSlideLeftFragmentTransaction()), changeCoverPhotoFragment, CHANGE_COVER_PHOTO_FRAGMENT_TAG);
      }
  }

    private void attachInvitationLinkFragment() {
        attachInvitationLinkFragment(false);
    }

    private void attachInvitationLinkFragment(boolean shouldShowSkipButton) {
        if (currentCluster != null) {
            Fragment invitationLinkFragment = fragmentManager.findFragmentByTag(INVITATION_LINK_FRAGMENT_TAG);
            if (invitationLinkFragment == null) {
                invitationLinkFragment = InvitationLinkFragment.newInstance(currentCluster.getInvitationCodeId(), currentCluster.getName(), shouldShowSkipButton);
            }
            attachMainChildFragment(getSlideLeftFragmentTransaction(), invitationLinkFragment, INVITATION_LINK_FRAGMENT_TAG);
        }
    }

    /**
     *
     * @param attachedDirectly If directly attached, controls whether to attach with animation
     */
    private void attachProfilePhotoFragment(ClusterMember member, boolean attachedDirectly) {
        if (currentCluster != null) {
            Fragment profilePhotoFragment = fragmentManager.findFragmentByTag(PROFILE_PHOTO_FRAGMENT_TAG);
            if (profilePhotoFragment == null) {
                profilePhotoFragment = ProfilePhotoFragment.newInstance(member, currentCluster.getId(), attachedDirectly);
            }
            attachMainChildFragment(attachedDirectly ? getSlideUpFragmentTransaction() : getSlideLeftFragmentTransaction(), profilePhotoFragment, PROFILE_PHOTO_FRAGMENT_TAG);
        }
    }

    /**
     *
     * @param attachedDirectly If directly attached, controls whether to attach with animation
     */
    private void attachProfilePhotoFragment(ClusterUser user, boolean attachedDirectly) {
        if (currentCluster != null) {
            Fragment profilePhotoFragment = fragmentManager.findFragmentByTag(PROFILE_PHOTO_FRAGMENT_TAG);
            if (profilePhotoFragment == null) {
                profilePhotoFragment = ProfilePhotoFragment.newInstance(user, currentCluster.getId(), attachedDirectly);
            }
            attachMainChildFragment(attachedDirectly ? getSlideUpFragmentTransaction() : getSlideLeftFragmentTransaction(), profilePhotoFragment, PROFILE_PHOTO_FRAGMENT_TAG);
        }
    }

    private void attachClustersFragment() {
        // Created only when absent; after recreation the fragment manager restores the existing
        // list, so no second copy is added, and it is not on the back stack, so it stays as the
        // base screen.
        Fragment clustersFragment = fragmentManager.findFragmentByTag(CLUSTERS_FRAGMENT_TAG);
        if (clustersFragment == null) {
            clustersFragment = new ClustersFragment();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.fragment_container, clustersFragment, CLUSTERS_FRAGMENT_TAG).commit();
        }
    }

    private void refreshClustersList() {
        // The list reloads itself when it gets this event.
        eventBus.post(new RefreshClustersListEvent());
    }

    /**
     * On big tablets the detail fragment is only replaced when a different cluster is selected,
     * otherwise it is always attached
     */
    private void newClusterSelected(Cluster cluster) {
      if (cluster != null) {
          if (isBigTablet) {
              setupNonEmptyClusterDetail();
              if (currentCluster == null || !cluster.getId().equals(currentCluster.getId())) {
                  attachClusterDetailFragment(cluster);
              }
          } else {
              attachClusterDetailFragment(cluster);
          }
      }
    }

  /**
   * Only acts while nothing is selected, so an automatic first selection does not replace a
   * restored or user-chosen cluster.
   */
  private void firstClusterSelected(Cluster cluster) {
    if (cluster != null) {
      if (currentCluster == null) {
        if (isBigTablet) {
          setupNonEmptyClusterDetail();
        }
        attachClusterDetailFragment(cluster);
      }
    }
  }

    private void attachClusterDetailFragment(Cluster cluster) {

        if (cluster != null) {
            // Any non-null list of unread kinds counts as new activity, even an empty one.
            boolean areNewActivities = cluster.getUnreadKinds() != null;
            String bannerImageUrl = null;
            // A banner URL is used only when the cluster has a non-empty banner photo id and
            // banner images.
            if (cluster.getBannerPhotoId() != null && !cluster.getBannerPhotoId().isEmpty() && cluster.getBannerImages() != null) {
                bannerImageUrl = cluster.getBannerImages().getBanner();
            }

            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Only one size variant may exist at a time, so the variant that does not match the
            // current screen class is removed first, which also pops the back stack.
            if (isBigTablet) {
                // If resizing this app back to smaller screen, small cluster detail fragment might already be attached. Delete it if it exists.
                Fragment clusterDetailSmallFragment = fragmentManager.findFragmentByTag(CLUSTER_DETAIL_FRAGMENT_TAG);
                if(clusterDetailSmallFragment != null){
                    removeFragment(CLUSTER_DETAIL_FRAGMENT_TAG);
                }

                Fragment clusterDetailFragment = fragmentManager.findFragmentByTag(CLUSTER_DETAIL_FRAGMENT_TAG_BIG);
                // A new fragment is made when none exists or when the selected cluster differs
                // from the current one; for example, current a and selected b replaces, while a
                // and a keeps it. With no current cluster, an existing fragment is kept.
                if (clusterDetailFragment == null || (currentCluster != null && (!currentCluster.getId().equals(cluster.getId())))) {
                    clusterDetailFragment = ClusterDetailFragment.newInstance(cluster.getId(), true, bannerImageUrl, areNewActivities);
                    try {
                        ft.replace(R.id.cluster_detail_container, clusterDetailFragment, CLUSTER_DETAIL_FRAGMENT_TAG_BIG).commit();
                    } catch (Exception e) {
                        Map<String, String> events = new HashMap<String, String>();
                        events.put("exception", e.getMessage());
                        events.put("container", "cluster_detail_container");
                        ClusterApplication.getInstance().trackEvent("AttachClusterDetailFragmentException", events);
                    }
                }
            } else {
                Fragment clusterDetailBigFragment = fragmentManager.findFragmentByTag(CLUSTER_DETAIL_FRAGMENT_TAG_BIG);
                if(clusterDetailBigFragment != null){
                    removeFragment(CLUSTER_DETAIL_FRAGMENT_TAG_BIG);
                }

                Fragment clusterDetailFragment = fragmentManager.findFragmentByTag(CLUSTER_DETAIL_FRAGMENT_TAG);
                if (clusterDetailFragment == null || (currentCluster != null && (!currentCluster.getId().equals(cluster.getId())))) {
                    clusterDetailFragment = ClusterDetailFragment.newInstance(cluster.getId(), cluster.getUserId(), true, bannerImageUrl, areNewActivities, cluster.getName(), cluster.getMembersCount(), cluster.getPhotosCount());
                    // On smaller screens the detail covers the list and goes on the back stack, so
                    // back returns to the list.
                    ft.addToBackStack(CLUSTER_DETAIL_FRAGMENT_TAG);
                    try {
                        ft.replace(R.id.fragment_container, clusterDetailFragment, CLUSTER_DETAIL_FRAGMENT_TAG).commit();
                    } catch (Exception e) {
                        Map<String, String> events = new HashMap<String, String>();
                        events.put("exception", e.getMessage());
                        events.put("container", "fragment_container");
                        ClusterApplication.getInstance().trackEvent("AttachClusterDetailFragmentException", events);
                    }
                }
            }
            // Attaching a detail ends any creation in progress; the current cluster is updated
            // even when the commit above failed.
            newCluster = null;
            currentCluster = cluster;
        }
    }

    private void attachClusterDetailFragmentWithId(String clusterId) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Opens a detail knowing only the id: no banner, new activity assumed true, and
        // currentCluster is not changed.
        Fragment clusterDetailFragment =  ClusterDetailFragment.newInstance(clusterId, true, null, true);
        if (isBigTablet) {
            try {
                // Tagged with the phone-size tag even on big tablets, so a later
                // attachClusterDetailFragment there finds it and removes it as the other variant.
                ft.replace(R.id.cluster_detail_container, clusterDetailFragment, CLUSTER_DETAIL_FRAGMENT_TAG).commit();
            } catch (Exception e) {
                Map<String, String> events = new HashMap<String, String>();
                events.put("exception", e.getMessage());
                events.put("container", "cluster_detail_container");
                ClusterApplication.getInstance().trackEvent("AttachClusterDetailFragmentIdException", events);
            }
        } else {
            Fragment clusterDetailFragmentCheck = fragmentManager.findFragmentByTag(CLUSTER_DETAIL_FRAGMENT_TAG);
            // Phones add the detail only when none exists yet; portrait small tablets always
            // replace it, with fades and a back stack entry.
            if (clusterDetailFragmentCheck == null || isSmallTabletPortait) {
                ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                ft.addToBackStack(CLUSTER_DETAIL_FRAGMENT_TAG);
                try {
                    ft.replace(R.id.fragment_container, clusterDetailFragment, CLUSTER_DETAIL_FRAGMENT_TAG).commit();
                } catch (Exception e) {
                    Map<String, String> events = new HashMap<String, String>();
                    events.put("exception", e.getMessage());
                    events.put("container", "fragment_container");
                    ClusterApplication.getInstance().trackEvent("AttachClusterDetailFragmentIdException", events);
                }
            }
        }
    }

    private void refreshClusterDetails() {
        eventBus.post(new RefreshClusterDetailsEvent());
    }

    private void refreshClusterPhotos(int photosSize) {
      // The count tells listeners how many new items to expect; 0 is sent when uploads finish, and
      // 1 after a note.
      eventBus.post(new RefreshClusterPhotosEvent(photosSize));
    }

  private void uploadPhotos(TreeSet<PhotoInformation> photosToUpload) {
      // A null or empty selection counts as 0; the analytics event is still tracked, but nothing
      // is stored or uploaded.
      totalPhotosToUploadSize = (photosToUpload == null ? 0 : photosToUpload.size());
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("Count", Integer.toString(totalPhotosToUploadSize));
      ClusterApplication.getInstance().trackEvent("Add More Photos Finished", params);
      if (totalPhotosToUploadSize > 0) {
          // Needs currentCluster; the photos are stored as one upload set whose id links the
          // comments screen and the upload service.
          String uploadSetId = new DatabaseHelper().insertPhotos(currentCluster.getId(), photosToUpload);
          attachPhotoCommentUploadFragment(uploadSetId, photosToUpload);
          startUploadService(uploadSetId);
      }
  }

    private void startUploadService(String uploadSetId) {
        Intent intent = new Intent(this, AssetUploadService.class);
        // The service finds the stored rows through this set id.
        intent.putExtra("upload_set_id", uploadSetId);
        startService(intent);
    }

    private void uploadVideo(VideoInformation videoInformation) {
        // Same steps as photos, but a video always becomes its own set without a count check.
        String uploadSetId = new DatabaseHelper().insertVideo(currentCluster.getId(), videoInformation);
        attachPhotoCommentUploadFragment(uploadSetId, videoInformation);
        startUploadService(uploadSetId);
    }

    private void postLocation(LocationPostedEvent locationPostedEvent) {
        // Location posts are stored but the service is not started here; it starts once comments
        // are completed, through PhotoCommentsCompletedEvent.
        String uploadSetId = new DatabaseHelper().insertLocation(currentCluster.getId(), locationPostedEvent);
        attachPhotoCommentUploadFragment(uploadSetId, locationPostedEvent);
    }

  /**
   * Removes the note and options screens, each removal popping the back stack; on non-big devices
   * the detail action bar is then refreshed.
   */
  private void resetPostNoteFlow() {
      removeFragment(POST_NOTE_FRAGMENT_TAG);
      removeFragment(POST_OPTIONS_FRAGMENT_TAG);
      if (!isBigTablet) {
          updateClusterDetailActionbar();
      }
  }

  private void postNote(String note, double fontAspectRatio) {
      if (currentCluster != null) {
          // The screens are closed before the request is sent, so a failed post only shows a toast
          // and the typed note is not kept on screen.
          resetPostNoteFlow();
          new PostNoteRequest(currentCluster.getId(), note, fontAspectRatio).post(new ApiRequest.ApiResponseListener() {
              @Override
              public void onSuccess(ApiResponse result) {
                  refreshClusterPhotos(1);
              }

              @Override
              public void onFailure(ApiResponse result) {
                  Toast.makeText(ClustersActivity.this, "Unable to post note. Please try again.", Toast.LENGTH_SHORT).show();
              }
          });
      }
  }

  private void updateClusterDetailActionbar() {
      eventBus.post(new UpdateClusterDetailActionbarEvent());
  }
  private void updateClustersListActionbar() {
      eventBus.post(new UpdateClustersListActionbarEvent());
  }

  /**
   * The list reloads whether the accept succeeded or failed, and no message is shown.
   */
  private void addUserToCluster(String invitation_id){
      new AcceptInvitationCodeRequest(invitation_id).post(new ApiRequest.ApiResponseListener() {
          public void onSuccess(ApiResponse result) {
              refreshClustersList();
          }

          public void onFailure(ApiResponse result) {
              refreshClustersList();
          }
      });
  }

  private void addMembersToCluster(ArrayList<Contact> invitedContacts, String messageText, boolean arePendingMembers) {
      if (currentCluster != null) {
          // The count is captured before the asynchronous call because the callback can only read
          // final locals.
          final int contactsCount = invitedContacts.size();
          new AddMembersToClusterRequest(currentCluster.getId(), invitedContacts, messageText, arePendingMembers).post(new ApiRequest.ApiResponseListener() {
              public void onSuccess(ApiResponse result) {
                  // Update detail fragment
                  refreshClusterDetails();
                  Toast.makeText(ClustersActivity.this, "Added members to the space", Toast.LENGTH_SHORT).show();
                  HashMap<String, String> params = new HashMap<String, String>();
                  params.put("Outcome", "Success");
                  params.put("Count", Integer.toString(contactsCount));
                  ClusterApplication.getInstance().trackEvent("Add Members to Cluster Finished", params);
              }

              public void onFailure(ApiResponse result) {
                  Toast.makeText(ClustersActivity.this, "Sorry! We ran into an issue adding members. Please try again.", Toast.LENGTH_SHORT).show();
                  HashMap<String, String> params = new HashMap<String, String>();
                  params.put("Outcome", "Cluster API Failure");
                  ClusterApplication.getInstance().trackEvent("Add Members to Cluster Finished", params);
              }
          });
      }
  }

    /**
     * Needs both newCluster and its server cluster; null invited contacts means the member step
     * was skipped, so the flow ends at once.
     */
    private void addPendingMembersToCluster() {
        if (newCluster != null && newCluster.getCluster() != null) {
            if (newCluster.getInvitedContacts() == null) {
                // Skipped add member screen
                finalizeCreateClusterFlow();
            } else {
                new AddMembersToClusterRequest(newCluster.getCluster().getId(), newCluster.getInvitedContacts()).post(new ApiRequest.ApiResponseListener() {
                    @Override
                    public void onSuccess(ApiResponse result) {
                        // Reads newCluster in the callback, so it depends on newCluster still
                        // holding the same contacts when the response arrives.
                        int contactsCount = newCluster.getInvitedContacts().size();
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("Outcome", "Success");
                        params.put("Count", Integer.toString(contactsCount));
                        ClusterApplication.getInstance().trackEvent("Add Pending Members to Cluster Finished", params);
                        finalizeCreateClusterFlow();
                    }

                    @Override
                    public void onFailure(ApiResponse result) {
                        // On failure the add members screen returns while the created cluster
                        // stays in newCluster, so the next ContactsInvitedEvent takes the add-only
                        // branch.
                        Toast.makeText(ClustersActivity.this, "Sorry! We ran into an issue adding members. Please try again.", Toast.LENGTH_SHORT).show();
                        attachCreateAddMembersFragment();
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("Outcome", "Cluster API Failure");
                        ClusterApplication.getInstance().trackEvent("Add Pending Members to Cluster Finished", params);
                    }
                });
            }
        }
    }

    private void finalizeCreateClusterFlow() {
        // Order matters: screens are cleared, the list is reloaded, then the new cluster is
        // selected, which sets currentCluster and clears newCluster. The value passed is read
        // before that clearing, and the note screen then finds currentCluster set.
        resetCreateClusterFlow();
        refreshClustersList();
        newClusterSelected(newCluster.getCluster());
        attachPostNoteFragment(ApplicationConstants.PRODUCT_FLAVOR_3);
    }

    public void onEvent(ThumbnailsPostCompletedEvent thumbnailsPostCompletedEvent) {
        // The total tells listeners how many new items the thumbnail step added.
        refreshClusterPhotos(thumbnailsPostCompletedEvent.getTotalAssetsSize());
    }

    public void onEvent(UploadsCompletedEvent uploadsCompletedEvent) {
        AssetUploadTask.UPLOAD_TYPE upload_type = uploadsCompletedEvent.getUpload_type();
        // Profile photo uploads are not tied to a cluster, so they are ignored here.
        if (upload_type == AssetUploadTask.UPLOAD_TYPE.PHOTO_PROFILE) {
            return;
        }

        String uploadSetId = uploadsCompletedEvent.getUploadSetId();
        // Full-size photos and location posts end the upload and trigger a refresh with 0; any
        // other type starts the service again on the same set so it goes on with that set.
        if ((upload_type == AssetUploadTask.UPLOAD_TYPE.PHOTO_FULLSIZE) || (upload_type == AssetUploadTask.UPLOAD_TYPE.LOCATION_POST)) {
            refreshClusterPhotos(0);
        } else {
            startUploadService(uploadSetId);
        }
    }


    /**
     * The finished screen was attached without a back stack entry, so it is removed without
     * popping; the other creation screens each pop one entry.
     */
    private void resetCreateClusterFlow() {
      isOnCreateClusterFinishedScreen = false;
      removeFragment(CREATE_CLUSTER_FINISHED_FRAGMENT_TAG, false);
      removeFragment(ADD_MEMBERS_FRAGMENT_TAG);
      removeFragment(CREATE_CLUSTER_NAME_FRAGMENT_TAG);
      removeFragment(CREATE_CLUSTER_CHOOSE_TYPE_FRAGMENT_TAG);
  }

    /**
     * Clears all upload state and removes every posting screen that may be open; removing a tag
     * that is absent does nothing.
     */
    private void resetUploadingFlow() {
        isPostingFlowStarted = false;
        isUploadFinished = false;
        areCommentsFinished = false;
        totalPhotosToUploadSize = 0;
        if (photoIds != null) {
            photoIds.clear();
        }

        removeFragment(PHOTO_COMMENTS_UPLOAD_FRAGMENT_TAG);
        removeFragment(SELECT_PHOTOS_FRAGMENT_TAG);
        removeFragment(SELECT_VIDEO_FRAGMENT_TAG);
        removeFragment(POST_LOCATION_FRAGMENT_TAG);
        removeFragment(POST_MILESTONE_FRAGMENT);
        removeFragment(POST_OPTIONS_FRAGMENT_TAG);

        // The action bar update waits 100 ms because the removals above commit asynchronously and
        // the bar should reflect the screens that remain.
        if (!isBigTablet) {
            // Update the actionbar shortly after the fragments have been removed
            Handler handler = new Handler();
            handler.postDelayed(updateActionbarRunnable, 100);
        }
  }

  /**
   * Closes the cover picker and the space settings beneath it.
   */
  private void resetChangeCoverPhotoFlow() {
      removeFragment(CHANGE_COVER_PHOTO_FRAGMENT_TAG);
      removeFragment(SPACE_SETTINGS_FRAGMENT_TAG);
  }

  /**
   * Removes settings and both detail variants, then reloads the list so the deleted space
   * disappears.
   */
  private void resetAfterClusterDeleted() {
      removeFragment(SPACE_SETTINGS_FRAGMENT_TAG);
      removeFragment(CLUSTER_DETAIL_FRAGMENT_TAG);
      removeFragment(CLUSTER_DETAIL_FRAGMENT_TAG_BIG);
      refreshClustersList();
  }

    /**
     * Remove fragment given a tag and pop the back stack
     */
    private void removeFragment(String fragmentTag) {
        removeFragment(fragmentTag, true);
    }

    /**
     * An absent tag does nothing. When popping is requested, one back stack entry is popped per
     * removal whatever entry is on top, and the pop runs asynchronously. Exceptions are reported
     * as analytics events instead of being thrown.
     */
    private void removeFragment(String fragmentTag, boolean shouldPopBackStack) {
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment != null) {
            try {
                fragmentManager.beginTransaction().remove(fragment).commit();
                if (shouldPopBackStack) {
                    fragmentManager.popBackStack();
                }
            } catch (Exception e) {
                Map<String, String> events = new HashMap<String, String>();
                events.put("fragmentTag", fragmentTag);
                events.put("fragmentName", fragmentTag);
                events.put("exception", e.getMessage());
                ClusterApplication.getInstance().trackEvent("RemoveFragmentException", events);
            }
        }
    }

    private void createCluster() {
        // Sends only the name; success stores the returned cluster and goes on to the member step,
        // while failure shows a retry dialog.
        new CreateClusterRequest(newCluster.getClusterName()).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                onCreateClusterSuccess((CreateClusterResponse) result.getDeserializedResult());
            }

            @Override
            public void onFailure(ApiResponse result) {
                onClusterCreateError();
            }
        });
    }

    private void onCreateClusterSuccess(CreateClusterResponse response) {
        // The cluster is stored before the members are added because addPendingMembersToCluster
        // reads its id from newCluster.
        newCluster.setCluster(response.getCluster());
        // Add members after cluster created
        addPendingMembersToCluster();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Outcome", "Success");
        ClusterApplication.getInstance().trackEvent("Create Cluster Finished", params);
    }

    private void onClusterCreateError() {
        // Ask user to try again
        showClusterCreationFailedDialog();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Outcome", "Cluster API Failure");
        ClusterApplication.getInstance().trackEvent("Create Cluster Finished", params);
    }

    private void showClusterCreationFailedDialog() {
        // Request code 1 means a click on this dialog resets the create-space flow, as
        // AcknowledgementClickedEvent handles every code other than the update code that way; a
        // failed show is ignored.
        AcknowledgementDialog acknowledgementDialog = AcknowledgementDialog.newInstance(resources.getString(R.string.yikes), resources.getString(R.string.generic_error), 1);
        try {
            acknowledgementDialog.show(fragmentManager, "AcknowledgementDialog");
        } catch(Exception e){
            // possible illegal state exception
        }
    }

    @Override
    public void onBackPressed() {
        // On phones and small tablets the platform action bar is shown again and both action bars
        // are asked to refresh before the back press is handled.
        if (!isBigTablet) {
            getActionBar().show(); // either back to clusters list or profile page, both of which need actionbar
            updateClustersListActionbar();
            updateClusterDetailActionbar();
        }
        Fragment postOptionsFragment = fragmentManager.findFragmentByTag(POST_OPTIONS_FRAGMENT_TAG);
        // Post options must be resumed, meaning no other screen covers it, and none of the posting
        // screens may exist.
        boolean isPostOptionsOnBackstack = postOptionsFragment != null && postOptionsFragment.isResumed();
        boolean isPhotoFragmentOnBackstack = fragmentManager.findFragmentByTag(PROFILE_PHOTO_FRAGMENT_TAG) != null;
        boolean isClusteredPhotosFragmentOnBackstack = fragmentManager.findFragmentByTag(SELECT_PHOTOS_FRAGMENT_TAG) != null;
        boolean isSelectVideoFragmentOnBackstack = fragmentManager.findFragmentByTag(SELECT_VIDEO_FRAGMENT_TAG) != null;
        boolean isPostNoteFragmentOnBackstack = fragmentManager.findFragmentByTag(POST_NOTE_FRAGMENT_TAG) != null;
        boolean isPostLocationFragmentOnBackstack = fragmentManager.findFragmentByTag(POST_LOCATION_FRAGMENT_TAG) != null;
        boolean isPostMilestoneFragmentOnBackstack = fragmentManager.findFragmentByTag(POST_MILESTONE_FRAGMENT) != null;
        boolean isPhotoCommentsFragmentOnBackstack = fragmentManager.findFragmentByTag(PHOTO_COMMENTS_UPLOAD_FRAGMENT_TAG) != null;
        // Only in that state does back post ClosePostOptionsEvent instead of popping, so the
        // options screen can close itself; otherwise normal back handling pops the stack or leaves
        // the activity.
        if (isPostOptionsOnBackstack
                && !isPhotoFragmentOnBackstack
                && !isClusteredPhotosFragmentOnBackstack
                && !isSelectVideoFragmentOnBackstack
                && !isPostNoteFragmentOnBackstack
                && !isPostLocationFragmentOnBackstack
                && !isPostMilestoneFragmentOnBackstack
                && !isPhotoCommentsFragmentOnBackstack) {
            // If we are on post options page, press back to dismiss the post page and not the entire activity
            eventBus.post(new ClosePostOptionsEvent());
        } else {
            super.onBackPressed();
        }
    }

  /**
   * Screen names that other components post as events; onEvent(FRAGMENT_NAME) maps some of them to
   * attach methods, and RemoveFragmentEvent uses them to name a screen to close.
   */
  public enum FRAGMENT_NAME {
      SETTINGS_FRAGMENT,
      POST_OPTIONS_FRAGMENT,
      INVITATION_LINK_FRAGMENT,
      SELECT_PHOTOS_FRAGMENT,
      SELECT_VIDEO_FRAGMENT,
      ADD_NOTE_FRAGMENT,
      ACTIVITY_FEED_FRAGMENT,
      SPACE_SETTINGS_FRAGMENT,
      JOIN_SPACE_FRAGMENT,
      NOTIFICATIONS_SETTINGS_FRAGMENT,
      MY_PROFILE_PHOTO_FRAGMENT,
      PHOTOS_MAP_FRAGMENT,
      POST_LOCATION_FRAGMENT,
      PHOTO_FLUID_LAYOUT_FRAGMENT,
      PHOTO_FEED_LAYOUT_FRAGMENT,
      POST_MILESTONE_FRAGMENT
  }

    /**
     * Lets fragments reach this activity's support fragment manager.
     */
    public FragmentManager getPrimaryFragmentManager() {
        return fragmentManager;
    }

  public void onEvent(SendInvitationsEvent sendInvitationsEvent) {
    // Inviting more opens add members as a direct slide-up, adding photos opens the post options,
    // and other actions do nothing.
    switch (sendInvitationsEvent.getAction()) {
        case INVITE_MORE_MEMBERS:
            attachAddMembersFragment(true);
            break;
        case ADD_MORE_PHOTOS:
            attachPostOptionsFragment();
            break;
        default:
            break;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // On small tablets both detail variants and the list are removed, each removal popping the
    // back stack; exceptions from these removals are reported, not thrown.
    boolean isSmallTablet = resources.getBoolean(R.bool.isSmallTablet);
    if (isSmallTablet) {
        removeFragment(CLUSTER_DETAIL_FRAGMENT_TAG_BIG);
        removeFragment(CLUSTER_DETAIL_FRAGMENT_TAG);
        removeFragment(CLUSTERS_FRAGMENT_TAG);
    }
    // Unregistered so a destroyed instance stops receiving events.
    eventBus.unregister(this);
    // If the activity is getting destroyed, any leftover queued up events should be flushed
    ClusterApplication.getInstance().flushEvents();
  }

    // Update locally stored cluster state to the latest values from the settings
    public void onEvent(ClusterSettingsUpdatedEvent clusterSettingsUpdatedEvent){
        // The cluster, members and permissions are replaced as a whole; screens already created
        // keep the values they were built with until they are made again.
        currentCluster = clusterSettingsUpdatedEvent.getCluster();
        currentClusterMembers = clusterSettingsUpdatedEvent.getClusterMembers();
        currentClusterPermissionSettings = clusterSettingsUpdatedEvent.getClusterPermissionSettings();
    }

    public void onEvent(SetupEmptyClusterDetailEvent setupEmptyClusterDetailEvent) {
        setupEmptyClusterDetail();
    }

    public void onEvent(ClusterSelectedEvent clusterSelectedEvent) {
        // The first automatic selection only applies when nothing is selected yet, while a user
        // selection always goes through newClusterSelected.
        if(clusterSelectedEvent.isFirst()){
            firstClusterSelected(clusterSelectedEvent.getCluster());
        } else {
            newClusterSelected(clusterSelectedEvent.getCluster());
        }
    }

    public void onEvent(ClusterCoverChangedEvent clusterCoverChangedEvent) {
        // Refreshes the detail, then closes the cover picker and space settings before confirming
        // with a toast.
        refreshClusterDetails();
        resetChangeCoverPhotoFlow();
        Toast.makeText(this, resources.getString(R.string.updated_cluster_cover), Toast.LENGTH_SHORT).show();
    }

    public void onEvent(UpdateApplicationEvent updateApplicationEvent){
        checkShouldPromptUpdate();
    }

    public void onEvent(ClusterDeletedEvent clusterDeletedEvent) {
        resetAfterClusterDeleted();
    }

    public void onEvent(InvalidateOptionsMenuEvent e) {
        invalidateOptionsMenu();
    }

    public void onEvent(InvitationLinkSkippedEvent invitationLinkSkippedEvent) {
        attachPostNoteFragment(ApplicationConstants.PRODUCT_FLAVOR_3);
    }

    public void onEvent(AcknowledgementClickedEvent acknowledgementClickedEvent) {
        int requestCode = acknowledgementClickedEvent.getRequestCode();
        // The update code opens the update link; any other code, such as the 1 used by the
        // creation failure dialog, resets the create-space flow.
        if(requestCode == REQUEST_CODE_UPDATE_APP){
            updateApp();
        } else {
            resetCreateClusterFlow();
        }
    }

    /**
     * A stored update URL that is null or empty does not prompt.
     */
    private void checkShouldPromptUpdate(){
        SharedPreferences sharedPreferences = ClusterApplication.getInstance().getApplicationPreferences();
        if(sharedPreferences.contains("update_url")){
            String updateUrl = sharedPreferences.getString("update_url", null);
            if (updateUrl != null && !updateUrl.isEmpty()) {
                promptUpdate();
            }
        }
    }

    private void promptUpdate(){
        // The dialog is shown once: an existing dialog under the same tag prevents a second one,
        // and nothing shows before fragmentManager is set.
        if(fragmentManager != null && fragmentManager.findFragmentByTag("AcknowledgementDialog") == null) {
            String message = resources.getString(R.string.upgrade_application);
            AcknowledgementDialog acknowledgementDialog = AcknowledgementDialog.newInstance("Update", message, "Update", REQUEST_CODE_UPDATE_APP);
            acknowledgementDialog.show(fragmentManager, "AcknowledgementDialog");
        }
    }

    /**
     * Opens the stored URL in a viewer, then stores null under the key so later checks do not
     * prompt again.
     */
    private void updateApp() {
        SharedPreferences sharedPreferences = ClusterApplication.getInstance().getApplicationPreferences();
        if(sharedPreferences.contains("update_url")) {
            String updateUrl = sharedPreferences.getString("update_url", null);
            if (updateUrl != null && !updateUrl.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(updateUrl));
                startActivity(intent);
                // Clear the stored update url once the update has been started
                ClusterApplication.getInstance().getApplicationPreferences().edit().putString("update_url", null).commit();
                }
            }
    }

    private FragmentTransaction getSlideUpFragmentTransaction() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The four animations are enter, exit, pop enter and pop exit, so a screen slides up when
        // opened and down when closed.
        ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up, R.anim.slide_in_down, R.anim.slide_out_down);
        return ft;
    }

    private FragmentTransaction getSlideLeftFragmentTransaction() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Same layout as the slide-up transaction, used for screens reached from another screen.
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
        return ft;
    }

    /**
     * Posts an update of the cluster detail actionbar
     */
    Runnable updateActionbarRunnable = new Runnable() {
        @Override
        public void run() {
            updateClusterDetailActionbar();
        }
    };
}
