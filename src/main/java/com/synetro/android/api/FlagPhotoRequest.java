/*
 * Flags a photo: the constructor builds the endpoint from the photo id and has the reply parsed as
 * FlagPhotoResponse.
 */
package com.synetro.android.api;

import com.synetro.android.responses.FlagPhotoResponse;

/**
 * Flags the photo as inappropriate.
 * Endpoint "photos/{photoId}/flag".
 */
public class FlagPhotoRequest extends ApiRequest {
    public FlagPhotoRequest(String photoId) {
        super(FlagPhotoRequest.constructEndpoint(photoId), FlagPhotoResponse.class);
    }

    /**
     * Photo "p1" gives "photos/p1/flag".
     */
    private static String constructEndpoint(String photoId) {
        return "photos/" + photoId + "/flag";
    }
}
