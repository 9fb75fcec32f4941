package com.synetro.android.api;

import com.synetro.android.responses.ClusterPostsResponse;

import java.util.Locale;
import java.util.Map;

/**
 * A page of a cluster's posts: GET "clusters/{clusterId}/photos" with sort (upload_time,
 * photographer, time_taken, favorites), start (the id of the post the page follows; left out for
 * the first page), limit (0 = the server's default) and type (FEED_REQUEST, GRID_REQUEST, MAP_REQUEST,
 * BANNER_REQUEST, MILESTONES_REQUEST).
 */
public class GetClusterPostsRequest extends ApiRequest {

    /**
     * Kept by ordinal (utils/Prefs.kt, the sort menu), so the order must stay. CANCEL is only a
     * menu entry and is never sent.
     */
    public enum SortAction {
        UPLOAD_TIME,
        PHOTOGRAPHER,
        TIME_TAKEN,
        FAVORITES,
        CANCEL
    }

    /**
     * What the posts are for: FEED and GRID all posts, MAP posts with a location, BANNER photos,
     * MILESTONES posts tagged as milestones.
     */
    public enum REQUEST_TYPE {
        FEED_REQUEST,
        GRID_REQUEST,
        MAP_REQUEST,
        BANNER_REQUEST,
        MILESTONES_REQUEST
    }

    private SortAction sortAction;
    private String startPhotoId;
    private int limit;
    private String requestType;

    public GetClusterPostsRequest(String clusterId, SortAction sortAction, String startPhotoId, int limit, REQUEST_TYPE requestType) {
        super(GetClusterPostsRequest.constructEndpoint(clusterId), ClusterPostsResponse.class);
        this.sortAction = sortAction;
        this.startPhotoId = startPhotoId;
        this.limit = limit;
        this.requestType = requestType.name();
    }

    private static String constructEndpoint(String clusterId) {
        return "clusters/" + clusterId + "/photos";
    }

    @Override
    Map<String, String> getQueryParams() {
        Map<String, String> queryParams = super.getQueryParams();
        if (sortAction != null && sortAction != SortAction.CANCEL) {
            queryParams.put("sort", sortAction.name().toLowerCase(Locale.US));
        }
        queryParams.put("start", startPhotoId);
        queryParams.put("limit", String.valueOf(limit));
        queryParams.put("type", requestType);

        return queryParams;
    }
}
