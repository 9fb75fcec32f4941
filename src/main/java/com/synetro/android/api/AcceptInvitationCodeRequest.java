package com.synetro.android.api;

/**
 * Joins the cluster of an invitation code (or invitation id).
 * Endpoint "invitation_codes/{invitationCode}/accept".
 */
public class AcceptInvitationCodeRequest extends ApiRequest {
    public AcceptInvitationCodeRequest(String invitationCode) {
        super(AcceptInvitationCodeRequest.constructEndpoint(invitationCode));
    }

    private static String constructEndpoint(String invitationCode) {
        return "invitation_codes/" + invitationCode + "/accept";
    }
}
