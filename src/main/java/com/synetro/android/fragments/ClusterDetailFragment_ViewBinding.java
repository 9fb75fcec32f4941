/*
 * Wires the views of a ClusterDetailFragment layout into the fragment's fields and attaches its
 * click handlers, and unbind undoes that wiring. The constructor looks up each view in the source
 * view and assigns it to the target fragment. For the six clickable views it also keeps its own
 * reference, so the listener can be removed later. It also reads a pixel dimension and an integer
 * resource into the target. The target reference is set once by the constructor and cleared by the
 * first unbind, so a second unbind throws.
 */
package com.synetro.android.fragments;

import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synetro.android.R;

public class ClusterDetailFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled at the start of unbind; a null value means the bindings are
   * already cleared, and that is what makes a repeated unbind fail.
   */
  private ClusterDetailFragment target;

  /**
   * The six View fields hold the views that got click listeners, so unbind can detach them; the
   * first, second and third tabs and the photo book button are kept only here and never assigned
   * to the fragment.
   */
  private View fourthTabView;

  private View postContentButtonView;

  private View firstTabView;

  private View secondTabView;

  private View thirdTabView;

  private View makePhotoBookButtonView;

  @UiThread
  public ClusterDetailFragment_ViewBinding(final ClusterDetailFragment target, View source) {
    this.target = target;

    View view;
    target.clusterBannerContainer = Utils.findRequiredView(source, R.id.cluster_banner_container, "field 'clusterBannerContainer'");
    target.emptyClusterDetailContainer = Utils.findRequiredView(source, R.id.empty_cluster_detail_container, "field 'emptyClusterDetailContainer'");
    target.photoLayoutContainer = Utils.findRequiredView(source, R.id.photo_layout_container, "field 'photoLayoutContainer'");
    target.navigationBar = Utils.findRequiredView(source, R.id.navigation_bar, "field 'navigationBar'");
    target.shareWithContainer = Utils.findRequiredViewAsType(source, R.id.share_with_container, "field 'shareWithContainer'", LinearLayout.class);
    target.bannerImage = Utils.findRequiredViewAsType(source, R.id.banner_image, "field 'bannerImage'", ImageView.class);
    target.clusterName = Utils.findRequiredViewAsType(source, R.id.cluster_name, "field 'clusterName'", TextView.class);
    target.clusterInfo = Utils.findRequiredViewAsType(source, R.id.cluster_info, "field 'clusterInfo'", TextView.class);
    target.uploadPhotosText = Utils.findRequiredView(source, R.id.upload_photos_text, "field 'uploadPhotosText'");
    // Unlike the other lookups this one is optional: findViewById returns null when the layout has
    // no down_arrow view, so the fragment's field may be null.
    target.downArrow = source.findViewById(R.id.down_arrow);
    // The fourth tab is both a field and a click target, so one lookup serves both and its
    // description names each use.
    view = Utils.findRequiredView(source, R.id.fourth_tab, "field 'fourthTab' and method 'onTabClicked'");
    target.fourthTab = view;
    fourthTabView = view;
    // DebouncingOnClickListener drops a click that arrives while an earlier click is still being
    // handled, so a quick double tap reaches the fragment once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // Passes the clicked view, so one handler can serve all four tabs.
        target.onTabClicked(clicked);
      }
    });
    target.firstTabIcon = Utils.findRequiredViewAsType(source, R.id.first_tab_icon, "field 'firstTabIcon'", ImageView.class);
    target.secondTabIcon = Utils.findRequiredViewAsType(source, R.id.second_tab_icon, "field 'secondTabIcon'", ImageView.class);
    target.thirdTabIcon = Utils.findRequiredViewAsType(source, R.id.third_tab_icon, "field 'thirdTabIcon'", ImageView.class);
    target.fourthTabIcon = Utils.findRequiredViewAsType(source, R.id.fourth_tab_icon, "field 'fourthTabIcon'", ImageView.class);
    target.firstTabSelector = Utils.findRequiredView(source, R.id.first_tab_selector, "field 'firstTabSelector'");
    target.secondTabSelector = Utils.findRequiredView(source, R.id.second_tab_selector, "field 'secondTabSelector'");
    target.thirdTabSelector = Utils.findRequiredView(source, R.id.third_tab_selector, "field 'thirdTabSelector'");
    target.fourthTabSelector = Utils.findRequiredView(source, R.id.fourth_tab_selector, "field 'fourthTabSelector'");
    target.uploadProgressBar = Utils.findRequiredViewAsType(source, R.id.upload_progress_bar, "field 'uploadProgressBar'", ProgressBar.class);
    target.uploadProgressBarContainer = Utils.findRequiredView(source, R.id.upload_progress_bar_container, "field 'uploadProgressBarContainer'");
    target.uploadProgressBarText = Utils.findRequiredViewAsType(source, R.id.upload_progress_bar_text, "field 'uploadProgressBarText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.post_content_button, "field 'postContentButton' and method 'onPostContent'");
    target.postContentButton = view;
    postContentButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onPostContent();
      }
    });
    target.clusterDetailsContainer = Utils.findRequiredViewAsType(source, R.id.cluster_detail_container, "field 'clusterDetailsContainer'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.first_tab, "method 'onTabClicked'");
    firstTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onTabClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.second_tab, "method 'onTabClicked'");
    secondTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onTabClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.third_tab, "method 'onTabClicked'");
    thirdTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onTabClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.make_photo_book_button, "method 'onMakePhotoBookButtonClick'");
    makePhotoBookButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onMakePhotoBookButtonClick();
      }
    });

    // Resources come from the source view's context; unbind leaves these two values untouched.
    Resources res = source.getContext().getResources();
    target.navigationBarHeight = res.getDimensionPixelSize(R.dimen.navigation_bar_height);
    target.navigationAnimationDuration = res.getInteger(R.integer.navigation_animation_duration);
  }

  /**
   * Clears every view field on the target, including the optional downArrow, then detaches the six
   * click listeners and drops the references kept here.
   */
  @Override
  @CallSuper
  public void unbind() {
    ClusterDetailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a second call fails at the check above instead of touching the
    // fragment again.
    this.target = null;

    target.clusterBannerContainer = null;
    target.emptyClusterDetailContainer = null;
    target.photoLayoutContainer = null;
    target.navigationBar = null;
    target.shareWithContainer = null;
    target.bannerImage = null;
    target.clusterName = null;
    target.clusterInfo = null;
    target.uploadPhotosText = null;
    target.downArrow = null;
    target.fourthTab = null;
    target.firstTabIcon = null;
    target.secondTabIcon = null;
    target.thirdTabIcon = null;
    target.fourthTabIcon = null;
    target.firstTabSelector = null;
    target.secondTabSelector = null;
    target.thirdTabSelector = null;
    target.fourthTabSelector = null;
    target.uploadProgressBar = null;
    target.uploadProgressBarContainer = null;
    target.uploadProgressBarText = null;
    target.postContentButton = null;
    target.clusterDetailsContainer = null;

    // Each listener is set to null before its reference is dropped, because the anonymous
    // listeners capture the target fragment and would keep it reachable from the views.
    fourthTabView.setOnClickListener(null);
    fourthTabView = null;
    postContentButtonView.setOnClickListener(null);
    postContentButtonView = null;
    firstTabView.setOnClickListener(null);
    firstTabView = null;
    secondTabView.setOnClickListener(null);
    secondTabView = null;
    thirdTabView.setOnClickListener(null);
    thirdTabView = null;
    makePhotoBookButtonView.setOnClickListener(null);
    makePhotoBookButtonView = null;
  }
}
