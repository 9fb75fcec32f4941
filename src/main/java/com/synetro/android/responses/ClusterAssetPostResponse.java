/*
 * Empty response type with no fields and only an explicit no-argument constructor.
 */
package com.synetro.android.responses;

public class ClusterAssetPostResponse {

    public ClusterAssetPostResponse() {
    }

}
