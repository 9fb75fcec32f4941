/*
 * Posts a text note to a cluster: the constructor builds the endpoint from the cluster id and
 * stores the text and font aspect ratio, which getPostData adds to ApiRequest's post data.
 */
package com.synetro.android.api;

import java.util.Map;

/**
 * Posts a text note (a post of kind "t"): "clusters/{clusterId}/notes" with text and
 * font_aspect_ratio.
 */
public class PostNoteRequest extends ApiRequest {
    private String text;
    private double fontAspectRatio;

    public PostNoteRequest(String clusterId, String text, double fontAspectRatio) {
        super(PostNoteRequest.constructEndpoint(clusterId));
        this.text = text;
        this.fontAspectRatio = fontAspectRatio;
    }

    private static String constructEndpoint(String clusterId) {
        return "clusters/" + clusterId + "/notes";
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("text", text);
        // String.valueOf writes the double in Java's form, so 1.5 becomes "1.5" and 2 becomes
        // "2.0".
        postData.put("font_aspect_ratio", String.valueOf(fontAspectRatio));

        return postData;
    }
}
