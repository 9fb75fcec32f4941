package com.synetro.android.api;

import com.google.android.gms.maps.model.LatLng;
import com.synetro.android.responses.AddPhotoResponse;

import java.util.Map;

/**
 * Posts a place (a post of kind "l"): "clusters/{clusterId}/locations" with name, latitude,
 * longitude and accuracy (metres) when known. The reply holds the new post.
 */
public class PostLocationRequest extends ApiRequest {
    private String name;
    private LatLng latLng;
    private Float accuracy;

    public PostLocationRequest(String clusterId, String name, LatLng latLng, Float accuracy) {
        super(PostLocationRequest.constructEndpoint(clusterId), AddPhotoResponse.class);
        this.name = name;
        this.latLng = latLng;
        this.accuracy = accuracy;
    }

    private static String constructEndpoint(String clusterId) {
        return "clusters/" + clusterId + "/locations";
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("name", name);
        postData.put("latitude", String.valueOf(latLng.latitude));
        postData.put("longitude", String.valueOf(latLng.longitude));
        if (accuracy != null) {
            postData.put("accuracy", String.valueOf(accuracy));
        }

        return postData;
    }
}
