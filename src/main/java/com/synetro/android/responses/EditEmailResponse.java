/*
 * Holds the ClusterEmail list bound from the key emails. The accessors call it clusterEmails, and
 * the list stays null when the key is missing.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterEmail;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class EditEmailResponse {
    @JsonProperty("emails")
    private ArrayList<ClusterEmail> clusterEmails;

    public ArrayList<ClusterEmail> getClusterEmails() {
        return clusterEmails;
    }

    public void setClusterEmails(ArrayList<ClusterEmail> clusterEmails) {
        this.clusterEmails = clusterEmails;
    }
}
