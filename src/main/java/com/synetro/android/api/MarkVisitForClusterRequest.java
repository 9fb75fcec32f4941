package com.synetro.android.api;

/**
 * Records that the user opened the cluster.
 * Endpoint "clusters/{clusterId}/visit".
 */
public class MarkVisitForClusterRequest extends ApiRequest {
    public MarkVisitForClusterRequest(String clusterId) {
        super(MarkVisitForClusterRequest.constructEndpoint(clusterId));
    }

    private static String constructEndpoint(String clusterId) {
        return "clusters/" + clusterId + "/visit";
    }
}
