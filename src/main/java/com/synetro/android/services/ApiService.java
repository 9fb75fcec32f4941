/*
 * Declares the server's REST calls as a Retrofit interface, whose implementation Retrofit builds.
 * It fills each {clusterId} from the @Path argument and turns the other annotated arguments into
 * query parameters, a serialized or form body, or multipart parts. Every method returns nothing
 * and runs asynchronously, with the outcome arriving through its Callback's success or failure.
 * AssetUploadService calls checkAsset and postAsset and carries on its work inside their
 * callbacks.
 */
package com.synetro.android.services;

import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.models.ClusterAssetMatchRequestBody;
import com.synetro.android.models.ClusterAssetPostRequestBody;
import com.synetro.android.responses.ClusterAssetMatchResponse;
import com.synetro.android.responses.ClusterAssetPostResponse;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.responses.UploadAssetResponse;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

public interface ApiService {

    /**
     * Paths begin with a slash and are appended to the endpoint URL.
     */
    @GET("/clusters/{clusterId}/photos")
    void getFeedPosts(@Path("clusterId") String clusterId, @QueryMap Map<String, String> queryMap, Callback<ClusterPostsResponse> responseCallback);

    /**
     * The cluster's posts in the given sort order.
     */
    @GET("/clusters/{clusterId}/photos")
    void getFeedPosts(@Path("clusterId") String clusterId, @Query("sort") GetClusterPostsRequest.SortAction sortActon, Callback<ClusterPostsResponse> responseCallback);

    /**
     * Sends the metadata of several assets in one serialized body and asks for a JSON reply;
     * AssetUploadService stores the returned assets before uploading any file.
     */
    @Headers({"Accept: application/json"})
    @POST("/assets")
    void checkAsset(@Body ClusterAssetMatchRequestBody assetMatchRequestBody, Callback<ClusterAssetMatchResponse> callback);

    /**
     * Posts one or more assets to the cluster in a single request, with one body entry per asset.
     */
    @POST("/clusters/{clusterId}/posts")
    void postAsset(@Path("clusterId") String clusterId, @Body ClusterAssetPostRequestBody postRequestBody, Callback<ClusterAssetPostResponse> callback);

    /**
     * Sent as a form, as ApiRequest posts (the client refuses a POST without a body); the
     * Callback hears whether archiving worked.
     */
    @FormUrlEncoded
    @POST("/clusters/{clusterId}/archive")
    void archiveCluster(@Path("clusterId") String clusterId, @FieldMap Map<String, String> fields, Callback<Response> callback);

    /**
     * Multipart POST to the endpoint root with one part named file, holding the file's contents
     * and type from TypedFile, and one named file_callback holding the given string.
     */
    @Multipart
    @POST("/")
    void uploadAsset(@Part("file") TypedFile file,
                     @Part("file_callback") String fileCallbackUrl,
                     Callback<UploadAssetResponse> callback);

}
