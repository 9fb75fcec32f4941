package com.synetro.android.models;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A person gathered from several contact sources while building the invite list: every phone
 * number and e-mail address seen under one display name, kept once each in the order added. Null
 * values are stored as given; the reader skips them.
 */
public class InvitedContact {

    private String name;
    private String clusterUserId;
    private String facebookId;
    private String photoUri;
    private Set<String> phones = new LinkedHashSet<String>();
    private Set<String> emails = new LinkedHashSet<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClusterUserId() {
        return clusterUserId;
    }

    public void setClusterUserId(String clusterUserId) {
        this.clusterUserId = clusterUserId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public void addPhone(String phone) {
        phones.add(phone);
    }

    public Set<String> getPhones() {
        return phones;
    }

    public void addEmail(String email) {
        emails.add(email);
    }

    public Set<String> getEmails() {
        return emails;
    }
}
