/*
 * Mutable holder for a chosen SEND_INVITATIONS_ACTION and optional message text; the one-argument
 * constructor leaves the message null.
 */
package com.synetro.android.events;

public class SendInvitationsEvent {

    /**
     * These int constants share names with the enum constants but are separate values; the action
     * field here uses only the enum.
     */
    public static final int SEND_INVITATIONS = 1;
    public static final int INVITE_MORE_MEMBERS = 2;
    public static final int ADD_MORE_PHOTOS = 3;
    public static final int DISMISSED = 4;

    private SEND_INVITATIONS_ACTION action;

    private String invitationMessage;

    public SendInvitationsEvent(SEND_INVITATIONS_ACTION action) {
        this.action = action;
    }

    public SendInvitationsEvent(SEND_INVITATIONS_ACTION action, String invitationMessage) {
        this.action = action;
        this.invitationMessage = invitationMessage;
    }

    public SEND_INVITATIONS_ACTION getAction() {
        return action;
    }

    public void setAction(SEND_INVITATIONS_ACTION action) {
        this.action = action;
    }

    public String getInvitationMessage() {
        return invitationMessage;
    }

    public void setInvitationMessage(String invitationMessage) {
        this.invitationMessage = invitationMessage;
    }

    /**
     * Ordinals run 0 to 3 in declared order, so they do not equal the int constants above:
     * SEND_INVITATIONS has ordinal 0 but its int constant is 1.
     */
    public enum SEND_INVITATIONS_ACTION {
        SEND_INVITATIONS, INVITE_MORE_MEMBERS, ADD_MORE_PHOTOS, DISMISSED
    }

}
