/*
 * Fills a list view with a photo feed: one fixed-height banner row at position 0, then one row per
 * post from the list given to setPosts. For each post row, getView sizes the media area from the
 * post's aspect ratio and loads a cached bitmap, a Glide image or a downloaded GIF. It then shows
 * text, flags, permission-based actions, viewer faces and up to five comments. FeedRowHolder keeps
 * the current post id and like state for each recycled row, turns taps and button clicks into
 * PhotoFeedItemEvent objects, and posts them on the default EventBus. Callers must call setPosts
 * before any post row is bound, and setInvitations before the first row creates its faces adapter.
 */
package com.synetro.android.adapters;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.synetro.android.R;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Comment;
import com.synetro.android.models.Comments;
import com.synetro.android.models.ImageUrls;
import com.synetro.android.models.Location;
import com.synetro.android.models.MinimalClusterMember;
import com.synetro.android.models.Names;
import com.synetro.android.utils.BitmapWorkerTask;
import com.synetro.android.utils.GifDownloader;
import com.synetro.android.utils.GlideApp;
import com.synetro.android.utils.RelativeTimeCalculator;
import com.synetro.android.utils.StringUtils;
import com.synetro.android.utils.Utils;
import com.synetro.android.utils.ViewUtils;
import com.synetro.android.views.HorizontalListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Holds the list of posts and the invitation list, and binds them to recycled row views. It does
 * not handle any user actions itself.
 */
public class PhotoFeedAdapter extends BaseAdapter {

    private Context context;
    private Resources resources;
    private List<ClusterPost> posts;
    private List<MinimalClusterMember> invitations;
    /**
     * Sets the pixel width of each photo area. The photo height is derived from this width and
     * each post's aspect ratio.
     */
    private int targetWidth;
    /**
     * Sets the inset used around text posts: 5% of the item width given to the constructor.
     */
    private int padding;

    /**
     * Holds colours and sizes read once from resources in the constructor, so getView does not
     * look them up on every bind.
     */
    private final int BLUE_COLOR;
    private final int GREY_COLOR;
    private final int NAVIGATION_BAR_HEIGHT;
    private final int BANNER_HEIGHT;

    /**
     * Identifies the two row kinds that getItemViewType returns: the banner row at position 0, and
     * a post row at every other position.
     */
    private static final int PADDING_ROW_TYPE = 0;
    private static final int FEED_ITEM_ROW_TYPE = 1;

    /**
     * Caps the comment slots on a row. It matches the five comment TextViews in FeedRowHolder.
     */
    private static final int MAX_COMMENTS = 5;

    /**
     * Caches the banner row's inner view so a recycled banner row is not searched again.
     */
    private static class BannerRowHolder {
        View untappableView;
    }

