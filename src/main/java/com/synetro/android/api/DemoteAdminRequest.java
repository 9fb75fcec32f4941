/*
 * Builds a request to "clusters/<clusterId>/members/demote" and adds the target user's id under
 * "user_id" to the post data the superclass supplies.
 */
package com.synetro.android.api;

import java.util.Map;

public class DemoteAdminRequest extends ApiRequest{
    private String userId;

    public DemoteAdminRequest(String clusterId, String userId) {
        // The endpoint comes from a static helper because the super call must run before any
        // instance code.
        super(DemoteAdminRequest.constructEndpoint(clusterId));
        this.userId = userId;
    }

    private static String constructEndpoint(String clusterId) {
        return "clusters/" +clusterId+ "/members/demote";
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("user_id", userId);

        return postData;
    }
}
