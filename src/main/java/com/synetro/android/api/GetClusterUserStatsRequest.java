/*
 * Fetches one member's stats in a cluster, building the endpoint from both ids and parsing the
 * reply as ClusterUserStatsResponse.
 */
package com.synetro.android.api;

import com.synetro.android.responses.ClusterUserStatsResponse;

/**
 * A member's statistics in the cluster.
 * Endpoint "clusters/{clusterId}/members/{userId}/stats".
 */
public class GetClusterUserStatsRequest extends ApiRequest {
    public GetClusterUserStatsRequest(String clusterId, String userId) {
        super(GetClusterUserStatsRequest.constructEndpoint(clusterId, userId), ClusterUserStatsResponse.class);
    }

    /**
     * Cluster "c7" and user "u3" give "clusters/c7/members/u3/stats".
     */
    private static String constructEndpoint(String clusterId, String userId) {
        return "clusters/" + clusterId + "/members/" + userId + "/stats";
    }
}
