/*
 * Serializable holder for one video URL string, read from the JSON key fullsize and exposed
 * through a plain getter and setter.
 */
package com.synetro.android.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class VideoUrls implements Serializable {

	private static final long serialVersionUID = 6074209730837731555L;

	@JsonProperty("fullsize")
	private String fullsize;

    public String getFullsize() {
        return fullsize;
    }

    public void setFullsize(String fullsize) {
        this.fullsize = fullsize;
    }
}
