/*
 * Mutable holder bundling a Cluster, a list of ClusterMember objects and a list of
 * permission-setting strings, all supplied at construction and replaceable through setters. Both
 * lists are stored by reference without copying, so a reader sees any later changes made through
 * the sender's references.
 */
package com.synetro.android.events;

import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;

import java.util.ArrayList;

public class ClusterSettingsUpdatedEvent {

    private Cluster cluster;

    private ArrayList<ClusterMember> clusterMembers;

    /**
     * Plain strings; nothing here checks their format or content, and a null list is stored
     * unchanged.
     */
    private ArrayList<String> clusterPermissionSettings;

    public ClusterSettingsUpdatedEvent(Cluster cluster, ArrayList<ClusterMember> clusterMembers,
                                       ArrayList<String> clusterPermissionSettings) {
        this.cluster = cluster;
        this.clusterMembers = clusterMembers;
        this.clusterPermissionSettings = clusterPermissionSettings;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public ArrayList<ClusterMember> getClusterMembers() {
        return clusterMembers;
    }

    public void setClusterMembers(ArrayList<ClusterMember> clusterMembers) {
        this.clusterMembers = clusterMembers;
    }

    public ArrayList<String> getClusterPermissionSettings() {
        return clusterPermissionSettings;
    }

    public void setClusterPermissionSettings(ArrayList<String> clusterPermissionSettings) {
        this.clusterPermissionSettings = clusterPermissionSettings;
    }

}
