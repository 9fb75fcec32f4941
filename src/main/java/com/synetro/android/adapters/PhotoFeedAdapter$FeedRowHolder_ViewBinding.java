/*
 * Binds the view fields of a photo feed row holder to the views found under a row layout, and
 * clears those fields again. The constructor stores the holder and fills each field from the
 * layout by resource id. unbind then nulls the same fields and drops the holder. Each binding can
 * be unbound once, since a second unbind throws.
 */
package com.synetro.android.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synetro.android.R;
import com.synetro.android.views.HorizontalListView;

import pl.droidsonroids.gif.GifImageView;

/**
 * Implements ButterKnife's Unbinder, so a caller can release the references the constructor set on
 * the holder.
 */
public class PhotoFeedAdapter$FeedRowHolder_ViewBinding implements Unbinder {
  /**
   * Holds the holder being filled. It becomes null after unbind, and unbind uses that null to
   * detect a repeat call.
   */
  private PhotoFeedAdapter.FeedRowHolder target;

  /**
   * Must run on the UI thread. Every lookup is required, so a layout that lacks any of these ids,
   * or has one with an incompatible view class, fails here with a message that names the field.
   */
  @UiThread
  public PhotoFeedAdapter$FeedRowHolder_ViewBinding(PhotoFeedAdapter.FeedRowHolder target,
      View source) {
    this.target = target;

    // Each lookup searches the source view's hierarchy for the id and casts the view to the
    // field's declared type, such as ImageView or TextView.
    target.itemHeaderAvatarImage = Utils.findRequiredViewAsType(source, R.id.avatar_image, "field 'itemHeaderAvatarImage'", ImageView.class);
    target.itemHeaderAvatarInitials = Utils.findRequiredViewAsType(source, R.id.avatar_initials, "field 'itemHeaderAvatarInitials'", TextView.class);
    target.itemHeaderName = Utils.findRequiredViewAsType(source, R.id.item_header_name, "field 'itemHeaderName'", TextView.class);
    target.itemHeaderTime = Utils.findRequiredViewAsType(source, R.id.item_header_time, "field 'itemHeaderTime'", TextView.class);
    target.photoContainer = Utils.findRequiredViewAsType(source, R.id.photo_container, "field 'photoContainer'", RelativeLayout.class);
    target.mainPhoto = Utils.findRequiredViewAsType(source, R.id.feed_photo, "field 'mainPhoto'", ImageView.class);
    target.gifImage = Utils.findRequiredViewAsType(source, R.id.gif_image, "field 'gifImage'", GifImageView.class);
    target.overlayText = Utils.findRequiredViewAsType(source, R.id.overlay_text, "field 'overlayText'", TextView.class);
    target.favoriteStarLarge = Utils.findRequiredViewAsType(source, R.id.favorite_star_large, "field 'favoriteStarLarge'", ImageView.class);
    target.flaggedPhoto = Utils.findRequiredViewAsType(source, R.id.flagged_photo, "field 'flaggedPhoto'", ImageView.class);
    target.likeAction = Utils.findRequiredViewAsType(source, R.id.like_action, "field 'likeAction'", ImageView.class);
    target.commentAction = Utils.findRequiredViewAsType(source, R.id.comment_action, "field 'commentAction'", FrameLayout.class);
    target.optionsAction = Utils.findRequiredViewAsType(source, R.id.options_action, "field 'optionsAction'", ImageView.class);
    target.peopleFacesList = Utils.findRequiredViewAsType(source, R.id.people_faces_list, "field 'peopleFacesList'", HorizontalListView.class);
    target.commentsContainer = Utils.findRequiredViewAsType(source, R.id.comments_container, "field 'commentsContainer'", FrameLayout.class);
    target.firstComment = Utils.findRequiredViewAsType(source, R.id.first_comment, "field 'firstComment'", TextView.class);
    target.secondComment = Utils.findRequiredViewAsType(source, R.id.second_comment, "field 'secondComment'", TextView.class);
    target.thirdComment = Utils.findRequiredViewAsType(source, R.id.third_comment, "field 'thirdComment'", TextView.class);
    target.fourthComment = Utils.findRequiredViewAsType(source, R.id.fourth_comment, "field 'fourthComment'", TextView.class);
    target.fifthComment = Utils.findRequiredViewAsType(source, R.id.fifth_comment, "field 'fifthComment'", TextView.class);
    // These two fields are declared as plain View, so the untyped lookup is used and no cast is
    // needed.
    target.firstCommentContainer = Utils.findRequiredView(source, R.id.first_comment_container, "field 'firstCommentContainer'");
    target.videoIcon = Utils.findRequiredView(source, R.id.video_icon, "field 'videoIcon'");
  }

  @Override
  @CallSuper
  public void unbind() {
    PhotoFeedAdapter.FeedRowHolder target = this.target;
    // The holder reference is null only after an earlier unbind, so a double unbind is reported
    // instead of being ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The holder is read into a local and the field is cleared before the views are nulled, so the
    // binding no longer points at the holder.
    this.target = null;

    // Each field is nulled so the holder no longer keeps the row's views alive.
    target.itemHeaderAvatarImage = null;
    target.itemHeaderAvatarInitials = null;
    target.itemHeaderName = null;
    target.itemHeaderTime = null;
    target.photoContainer = null;
    target.mainPhoto = null;
    target.gifImage = null;
    target.overlayText = null;
    target.favoriteStarLarge = null;
    target.flaggedPhoto = null;
    target.likeAction = null;
    target.commentAction = null;
    target.optionsAction = null;
    target.peopleFacesList = null;
    target.commentsContainer = null;
    target.firstComment = null;
    target.secondComment = null;
    target.thirdComment = null;
    target.fourthComment = null;
    target.fifthComment = null;
    target.firstCommentContainer = null;
    target.videoIcon = null;
  }
}
