package com.synetro.android.models;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Client part of the API configuration: the lowest app version the server accepts and where to
 * get a newer one.
 */
public class ConfigurationClient {

    @JsonProperty("minimumVersion") private String minimumVersion;
    @JsonProperty("updateUrl") private String updateUrl;

    public String getMinimumVersion() {
        return minimumVersion;
    }

    public void setMinimumVersion(String minimumVersion) {
        this.minimumVersion = minimumVersion;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }
}
