package com.synetro.android.api;

import com.synetro.android.responses.PhotoDetailResponse;

/**
 * One photo with the users it refers to.
 * Endpoint "photos/{photoId}".
 */
public class GetPhotoDetailRequest extends ApiRequest {
    public GetPhotoDetailRequest(String photoId) {
        super(GetPhotoDetailRequest.constructEndpoint(photoId), PhotoDetailResponse.class);
    }

    private static String constructEndpoint(String photoId) {
        return "photos/" + photoId;
    }
}
