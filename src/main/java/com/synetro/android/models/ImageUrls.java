/*
 * Holds the four image URLs of a posted photo as plain strings; Jackson fills each field from the
 * JSON key named in its annotation, and a key missing from the response leaves that field null.
 */
package com.synetro.android.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The rendered sizes of a posted photo, smallest first.
 */
public class ImageUrls implements Serializable {

    /**
     * Fixed so that copies written with Java serialization stay readable as long as the field set
     * remains compatible.
     */
    private static final long serialVersionUID = 1843301552830186470L;

    @JsonProperty("thumbnail") private String thumbnail;
    @JsonProperty("medium") private String medium;
    @JsonProperty("fullscreen") private String fullscreen;
    @JsonProperty("fullsize") private String fullsize;

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMedium() {
        return medium;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public String getFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(String fullscreen) {
        this.fullscreen = fullscreen;
    }

    public String getFullsize() {
        return fullsize;
    }

    public void setFullsize(String fullsize) {
        this.fullsize = fullsize;
    }
}
