/*
 * Mutable holder for a single attachedDirectly flag, set by the constructor and readable or
 * replaceable afterward through its getter and setter.
 */
package com.synetro.android.events;

public class AttachChooseCoverPhotoFragmentEvent {

    private boolean attachedDirectly;

    public AttachChooseCoverPhotoFragmentEvent(boolean attachedDirectly) {
        this.attachedDirectly = attachedDirectly;
    }

    public boolean isAttachedDirectly() {
        return attachedDirectly;
    }

    public void setAttachedDirectly(boolean attachedDirectly) {
        this.attachedDirectly = attachedDirectly;
    }

}
