/*
 * Archives a cluster: the constructor builds the endpoint from the cluster id and passes only that
 * to ApiRequest.
 */
package com.synetro.android.api;

/**
 * Archives the cluster.
 * Endpoint "clusters/{clusterId}/archive".
 */
public class ArchiveClusterRequest extends ApiRequest {
    public ArchiveClusterRequest(String clusterId) {
        super(ArchiveClusterRequest.constructEndpoint(clusterId));
    }

    /**
     * Static, since it runs inside the super() call; id "c7" gives "clusters/c7/archive".
     */
    private static String constructEndpoint(String clusterId) {
        return "clusters/" + clusterId + "/archive";
    }
}
