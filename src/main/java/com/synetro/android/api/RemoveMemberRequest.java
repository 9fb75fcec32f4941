package com.synetro.android.api;

import java.util.Map;

/**
 * Removes a member by user id, or an invitation by its id.
 * Endpoint "clusters/{clusterId}/members/remove", fields user_id, invitation_id.
 */
public class RemoveMemberRequest extends ApiRequest {
    private String userId;
    private String invitationId;

    public RemoveMemberRequest(String clusterId, String userId, String invitationId) {
        super(RemoveMemberRequest.constructEndpoint(clusterId));
        this.userId = userId;
        this.invitationId = invitationId;
    }

    private static String constructEndpoint(String clusterId) {
        return "clusters/" + clusterId + "/members/remove";
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("user_id", userId);
        postData.put("invitation_id", invitationId);

        return postData;
    }
}
