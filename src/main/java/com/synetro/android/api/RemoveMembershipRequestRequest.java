/*
 * Turns down a join request: the constructor joins the cluster and request ids into the endpoint
 * and passes only that to ApiRequest.
 */
package com.synetro.android.api;

/**
 * Turns down a request to join the cluster.
 * Endpoint "clusters/{clusterId}/membership_requests/{requestId}/remove".
 */
public class RemoveMembershipRequestRequest extends ApiRequest {
    public RemoveMembershipRequestRequest(String clusterId, String requestId) {
        super(RemoveMembershipRequestRequest.constructEndpoint(clusterId, requestId));
    }

    /**
     * Cluster "c7" and request "r2" give "clusters/c7/membership_requests/r2/remove".
     */
    private static String constructEndpoint(String clusterId, String requestId) {
        return "clusters/" + clusterId + "/membership_requests/" + requestId + "/remove";
    }
}
