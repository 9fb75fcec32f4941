/*
 * Mutable holder for one invitation code string; the constructor routes through the setter, so
 * both paths assign the same field.
 */
package com.synetro.android.events;

public class AcceptInvitationCodeEvent {

    private String invitationCode;

    public AcceptInvitationCodeEvent(String invitationCode) {
        setInvitationCode(invitationCode);
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }

}
