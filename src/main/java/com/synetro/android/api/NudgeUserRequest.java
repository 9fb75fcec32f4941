/*
 * Sends a reminder for one invitation: the endpoint comes from the cluster id, and the invitation
 * id goes out as invitation_id in the post data.
 */
package com.synetro.android.api;

import java.util.Map;

/**
 * Reminds an invited person of the invitation.
 * Endpoint "clusters/{clusterId}/members/nudge", field invitation_id.
 */
public class NudgeUserRequest extends ApiRequest {
    private String invitationId;

    public NudgeUserRequest(String clusterId, String invitationId) {
        super(NudgeUserRequest.constructEndpoint(clusterId));
        this.invitationId = invitationId;
    }

    /**
     * Static, since it runs inside the super() call; cluster "c7" gives
     * "clusters/c7/members/nudge".
     */
    private static String constructEndpoint(String clusterId) {
        return "clusters/" + clusterId + "/members/nudge";
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("invitation_id", invitationId);

        return postData;
    }
}
