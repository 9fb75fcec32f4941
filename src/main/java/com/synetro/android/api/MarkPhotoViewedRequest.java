package com.synetro.android.api;

/**
 * Records that the user saw the photo.
 * Endpoint "photos/{photoId}/view".
 */
public class MarkPhotoViewedRequest extends ApiRequest {
    public MarkPhotoViewedRequest(String photoId) {
        super(MarkPhotoViewedRequest.constructEndpoint(photoId));
    }

    private static String constructEndpoint(String photoId) {
        return "photos/" + photoId + "/view";
    }
}
