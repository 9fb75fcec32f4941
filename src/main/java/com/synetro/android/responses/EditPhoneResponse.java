/*
 * Holds the ClusterPhone list bound from the key phones. The accessors call it clusterPhones, and
 * the list stays null when the key is missing.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterPhone;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class EditPhoneResponse {
    @JsonProperty("phones")
    private ArrayList<ClusterPhone> clusterPhones;

    public ArrayList<ClusterPhone> getClusterPhones() {
        return clusterPhones;
    }

    public void setClusterPhones(ArrayList<ClusterPhone> clusterPhones) {
        this.clusterPhones = clusterPhones;
    }
}
