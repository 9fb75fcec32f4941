package com.synetro.android.api;

import java.util.Map;

/**
 * Sends the invitations queued as pending in the cluster, with a message.
 * Endpoint "clusters/{clusterId}/members/send_pending", field message.
 */
public class AddPendingMembersRequest extends ApiRequest {
    private String message;

    public AddPendingMembersRequest(String clusterId, String message) {
        super(AddPendingMembersRequest.constructEndpoint(clusterId));
        this.message = message;
    }

    private static String constructEndpoint(String clusterId) {
        return "clusters/" + clusterId + "/members/send_pending";
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("message", message);

        return postData;
    }
}
