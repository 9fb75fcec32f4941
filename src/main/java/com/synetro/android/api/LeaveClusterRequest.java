/*
 * Leaves a cluster: the constructor builds the endpoint from the cluster id and keeps whether to
 * delete the user's photos, which getPostData sends as destroy.
 */
package com.synetro.android.api;

import java.util.Map;

/**
 * Leaves the cluster: "clusters/{clusterId}/leave" with destroy ("true" also deletes the user's
 * photos in it).
 */
public class LeaveClusterRequest extends ApiRequest {
    private boolean deleteMyPhotos;

    public LeaveClusterRequest(String clusterId, boolean deleteMyPhotos) {
        super(LeaveClusterRequest.constructEndpoint(clusterId));
        this.deleteMyPhotos = deleteMyPhotos;
    }

    private static String constructEndpoint(String clusterId) {
        return "clusters/" + clusterId + "/leave";
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        // The field is always sent: true goes out as "true", false as "false".
        postData.put("destroy", String.valueOf(deleteMyPhotos));

        return postData;
    }
}
