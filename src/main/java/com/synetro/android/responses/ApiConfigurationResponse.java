/*
 * Holds the configuration returned by the API in two parts: the client key binds to a
 * ConfigurationClient and the video key binds to a ConfigurationVideo. Either field stays null
 * when its key is missing from the JSON.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ConfigurationClient;
import com.synetro.android.models.ConfigurationVideo;

import org.codehaus.jackson.annotate.JsonProperty;

public class ApiConfigurationResponse {

    @JsonProperty("client")
    ConfigurationClient client;

    @JsonProperty("video")
    ConfigurationVideo video;

    public ConfigurationClient getClient() {
        return client;
    }

    public void setClient(ConfigurationClient client) {
        this.client = client;
    }

    public ConfigurationVideo getVideo() {
        return video;
    }

    public void setVideo(ConfigurationVideo video) {
        this.video = video;
    }
}
