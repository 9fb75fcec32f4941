package com.synetro.android.api;

/**
 * Asks the cluster's members to let the user in.
 * Endpoint "clusters/{clusterId}/membership_requests".
 */
public class RequestClusterAccessRequest extends ApiRequest {
    public RequestClusterAccessRequest(String clusterId) {
        super(RequestClusterAccessRequest.constructEndpoint(clusterId));
    }

    private static String constructEndpoint(String clusterId) {
        return "clusters/" + clusterId + "/membership_requests";
    }
}
