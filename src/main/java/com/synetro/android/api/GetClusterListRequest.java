package com.synetro.android.api;

import com.synetro.android.responses.ClusterListReponse;

/**
 * The user's clusters, and those waiting on an unverified e-mail.
 * Endpoint "clusters".
 */
public class GetClusterListRequest extends ApiRequest {
    public GetClusterListRequest() {
        super("clusters", ClusterListReponse.class);
    }
}
