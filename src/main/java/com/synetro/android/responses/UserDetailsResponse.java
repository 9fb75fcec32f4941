/*
 * Holds a deserialized user-details reply, mapping the JSON keys "user", "settings", "emails" and
 * "phones" onto four fields through Jackson's @JsonProperty, so the Java names can differ from the
 * keys. Each getter and setter reads or replaces its field directly.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterEmail;
import com.synetro.android.models.ClusterPhone;
import com.synetro.android.models.ClusterSettings;
import com.synetro.android.models.ClusterUser;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class UserDetailsResponse {

    @JsonProperty("user") ClusterUser user;
    @JsonProperty("settings") ClusterSettings settings;
    @JsonProperty("emails") private ArrayList<ClusterEmail> clusterEmails;
    @JsonProperty("phones") private ArrayList<ClusterPhone> clusterPhones;

    public ClusterUser getUser() {
        return user;
    }

    public void setUser(ClusterUser user) {
        this.user = user;
    }

    public ClusterSettings getSettings() {
        return settings;
    }

    public void setSettings(ClusterSettings settings) {
        this.settings = settings;
    }

    public ArrayList<ClusterEmail> getClusterEmails() {
        return clusterEmails;
    }

    public void setClusterEmails(ArrayList<ClusterEmail> clusterEmails) {
        this.clusterEmails = clusterEmails;
    }

    public ArrayList<ClusterPhone> getClusterPhones() {
        return clusterPhones;
    }

    public void setClusterPhones(ArrayList<ClusterPhone> clusterPhones) {
        this.clusterPhones = clusterPhones;
    }
}
