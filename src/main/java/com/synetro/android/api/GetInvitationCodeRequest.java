/*
 * Fetches an invitation code by its id: the constructor builds the endpoint from that id and
 * parses the reply as InvitationCodeResponse.
 */
package com.synetro.android.api;

import com.synetro.android.responses.InvitationCodeResponse;

/**
 * An invitation code by its id, for sharing.
 * Endpoint "invitation_codes/id/{invitationCodeId}".
 */
public class GetInvitationCodeRequest extends ApiRequest {
    public GetInvitationCodeRequest(String invitationCodeId) {
        super(GetInvitationCodeRequest.constructEndpoint(invitationCodeId), InvitationCodeResponse.class);
    }

    /**
     * The "id/" segment separates lookup by id from lookup by code; id "9" gives
     * "invitation_codes/id/9".
     */
    private static String constructEndpoint(String invitationCodeId) {
        return "invitation_codes/id/" + invitationCodeId;
    }
}
