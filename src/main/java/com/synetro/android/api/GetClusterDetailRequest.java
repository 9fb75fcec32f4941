package com.synetro.android.api;

import com.synetro.android.responses.ClusterDetailResponse;

/**
 * One cluster with its members, membership requests, users and permission settings.
 * Endpoint "clusters/{clusterId}".
 */
public class GetClusterDetailRequest extends ApiRequest {
    public GetClusterDetailRequest(String clusterId) {
        super(GetClusterDetailRequest.constructEndpoint(clusterId), ClusterDetailResponse.class);
    }

    private static String constructEndpoint(String clusterId) {
        return "clusters/" + clusterId;
    }
}
