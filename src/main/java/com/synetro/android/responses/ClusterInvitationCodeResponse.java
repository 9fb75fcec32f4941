package com.synetro.android.responses;

import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterUser;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The cluster an invitation code leads to, and the user who invited (key "inviterUser").
 */
public class ClusterInvitationCodeResponse {

    @JsonProperty("cluster")
    Cluster cluster;

    @JsonProperty("inviterUser")
    ClusterUser clusterUser;

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public ClusterUser getClusterUser() {
        return clusterUser;
    }

    public void setClusterUser(ClusterUser clusterUser) {
        this.clusterUser = clusterUser;
    }
}
