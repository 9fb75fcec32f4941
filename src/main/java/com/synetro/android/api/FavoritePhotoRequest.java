package com.synetro.android.api;

/**
 * Marks the photo as a favorite of the user.
 * Endpoint "photos/{photoId}/favorite".
 */
public class FavoritePhotoRequest extends ApiRequest {
    public FavoritePhotoRequest(String photoId) {
        super(FavoritePhotoRequest.constructEndpoint(photoId));
    }

    private static String constructEndpoint(String photoId) {
        return "photos/" + photoId + "/favorite";
    }
}
