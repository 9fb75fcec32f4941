package com.synetro.android.api;

import com.synetro.android.responses.ClusterInvitationCodeResponse;

/**
 * Looks up an invitation code: the cluster it opens and who invited. Unknown codes answer 404.
 * Endpoint "invitation_codes/{invitationCode}".
 */
public class GetClusterInvitationCodeRequest extends ApiRequest {
    public GetClusterInvitationCodeRequest(String invitationCode) {
        super(GetClusterInvitationCodeRequest.constructEndpoint(invitationCode), ClusterInvitationCodeResponse.class);
    }

    private static String constructEndpoint(String invitationCode) {
        return "invitation_codes/" + invitationCode;
    }
}
