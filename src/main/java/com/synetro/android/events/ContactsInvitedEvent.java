/*
 * Mutable holder for an invitation outcome: a list of Contact objects, message text and three
 * boolean flags. The three constructors fill different subsets and leave the rest at Java
 * defaults, null for references and false for booleans, so a reader cannot tell an unset flag from
 * one passed as false.
 */
package com.synetro.android.events;

import com.synetro.android.models.Contact;

import java.util.ArrayList;

public class ContactsInvitedEvent {

    private ArrayList<Contact> invitedContacts;

    private String invitationMessage;

    private boolean isCreatingCluster;

    private boolean arePendingMembers;

    private boolean choseToSkip;

    /**
     * Sets only the contact list; the message stays null and every flag stays false.
     */
    public ContactsInvitedEvent(ArrayList<Contact> invitedContacts) {
        this.invitedContacts = invitedContacts;
    }

    /**
     * No contacts or message: invitedContacts and invitationMessage stay null, and
     * arePendingMembers stays false.
     */
    public ContactsInvitedEvent(boolean isCreatingCluster, boolean choseToSkip) {
        this.isCreatingCluster = isCreatingCluster;
        this.choseToSkip = choseToSkip;
    }

    /**
     * Fills everything except choseToSkip, which stays false.
     */
    public ContactsInvitedEvent(ArrayList<Contact> invitedContacts, String invitationMessage,
                                boolean isCreatingCluster, boolean arePendingMembers) {
        this.invitedContacts = invitedContacts;
        this.invitationMessage = invitationMessage;
        this.isCreatingCluster = isCreatingCluster;
        this.arePendingMembers = arePendingMembers;
    }

    public ArrayList<Contact> getInvitedContacts() {
        return invitedContacts;
    }

    public void setInvitedContacts(ArrayList<Contact> invitedContacts) {
        this.invitedContacts = invitedContacts;
    }

    public String getInvitationMessage() {
        return invitationMessage;
    }

    public void setInvitationMessage(String invitationMessage) {
        this.invitationMessage = invitationMessage;
    }

    public boolean isCreatingCluster() {
        return isCreatingCluster;
    }

    public void setCreatingCluster(boolean creatingCluster) {
        isCreatingCluster = creatingCluster;
    }

    /**
     * The getter name keeps the field's are-prefix after is, giving isArePendingMembers.
     */
    public boolean isArePendingMembers() {
        return arePendingMembers;
    }

    public void setArePendingMembers(boolean arePendingMembers) {
        this.arePendingMembers = arePendingMembers;
    }

    public boolean isChoseToSkip() {
        return choseToSkip;
    }

    public void setChoseToSkip(boolean choseToSkip) {
        this.choseToSkip = choseToSkip;
    }

}
