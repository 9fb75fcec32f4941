/*
 * Holds an InvitationCode bound from the JSON key code. The accessors use the name invitationCode,
 * and the value stays null without that key.
 */
package com.synetro.android.responses;

import com.synetro.android.models.InvitationCode;

import org.codehaus.jackson.annotate.JsonProperty;

public class InvitationCodeResponse {


    @JsonProperty("code")
    InvitationCode invitationCode;


    public InvitationCode getInvitationCode() {
        return invitationCode;
    }

    public void setInvitationCode(InvitationCode invitationCode) {
        this.invitationCode = invitationCode;
    }

}
