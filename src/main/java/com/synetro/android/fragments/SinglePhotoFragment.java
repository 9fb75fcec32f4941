/*
 * Shows one post as a full-screen zoomable image and lets the user favorite, flag, unflag, delete,
 * save, set it as cover or open its comments. On activity creation it reads views and screen size,
 * draws any cached post matching the photo id at once, then fetches the photo detail and rebuilds
 * the view from it in populateView. User choices come back as EventBus events from the list and
 * confirmation dialogs. A Boolean event keeps the information bars shown or hidden in step across
 * all subscribed instances. Favorite changes are applied locally before the server answers; flag
 * changes are applied only after it succeeds.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.activities.VideoPlayerActivity;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.DeletePhotoRequest;
import com.synetro.android.api.FavoritePhotoRequest;
import com.synetro.android.api.FlagPhotoRequest;
import com.synetro.android.api.GetPhotoDetailRequest;
import com.synetro.android.api.SetClusterBannerRequest;
import com.synetro.android.api.UnfavoritePhotoRequest;
import com.synetro.android.api.UnflagPhotoRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.dialogs.ListDialog;
import com.synetro.android.events.ActionSelectedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.ReloadPhotoInformationEvent;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.ImageUrls;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.PhotoDetailResponse;
import com.synetro.android.utils.PhotoDownloader;
import com.synetro.android.utils.PhotoOptionsDialogBuilder;
import com.synetro.android.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SinglePhotoFragment extends Fragment {
    private static final String TAG = SinglePhotoFragment.class.getName();
    /**
     * Combined with the photo id, this identifies the ListDialog selections meant for this
     * instance, so events raised by dialogs of other photos are ignored.
     */
    private static final String CALLER_ID = SinglePhotoFragment.class.getSimpleName();
    public static final String PHOTO_COMMENTS_FRAGMENT_TAG = PhotoCommentsFragment.class.getSimpleName();

    /**
     * Argument keys for the Bundle built in newInstance and read back in onCreate.
     */
    private static final String CLUSTER_ID = "cluster_id";
    private static final String CLUSTER_OWNER_ID = "cluster_owner_id";
    private static final String SINGLE_PHOTO_ID = "single_photo_id";
    private static final String CACHED_PHOTO = "cached_photo";
    private static final String IS_SHOWN = "is_shown";
    private static final String SHOULD_LAUNCH_COMMENTS = "should_launch_comments";

    /**
     * Posting, receiving and registering all use this one default bus, so every registered
     * instance sees the same Boolean and action events.
     */
    private EventBus eventBus = EventBus.getDefault();
    private Context context;
    private ImageView mainPhoto;
    private PhotoViewAttacher photoViewAttacher;
    private FrameLayout photoInformationContainer;
    private LinearLayout flaggedContainer;
    private TextView flaggedPhotoHeader;
    private TextView flaggedPhotoDescription;
    private Button unflagButton;
    private ImageView favoriteStar;
    private ImageView photoOptionsImage;
    private View videoIcon;
    private View commentsBubble;
    private TextView commentCount;
    private TextView favoriteCount;
    private TextView lowResolutionAlert;
    private TextView overlayText;
    private ImageView favoriteStarLarge;
    private Animation scaleUp;
    private Animation scaleDown;
    private Animation hidePhotoInformation;
    private Animation showPhotoInformation;
    /**
     * Static, so it is shared by every instance and overwritten each time any instance runs
     * initializeViews.
     */
    private static Resources resources;

    /**
     * Static and shared like resources; read once in initializeViews to decide which display
     * dimension counts as width.
     */
    private static int CurrentOrientation;

    private String clusterId;
    private String clusterOwnerId;
    private String clusterPhotoId;
    private ClusterPost cachedPhoto;
    /**
     * Null until the detail request succeeds; most handlers read it without a null check, so they
     * must only be reachable after populateView has run.
     */
    private PhotoDetailResponse photoDetailResponse;
    /**
     * Whether the information bars should be visible; set from the arguments and then from each
     * Boolean event.
     */
    private boolean isShown;
    private boolean hasUserFavorited;
    /**
     * hasFlagged means the current user is among the flaggers, isFlagged means anyone is, and
     * isOwner means the current user owns the cluster; populateView recomputes all three.
     */
    private boolean hasFlagged;
    private boolean isOwner;
    private boolean isFlagged;
    private boolean isVideo;
    private boolean isTextPost;
    private String currentUserId;
    /**
     * Portrait-oriented dimensions in pixels, used to size the downloaded bitmap, the overlay text
     * and the static map.
     */
    private int screenWidth;
    private int screenHeight;
    private View loadingSpinner;
    private boolean shouldLaunchComments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_single_photo, container, false);
    }

    /**
     * totalPhotos and photoNumber are accepted but not put in the arguments, so the instance never
     * reads them.
     */
    public static SinglePhotoFragment newInstance(String clusterId, String clusterOwnerId,
                                                  String photoId, int totalPhotos, int photoNumber,
                                                  ClusterPost cachedPost, boolean isShown,
                                                  boolean shouldLaunchComments) {
        // Values go into the arguments Bundle rather than fields so the fragment manager can
        // restore them when it recreates the fragment.
        SinglePhotoFragment singlePhotoFragment = new SinglePhotoFragment();
        Bundle args = new Bundle();
        singlePhotoFragment.setArguments(args);
        args.putString(CLUSTER_ID, clusterId);
        args.putString(CLUSTER_OWNER_ID, clusterOwnerId);
        args.putString(SINGLE_PHOTO_ID, photoId);
        args.putSerializable(CACHED_PHOTO, cachedPost);
        args.putBoolean(IS_SHOWN, isShown);
        args.putBoolean(SHOULD_LAUNCH_COMMENTS, shouldLaunchComments);
        return singlePhotoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Register with EventBus
        eventBus.register(this);
        Bundle args = getArguments();
        if (args != null) {
            clusterId = args.getString(CLUSTER_ID);
            clusterOwnerId = args.getString(CLUSTER_OWNER_ID);
            clusterPhotoId = args.getString(SINGLE_PHOTO_ID);
            cachedPhoto = (ClusterPost) args.getSerializable(CACHED_PHOTO);
            isShown = args.getBoolean(IS_SHOWN);
            shouldLaunchComments = args.getBoolean(SHOULD_LAUNCH_COMMENTS);
        }
        //Get the current user's ID from the application preferences
        currentUserId = ClusterApplication.getInstance().getApplicationPreferences().getString("cluster_user_id", "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the listeners and references PhotoViewAttacher holds on mainPhoto;
        // photoViewAttacher is created in initializeViews.
        photoViewAttacher.cleanup();
        //Unregister from EventBus
        eventBus.unregister(this);
    }

    //Called at the end of onCreate() in the host activity
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        //Initialize views
        initializeViews();
        // Must follow initializeViews: checkShouldToggle reads photoInformationContainer, and
        // loadCachedImage needs the screen size computed there.
        checkShouldToggle();
        //Load the cached image and photo information
        loadCachedImage();
        // The detail request is asynchronous, so the cached image shows first and populateView
        // redraws once the response arrives.
        loadPhotoInformation();
    }

    /**
     * Finds every view, loads the four animations, attaches zoom support to mainPhoto and records
     * the screen size used by loadPhoto.
     */
    private void initializeViews() {
        View v = getView();
        photoInformationContainer = (FrameLayout) v.findViewById(R.id.photo_information);
        mainPhoto = (ImageView) v.findViewById(R.id.main_photo);
        flaggedContainer = (LinearLayout) v.findViewById(R.id.flagged_container);
        flaggedPhotoHeader = (TextView) v.findViewById(R.id.flagged_photo_header);
        flaggedPhotoDescription = (TextView) v.findViewById(R.id.flagged_photo_description);
        unflagButton = (Button) v.findViewById(R.id.unflag_button);
        favoriteStar = (ImageView) v.findViewById(R.id.favorite_star);
        videoIcon = v.findViewById(R.id.video_icon);
        commentsBubble = v.findViewById(R.id.comment_action);
        overlayText = (TextView) v.findViewById(R.id.overlay_text);
        commentCount = (TextView) v.findViewById(R.id.comment_count);
        favoriteCount = (TextView) v.findViewById(R.id.favorite_count);
        lowResolutionAlert = (TextView) v.findViewById(R.id.low_resolution_alert);
        photoOptionsImage = (ImageView) v.findViewById(R.id.photo_options_image);
        favoriteStarLarge = (ImageView) v.findViewById(R.id.favorite_star_large);
        loadingSpinner = v.findViewById(R.id.loading_spinner);

        scaleUp = AnimationUtils.loadAnimation(context, R.anim.star_scale_up);
        scaleDown = AnimationUtils.loadAnimation(context, R.anim.star_scale_down);
        hidePhotoInformation = AnimationUtils.loadAnimation(context, R.anim.hide_photo_information);
        showPhotoInformation = AnimationUtils.loadAnimation(context, R.anim.show_photo_information);
        resources = context.getResources();
        CurrentOrientation = resources.getConfiguration().orientation;
        //Make the image zoomable
        photoViewAttacher = new PhotoViewAttacher(mainPhoto);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize returns the size in the current orientation; the branch below stores it so
        // screenWidth is always the portrait width, e.g. a 1920x1080 landscape reading becomes
        // width 1080, height 1920.
        display.getSize(size);
        if (CurrentOrientation == Configuration.ORIENTATION_PORTRAIT){
            this.screenWidth = size.x;
            this.screenHeight = size.y;
        }
        else{
            this.screenWidth = size.y;
            this.screenHeight = size.x;
        }

    }

    /**
     * Called from populateView, so none of these listeners exist before photo detail is loaded;
     * the long-press and options handlers read photoDetailResponse directly.
     */
    private void setupListeners() {
        //Set listeners
        photoInformationContainer.setOnClickListener(null);
        mainPhoto.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPhotoOptionsDialog();
                return true;
            }
        });
        mainPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does not toggle the bars directly; it posts the new state and lets
                // onEvent(Boolean) apply it to this and every other subscriber.
                notifyControlsStateChanged();
            }
        });
        commentsBubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentsFragment();
            }
        });
        commentCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentsFragment();
            }
        });
        favoriteStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //User has marked favorite
                if(hasUserFavorited) {
                    //Delete favorite
                    favoriteStarFilledClicked();
                }
                //User has not marked favorite
                else {
                    //Add favorite
                    favoriteStarEmptyClicked();
                }
            }
        });
        photoOptionsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhotoOptionsDialog();
            }
        });
        unflagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button deletes or unflags depending on the text checkHasFlagged gave
                // it: an owner who did not flag the photo sees the delete action, anyone else
                // unflags.
                if(!hasFlagged && isOwner)
                    confirmDeletePhoto();
                else
                    unflagPhoto();
            }
        });
    }

    /**
     * The cached post is drawn only when its id matches this fragment's photo id, so a cache
     * belonging to another photo is ignored.
     */
    private void loadCachedImage() {
        //If cache exists, display it
        if(cachedPhoto != null) {
            if(cachedPhoto.getId().equals(clusterPhotoId))
                loadPhoto(cachedPhoto);
        }
    }

    /**
     * Picks the best available URL, scales the bitmap to fit the screen, and sets the video, map
     * and overlay decorations. Returns true only when the fullscreen URL is missing and the post
     * kind is not "v", which populateView turns into the low-resolution notice.
     */
    private boolean loadPhoto(ClusterPost photo) {
        ImageUrls imageUrls = photo.getImageUrls();
        String photoUrl;
        boolean lowResolution = false;
        //Try fullscreen URL first
        if(imageUrls.getFullscreen() != null)
            photoUrl = imageUrls.getFullscreen();
        else {
            if(!photo.getKind().equals("v")) {
                lowResolution = true;
            }
            //Try fullsize URL next
            if(imageUrls.getFullsize() != null)
                photoUrl = imageUrls.getFullsize();
            //Try thumbnail URL last
            else
                photoUrl = imageUrls.getThumbnail();
        }
        int photoHeight=0;
        int photoWidth=0;
        // Fits the image inside the portrait screen keeping the aspect ratio. On 1080x1920 with
        // ratio 1.5: height = 1080/1.5 = 720, width 1080. With ratio 0.75: width = 1920*0.75 =
        // 1440 > 1080, so width 1080 and height = 1080/0.75 = 1440.
        double aspectRatio = photo.getAspectRatio();
        if (aspectRatio > 1) {
            photoHeight = (int)((1/aspectRatio)*screenWidth);
            if (photoHeight > screenHeight){
                photoHeight = screenHeight;
                photoWidth = (int)(photoHeight*aspectRatio);
            }
            else {
                photoWidth = screenWidth;
            }
        }
        else {
            photoWidth = (int)(screenHeight*aspectRatio);
            if (photoWidth > screenWidth){
                photoWidth = screenWidth;
                photoHeight = (int)(photoWidth/aspectRatio);
            }
            else {
                photoHeight = screenHeight;
            }
        }
        // Guards against a zero result, e.g. ratio 0 gives width 0, which then becomes the full
        // screen width so resize gets positive sizes.
        if (photoWidth == 0) photoWidth = screenWidth;
        if (photoHeight == 0) photoHeight = screenHeight;
        mainPhoto.setVisibility(View.VISIBLE);
        // Loads into the shared target field instead of straight into mainPhoto, so onBitmapLoaded
        // can also refresh the zoom attacher.
        Picasso.with(context).load(photoUrl).resize(photoWidth,photoHeight).into(target);
        //Display video icon if video post
        if(photo.getKind().equals("v")) {
            isVideo = true;
            // Captured once here; a tap on the photo of a "v" post opens VideoPlayerActivity with
            // this URL instead of zooming.
            final String videoUrl = photo.getVideoUrls().getFullsize();
            videoIcon.setVisibility(View.VISIBLE);
            //Set up tap actions
            photoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    Intent i = new Intent(context, VideoPlayerActivity.class);
                    i.putExtra("video_path", videoUrl);
                    startActivity(i);
                }
            });
        }
        else {
            videoIcon.setVisibility(View.GONE);
            //Reset the click listener
            photoViewAttacher.setOnPhotoTapListener(null);
        }
        //If location post, get and set the static map
        if(photo.getKind().equals("l")
                && photo.getLocation() != null) {
            // The map is requested square, screenWidth on both sides, and is shown in mainPhoto
            // through the same target as the photo.
            String staticMapUrl = Utils.generateStaticMapImage(photo.getLocation().getLatitude(),
                    photo.getLocation().getLongitude(),
                    screenWidth, screenWidth, photo.getLocation().getAccuracy());
            Picasso.with(context).load(staticMapUrl).into(target);
        }
        //If overlay text, set it
        if(photo.getOverlay() != null){
            // isTextPost and isVideo are handed to PhotoOptionsDialogBuilder to choose which menu
            // entries appear.
            isTextPost = true;
            overlayText.setVisibility(View.VISIBLE);
            // Font size is the overlay's fraction times the image height, e.g. 0.05 * 1920 = 96
            // px; the text box takes the image's size so the text lines up with the picture.
            float fontSize = photoHeight*photo.getOverlay().getFontSize();
            overlayText.setText(photo.getOverlay().getText());
            overlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            ViewGroup.LayoutParams lp = overlayText.getLayoutParams();
            lp.width = photoWidth;
            lp.height = photoHeight;
            overlayText.setLayoutParams(lp);
            // Horizontal padding of 5% of screen width, e.g. 54 px on a 1080 px wide screen.
            int textPadding = (int)(0.05*screenWidth); // 5%
            overlayText.setPadding(textPadding, 0, textPadding, 0);
        }
        else {
            isTextPost = false;
            overlayText.setVisibility(View.GONE);
        }
        return lowResolution;
    }
    /**
     * Rebuilds the whole view from photoDetailResponse; runs after each successful detail load,
     * including reloads from ReloadPhotoInformationEvent.
     */
    private void populateView() {
        if(photoDetailResponse == null)
            return;
        ClusterPost photo = photoDetailResponse.getPhoto();
        String creatorId = photo.getUserId();
        //Fetch the cluster post using Picasso and display it
        boolean lowResolution = loadPhoto(photo);
        if(lowResolution){
            String uploaderFirstName = photoDetailResponse.getUsers().get(creatorId).getNames().getShortName();
            // The notice names the uploader, or uses the cluster string when the uploader is the
            // current user; the uploader must be present in the users map or the name lookup
            // fails.
            String s = creatorId.equals(currentUserId) ? resources.getString(R.string.cluster) : uploaderFirstName;
            lowResolutionAlert.setText(resources.getString(R.string.low_resolution, s));
            lowResolutionAlert.setVisibility(View.VISIBLE);
        }
        else {
            lowResolutionAlert.setVisibility(View.GONE);
        }
        // Reset before recomputing because a reload can follow a flag or unflag.
        hasFlagged = false;
        isOwner = false;
        isFlagged = false;
        //Determine if the current user is owner of the cluster
        if(currentUserId.equals(clusterOwnerId)) {
            isOwner = true;
        }
        //Determine if the current user has flagged the photo
        if(photo.getFlaggedUsers().contains(currentUserId)) {
            hasFlagged = true;
        }
        //Determine if photo has any flagged users
        if(photo.getFlaggedUsers().size() > 0) {
            isFlagged = true;
        }
        // Order matters: checkHasFlagged relies on the three flags just set, and setupListeners
        // relies on hasUserFavorited being set by checkHasFavorited.
        setCommentsText();
        setFavoritesText();
        checkHasFlagged();
        checkHasFavorited();
        setupListeners();
        checkShouldShowFavorite();
    }

    /**
     * Hides the label at zero, uses the singular string at one and the formatted plural otherwise,
     * e.g. 3 gives x_comments with 3.
     */
    private void setCommentsText() {
        int commentsSize = photoDetailResponse.getPhoto().getCommentsCount();

        if (commentsSize > 0) {
            commentCount.setVisibility(View.VISIBLE);
            String s = commentsSize == 1 ? context.getResources().getString(R.string.one_comment) : context.getResources().getString(R.string.x_comments, commentsSize);
            commentCount.setText(s);
        } else {
            commentCount.setVisibility(View.GONE);
            commentCount.setText("");
        }
    }

    /**
     * Same pattern as setCommentsText, driven by the size of the favoritedBy list; a null list
     * counts as zero.
     */
    private void setFavoritesText() {
        ArrayList<String> favoritedBy = photoDetailResponse.getPhoto().getFavoritedBy();
        if (favoritedBy != null && favoritedBy.size() > 0) {
            favoriteCount.setVisibility(View.VISIBLE);
            String s = favoritedBy.size() == 1 ? resources.getString(R.string.one_like) : resources.getString(R.string.x_likes, favoritedBy.size());
            favoriteCount.setText(s);
        } else {
            favoriteCount.setVisibility(View.GONE);
            favoriteCount.setText("");
        }
    }

    /**
     * Shows the star only when the FAVORITE permission is present; with a null or empty list the
     * star's visibility is left as it was.
     */
    private void checkShouldShowFavorite() {
        ArrayList<String> permissions = photoDetailResponse.getPhoto().getPermissions();
        if (permissions != null && !permissions.isEmpty()){
            boolean shouldShowFavoriteAction = permissions.contains(ClusterPost.ClusterPhotoPermissions.FAVORITE.getValue());

            if(shouldShowFavoriteAction)
                favoriteStar.setVisibility(View.VISIBLE);
            else
                favoriteStar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the flagged overlay over the same area as the photo, fills its texts for the flagger
     * or for the owner, and hides the bars while the photo is flagged.
     */
    private void checkHasFlagged() {

        int flaggedVisibility = View.GONE;
        if(isFlagged)
            flaggedVisibility = View.VISIBLE;
        // Copies mainPhoto's layout params so the overlay covers exactly the photo's area.
        flaggedContainer.setLayoutParams(mainPhoto.getLayoutParams());
        flaggedContainer.setVisibility(flaggedVisibility);
        // Clears any click listener on the overlay.
        flaggedContainer.setOnClickListener(null);
        //User has flagged photo
        if(hasFlagged) {
            String userUploader = photoDetailResponse.getUsers().get(photoDetailResponse.getPhoto().getUserId()).getNames().getShortName();
            flaggedPhotoHeader.setText(resources.getString(R.string.you_flagged_photo));
            flaggedPhotoDescription.setText(resources.getString(R.string.you_flagged_for_removal, userUploader));
            unflagButton.setText(resources.getString(R.string.unflag_photo));
        }
        //User has not flagged the photo and is the owner
        else if(isOwner && isFlagged){
            // Names only the first flagger; each flagger id must be present in the users map.
            String userFlagger = photoDetailResponse.getUsers().get(photoDetailResponse.getPhoto().getFlaggedUsers().get(0)).getNames().getShortName();
            flaggedPhotoHeader.setText(resources.getString(R.string.someone_flagged_photo));
            flaggedPhotoDescription.setText(resources.getString(R.string.someone_flagged_for_removal,userFlagger));
            unflagButton.setText(resources.getString(R.string.delete_photo));
        }
        //Hide the photo bars
        if (isFlagged)
            togglePhotoBars(View.GONE);
    }

    /**
     * Sets hasUserFavorited from whether the current user id is in favoritedBy, then picks the
     * filled or empty heart to match.
     */
    private void checkHasFavorited() {
        hasUserFavorited = false;
        ArrayList<String> favoritedBy = photoDetailResponse.getPhoto().getFavoritedBy();
        if(favoritedBy != null && favoritedBy.contains(currentUserId))
            hasUserFavorited = true;

        if(hasUserFavorited) {
            favoriteStar.setImageDrawable(resources.getDrawable(R.drawable.ic_heart_filled));
        }
        else {
            favoriteStar.setImageDrawable(resources.getDrawable(R.drawable.ic_heart));
        }
    }

    private int toggleVisibilityState(boolean isVisible) {
        return isVisible ? View.VISIBLE : View.GONE;
    }

    /**
     * Flips the bars from their current on-screen state rather than from isShown.
     */
    private void togglePhotoBars() {
        //Check visibility
        boolean isCurrentlyVisible = photoInformationContainer.isShown();
        int willSetVisibility = toggleVisibilityState(!isCurrentlyVisible);
        togglePhotoBars(willSetVisibility);
    }

    /**
     * When hiding, GONE is applied at animation end so the hide animation plays on a visible view;
     * when showing, VISIBLE is applied at animation start so the show animation is seen.
     */
    private void togglePhotoBars(final int willSetVisibility) {
        if(willSetVisibility == View.GONE) {
            hidePhotoInformation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    photoInformationContainer.setVisibility(willSetVisibility);
                }
            });
            photoInformationContainer.startAnimation(hidePhotoInformation);
        }
        else {
            showPhotoInformation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    photoInformationContainer.setVisibility(willSetVisibility);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }
            });
            photoInformationContainer.startAnimation(showPhotoInformation);
        }

    }

    private void notifyControlsStateChanged() {
        // The inverse of this instance's flag is broadcast; this instance receives it too through
        // onEvent(Boolean).
        eventBus.post(!isShown);
    }

    /**
     * Receives every Boolean posted on the default bus, from this or any other instance.
     */
    public void onEvent(Boolean isShown) {
        this.isShown = isShown;
        checkShouldToggle();
    }

    /**
     * Toggles only when the wanted state differs from what is on screen, so repeated events with
     * the same value do nothing.
     */
    private void checkShouldToggle() {
        boolean shown = photoInformationContainer.isShown();
        if (isShown != shown) {
            togglePhotoBars();
        }
    }

    /**
     * Called right after the favorite request is posted, before any answer; it does not check for
     * an existing entry, relying on the star only calling it when hasUserFavorited is false.
     */
    private void addFavorite() {
        ArrayList<String> favoritedBy = photoDetailResponse.getPhoto().getFavoritedBy();

        if (favoritedBy != null) {
            favoritedBy.add(currentUserId);
        }
        else {
            favoritedBy = new ArrayList<>();
            favoritedBy.add(currentUserId);
        }

        // Writes the list back because a new list was created when favoritedBy was null.
        photoDetailResponse.getPhoto().setFavoritedBy(favoritedBy);
        setFavoritesText();
    }

    /**
     * Takes the current user out of the list the post holds; ArrayList.remove(Object) drops only
     * the first match.
     */
    private void removeFavorite() {
        ArrayList <String> currentFavorites =photoDetailResponse.getPhoto().getFavoritedBy();
        if (currentFavorites != null && currentFavorites.size() > 0) {
            if(currentFavorites.contains(currentUserId)) {
                currentFavorites.remove(currentUserId);
            }
        }
        setFavoritesText();
    }

    /**
     * Changes state and icon first, then sends the request, so the heart responds at once.
     */
    private void favoriteStarFilledClicked() {
        hasUserFavorited = false;
        favoriteStar.setImageDrawable(resources.getDrawable(R.drawable.ic_heart));
        favoriteStarLarge.startAnimation(scaleDown);
        unfavoritePhoto();
    }

    private void favoriteStarEmptyClicked() {
        hasUserFavorited = true;
        favoriteStar.setImageDrawable(resources.getDrawable(R.drawable.ic_heart_filled));
        favoriteStarLarge.startAnimation(scaleUp);
        favoritePhoto();
    }

    /**
     * Offered entries depend on permissions and on the flag, video and text flags; the selection
     * returns through onEvent(ActionSelectedEvent) tagged with this photo's caller id.
     */
    private void showPhotoOptionsDialog() {
        ArrayList<String> permissions = photoDetailResponse.getPhoto().getPermissions();
        ListDialog photoOptionsDialog = new PhotoOptionsDialogBuilder(CALLER_ID.concat(clusterPhotoId), permissions, hasFlagged, isVideo, isTextPost, resources)
                .build();
        photoOptionsDialog.show(getFragmentManager(), "PhotoOptionsDialog");
    }

    private void favoritePhoto() {
        FavoritePhotoRequest favoritePhotoRequest = new FavoritePhotoRequest(clusterPhotoId);
        favoritePhotoRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
            }

            @Override
            public void onFailure(ApiResponse result) {
                // Rolls back the optimistic change made by addFavorite and
                // favoriteStarEmptyClicked.
                hasUserFavorited = false;
                favoriteStar.setImageDrawable(resources.getDrawable(R.drawable.ic_heart));
                removeFavorite();
            }
        });
        addFavorite();
    }

    private void unfavoritePhoto() {
        UnfavoritePhotoRequest unfavoritePhotoRequest = new UnfavoritePhotoRequest(clusterPhotoId);
        unfavoritePhotoRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
            }

            @Override
            public void onFailure(ApiResponse result) {
            }
        });
        // Local removal happens immediately; a failed unfavorite request leaves the local state as
        // removed.
        removeFavorite();
    }

    /**
     * Public and also reached from ReloadPhotoInformationEvent; each success replaces
     * photoDetailResponse and rebuilds the view.
     */
    public void loadPhotoInformation() {
        GetPhotoDetailRequest getPhotoDetailRequest = new GetPhotoDetailRequest(clusterPhotoId);
        getPhotoDetailRequest.get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                photoDetailResponse = (PhotoDetailResponse)response.getDeserializedResult();
                populateView();
                // shouldLaunchComments is never cleared, so each later successful load opens the
                // comments again.
                if(shouldLaunchComments){
                    showCommentsFragment();
                }
            }

            @Override
            public void onFailure(ApiResponse result) {
                Toast.makeText(context, "Unable to load photo. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The comments fragment lives in this fragment's child fragment manager and replaces whatever
     * is in child_fragment_container.
     */
    private void showCommentsFragment() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        String uploaderAvatarUrl = "";
        // The avatar URL stays empty until detail is loaded; the uploader must be in the users map
        // once it is.
        if (photoDetailResponse != null && photoDetailResponse.getPhoto() != null) {
            LinkedHashMap<String, ClusterUser> clusterUsers = photoDetailResponse.getUsers();
            String userId = photoDetailResponse.getPhoto().getUserId();
            ClusterUser user = clusterUsers.get(userId);
            uploaderAvatarUrl = user.getAvatarUrls().getSmall();
        }

        boolean shouldAllowCommenting = false; // Defaults to false
        // Commenting is allowed only when the COMMENT permission is listed.
        ArrayList<String> permissions = photoDetailResponse.getPhoto().getPermissions();
        if (permissions != null && !permissions.isEmpty()) {
            if (permissions.contains(ClusterPost.ClusterPhotoPermissions.COMMENT.getValue()))
                shouldAllowCommenting = true;
        }

        PhotoCommentsFragment photoCommentsFragment = PhotoCommentsFragment.newInstance(clusterId, clusterPhotoId, uploaderAvatarUrl, shouldAllowCommenting);
        // The four animations are enter, exit, pop enter and pop exit, in that order.
        ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up, R.anim.slide_in_down, R.anim.slide_out_down);
        ft.replace(R.id.child_fragment_container, photoCommentsFragment, PHOTO_COMMENTS_FRAGMENT_TAG)
                .commit();
    }

    /**
     * Reached only after the user confirms in ConfirmationDialog; a successful delete finishes the
     * host activity.
     */
    private void deletePhoto() {
        DeletePhotoRequest deletePhotoRequest = new DeletePhotoRequest(clusterPhotoId);
        deletePhotoRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                ((Activity)context).finish();
            }

            @Override
            public void onFailure(ApiResponse result) {
            }
        });
    }

    /**
     * Decides from hasFlagged at confirmation time, matching the dialog text confirmFlagPhoto
     * chose.
     */
    private void flagUnflagPhoto() {
        if(hasFlagged)
            unflagPhoto();
        else
            flagPhoto();
    }

    /**
     * Local flags change only after the server accepts, then checkHasFlagged shows the overlay and
     * hides the bars.
     */
    private void flagPhoto() {
        FlagPhotoRequest flagPhotoRequest = new FlagPhotoRequest(clusterPhotoId);
        flagPhotoRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                hasFlagged = true;
                isFlagged = true;
                checkHasFlagged();
            }

            @Override
            public void onFailure(ApiResponse result) {
            }
        });
    }

    private void unflagPhoto() {
        UnflagPhotoRequest unflagPhotoRequest = new UnflagPhotoRequest(clusterPhotoId);
        unflagPhotoRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                hasFlagged = false;
                isFlagged = false;
                // Bars are shown first because checkHasFlagged never shows them, only hides them.
                togglePhotoBars(View.VISIBLE);
                checkHasFlagged();
            }

            @Override
            public void onFailure(ApiResponse result) {
            }
        });
    }

    /**
     * Kept in a field because Picasso holds targets weakly; it receives both the photo and the
     * static map.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            mainPhoto.setImageBitmap(bitmap);
            // Recomputes the zoom matrix for the new drawable so zoom and pan fit the loaded
            // bitmap.
            photoViewAttacher.update();
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {

        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    };

    //Reload the photo information when requested
    public void onEvent(ReloadPhotoInformationEvent reloadPhotoInformationEvent) {
        loadPhotoInformation();
    }

    //Set photo as cluster cover
    private void sendSetClusterCoverRequest() {
        // Result is ignored either way; nothing in the view changes.
        SetClusterBannerRequest setClusterCoverRequest = new SetClusterBannerRequest(clusterId, clusterPhotoId);
        setClusterCoverRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
            }

            @Override
            public void onFailure(ApiResponse result) {
            }
        });
    }

    private void showSavePhotoOptions() {
        // LinkedHashMap keeps insertion order, so the dialog lists high, low, then cancel; the
        // labels are the keys.
        Map<String, Enum<?>> saveOptions = new LinkedHashMap<>();
        saveOptions.put(resources.getString(R.string.save_high_resolution), PhotoDownloader.SavePhotoOptions.HIGH_RESOLUTION);
        saveOptions.put(resources.getString(R.string.save_low_resolution), PhotoDownloader.SavePhotoOptions.LOW_RESOLUTION);
        saveOptions.put(resources.getString(R.string.cancel), PhotoDownloader.SavePhotoOptions.CANCEL);
        // Uses the same caller id as the options dialog, so the choice comes back to
        // onEvent(ActionSelectedEvent) as a SavePhotoOptions value.
        ListDialog savePhotoOptionsDialog = ListDialog.newInstance(saveOptions, CALLER_ID.concat(clusterPhotoId), 0);
        savePhotoOptionsDialog.show(getFragmentManager(), "SavePhotoOptions");
    }

    //Download the photo
    private void sendSavePhotoRequest(PhotoDownloader.SavePhotoOptions option) {
        //Make sure photoDetailResponse is loaded
        if(photoDetailResponse == null || photoDetailResponse.getPhoto() == null)
            Toast.makeText(context, "Unable to save photo. Please try again.", Toast.LENGTH_SHORT).show();
        else {
            // The chosen resolution goes to PhotoDownloader together with the post's image URLs.
            PhotoDownloader photoDownloader = new PhotoDownloader(context, option, photoDetailResponse.getPhoto().getImageUrls());
            photoDownloader.downloadPhoto();
        }
    }

    //Download the video
    private void sendSaveVideoRequest() {
        //Make sure photoDetailResponse is loaded
        if(photoDetailResponse == null || photoDetailResponse.getPhoto() == null)
            Toast.makeText(context, "Unable to save video. Please try again.", Toast.LENGTH_SHORT).show();
        else {
            // Uses the video URLs rather than the image URLs.
            PhotoDownloader photoDownloader = new PhotoDownloader(context, photoDetailResponse.getPhoto().getVideoUrls());
            photoDownloader.downloadVideo();
        }
    }

    /**
     * The request code routes the positive answer to deletePhoto in
     * onEvent(ConfirmationButtonClickedEvent).
     */
    private void confirmDeletePhoto() {
        String message = resources.getString(R.string.confirm_delete_photo);
        String positiveButtonText =  resources.getString(R.string.delete_photo);
        String cancelButtonText =  resources.getString(R.string.cancel);
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(message, positiveButtonText , cancelButtonText, ConfirmationDialog.REQUEST_CODE_DELETE_PHOTO);
        // Any exception thrown while showing the dialog is dropped, so the dialog simply does not
        // appear.
        try {
            confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
        } catch (Exception ex) {
        }
    }

    /**
     * Text depends on hasFlagged, so the same option reads as flag or unflag.
     */
    private void confirmFlagPhoto() {
        int msg;
        int positiveButton;
        if(hasFlagged) {
            //Ask to confirm unflag photo
            msg = R.string.confirm_unflag_photo;
            positiveButton = R.string.unflag_photo;
        }
        else {
            //Ask to confirm flag photo
            msg = R.string.confirm_flag_photo;
            positiveButton = R.string.flag_photo;
        }
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(resources.getString(msg), resources.getString(positiveButton), resources.getString(R.string.cancel), ConfirmationDialog.REQUEST_CODE_FLAG_PHOTO);
        try {
            confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
        } catch (Exception ex) {
        }
    }

    //Notification from ListDialog of user selected action
    public void onEvent(ActionSelectedEvent actionSelectedEvent) {
        Enum<?> genericAction = actionSelectedEvent.getGenericAction();
        // Acts only on events carrying this instance's caller id; a null caller id is ignored.
        if (actionSelectedEvent.getCallerId() != null && actionSelectedEvent.getCallerId().equals(CALLER_ID.concat(clusterPhotoId))) {
            if (genericAction instanceof PhotoOptionsDialogBuilder.PhotoOptions) {
                PhotoOptionsDialogBuilder.PhotoOptions option = (PhotoOptionsDialogBuilder.PhotoOptions) genericAction;
                switch (option) {
                    case SAVE_PHOTO:
                        showSavePhotoOptions();
                        break;
                    case SAVE_VIDEO:
                        sendSaveVideoRequest();
                        break;
                    case SET_PHOTO:
                        sendSetClusterCoverRequest();
                        break;
                    case FLAG_PHOTO:
                        confirmFlagPhoto();
                        break;
                    case DELETE_PHOTO:
                        confirmDeletePhoto();
                        break;
                    default:
                }
            } else if (genericAction instanceof PhotoDownloader.SavePhotoOptions) {
                PhotoDownloader.SavePhotoOptions option = (PhotoDownloader.SavePhotoOptions) genericAction;
                switch (option) {
                    // CANCEL has no case and so does nothing.
                    case LOW_RESOLUTION:
                    case HIGH_RESOLUTION:
                        sendSavePhotoRequest(option);
                        break;
                    default:
                }
            }
        }
    }

    //Notification from ConfirmationDialog of user selecting a ConfirmationButtonClickedEvent.SelectedButton
    public void onEvent(ConfirmationButtonClickedEvent confirmationButtonClickedEvent) {
        ConfirmationButtonClickedEvent.SelectedButton selectedButton = confirmationButtonClickedEvent.getSelectedButton();
        // Only the positive button acts. The request codes are not tied to a caller id, so only the
        // page on screen (the one whose dialog it was) acts, not the neighbours the pager keeps.
        if (selectedButton == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON && getUserVisibleHint()) {
            int requestCode = confirmationButtonClickedEvent.getRequestCode();
            switch (requestCode){
                case ConfirmationDialog.REQUEST_CODE_FLAG_PHOTO:
                    flagUnflagPhoto();
                    break;
                case ConfirmationDialog.REQUEST_CODE_DELETE_PHOTO:
                    deletePhoto();
                    break;
                default:
            }
        }
    }

    public enum FC_TYPE {
        CREATOR,
        FAVORITE,
        COMMENT
    }

}
