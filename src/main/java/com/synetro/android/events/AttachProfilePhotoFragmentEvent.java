/*
 * Mutable holder carrying either a ClusterMember or a ClusterUser, together with an
 * attachedDirectly flag. Each constructor fills only one of the two object fields and leaves the
 * other null, so a reader should check which getter returns a non-null value.
 */
package com.synetro.android.events;

import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterUser;

public class AttachProfilePhotoFragmentEvent {

    private ClusterMember clusterMember;

    private ClusterUser clusterUser;

    private boolean attachedDirectly;

    /**
     * Leaves clusterUser null.
     */
    public AttachProfilePhotoFragmentEvent(ClusterMember clusterMember, boolean attachedDirectly) {
        this.clusterMember = clusterMember;
        this.attachedDirectly = attachedDirectly;
    }

    /**
     * Leaves clusterMember null; a call that passes a literal null as the first argument matches
     * both constructors and needs a cast to compile.
     */
    public AttachProfilePhotoFragmentEvent(ClusterUser clusterUser, boolean attachedDirectly) {
        this.clusterUser = clusterUser;
        this.attachedDirectly = attachedDirectly;
    }

    public ClusterMember getClusterMember() {
        return clusterMember;
    }

    public void setClusterMember(ClusterMember clusterMember) {
        this.clusterMember = clusterMember;
    }

    public ClusterUser getClusterUser() {
        return clusterUser;
    }

    public void setClusterUser(ClusterUser clusterUser) {
        this.clusterUser = clusterUser;
    }

    public boolean isAttachedDirectly() {
        return attachedDirectly;
    }

    public void setAttachedDirectly(boolean attachedDirectly) {
        this.attachedDirectly = attachedDirectly;
    }
}