    /**
     * Stores the context and width, and reads the fixed resource values. For example,
     * desiredItemWidth 1080 gives padding (int) 54.0 = 54 px.
     */
    public PhotoFeedAdapter(Context context, int desiredItemWidth) {
        super();

        this.context = context;
        this.resources = context.getResources();
        this.targetWidth = desiredItemWidth;
        this.padding = (int) (targetWidth * 0.05);

        BLUE_COLOR = resources.getColor(R.color.cluster_blue);
        GREY_COLOR = resources.getColor(R.color.feed_text_color);
        NAVIGATION_BAR_HEIGHT = resources.getDimensionPixelOffset(R.dimen.navigation_bar_height);
        BANNER_HEIGHT = resources.getDimensionPixelOffset(R.dimen.banner_height);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getCount() {
        // we need an extra row at the top of the list for the banner row
        return (posts == null) ? 1 : posts.size() + 1;
    }

    /**
     * Expects a post index, not a list position; getView passes position - 1. It returns null for
     * any index past the end, and posts must already be set.
     */
    @Override
    public ClusterPost getItem(int position) {
        return (position < posts.size()) ? posts.get(position) : null;
    }

    /**
     * Every row reports id 0, so the list view cannot tell rows apart by id.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Only the first list position is the banner. For example, position 3 is a post row and shows
     * posts.get(2).
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return PADDING_ROW_TYPE;
        }
        return FEED_ITEM_ROW_TYPE;
    }

    /**
     * Reuses convertView through the holder stored in its tag. It then rebinds every view a
     * recycled row may have changed, so no state from an earlier post remains.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        // first row is empty in the feed, so adjust position to account
        // for this
        position = position - 1;

        switch (type) {
            case PADDING_ROW_TYPE: {
                BannerRowHolder holder;
                if (convertView == null) {
                    // Inflates with no parent, so the layout's own root layout params are not
                    // applied. The banner height is set explicitly below instead.
                    convertView = LayoutInflater.from(context).inflate(R.layout.photo_padding_row_item, null);

                    holder = new BannerRowHolder();
                    holder.untappableView = convertView.findViewById(R.id.untappable_view);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, BANNER_HEIGHT);
                    holder.untappableView.setLayoutParams(layoutParams);

                    convertView.setTag(holder);
                } else {
                    holder = (BannerRowHolder) convertView.getTag();
                }

                // Removes click handlers on the banner row and its inner view, so taps there start
                // nothing.
                convertView.setOnClickListener(null);

                holder.untappableView.setOnClickListener(null);
                break;
            }
            case FEED_ITEM_ROW_TYPE: {
                FeedRowHolder holder;
                // A new row view gets a new holder, which binds the views and attaches listeners
                // once. A recycled row reads its holder back from the tag.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.photo_feed_row_item, null);
                    holder = new FeedRowHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (FeedRowHolder) convertView.getTag();
                }

                final ClusterPost post = getItem(position);

                // Stores the post id and like state on the holder, because its listeners and
                // gesture handlers read these when a tap happens, not when the row is bound.
                holder.setPostId(post.getId());
                holder.setHasFavorited(post.currentUserHasFavorited());

                ClusterUser uploader = post.getUploader();

                holder.itemHeaderName.setText(uploader.getNames().getFullName());

                // Shows the avatar when the uploader has a small avatar URL; otherwise it shows
                // the uploader's initials in its place.
                String imageUrl = uploader.getAvatarUrls().getSmall();
                if (imageUrl != null) {
                    holder.itemHeaderAvatarImage.setVisibility(View.VISIBLE);
                    holder.itemHeaderAvatarInitials.setVisibility(View.GONE);
                    // Loads the avatar at 100×100, center-cropped and then cut to a circle.
                    GlideApp.with(parent.getContext()).load(imageUrl).override(100, 100).centerCrop().transform(new CircleCrop()).into(holder.itemHeaderAvatarImage);
                } else {
                    holder.itemHeaderAvatarImage.setVisibility(View.GONE);
                    holder.itemHeaderAvatarInitials.setVisibility(View.VISIBLE);
                    holder.itemHeaderAvatarInitials.setText(uploader.getNames().getInitials());
                }

                long postTime = post.getUploadTime();
                String formattedTime = RelativeTimeCalculator.calculateRelativeTime(postTime);
                holder.itemHeaderTime.setText(formattedTime);

                double aspectRatio = post.getAspectRatio();

                // The height is width divided by aspect ratio. For example, width 1080 with ratio
                // 1.5 gives (int) 720.0 = 720 px, and ratio 0.75 gives 1440 px.
                int layoutWidth = targetWidth;
                int layoutHeight = (int) (targetWidth / aspectRatio);

                android.view.ViewGroup.LayoutParams params = holder.photoContainer.getLayoutParams();
                params.height = layoutHeight;
                params.width = layoutWidth;
                holder.photoContainer.setLayoutParams(params);

                // Gives the photo view the same size as its container. From here on, params refers
                // to the photo view's LayoutParams object.
                params = holder.mainPhoto.getLayoutParams();
                params.height = layoutHeight;
                params.width = layoutWidth;
                holder.mainPhoto.setLayoutParams(params);

                // Clears the image left from the post this recycled row showed before, so it does
                // not appear while the new image loads.
                holder.mainPhoto.setImageBitmap(null);
                holder.mainPhoto.invalidate();
                holder.mainPhoto.setVisibility(View.VISIBLE);

                // Only video and photo posts load an image here. Other posts keep the empty,
                // visible photo view unless the text branch below hides it.
                if (post.isVideo() || post.isPhoto()) {

                    ImageUrls imageUrls = post.getImageUrls();
                    imageUrl = null;

                    // A location post shows a map image instead of its own image URLs. The map is
                    // requested at twice the layout size; for example, 1080×720 asks for
                    // 2160×1440.
                    if (post.isLocation()) {
                        Location location = post.getLocation();
                        imageUrl = Utils.generateStaticMapImage(location.getLatitude(), location.getLongitude(),
                                2 * layoutWidth, 2 * layoutHeight, location.getAccuracy());
                    } else if (imageUrls != null) {
                        // Prefers the medium URL and falls back to the thumbnail. If both are
                        // missing, imageUrl stays null and nothing is loaded.
                        imageUrl = (imageUrls.getMedium() == null) ? imageUrls.getThumbnail() : imageUrls.getMedium();
                    }

                    if (imageUrl != null) {
                        if (!post.isAnimatedGif() || imageUrl != null) {
                            final String assetId = post.getId();
                            Log.w("TAG", "assetID " + post.getAssetId());
                            // The bitmap cache is keyed by the post id, which is stored as
                            // assetId.
                            Bitmap imageBitmap = Utils.getBitmapFromMemCache(assetId);

                            // The list is created fresh on every bind, so the contains check below
                            // is always false and animated GIFs take the second branch.
                            List<String> workQueue = new ArrayList<String>();

                            // Takes this branch for non-GIF posts; animated GIFs go to the
                            // GifDrawable path.
                            if (!workQueue.contains(assetId) && !post.isAnimatedGif()) {
                                workQueue.add(assetId);
                                // Uses the cached bitmap unless the post asks to be updated. When
                                // the post asks to be updated, or nothing is cached, it reloads
                                // from the URL.
                                if (imageBitmap != null && !post.isShouldBeUpdated()) {
                                    holder.mainPhoto.setImageBitmap(imageBitmap);
                                } else if (imageBitmap == null || post.isShouldBeUpdated()) {
                                    // Glide draws the image at the layout size. A BitmapWorkerTask
                                    // is also started with the URL and the post id.
                                    GlideApp.with(parent.getContext()).load(imageUrl).override(layoutWidth, layoutHeight).into(holder.mainPhoto);
                                    new BitmapWorkerTask(parent.getContext()).execute(imageUrl, assetId);
                                }

                                holder.mainPhoto.setVisibility(View.VISIBLE);
                                holder.gifImage.setVisibility(View.GONE);
                            } else {
                                // Passes the photo view's own LayoutParams object, so the GIF view
                                // is given the same computed width and height.
                                holder.gifImage.setLayoutParams(params);
                                holder.gifImage.setImageDrawable(null);
                                final GifImageView gifImage = holder.gifImage;
                                // The callback decodes the downloaded bytes. If decoding throws,
                                // the drawable stays null and the GIF view is left empty.
                                GifDownloader downloader = new GifDownloader(imageUrl, (bytes) -> {
                                    GifDrawable gifFromBytes = null;
                                    try {
                                        gifFromBytes = new GifDrawable(bytes);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    final GifDrawable drawable = gifFromBytes;
                                    ((Activity) context).runOnUiThread(() -> gifImage.setImageDrawable(drawable));
                                });
                                downloader.downloadGif();
                                // Only one of the two media views is visible at a time: the GIF
                                // view replaces the still photo view.
                                holder.mainPhoto.setVisibility(View.GONE);
                                holder.gifImage.setVisibility(View.VISIBLE);
                            }

                        } else {
                            holder.gifImage.setVisibility(View.GONE);
                            holder.mainPhoto.setVisibility(View.GONE);
                        }

                    }

                }

                // Runs after image loading. A post with text therefore hides the photo view and
                // shows the text in a container sized to its content.
                String text = post.getText();
                if (text != null) {
                    android.view.ViewGroup.LayoutParams containerParams = holder.photoContainer.getLayoutParams();
                    containerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.photoContainer.setLayoutParams(containerParams);

                    holder.mainPhoto.setVisibility(View.GONE);
                    holder.overlayText.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) holder.overlayText.getLayoutParams();
                    textParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.overlayText.setLayoutParams(textParams);

                    holder.overlayText.setText(text);
                    holder.overlayText.setGravity(Gravity.LEFT);
                    // Applies the 5% inset from the constructor on all four sides, for example 54
                    // px at width 1080.
                    holder.overlayText.setPadding(padding, padding, padding, padding);
                    float secondTextSize = resources.getDimension(R.dimen.normal_large_text_size);
                    holder.overlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondTextSize);
                } else {
                    holder.overlayText.setVisibility(View.GONE);
                }

                // A flagged post covers the media with an overlay of the photo's size, and hides
                // the video icon even when the post is a video.
                if (post.hasBeenFlagged()) {
                    holder.flaggedPhoto.setLayoutParams(holder.mainPhoto.getLayoutParams());
                    holder.flaggedPhoto.setVisibility(View.VISIBLE);
                    holder.videoIcon.setVisibility(View.GONE);
                } else {
                    holder.flaggedPhoto.setVisibility(View.GONE);
                    if (post.isVideo()) {
                        holder.videoIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.videoIcon.setVisibility(View.GONE);
                    }
                }

                // Shows the like and comment buttons only when the post's permission list includes
                // the matching permission.
                List<ClusterPost.ClusterPhotoPermissions> permissions = post.getPermissions();
                boolean canFavorite = permissions.contains(ClusterPost.ClusterPhotoPermissions.FAVORITE);
                boolean canComment = permissions.contains(ClusterPost.ClusterPhotoPermissions.COMMENT);

                if (canFavorite) {
                    holder.likeAction.setVisibility(View.VISIBLE);
                } else {
                    holder.likeAction.setVisibility(View.GONE);
                }
                if (canComment) {
                    holder.commentAction.setVisibility(View.VISIBLE);
                } else {
                    holder.commentAction.setVisibility(View.GONE);
                }

                List<MinimalClusterMember> likedUsers = post.getFavoritedByUsers();
                List<MinimalClusterMember> viewedByUsers = post.getViewedByUsers();
                List<MinimalClusterMember> notViewedByUsers = post.getNotViewedByUsers();
                // Creates the faces adapter once per row view, using the invitation list set at
                // that time. Later binds only replace its three user lists and refresh it.
                PeopleFacesAdapter adapter = (PeopleFacesAdapter) holder.peopleFacesList.getAdapter();

                if (adapter == null) {
                    adapter = new PeopleFacesAdapter(context, invitations);
                    holder.peopleFacesList.setAdapter(adapter);
                }

                adapter.setLikedUsers(likedUsers);
                adapter.setViewedUsers(viewedByUsers);
                adapter.setNotViewedUsers(notViewedByUsers);
                adapter.notifyDataSetChanged();

                Comments comments = post.getComments();
                // Hides the whole comment area when the post has no comments object. The branches
                // below may still hide it when the lists are empty.
                ViewUtils.setVisibility(holder.commentsContainer, (comments != null));

                if (comments != null) {
                    int extraCommentCount = comments.getRecentComments().size();
                    // With a first comment, slot 0 shows it, slot 1 shows a blue "see all
                    // comments" link, and slots 2 to 4 show up to three recent comments. For
                    // example, with two recent comments, slots 2 and 3 are shown and slot 4 is
                    // hidden.
                    if (comments.getFirstComment() != null) {
                        renderComment(holder.firstComment, holder.firstCommentContainer, comments.getFirstComment());

                        if (extraCommentCount > 0) {
                            renderComment(holder.thirdComment, null, comments.getRecentComments().get(0));
                        } else {
                            renderComment(holder.thirdComment, null, null);
                        }
                        if (extraCommentCount > 1) {
                            renderComment(holder.fourthComment, null, comments.getRecentComments().get(1));
                        } else {
                            renderComment(holder.fourthComment, null, null);
                        }
                        if (extraCommentCount > 2
                                && comments.getRecentComments().get(2) != null) {
                            renderComment(holder.fifthComment, null, comments.getRecentComments().get(2));
                        } else {
                            renderComment(holder.fifthComment, null, null);
                        }

                        holder.secondComment.setVisibility(View.VISIBLE);
                        holder.secondComment.setText(resources.getString(R.string.see_all_comments));
                        holder.secondComment.setTextColor(BLUE_COLOR);
                    } else {
                        // Resets slot 1 to grey, because a recycled row may still have the blue
                        // link colour from an earlier post.
                        holder.secondComment.setTextColor(GREY_COLOR);
                        boolean hasComments = comments.getRecentComments() != null
                                && extraCommentCount > 0;
                        ViewUtils.setVisibility(holder.commentsContainer, hasComments);
                        if (hasComments) {
                            // Without a first comment, slots 0 to 4 take recent comments in order,
                            // and slots past the list are hidden. For example, with 2 recent
                            // comments, slots 0 and 1 are shown and slots 2 to 4 are hidden. Only
                            // slot 0 has a container view.
                            for (int i = 0; i < MAX_COMMENTS; i++) {
                                Comment comment = extraCommentCount > i ? comments
                                        .getRecentComments().get(i) : null;
                                renderComment(holder.getCommentTextView(i),
                                        holder.getCommentTextViewContainer(i), comment);
                            }
                        }
                    }
                }

                break;
            }
            default:
                convertView = new View(context);
                break;
        }

        return convertView;
    }

    public void setTargetWidth(int targetWidth) {
        this.targetWidth = targetWidth;
    }

    public void setInvitations(List<MinimalClusterMember> invitations) {
        this.invitations = invitations;
    }

    /**
     * Only stores the list. The list view shows the change only after the caller notifies it that
     * the data set changed.
     */
    public void setPosts(List<ClusterPost> photos) {
        this.posts = photos;
    }

    /**
     * Holds the views of one post row and its current post id and like state. getView refreshes
     * these on every bind, so the listeners attached here once serve whichever post the row shows.
     */
    static class FeedRowHolder implements PostGestureListenerCallback {
        @BindView(R.id.avatar_image)
        ImageView itemHeaderAvatarImage;
        @BindView(R.id.avatar_initials)
        TextView itemHeaderAvatarInitials;
        @BindView(R.id.item_header_name)
        TextView itemHeaderName;
        @BindView(R.id.item_header_time)
        TextView itemHeaderTime;
        @BindView(R.id.photo_container)
        RelativeLayout photoContainer;
        @BindView(R.id.feed_photo)
        ImageView mainPhoto;
        @BindView(R.id.gif_image)
        GifImageView gifImage;
        @BindView(R.id.overlay_text)
        TextView overlayText;
        @BindView(R.id.favorite_star_large)
        ImageView favoriteStarLarge;
        @BindView(R.id.flagged_photo)
        ImageView flaggedPhoto;
        @BindView(R.id.like_action)
        ImageView likeAction;
        @BindView(R.id.comment_action)
        FrameLayout commentAction;
        @BindView(R.id.options_action)
        ImageView optionsAction;
        @BindView(R.id.people_faces_list)
        HorizontalListView peopleFacesList;
        @BindView(R.id.comments_container)
        FrameLayout commentsContainer;
        @BindView(R.id.first_comment)
        TextView firstComment;
        @BindView(R.id.second_comment)
        TextView secondComment;
        @BindView(R.id.third_comment)
        TextView thirdComment;
        @BindView(R.id.fourth_comment)
        TextView fourthComment;
        @BindView(R.id.fifth_comment)
        TextView fifthComment;
        @BindView(R.id.first_comment_container)
        View firstCommentContainer;
        @BindView(R.id.video_icon)
        View videoIcon;

        /**
         * Keeps the five comment views in slot order 0 to 4. getCommentTextView indexes into this
         * list.
         */
        private List<TextView> commentTextViews = new ArrayList<>();
        private String postId;

        private Resources resources;

        /**
         * Tracks the like state shown by the heart icon. A double tap or the like button reads it
         * to choose between like and unlike.
         */
        private boolean hasFavorited;

        /**
         * Must be given a row inflated from the feed row layout, because every bound view is
         * required. All listeners read postId when clicked, not when created.
         */
        public FeedRowHolder(View view) {
            ButterKnife.bind(this, view);

            commentTextViews.addAll(Arrays.asList(firstComment, secondComment, thirdComment, fourthComment, fifthComment));
            this.resources = view.getResources();
            Context context = view.getContext();

            View.OnClickListener headerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new PhotoFeedItemEvent(postId, PhotoFeedItemEvent.EventType.VIEW_UPLOADER));
                }
            };

