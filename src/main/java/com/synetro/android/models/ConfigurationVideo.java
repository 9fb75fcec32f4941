/*
 * Carries the maxDuration value from a JSON configuration, read by Jackson into a double.
 */
package com.synetro.android.models;

import org.codehaus.jackson.annotate.JsonProperty;

public class ConfigurationVideo {
    @JsonProperty("maxDuration") private double maxDuration;

    public double getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(double maxDuration) {
        this.maxDuration = maxDuration;
    }
}
