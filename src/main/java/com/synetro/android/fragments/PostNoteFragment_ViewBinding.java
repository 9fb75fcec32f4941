/*
 * Binds three views of a PostNoteFragment layout onto the fragment's fields: an overlay
 * RelativeLayout, a note container and an EditText. unbind nulls them again. No listeners are
 * attached, so unbind only clears fields, and it nulls the target first so a second call throws
 * IllegalStateException.
 */
package com.synetro.android.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synetro.android.R;

public class PostNoteFragment_ViewBinding implements Unbinder {
  private PostNoteFragment target;

  @UiThread
  public PostNoteFragment_ViewBinding(PostNoteFragment target, View source) {
    this.target = target;

    // If any of the three ids is missing, or is bound to a view of the wrong type, the constructor
    // throws.
    target.overlayContainer = Utils.findRequiredViewAsType(source, R.id.overlay_container, "field 'overlayContainer'", RelativeLayout.class);
    target.noteContainer = Utils.findRequiredView(source, R.id.note_container, "field 'noteContainer'");
    target.noteField = Utils.findRequiredViewAsType(source, R.id.note_field, "field 'noteField'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PostNoteFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.overlayContainer = null;
    target.noteContainer = null;
    target.noteField = null;
  }
}
