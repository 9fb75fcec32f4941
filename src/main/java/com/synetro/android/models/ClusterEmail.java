package com.synetro.android.models;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An e-mail address of the current user. The flags are annotated on the fields so the keys stay
 * "isPrimary" and "isVerified" rather than the names Jackson would derive from the is-getters.
 */
public class ClusterEmail {

    @JsonProperty("email") private String email;
    @JsonProperty("isPrimary") private boolean primary;
    @JsonProperty("isVerified") private boolean verified;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
