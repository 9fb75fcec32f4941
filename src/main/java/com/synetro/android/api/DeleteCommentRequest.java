/*
 * Deletes one comment: the constructor joins the photo and comment ids into the endpoint and
 * passes only that to ApiRequest.
 */
package com.synetro.android.api;

/**
 * Deletes a comment of the photo.
 * Endpoint "photos/{photoId}/comments/{commentId}/delete".
 */
public class DeleteCommentRequest extends ApiRequest {
    public DeleteCommentRequest(String photoId, String commentId) {
        super(DeleteCommentRequest.constructEndpoint(photoId, commentId));
    }

    /**
     * Photo "p1" and comment "c2" give "photos/p1/comments/c2/delete".
     */
    private static String constructEndpoint(String photoId, String commentId) {
        return "photos/" + photoId + "/comments/" + commentId + "/delete";
    }
}
