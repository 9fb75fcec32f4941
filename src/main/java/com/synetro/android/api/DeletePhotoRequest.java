/*
 * Deletes a photo by building its endpoint from the photo id; no response class or post fields are
 * given.
 */
package com.synetro.android.api;

/**
 * Deletes the photo.
 * Endpoint "photos/{photoId}/delete".
 */
public class DeletePhotoRequest extends ApiRequest {
    public DeletePhotoRequest(String photoId) {
        super(DeletePhotoRequest.constructEndpoint(photoId));
    }

    /**
     * Photo "p1" gives "photos/p1/delete".
     */
    private static String constructEndpoint(String photoId) {
        return "photos/" + photoId + "/delete";
    }
}
