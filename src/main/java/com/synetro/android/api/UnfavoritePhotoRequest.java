package com.synetro.android.api;

/**
 * Takes the photo out of the user's favorites.
 * Endpoint "photos/{photoId}/unfavorite".
 */
public class UnfavoritePhotoRequest extends ApiRequest {
    public UnfavoritePhotoRequest(String photoId) {
        super(UnfavoritePhotoRequest.constructEndpoint(photoId));
    }

    private static String constructEndpoint(String photoId) {
        return "photos/" + photoId + "/unfavorite";
    }
}
