/*
 * Finds the avatar image, status icon and initials text inside one avatar row and stores them in a
 * PeopleFacesAdapter.PeopleFacesRowHolder. Unbind nulls those three fields and the target
 * reference. The holder's constructor triggers this binding before it sets the holder's position
 * to -1.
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

public class PeopleFacesAdapter$PeopleFacesRowHolder_ViewBinding implements Unbinder {
  private PeopleFacesAdapter.PeopleFacesRowHolder target;

  @UiThread
  public PeopleFacesAdapter$PeopleFacesRowHolder_ViewBinding(
      PeopleFacesAdapter.PeopleFacesRowHolder target, View source) {
    this.target = target;

    // Both image fields must be ImageView and the initials field a TextView, or the lookup throws.
    target.avatarImage = Utils.findRequiredViewAsType(source, R.id.avatar_image, "field 'avatarImage'", ImageView.class);
    target.avatarStatus = Utils.findRequiredViewAsType(source, R.id.avatar_status, "field 'avatarStatus'", ImageView.class);
    target.avatarInitials = Utils.findRequiredViewAsType(source, R.id.avatar_initials, "field 'avatarInitials'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PeopleFacesAdapter.PeopleFacesRowHolder target = this.target;
    // A second unbind throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatarImage = null;
    target.avatarStatus = null;
    target.avatarInitials = null;
  }
}
