/*
 * Copies two resource values into fields of a ClustersActivity: the action bar height in pixels
 * and the navigation animation duration. No views are looked up, so unbind has nothing to clear.
 */
package com.synetro.android.activities;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;

import com.synetro.android.R;

public class ClustersActivity_ViewBinding implements Unbinder {
  @UiThread
  public ClustersActivity_ViewBinding(ClustersActivity target) {
    // The activity itself serves as the Context whose resources are read.
    this(target, (Context) target);
  }

  @Deprecated
  @UiThread
  public ClustersActivity_ViewBinding(ClustersActivity target, View source) {
    this(target, source.getContext());
  }

  @UiThread
  public ClustersActivity_ViewBinding(ClustersActivity target, Context context) {
    Resources res = context.getResources();
    target.actionBarHeight = res.getDimensionPixelSize(R.dimen.action_bar_height);
    target.navigationAnimationDuration = res.getInteger(R.integer.navigation_animation_duration);
  }

  @Override
  @CallSuper
  public void unbind() {
  }
}
