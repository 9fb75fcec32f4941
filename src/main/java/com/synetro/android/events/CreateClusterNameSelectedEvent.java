package com.synetro.android.events;

/**
 * Carries the name typed for the space being created.
 */
public class CreateClusterNameSelectedEvent {

    private String clusterName;

    public CreateClusterNameSelectedEvent(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getClusterName() {
        return clusterName;
    }

}
