/*
 * Shows a full-screen overlay of posting options (camera, photos, video, note, location,
 * milestone) over the host, plus a row of up to three member faces and a "+N more" tile. It talks
 * to the host only through the default EventBus. It posts events to start the camera, to open a
 * screen named by a ClustersActivity.FRAGMENT_NAME value, to toggle the post button, to lock
 * orientation and to remove itself. newInstance stores the member list in the arguments, and
 * onActivityCreated reads it back, binds the views, wires the listeners and plays the entry
 * animations. Closing, from the close button or a ClosePostOptionsEvent, runs hideAnimateViews,
 * which reverses the animations and asks for removal when the fade-out ends. Two flags set along
 * the way decide what onDestroyView posts.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.AttachProfilePhotoFragmentEvent;
import com.synetro.android.events.CheckShowInviteNowDialogEvent;
import com.synetro.android.events.ClosePostOptionsEvent;
import com.synetro.android.events.LockOrientationEvent;
import com.synetro.android.events.RemoveFragmentEvent;
import com.synetro.android.events.StartCameraEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.utils.CropCircleTransformation;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class PostOptionsFragment extends Fragment {
    /**
     * Arguments key under which newInstance stores the member list and onActivityCreated reads it
     * back.
     */
    private static final String CLUSTER_MEMBERS = "cluster_members";

    /**
     * Registered in onCreate and unregistered in onDestroy, so onEvent only receives
     * ClosePostOptionsEvent between those two calls.
     */
    private EventBus eventBus = EventBus.getDefault();

    /**
     * Set in onAttach; used for inflation, animation loading, Picasso and the input method
     * service.
     */
    private Context context;

    private View container;
    private LinearLayout facesContainer;
    private View shareWithBox;
    private View postCamera;
    private View postPhotos;
    private View postVideo;
    private View postNote;
    private View postLocation;
    private View postMilestone;
    private View postContentButton;
    private View plusIcon;

    /**
     * Static, so one instance is shared by every fragment instance. It turns the icon from 135
     * degrees back to 0 about its own centre, and initializeRotationAnimations gives it timing in
     * each onCreate.
     */
    private static RotateAnimation rotateAnimationShowPlus =
            new RotateAnimation(135f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    /**
     * The opposite turn, from 0 to 135 degrees about the centre; started on pre-Lollipop devices
     * when the overlay opens.
     */
    private static RotateAnimation rotateAnimationShowX =
            new RotateAnimation(0f, 135f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    /**
     * Set to true by every option tap and to false by the close button. While true, onDestroyView
     * skips posting CheckShowInviteNowDialogEvent.
     */
    private boolean isAttachingAnother;
    /**
     * Cleared by the delayed runnable in hideAnimateViews, which posts
     * TogglePostButtonEvent(false, true) itself, so onDestroyView does not post it a second time.
     */
    private boolean shouldAnimateOnDestroyView = true;

    /**
     * Static and reassigned in every onAttach; read in onActivityCreated and when building the "+N
     * more" label.
     */
    private static Resources resources;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        resources = getResources();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus.register(this);
        setHasOptionsMenu(true);
        // Reconfigures the shared static animations on every creation. The values are constant, so
        // repeating it has no extra effect.
        initializeRotationAnimations();
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater lf = LayoutInflater.from(context);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return lf.inflate(R.layout.fragment_post_options, container, false);
    }

    /**
     * A null list is allowed: setupSharingWithMembers returns early, and the faces row keeps its
     * layout contents.
     */
    public static PostOptionsFragment newInstance(ArrayList<ClusterMember> clusterMembers) {
        PostOptionsFragment fragment = new PostOptionsFragment();
        Bundle args = new Bundle();
        // Setting the arguments before putSerializable still works because the fragment holds the
        // same Bundle object that is filled next.
        fragment.setArguments(args);
        args.putSerializable(CLUSTER_MEMBERS, clusterMembers);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard();
        // Sent on every resume, with both flags false, so the host updates its post button while
        // the overlay is showing.
        eventBus.post(new TogglePostButtonEvent(false, false));
    }

    private void hideKeyboard() {
        // Guards against a resume before initializeViews has bound the container, since its window
        // token is needed to close the keyboard.
        if (container != null) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!resources.getBoolean(R.bool.isBigTablet)) hideActionbar();
        // Locks the screen orientation while the overlay is shown; onDestroyView posts the
        // matching unlock.
        eventBus.post(new LockOrientationEvent(true));

        ArrayList<ClusterMember> clusterMembers = new ArrayList<>();
        Bundle args = getArguments();
        // If the key is absent, getSerializable yields null, which replaces the empty default;
        // setupSharingWithMembers tolerates that.
        if (args != null) clusterMembers = (ArrayList<ClusterMember>)args.getSerializable(CLUSTER_MEMBERS);

        // Order matters: the views must be bound before the listeners, the animations and the face
        // row can use them.
        initializeViews();
        setupListeners();
        animatePostButton();
        setupSharingWithMembers(clusterMembers);
        animateViews();
    }

    private void animatePostButton() {
        // On Lollipop and above the close button is hidden and no rotation plays. Below Lollipop
        // the icon turns to its 135-degree position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postContentButton.setVisibility(View.GONE);
        } else {
            rotateShowXButton();
        }
    }

    private void rotateShowPlusButton() {
        // Matches animatePostButton: only pre-Lollipop devices rotated the icon on open, so only
        // they rotate it back.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            plusIcon.startAnimation(rotateAnimationShowPlus);
        }
    }

    private void rotateShowXButton() {
        plusIcon.startAnimation(rotateAnimationShowX);
    }

    /**
     * Example: the show-plus turn waits 50 ms and then runs 200 ms, ending 250 ms after the start.
     * The show-X turn starts at once and ends at 200 ms. fillAfter keeps the final angle.
     */
    private void initializeRotationAnimations() {
        rotateAnimationShowPlus.setDuration(200);
        rotateAnimationShowPlus.setStartOffset(50);
        rotateAnimationShowPlus.setFillAfter(true);
        rotateAnimationShowX.setDuration(200);
        rotateAnimationShowX.setFillAfter(true);
    }

    private void hideActionbar() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item the host put in the options menu while this overlay has options-menu
        // participation.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void initializeViews() {
        View v = getView();

        // Make the root consume touches so they don't reach the views underneath
        v.setOnClickListener(null);

        container = v.findViewById(R.id.container);
        facesContainer = (LinearLayout)v.findViewById(R.id.faces_container);
        shareWithBox = v.findViewById(R.id.share_with_box);
        postCamera = v.findViewById(R.id.post_camera);
        postPhotos = v.findViewById(R.id.post_photos);
        postVideo = v.findViewById(R.id.post_video);
        postNote = v.findViewById(R.id.post_note);
        postLocation = v.findViewById(R.id.post_location);
        postMilestone = v.findViewById(R.id.post_milestone);
        postContentButton = v.findViewById(R.id.post_content_button);
        plusIcon = v.findViewById(R.id.plus_icon);

        // Both options start GONE. The null checks on them later only guard a missing view and not
        // this visibility, so their animations run on hidden views.
        postLocation.setVisibility(View.GONE);
        postMilestone.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        // Releases the orientation lock taken in onActivityCreated, whatever path led to the
        // destruction.
        eventBus.post(new LockOrientationEvent(false));
        // Skipped when the delayed runnable in hideAnimateViews already posted this event during
        // the close animation.
        if (shouldAnimateOnDestroyView) eventBus.post(new TogglePostButtonEvent(false, true));
        if (!isAttachingAnother) eventBus.post(new CheckShowInviteNowDialogEvent());
        super.onDestroyView();
    }

    private void setupListeners() {
        // Each option tap sets isAttachingAnother before posting, so destroying this overlay
        // afterwards does not trigger the invite dialog check. The camera tap posts a
        // StartCameraEvent object.
        postCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAttachingAnother = true;
                eventBus.post(new StartCameraEvent());
            }
        });
        // This tap and the remaining option taps post a FRAGMENT_NAME enum value as the event
        // itself, so the subscriber handles the enum type directly.
        postPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAttachingAnother = true;
                eventBus.post(ClustersActivity.FRAGMENT_NAME.SELECT_PHOTOS_FRAGMENT);
            }
        });
        postVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAttachingAnother = true;
                eventBus.post(ClustersActivity.FRAGMENT_NAME.SELECT_VIDEO_FRAGMENT);
            }
        });
        postNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAttachingAnother = true;
                eventBus.post(ClustersActivity.FRAGMENT_NAME.ADD_NOTE_FRAGMENT);
            }
        });
        postLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isAttachingAnother = true;
                eventBus.post(ClustersActivity.FRAGMENT_NAME.POST_LOCATION_FRAGMENT);
            }
        });
        postMilestone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isAttachingAnother = true;
                eventBus.post(ClustersActivity.FRAGMENT_NAME.POST_MILESTONE_FRAGMENT);
            }
        });
        // The close button is the only path that resets isAttachingAnother to false before
        // closing, so the invite check runs after a plain close.
        postContentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAttachingAnother = false;
                hideAnimateViews();
            }
        });
    }

    /**
     * Each view gets its own loaded Animation so that each can carry its own start offset. Offsets
     * in ms: camera 0, photos 25, video 50, note 75, location and milestone 100.
     */
    private void animateViews() {
        Animation cameraAnim = AnimationUtils.loadAnimation(context, R.anim.share_option_animation);
        Animation photosAnim = AnimationUtils.loadAnimation(context, R.anim.share_option_animation);
        Animation videoAnim = AnimationUtils.loadAnimation(context, R.anim.share_option_animation);
        Animation noteAnim = AnimationUtils.loadAnimation(context, R.anim.share_option_animation);
        Animation locationAnim = AnimationUtils.loadAnimation(context, R.anim.share_option_animation);
        Animation milestoneAnim = AnimationUtils.loadAnimation(context, R.anim.share_option_animation);
        Animation fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        photosAnim.setStartOffset(25);
        videoAnim.setStartOffset(50);
        noteAnim.setStartOffset(75);
        locationAnim.setStartOffset(100);
        milestoneAnim.setStartOffset(100);

        // The container background must be a TransitionDrawable or this cast throws;
        // startTransition(200) fades from its first layer to its second over 200 ms.
        TransitionDrawable drawable = (TransitionDrawable)container.getBackground();
        drawable.startTransition(200);
        postCamera.startAnimation(cameraAnim);
        postPhotos.startAnimation(photosAnim);
        postVideo.startAnimation(videoAnim);
        postNote.startAnimation(noteAnim);
        if (postLocation != null) postLocation.startAnimation(locationAnim);
        if (postMilestone != null) postMilestone.startAnimation(milestoneAnim);
        shareWithBox.startAnimation(fadeInAnim);
    }

    /**
     * Plays the entry stagger in reverse: note 25 ms, video 50, photos 75, camera 100. Location
     * and milestone keep offset 0. Each option is set GONE when its own animation ends.
     */
    private void hideAnimateViews() {
        Animation cameraAnim = AnimationUtils.loadAnimation(context, R.anim.share_option_hide_animation);
        Animation photosAnim = AnimationUtils.loadAnimation(context, R.anim.share_option_hide_animation);
        Animation videoAnim = AnimationUtils.loadAnimation(context, R.anim.share_option_hide_animation);
        Animation noteAnim = AnimationUtils.loadAnimation(context, R.anim.share_option_hide_animation);
        Animation locationAnim = AnimationUtils.loadAnimation(context, R.anim.share_option_hide_animation);
        Animation milestoneAnim = AnimationUtils.loadAnimation(context, R.anim.share_option_hide_animation);
        Animation fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out);

        cameraAnim.setStartOffset(100);
        photosAnim.setStartOffset(75);
        videoAnim.setStartOffset(50);
        noteAnim.setStartOffset(25);

        TransitionDrawable drawable = (TransitionDrawable)container.getBackground();
        // reverseTransition(200) fades the background back to its first layer over 200 ms.
        drawable.reverseTransition(200);
        // Removal hangs on the share box fade-out alone. If that fade ends before the option
        // animations, RemoveFragmentEvent is posted while they are still running.
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                shareWithBox.setVisibility(View.GONE);
                eventBus.post(new RemoveFragmentEvent(ClustersActivity.FRAGMENT_NAME.POST_OPTIONS_FRAGMENT));
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        cameraAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                postCamera.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        photosAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                postPhotos.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        videoAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                postVideo.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        noteAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                postNote.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        // Starting the animations happens after all listeners are attached, so no end callback is
        // missed.
        shareWithBox.startAnimation(fadeOutAnim);
        postCamera.startAnimation(cameraAnim);
        postPhotos.startAnimation(photosAnim);
        postVideo.startAnimation(videoAnim);
        postNote.startAnimation(noteAnim);

        if (postLocation != null) {
            locationAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    postLocation.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            postLocation.startAnimation(locationAnim);
        }

        if (postMilestone != null) {
            milestoneAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    postMilestone.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            postMilestone.startAnimation(milestoneAnim);
        }

        // Does nothing on Lollipop and above, where the icon was never rotated.
        rotateShowPlusButton();

        // After 50 ms this clears shouldAnimateOnDestroyView and posts the post-button toggle, so
        // the host reacts while the hide animations are still playing rather than waiting for
        // onDestroyView.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shouldAnimateOnDestroyView = false;
                eventBus.post(new TogglePostButtonEvent(false, true));
            }
        }, 50);
    }

    private void setupSharingWithMembers(ArrayList<ClusterMember> clusterMembers) {
        // With no list, the faces row keeps whatever the layout holds.
        if (clusterMembers == null) return;

        // If no id is stored, currentUserId is null and equals never matches, so every member is
        // kept.
        String currentUserId = ClusterApplication.getInstance().getApplicationPreferences()
                .getString("cluster_user_id", null);

        facesContainer.removeAllViews();
        int count = 0;

        // Members with an avatar come first; the current user is left out
        ArrayList<ClusterMember> orderedMembers = new ArrayList<>();
        for (ClusterMember clusterMember : clusterMembers) {
            // Members with a null user id are always kept, since they cannot be the current user.
            if (clusterMember.getUserId() == null || !clusterMember.getUserId().equals(currentUserId)) {
                if (clusterMember.getAvatarUrls() != null && clusterMember.getAvatarUrls().getSmall() != null) {
                    // Inserting at index 0 moves members with a small avatar to the front in
                    // reverse input order. Example: A (avatar), B (none), C (avatar) becomes C, A,
                    // B.
                    orderedMembers.add(0, clusterMember);
                } else {
                    orderedMembers.add(clusterMember);
                }
            }
        }

        for (final ClusterMember orderedMember : orderedMembers) {
            // At most three faces are shown, then a summary tile. Example: 5 kept members gives
            // three faces and a "+2" tile. With three or fewer, the loop ends before count reaches
            // 3.
            if (count == 3) {
                int moreCount = orderedMembers.size() - 3;
                if (moreCount > 0) {
                    View v = LayoutInflater.from(context).inflate(
                            R.layout.sharing_member_row_item, facesContainer, false);
                    TextView memberName = (TextView)v.findViewById(R.id.member_name);
                    ImageView avatar = (ImageView)v.findViewById(R.id.avatar);
                    // The summary tile uses the empty-avatar drawable; its initials view keeps the
                    // layout's default state.
                    Picasso.with(context).load(R.drawable.ic_empty_avatar).transform(
                            new CropCircleTransformation()).into(avatar);

                    // plus_x_more is a format string filled with the number of hidden members.
                    memberName.setText(resources.getString(R.string.plus_x_more, moreCount));

                    facesContainer.addView(v);
                }
                return;
            }

            View v = LayoutInflater.from(context).inflate(
                    R.layout.sharing_member_row_item, facesContainer, false);
            TextView memberName = (TextView)v.findViewById(R.id.member_name);
            TextView avatarInitials = (TextView)v.findViewById(R.id.avatar_initials);
            ImageView avatar = (ImageView)v.findViewById(R.id.avatar);

            // The row is added even if loadSharedWithMember returns early, in which case it keeps
            // the layout's defaults.
            loadSharedWithMember(orderedMember, memberName, avatarInitials, avatar);
            facesContainer.addView(v);
            count++;
        }
    }

    private void loadSharedWithMember(final ClusterMember member, final TextView memberName,
                                      final TextView avatarInitials, final ImageView avatar) {
        // A member without names gets no text, no avatar and no click handler.
        if (member == null || member.getNames() == null) return;

        memberName.setText(member.getNames().getShortName());

        // A small avatar URL is loaded as a circle with the initials hidden. Otherwise the
        // empty-avatar drawable is shown with the member's initials over it.
        if (member.getAvatarUrls() != null && member.getAvatarUrls().getSmall() != null) {
            Picasso.with(context).load(member.getAvatarUrls().getSmall()).transform(
                    new CropCircleTransformation()).into(avatar);
            // INVISIBLE rather than GONE keeps the initials view's space in the row layout.
            avatarInitials.setVisibility(View.INVISIBLE);
        } else {
            Picasso.with(context).load(R.drawable.ic_empty_avatar).transform(
                    new CropCircleTransformation()).into(avatar);
            avatarInitials.setText(member.getNames().getInitials());
            avatarInitials.setVisibility(View.VISIBLE);
        }

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a face asks the host, through the bus, to show that member's profile
                // photo.
                eventBus.post(new AttachProfilePhotoFragmentEvent(member, true));
            }
        });
    }

    /**
     * Delivered by EventBus while the fragment is registered. It runs the same closing animation
     * as the close button but leaves isAttachingAnother unchanged.
     */
    public void onEvent(ClosePostOptionsEvent event) {
        hideAnimateViews();
    }
}
