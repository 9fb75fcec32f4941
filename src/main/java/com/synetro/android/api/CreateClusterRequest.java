package com.synetro.android.api;

import com.synetro.android.responses.CreateClusterResponse;

import java.util.Map;

/**
 * Creates a cluster with the given name.
 * Endpoint "clusters", field name.
 */
public class CreateClusterRequest extends ApiRequest {
    private String name;

    public CreateClusterRequest(String name) {
        super("clusters", CreateClusterResponse.class);
        this.name = name;
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("name", name);

        return postData;
    }
}
