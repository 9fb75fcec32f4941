/*
 * Jackson response wrapper whose phone key maps to a ClusterPhone field; the field is
 * package-private, so code in the same package can also read it directly.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterPhone;

import org.codehaus.jackson.annotate.JsonProperty;

public class AddPhoneResponse {
    @JsonProperty("phone")
    ClusterPhone clusterPhone;

    public ClusterPhone getClusterPhone() {
        return clusterPhone;
    }

    public void setClusterPhone(ClusterPhone clusterPhone) {
        this.clusterPhone = clusterPhone;
    }
}
