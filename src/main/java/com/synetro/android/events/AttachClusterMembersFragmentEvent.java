/*
 * Mutable holder for one attachedDirectly flag, set at construction and afterward read or
 * overwritten through the is-prefixed getter and the setter.
 */
package com.synetro.android.events;

public class AttachClusterMembersFragmentEvent {

    private boolean attachedDirectly;

    public AttachClusterMembersFragmentEvent(boolean attachedDirectly) {
        this.attachedDirectly = attachedDirectly;
    }

    public boolean isAttachedDirectly() {
        return attachedDirectly;
    }

    public void setAttachedDirectly(boolean attachedDirectly) {
        this.attachedDirectly = attachedDirectly;
    }

}
