package com.synetro.android.api;

import com.synetro.android.responses.ClusterDetailResponse;

import java.util.Map;

/**
 * Makes a photo the cluster's banner; the reply carries the updated cluster.
 * Endpoint "clusters/{clusterId}/banner", field photo_id.
 */
public class SetClusterBannerRequest extends ApiRequest {
    private String photoId;

    public SetClusterBannerRequest(String clusterId, String photoId) {
        super(SetClusterBannerRequest.constructEndpoint(clusterId), ClusterDetailResponse.class);
        this.photoId = photoId;
    }

    private static String constructEndpoint(String clusterId) {
        return "clusters/" + clusterId + "/banner";
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("photo_id", photoId);

        return postData;
    }
}
