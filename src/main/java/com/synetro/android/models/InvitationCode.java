package com.synetro.android.models;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The invitation code of a cluster; code is the short text that is shared.
 */
public class InvitationCode {

    @JsonProperty("id") private String id;
    @JsonProperty("code") private String code;
    @JsonProperty("clusterId") private String clusterId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }
}
