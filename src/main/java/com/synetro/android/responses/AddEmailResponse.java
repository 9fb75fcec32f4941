/*
 * Jackson response wrapper whose email key maps to a ClusterEmail field; the field is
 * package-private, so code in the same package can also read it directly.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterEmail;

import org.codehaus.jackson.annotate.JsonProperty;

public class AddEmailResponse {
    @JsonProperty("email")
    ClusterEmail clusterEmail;

    public ClusterEmail getClusterEmail() {
        return clusterEmail;
    }

    public void setClusterEmail(ClusterEmail clusterEmail) {
        this.clusterEmail = clusterEmail;
    }
}
