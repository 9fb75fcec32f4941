package com.synetro.android.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Text drawn over a post (notes and milestones). The font size is relative to the height of the
 * cell the post is drawn in.
 */
public class Overlay implements Serializable {

    private static final long serialVersionUID = 7019536420936021581L;

    @JsonProperty("text") private String text;
    @JsonProperty("fontSize") private float fontSize;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
}
