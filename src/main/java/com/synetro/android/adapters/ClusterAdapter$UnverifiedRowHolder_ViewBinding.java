/*
 * Binds the three views of the unverified-cluster summary row into a
 * ClusterAdapter.UnverifiedRowHolder: banner image, count text and verification text. It nulls
 * them on unbind. ClusterAdapter builds one holder per inflated summary row and stores it as the
 * row's tag.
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

public class ClusterAdapter$UnverifiedRowHolder_ViewBinding implements Unbinder {
  private ClusterAdapter.UnverifiedRowHolder target;

  @UiThread
  public ClusterAdapter$UnverifiedRowHolder_ViewBinding(ClusterAdapter.UnverifiedRowHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view is not of the requested class, so the
    // summary layout must contain all three.
    target.unverifiedClusterBanner = Utils.findRequiredViewAsType(source, R.id.unverified_cluster_banner, "field 'unverifiedClusterBanner'", ImageView.class);
    target.unverifiedClusterCount = Utils.findRequiredViewAsType(source, R.id.unverified_cluster_count_field, "field 'unverifiedClusterCount'", TextView.class);
    target.verifyEmailDescription = Utils.findRequiredViewAsType(source, R.id.verify_email_description, "field 'verifyEmailDescription'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ClusterAdapter.UnverifiedRowHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.unverifiedClusterBanner = null;
    target.unverifiedClusterCount = null;
    target.verifyEmailDescription = null;
  }
}