            itemHeaderAvatarImage.setOnClickListener(headerClickListener);
            itemHeaderName.setOnClickListener(headerClickListener);

            optionsAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new PhotoFeedItemEvent(postId, PhotoFeedItemEvent.EventType.SHOW_OPTIONS));
                }
            });

            View.OnClickListener commentsClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new PhotoFeedItemEvent(postId, PhotoFeedItemEvent.EventType.SHOW_COMMENTS));
                }
            };

            commentsContainer.setOnClickListener(commentsClickListener);

            // Taps on any comment slot, including the "see all" link, open the comments the same
            // way as a tap on the container.
            for (View commentView : commentTextViews) {
                commentView.setOnClickListener(commentsClickListener);
            }

            commentAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new PhotoFeedItemEvent(postId, PhotoFeedItemEvent.EventType.POST_NEW_COMMENT));
                }
            });

            // The like button acts the same as a double tap on the photo, so it toggles the
            // current state.
            likeAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doDoubleTap();
                }
            });

            // One gesture detector per row is shared by the photo view and the GIF view. It turns
            // their touches into single-tap and double-tap callbacks on this holder.
            final GestureDetector gestureDetector = new GestureDetector(context, new PostGestureListener(this));

            View.OnTouchListener gestureListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            };

            mainPhoto.setOnTouchListener(gestureListener);
            gifImage.setOnTouchListener(gestureListener);

        }

        public void doSingleTap() {
            EventBus.getDefault().post(new PhotoFeedItemEvent(postId, PhotoFeedItemEvent.EventType.VIEW));
        }

        /**
         * Toggles the like. Each call flips hasFavorited through setHasFavorited and posts a LIKE
         * or UNLIKE event.
         */
        public void doDoubleTap() {
            if (hasFavorited) {
                doUnlikePhoto();
            } else {
                doLikePhoto();
            }
        }

        public void setPostId(String postId) {
            this.postId = postId;
        }

        /**
         * Updates the heart icon and the stored state together, so the icon always matches what
         * the next toggle reads.
         */
        public void setHasFavorited(boolean hasFavorited) {
            if (hasFavorited) {
                likeAction.setImageDrawable(resources.getDrawable(R.drawable.ic_stream_heart_active));
            } else {
                likeAction.setImageDrawable(resources.getDrawable(R.drawable.ic_stream_heart));
            }
            this.hasFavorited = hasFavorited;
        }

        /**
         * Returns null for any index of 5 or more.
         */
        public TextView getCommentTextView(int index) {
            return (index < commentTextViews.size()) ? commentTextViews.get(index) : null;
        }

        /**
         * Only slot 0 has a separate container view; every other index gets null.
         */
        public View getCommentTextViewContainer(int index) {
            return (index == 0) ? firstCommentContainer : null;
        }

        /**
         * Fades the large star in over 100 ms while it grows from 0.2 to 0.8 scale over 200 ms. A
         * 200 ms fade-out then starts at 400 ms, leaving the star invisible at 600 ms. The icon
         * and the LIKE event are updated right away, not after the animation.
         */
        private void doLikePhoto() {
            favoriteStarLarge.setVisibility(View.VISIBLE);
            favoriteStarLarge.setAlpha(0f);

            ObjectAnimator alphaIn = ObjectAnimator.ofFloat(favoriteStarLarge, "alpha", 0f, 1f);
            alphaIn.setDuration(100);

            ObjectAnimator growX = ObjectAnimator.ofFloat(favoriteStarLarge, "scaleX", 0.2f, 0.8f);
            growX.setDuration(200);

            ObjectAnimator growY = ObjectAnimator.ofFloat(favoriteStarLarge, "scaleY", 0.2f, 0.8f);
            growY.setDuration(200);

            ObjectAnimator alpha = ObjectAnimator.ofFloat(favoriteStarLarge, "alpha", 1f, 0f);
            alpha.setDuration(200);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setInterpolator(new DecelerateInterpolator());
            animatorSet.playTogether(alphaIn, growX, growY);
            animatorSet.play(alpha).after(400);
            animatorSet.start();

            setHasFavorited(true);
            EventBus.getDefault().post(new PhotoFeedItemEvent(postId, PhotoFeedItemEvent.EventType.LIKE));
        }

        /**
         * Switches the icon first, then shrinks the star from 0.8 to 0.2 over 200 ms. A 100 ms
         * fade-out starts at 100 ms, so the star is gone when the shrink ends.
         */
        private void doUnlikePhoto() {
            setHasFavorited(false);

            favoriteStarLarge.setVisibility(View.VISIBLE);
            favoriteStarLarge.setAlpha(1f);

            ObjectAnimator growX = ObjectAnimator.ofFloat(favoriteStarLarge, "scaleX", 0.8f, 0.2f);
            growX.setDuration(200);

            ObjectAnimator growY = ObjectAnimator.ofFloat(favoriteStarLarge, "scaleY", 0.8f, 0.2f);
            growY.setDuration(200);

            ObjectAnimator alpha = ObjectAnimator.ofFloat(favoriteStarLarge, "alpha", 1f, 0f);
            alpha.setDuration(100);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setInterpolator(new AccelerateInterpolator());
            animatorSet.playTogether(growX, growY);
            animatorSet.play(alpha).after(100);
            animatorSet.start();

            EventBus.getDefault().post(new PhotoFeedItemEvent(postId, PhotoFeedItemEvent.EventType.UNLIKE));
        }

        private static class PostGestureListener extends GestureDetector.SimpleOnGestureListener {

            private PostGestureListenerCallback cb;

            public PostGestureListener(PostGestureListenerCallback cb) {
                this.cb = cb;
            }

            /**
             * Fires only once the detector has ruled out a double tap, so a double tap never also
             * opens the post.
             */
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                cb.doSingleTap();
                return super.onSingleTapConfirmed(e);
            }

            /**
             * Returning true on the down event lets the detector keep getting the rest of the
             * gesture, which both tap callbacks need.
             */
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                cb.doDoubleTap();
                return true;
            }
        }

    }

    /**
     * Lets the gesture listener call back into the holder for single and double taps.
     */
    private interface PostGestureListenerCallback {
        void doSingleTap();

        void doDoubleTap();
    }

    /**
     * A null comment hides the slot view and any container. Otherwise it shows the author's short
     * name in bold, then the body, both HTML-escaped, with each newline in the body turned into a
     * line break. LinkMovementMethod makes any links in the text clickable.
     */
    private void renderComment(TextView commentView, View commentContainer, Comment comment) {
        ViewUtils.setVisibility(commentView, comment != null);
        ViewUtils.setVisibility(commentContainer, comment != null);

        if (comment != null) {
            Names names = comment.getAuthor().getNames();
            String commentString = StringUtils.escapeHtml(comment.getBody()).replace("\n", "<br>");
            String commentHtml = String.format("<b>%1$s</b> %2$s", StringUtils.escapeHtml(names.getShortName()), commentString);
            commentView.setTextColor(GREY_COLOR);
            commentView.setText(Html.fromHtml(commentHtml));
            commentView.setVisibility(View.VISIBLE);
            commentView.setMovementMethod(LinkMovementMethod.getInstance());

            if (commentContainer != null) {
                commentContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Carries the post id and the kind of action taken. FeedRowHolder posts it on the default
     * EventBus for whatever handles feed actions.
     */
    public static class PhotoFeedItemEvent {
        public enum EventType {
            LIKE, UNLIKE, SHOW_COMMENTS, POST_NEW_COMMENT, SHOW_OPTIONS, VIEW, VIEW_UPLOADER;
        }

        private String postId;
        private EventType type;

        public PhotoFeedItemEvent(String postId, EventType type) {
            this.postId = postId;
            this.type = type;
        }

        public String getPostId() {
            return postId;
        }

        public EventType getType() {
            return type;
        }
    }

}
