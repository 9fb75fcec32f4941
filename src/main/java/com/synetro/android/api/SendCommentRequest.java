/*
 * Builds the request that posts a comment on one photo: the photo id goes into the endpoint path
 * and the comment text into the POST data.
 */
package com.synetro.android.api;

import com.synetro.android.responses.SendCommentResponse;

import java.util.Map;

/**
 * Adds a comment to the photo.
 * Endpoint "photos/{photoId}/comments", field body.
 */
public class SendCommentRequest extends ApiRequest {
    private String body;

    public SendCommentRequest(String photoId, String body) {
        super(SendCommentRequest.constructEndpoint(photoId), SendCommentResponse.class);
        this.body = body;
    }

    /**
     * The id is joined as given, with no encoding, so photoId "42" gives "photos/42/comments".
     */
    private static String constructEndpoint(String photoId) {
        return "photos/" + photoId + "/comments";
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("body", body);

        return postData;
    }
}
