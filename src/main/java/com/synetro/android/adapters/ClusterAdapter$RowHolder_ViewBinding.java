/*
 * Fills the eight view fields of a ClusterAdapter.RowHolder from one inflated cluster row and
 * clears them again on unbind. RowHolder's constructor triggers this binding through
 * ButterKnife.bind. ClusterAdapter stores each holder as its row's tag, so the views of each new
 * row are found once and recycled rows reuse the holder.
 */
package com.synetro.android.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synetro.android.R;

public class ClusterAdapter$RowHolder_ViewBinding implements Unbinder {
  private ClusterAdapter.RowHolder target;

  @UiThread
  public ClusterAdapter$RowHolder_ViewBinding(ClusterAdapter.RowHolder target, View source) {
    this.target = target;

    // The overlay, invited marker and activity container are plain View fields because the adapter
    // only toggles their visibility. A missing id throws IllegalStateException naming the field
    // from the description string.
    target.radialGradientOverlay = Utils.findRequiredView(source, R.id.radial_gradient_overlay, "field 'radialGradientOverlay'");
    target.clusterBanner = Utils.findRequiredViewAsType(source, R.id.cluster_banner, "field 'clusterBanner'", ImageView.class);
    target.clusterName = Utils.findRequiredViewAsType(source, R.id.cluster_name, "field 'clusterName'", TextView.class);
    target.invitedView = Utils.findRequiredView(source, R.id.invited_view, "field 'invitedView'");
    target.activityContainer = Utils.findRequiredView(source, R.id.activity_container, "field 'activityContainer'");
    target.activityCount = Utils.findRequiredViewAsType(source, R.id.activity_count, "field 'activityCount'", TextView.class);
    target.activityDescription = Utils.findRequiredViewAsType(source, R.id.activity_description, "field 'activityDescription'", TextView.class);
    target.clusterInfo = Utils.findRequiredViewAsType(source, R.id.cluster_info, "field 'clusterInfo'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ClusterAdapter.RowHolder target = this.target;
    // Clearing target first makes a repeated unbind throw rather than null the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.radialGradientOverlay = null;
    target.clusterBanner = null;
    target.clusterName = null;
    target.invitedView = null;
    target.activityContainer = null;
    target.activityCount = null;
    target.activityDescription = null;
    target.clusterInfo = null;
  }
}
