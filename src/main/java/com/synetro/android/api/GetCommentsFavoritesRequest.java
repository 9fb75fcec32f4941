package com.synetro.android.api;

import com.synetro.android.responses.CommentsFavoritesResponse;

/**
 * The photo's comments and favorites with their users.
 * Endpoint "photos/{photoId}/comments".
 */
public class GetCommentsFavoritesRequest extends ApiRequest {
    public GetCommentsFavoritesRequest(String photoId) {
        super(GetCommentsFavoritesRequest.constructEndpoint(photoId), CommentsFavoritesResponse.class);
    }

    private static String constructEndpoint(String photoId) {
        return "photos/" + photoId + "/comments";
    }
}
