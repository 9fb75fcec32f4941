/*
 * Looks up five views under a root view by id and stores them in fields of a TrimVideoActivity. On
 * unbind it nulls those fields and drops its own reference to the activity. It must be constructed
 * after the activity's layout is set, because each lookup throws if its view is absent.
 */
package com.synetro.android.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synetro.android.R;

public class TrimVideoActivity_ViewBinding implements Unbinder {
  private TrimVideoActivity target;

  @UiThread
  public TrimVideoActivity_ViewBinding(TrimVideoActivity target) {
    // The window's decor view is the search root, so any view in the activity's content can be
    // found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TrimVideoActivity_ViewBinding(TrimVideoActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.videoLengthMessage = Utils.findRequiredViewAsType(source, R.id.video_length_message, "field 'videoLengthMessage'", TextView.class);
    target.rootView = Utils.findRequiredViewAsType(source, R.id.trim_view_root, "field 'rootView'", ViewGroup.class);
    target.videoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'videoView'", VideoView.class);
    target.saveVideoButton = Utils.findRequiredViewAsType(source, R.id.save_video_button, "field 'saveVideoButton'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TrimVideoActivity target = this.target;
    // A second unbind call finds target already null and fails instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.videoLengthMessage = null;
    target.rootView = null;
    target.videoView = null;
    target.saveVideoButton = null;
  }
}
