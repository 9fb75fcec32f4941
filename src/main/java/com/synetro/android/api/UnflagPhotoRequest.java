package com.synetro.android.api;

/**
 * Withdraws the user's flag on the photo.
 * Endpoint "photos/{photoId}/unflag".
 */
public class UnflagPhotoRequest extends ApiRequest {
    public UnflagPhotoRequest(String photoId) {
        super(UnflagPhotoRequest.constructEndpoint(photoId));
    }

    private static String constructEndpoint(String photoId) {
        return "photos/" + photoId + "/unflag";
    }
}
