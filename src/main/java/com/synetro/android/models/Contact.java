/*
 * Describes a person the user can pick, for example to invite. Each contact has a source type and,
 * depending on the source, a name, phone number, email address, cluster user id, or Facebook id
 * and picture. getDisplayName picks the first available of name, email and formatted phone number.
 * compareTo sorts contacts alphabetically by name, ignoring case. Contacts are Serializable, so
 * lists of them can be passed whole between components.
 */
package com.synetro.android.models;

import com.synetro.android.utils.Utils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.Serializable;

public class Contact implements Comparable<Contact>, Serializable {

    private static final long serialVersionUID = 4595819089844323999L;

    public static final String HEADER = "contacts_header_type";

    public static enum ContactType {
        RECENT,
        DEVICE,
        FACEBOOK,
        FRIEND
    }

    /**
     * Any of these may be null; which ones are filled depends on the constructor used and the
     * contact's source.
     */
    private String name, phoneNumber, emailAddress, clusterUserId, facebookId, fbPictureUrl, photoUri;
    private ContactType contactType;
    private boolean installed;

    public Contact() {
    }

    /**
     * Sets only the name and type; every other field stays null or false.
     */
    public Contact(String name, ContactType type) {
        this.setName(name);
        this.setContactType(type);
    }

    /**
     * Always marks the contact as FACEBOOK, whatever the other values are.
     */
    public Contact(String name, String facebookId, boolean installed, String fbPictureUrl) {
        this.setName(name);
        this.setFacebookId(facebookId);
        this.setInstalled(installed);
        this.setFbPictureUrl(fbPictureUrl);
        this.setContactType(ContactType.FACEBOOK);
    }

    public Contact(String name, String phoneNumber, String emailAddress, String clusterUserId, ContactType type) {
        this.setName(name);
        this.setPhoneNumber(phoneNumber);
        this.setClusterUserId(clusterUserId);
        this.setEmailAddress(emailAddress);
        this.setContactType(type);
    }

    /**
     * Example: a contact with no name and no email but the phone "5551234567" shows the number in
     * national format when Utils.validatePhoneNumber accepts it, and otherwise the partial
     * formatting. With all three fields null the result is null.
     */
    public String getDisplayName() {
        String displayName = null;
        if (this.getName() != null) {
            displayName = this.name;
        } else if (this.getEmailAddress() != null) {
            displayName = this.getEmailAddress();
        } else if (this.getPhoneNumber() != null) {
            displayName = Utils.validatePhoneNumber(this.getPhoneNumber(),
                    PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            if (displayName == null) {
                displayName = Utils.formatPartialPhoneNumber(this.getPhoneNumber());
            }
        }

        return displayName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public ContactType getContactType() {
        return contactType;
    }

    public void setContactType(ContactType contactType) {
        this.contactType = contactType;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean isFacebookMember) {
        this.installed = isFacebookMember;
    }

    public String getFbPictureUrl() {
        return fbPictureUrl;
    }

    public void setFbPictureUrl(String fbPictureUrl) {
        this.fbPictureUrl = fbPictureUrl;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public String getClusterUserId() {
        return clusterUserId;
    }

    public void setClusterUserId(String clusterUserId) {
        this.clusterUserId = clusterUserId;
    }

    /**
     * Case-insensitive by name, with nameless contacts sorting first; two nameless contacts
     * compare as equal.
     */
    @Override
    public int compareTo(Contact another) {
        if (this.getName() == null) {
            return another.getName() == null ? 0 : -1;
        }
        if (another.getName() == null) {
            return 1;
        }

        // Both names are lowercased with the default locale before comparing, so "bob" against
        // "Alice" compares "bob" with "alice" and returns a positive value.
        return this.getName().toLowerCase()
                .compareTo(another.getName().toLowerCase());
    }
}
