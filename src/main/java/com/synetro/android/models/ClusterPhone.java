package com.synetro.android.models;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A phone number of the current user: the raw number the requests send, and the formatted form
 * shown on screen.
 */
public class ClusterPhone {

    @JsonProperty("phoneNumber") private String phoneNumber;
    @JsonProperty("prettyPhoneNumber") private String prettyPhoneNumber;
    @JsonProperty("isPrimary") private boolean primary;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPrettyPhoneNumber() {
        return prettyPhoneNumber;
    }

    public void setPrettyPhoneNumber(String prettyPhoneNumber) {
        this.prettyPhoneNumber = prettyPhoneNumber;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }
}
