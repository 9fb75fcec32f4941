package com.synetro.android.api;

import com.synetro.android.responses.ClusterFeedResponse;

/**
 * The cluster's activity feed (HTML) with the photos and users it links to.
 * Endpoint "clusters/{clusterId}/feed".
 */
public class GetClusterFeedRequest extends ApiRequest {
    public GetClusterFeedRequest(String clusterId) {
        super(GetClusterFeedRequest.constructEndpoint(clusterId), ClusterFeedResponse.class);
    }

    private static String constructEndpoint(String clusterId) {
        return "clusters/" + clusterId + "/feed";
    }
}
