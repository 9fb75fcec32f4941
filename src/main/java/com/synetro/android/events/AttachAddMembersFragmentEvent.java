/*
 * Mutable holder pairing a list of ClusterMember objects with an attachedDirectly flag; the
 * constructor stores both as given and the getters return the same references.
 */
package com.synetro.android.events;

import com.synetro.android.models.ClusterMember;

import java.util.ArrayList;

public class AttachAddMembersFragmentEvent {

    /**
     * Stored by reference without copying, so changes made to the list through any holder's
     * reference show up here too.
     */
    private ArrayList<ClusterMember> clusterMembers;

    private boolean attachedDirectly;

    public AttachAddMembersFragmentEvent(ArrayList<ClusterMember> clusterMembers, boolean attachedDirectly) {
        this.clusterMembers = clusterMembers;
        this.attachedDirectly = attachedDirectly;
    }

    public ArrayList<ClusterMember> getClusterMembers() {
        return clusterMembers;
    }

    public void setClusterMembers(ArrayList<ClusterMember> clusterMembers) {
        this.clusterMembers = clusterMembers;
    }

    public boolean isAttachedDirectly() {
        return attachedDirectly;
    }

    public void setAttachedDirectly(boolean attachedDirectly) {
        this.attachedDirectly = attachedDirectly;
    }

}
