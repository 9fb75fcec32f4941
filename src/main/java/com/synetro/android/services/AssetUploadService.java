/*
 * Uploads the stored asset rows of one upload set, or resumes fullsize uploads when no set is
 * named, by chaining asynchronous server calls. startAssetUpload reads the set's rows, and
 * getUploadType picks a path from the first row and the flags on every row. Most paths ask the
 * server to match the assets, record the match in the database, then send the files one at a time
 * through AssetUploadTask. Each step starts the next from a callback, so the database rows hold
 * how far a set got. Progress and completion go out on the default EventBus.
 */
package com.synetro.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.Toast;

import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.api.PostLocationRequest;
import com.synetro.android.api.SendCommentRequest;
import com.synetro.android.api.SetUserDetailsRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.daos.AssetUpload;
import com.synetro.android.events.PhotoUploadProgressEvent;
import com.synetro.android.events.RefreshProfileEvent;
import com.synetro.android.events.ThumbnailsPostCompletedEvent;
import com.synetro.android.events.UploadsCompletedEvent;
import com.synetro.android.models.ClusterAssetMatch;
import com.synetro.android.models.ClusterAssetMatchRequestBody;
import com.synetro.android.models.ClusterAssetPost;
import com.synetro.android.models.ClusterAssetPostRequestBody;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.responses.AddPhotoResponse;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterAssetMatchResponse;
import com.synetro.android.responses.ClusterAssetPostResponse;
import com.synetro.android.responses.UserDetailsResponse;
import com.synetro.android.utils.AssetUploadTask;
import com.synetro.android.utils.DatabaseHelper;
import com.google.android.gms.maps.model.LatLng;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AssetUploadService extends IntentService {

    /**
     * Destination value for a row meant for the user's profile; getUploadType compares it with
     * getAsset_destination.
     */
    public static final String ASSET_DESTINATION_USER = "destination_user";
    /**
     * Asset-type codes compared with getAsset_type; buildAssetMatchRequestBody also sends the code
     * itself as the match kind.
     */
    public static final String ASSET_PHOTO = "p";
    public static final String ASSET_LOCATION = "l";
    public static final String ASSET_VIDEO = "v";
    /**
     * Intent extra key under which startUpload passes the upload set id.
     */
    public static final String UPLOAD_SET_ID = "upload_set_id";
    public static final String CLUSTER_ID = "cluster_id";
    public static final String ASSET_DESTINATION_CLUSTER = "destination_cluster";
    /**
     * The process-wide default bus, shared with every subscriber to the events posted here.
     */
    private EventBus eventBus;

    /**
     * Android creates services through this no-argument constructor; the class name becomes the
     * IntentService worker thread's name.
     */
    public AssetUploadService() {
        this(AssetUploadService.class.getName());
    }

    public AssetUploadService(String name) {
        super(name);
        this.eventBus = EventBus.getDefault();
    }

    /**
     * Starts this service on one stored upload set.
     */
    public static void startUpload(Context context, String uploadSetId) {
        Intent intent = new Intent(context, AssetUploadService.class);
        // onHandleIntent treats a missing or empty id as a request to resume the unfinished
        // fullsize uploads.
        intent.putExtra(UPLOAD_SET_ID, uploadSetId);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String uploadSetId = intent.getStringExtra(UPLOAD_SET_ID);
        // The work runs on a fresh thread, so onHandleIntent returns at once while the uploads and
        // their callbacks go on here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (uploadSetId != null && !uploadSetId.isEmpty()) {
                    startAssetUpload(uploadSetId);
                } else {
                    checkForUnfinishedAssetUploads();
                }
            }
        }).start();
    }

    private void checkForUnfinishedAssetUploads() {
        // Every row the helper returns is sent as a fullsize photo, skipping the asset-match
        // request that the other paths make first.
        List<AssetUpload> assetsNeedingFullsizeUploads = new DatabaseHelper().fetchAllAssetUploadsInDatabasePostedToClusters();
        AssetUploadTask.UPLOAD_TYPE uploadType = AssetUploadTask.UPLOAD_TYPE.PHOTO_FULLSIZE;
        uploadAssetFiles(assetsNeedingFullsizeUploads, uploadType);
    }

    private void startAssetUpload(String uploadSetId) {
        DatabaseHelper databaseHelper = new DatabaseHelper();
        List<AssetUpload> assetUploads = databaseHelper.fetchAssetUploads(uploadSetId);
        // A set with no rows, or one for which getUploadType returns null, ends here with no call
        // and no event.
        if (assetUploads != null && !assetUploads.isEmpty()) {
            AssetUploadTask.UPLOAD_TYPE uploadType = getUploadType(assetUploads);
            if (uploadType != null) {
                // Thumbnail, video, profile and share sets match assets and then upload; fullsize
                // sets post first and then upload; video-post and location sets only post.
                switch (uploadType) {
                    case PHOTO_FULLSIZE:
                        // The fullsize files go out only after the post succeeds, so the rows are
                        // kept if the post fails.
                        postAssetsToCluster(assetUploads, uploadType);
                        break;
                    case PHOTO_THUMBNAIL:
                        checkIfAssetExists(assetUploads, uploadType);
                        break;
                    case VIDEO:
                        checkIfAssetExists(assetUploads, uploadType);
                        break;
                    case VIDEO_POST:
                        // The one-argument overload passes null, so these videos are posted with
                        // no upload afterwards.
                        postAssetsToCluster(assetUploads);
                        break;
                    case PHOTO_PROFILE:
                        checkIfAssetExists(assetUploads, uploadType);
                        break;
                    case LOCATION_POST:
                        // Only the first row is used, so a location set is handled as a single
                        // post.
                        postLocationToCluster(assetUploads.get(0));
                        break;
                    case PHOTO_SHARE:
                        checkIfAssetExists(assetUploads, uploadType);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Asks the server to match the rows' metadata, writes the returned assets to the database,
     * then uploads the files with the same upload type. The upload starts only inside success, so
     * a failed match leaves the rows as they were and sends no file.
     */
    private void checkIfAssetExists(final List<AssetUpload> assetUploads, final AssetUploadTask.UPLOAD_TYPE uploadType) {
        if (assetUploads != null && !assetUploads.isEmpty()) {
            ClusterAssetMatchRequestBody clusterAssetMatchRequestBody = buildAssetMatchRequestBody(assetUploads);
            ApiService apiService = NewApiRequest.getInstance().getApiService();
            apiService.checkAsset(clusterAssetMatchRequestBody, new Callback<ClusterAssetMatchResponse>() {
                @Override
                public void success(ClusterAssetMatchResponse clusterAssetMatchResponse, Response response) {
                    DatabaseHelper databaseHelper = new DatabaseHelper();
                    databaseHelper.updateAssetUploadWithAssetInformation(assetUploads, clusterAssetMatchResponse.getAssets());
                    uploadAssetFiles(assetUploads, uploadType);
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
    }

    /**
     * Builds one AssetUploadTask per row and runs them one after another: only the first starts
     * here, and each task's completed or failed callback starts the next from the queue. When the
     * queue is empty, the last completion settles the set: nothing if any task failed, a cluster
     * post for shares, and otherwise an UploadsCompletedEvent.
     */
    private void uploadAssetFiles(final List<AssetUpload> assetsToUpload, final AssetUploadTask.UPLOAD_TYPE upload_type) {
        if (assetsToUpload != null && !assetsToUpload.isEmpty()) {
            // Each call keeps its own queue, so overlapping calls do not share tasks.
            final Queue<AssetUploadTask> assetUploadTaskQueue = new PriorityQueue<AssetUploadTask>();
            // A one-element array, because the anonymous callbacks can capture only final locals
            // yet must record a failure.
            final boolean[] anyFailed = {false};
            final int totalAssetsSize = assetsToUpload.size();
            // Positions count from 1, so three rows give progress events numbered 1 of 3, 2 of 3
            // and 3 of 3.
            int i = 1;
            for (final AssetUpload assetUpload : assetsToUpload) {
                final String clusterId = assetUpload.getCluster_id();
                // One event object per row is built up front and reused for that row's start and
                // completion broadcasts.
                final PhotoUploadProgressEvent photoUploadProgressEvent = new PhotoUploadProgressEvent(clusterId, i, totalAssetsSize, upload_type);
                AssetUploadTask assetUploadTask = new AssetUploadTask(getApplicationContext(), assetUpload, i, upload_type, new AssetUploadTask.AssetUploadedCallback() {
                    @Override
                    public void onAssetUploadStarted() {
                        // Only thumbnail and video uploads report a start.
                        switch (upload_type) {
                            case PHOTO_THUMBNAIL:
                                broadcastUploadStarted(photoUploadProgressEvent);
                                break;
                            case VIDEO:
                                broadcastUploadStarted(photoUploadProgressEvent);
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onAssetUploadCompleted() {
                        // Bookkeeping for the finished row: fullsize deletes it, thumbnail, video
                        // and share record the thumbnail as completed, and profile sends its asset
                        // id to SetUserDetailsRequest.
                        switch (upload_type) {
                            case PHOTO_FULLSIZE:
                                new DatabaseHelper().deleteAssetUpload(assetUpload);
                                break;
                            case PHOTO_THUMBNAIL:
                                broadcastUploadCompleted(photoUploadProgressEvent);
                                new DatabaseHelper().updateAssetUploadWithThumbnailCompleted(assetUpload);
                                break;
                            case VIDEO:
                                new DatabaseHelper().updateAssetUploadWithThumbnailCompleted(assetUpload);
                                broadcastUploadCompleted(photoUploadProgressEvent);
                                break;
                            case PHOTO_PROFILE:
                                postAssetToProfile(assetUpload);
                                break;
                            case PHOTO_SHARE:
                                new DatabaseHelper().updateAssetUploadWithThumbnailCompleted(assetUpload);
                            default:
                                break;
                        }
                        // A non-empty queue means this was not the last task, so the next one
                        // starts from within this callback.
                        if (assetUploadTaskQueue.peek() != null) {
                            assetUploadTaskQueue.poll().run();
                        } else if (anyFailed[0]) {
                            // A failed file ends the set here, reporting nothing; its row waits
                            // for a later start.
                            return;
                        } else if (upload_type == AssetUploadTask.UPLOAD_TYPE.PHOTO_SHARE) {
                            // A share set is posted to the cluster only after every file finished
                            // with no failure.
                            postAssetsToCluster(assetsToUpload);
                        } else {
                            // The set id comes from the row that finished last.
                            String uploadSetId = assetUpload.getUpload_set_id();
                            eventBus.post(new UploadsCompletedEvent(uploadSetId, upload_type));
                        }
                    }

                    @Override
                    public void onAssetUploadFailed() {
                        // The rest of the queue still runs.
                        anyFailed[0] = true;
                        // If the failed task was the last, nothing more happens: no completion
                        // event and no share post.
                        if (assetUploadTaskQueue.peek() != null) {
                            assetUploadTaskQueue.poll().run();
                        }
                    }
                });
                assetUploadTaskQueue.add(assetUploadTask);
                i++;
            }
            // The list is non-empty here, so poll returns a task. PriorityQueue hands tasks out in
            // AssetUploadTask's own ordering, which need not match list order.
            assetUploadTaskQueue.poll().run();
        }
    }

    /**
     * Sends the uploaded asset's id through SetUserDetailsRequest. On success the returned user
     * replaces the application's stored user and RefreshProfileEvent is posted; a failure posts
     * nothing.
     */
    private void postAssetToProfile(AssetUpload assetUpload) {
        new SetUserDetailsRequest(assetUpload.getAsset_id()).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                // The cast relies on this request deserializing its reply into
                // UserDetailsResponse.
                UserDetailsResponse userDetailsResponse = (UserDetailsResponse) result.getDeserializedResult();
                ClusterApplication.getInstance().setUser(userDetailsResponse.getUser());
                eventBus.post(new RefreshProfileEvent());
            }

            @Override
            public void onFailure(ApiResponse result) {
            }
        });
    }

    private void postAssetsToCluster(final List<AssetUpload> assetUploads) {
        postAssetsToCluster(assetUploads, null);
    }

    /**
     * Builds one ClusterAssetPost per row and sends them in a single request. On success it posts
     * ThumbnailsPostCompletedEvent with the row count and marks the rows posted. When
     * uploadTypeAfterPost is set, it then uploads the files with that type. On failure nothing is
     * recorded, so the rows keep their state.
     */
    private void postAssetsToCluster(final List<AssetUpload> assetUploads, final AssetUploadTask.UPLOAD_TYPE uploadTypeAfterPost) {
        if (assetUploads != null && !assetUploads.isEmpty()) {
            // Every row goes to the first row's cluster.
            String clusterId = assetUploads.get(0).getCluster_id();
            final int totalAssetsSize = assetUploads.size();
            ArrayList<ClusterAssetPost> clusterAssetPosts = new ArrayList<ClusterAssetPost>();
            for (AssetUpload assetUpload : assetUploads) {
                ClusterAssetPost clusterAssetPost = new ClusterAssetPost();
                clusterAssetPost.setAsset_id(assetUpload.getAsset_id());
                clusterAssetPost.setComment(assetUpload.getComment());
                // Overlay text tags the post as a milestone with style "normal". The size is sent
                // only when positive, so a null or 0 font size leaves it unset. Rows without
                // overlay text send only the asset id and comment.
                if (assetUpload.getOverlay_text() != null && !assetUpload.getOverlay_text().isEmpty()) {
                    clusterAssetPost.setOverlay_text(assetUpload.getOverlay_text());
                    clusterAssetPost.setOverlay_font_style("normal");
                    if (assetUpload.getOverlay_font_size() != null && assetUpload.getOverlay_font_size() > 0) {
                        clusterAssetPost.setOverlay_font_size(String.valueOf(assetUpload.getOverlay_font_size()));
                    }
                    clusterAssetPost.setTags_list(ClusterPost.ClusterPostTags.MILESTONE.getValue());
                }
                clusterAssetPosts.add(clusterAssetPost);
            }
            ClusterAssetPostRequestBody requestBody = new ClusterAssetPostRequestBody();
            requestBody.setClusterAssetPosts(clusterAssetPosts);
            ApiService apiService = NewApiRequest.getInstance().getApiService();
            apiService.postAsset(clusterId, requestBody, new Callback<ClusterAssetPostResponse>() {
                @Override
                public void success(ClusterAssetPostResponse response, Response response2) {
                    eventBus.post(new ThumbnailsPostCompletedEvent(totalAssetsSize));
                    new DatabaseHelper().updateAssetUploadsWithPostCompleted(assetUploads);
                    if (uploadTypeAfterPost != null) {
                        uploadAssetFiles(assetUploads, uploadTypeAfterPost);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    /**
     * Names the row's coordinates with the platform Geocoder, posts them with the accuracy to the
     * row's cluster, then handles the comment. The name stays "-" when the geocoder finds nothing
     * or throws IOException, so the post still goes out.
     */
    private void postLocationToCluster(final AssetUpload assetUpload) {
        if (assetUpload != null) {
            double latitude = assetUpload.getLatitude();
            double longitude = assetUpload.getLongitude();
            Geocoder geocoder = new Geocoder(this);
            String locationName = "-";
            try {
                // At most five addresses are asked for, and only the first two can be used.
                List<Address> addressFromLocation = geocoder.getFromLocation(latitude, longitude, 5);
                if (addressFromLocation != null && addressFromLocation.size() > 0) {
                    if (addressFromLocation.size() > 1) {
                        // prefer the second result when there are several
                        locationName = addressFromLocation.get(1).getFeatureName();
                    } else {
                        locationName = addressFromLocation.get(0).getFeatureName();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            String clusterId = assetUpload.getCluster_id();
            new PostLocationRequest(clusterId, locationName, new LatLng(latitude, longitude),
                    assetUpload.getAccuracy()).post(new ApiRequest.ApiResponseListener() {

                @Override
                public void onSuccess(ApiResponse result) {
                    // The reply is read as AddPhotoResponse, and its photo id is where the comment
                    // is attached.
                    AddPhotoResponse response = (AddPhotoResponse) result.getDeserializedResult();
                    String photoId = response.getPhoto().getId();
                    postLocationComments(photoId, assetUpload);
                    // Completion is announced with no set id and without waiting for the comment
                    // request.
                    eventBus.post(new UploadsCompletedEvent(null, AssetUploadTask.UPLOAD_TYPE.LOCATION_POST));
                }

                @Override
                public void onFailure(ApiResponse result) {
                    // The row is not deleted here.
                    Toast.makeText(getApplicationContext(), "We had trouble posting your location. Please try again.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Deletes the row once its comment is sent, or at once when there is no comment; a failed
     * comment request keeps the row.
     */
    private void postLocationComments(String photoId, final AssetUpload assetUpload) {
        String comment = assetUpload.getComment();
        if (comment != null && !comment.isEmpty()) {
            new SendCommentRequest(photoId, comment).post(new ApiRequest.ApiResponseListener() {
                @Override
                public void onSuccess(ApiResponse result) {
                    new DatabaseHelper().deleteAssetUpload(assetUpload);
                }

                @Override
                public void onFailure(ApiResponse result) {
                }
            });
        } else {
            new DatabaseHelper().deleteAssetUpload(assetUpload);
        }
    }

    /**
     * Classifies a set by the first row's destination, type and share flag, plus the done flags on
     * every row. A profile destination comes first, then location type, then the share flag, and
     * only after that the comment and upload flags.
     */
    private AssetUploadTask.UPLOAD_TYPE getUploadType(List<AssetUpload> assetUploads) {
        AssetUploadTask.UPLOAD_TYPE uploadType  = null;
        if (assetUploads != null && !assetUploads.isEmpty()) {
            AssetUpload assetUpload = assetUploads.get(0);
            if (assetUpload.getAsset_destination().equals(ASSET_DESTINATION_USER)) {
                uploadType = AssetUploadTask.UPLOAD_TYPE.PHOTO_PROFILE;
            } else {
                String asset_type = assetUpload.getAsset_type();
                if (asset_type.equals(ASSET_LOCATION)) {
                    uploadType = AssetUploadTask.UPLOAD_TYPE.LOCATION_POST;
                } else if (assetUpload.getIs_share_photo() != null && assetUpload.getIs_share_photo()) {
                    uploadType = AssetUploadTask.UPLOAD_TYPE.PHOTO_SHARE;
                } else {
                    // Both flags start true and turn false at the first row lacking that step.
                    boolean isAllUploaded = true;
                    boolean isAllCommented = true;
                    for (AssetUpload upload : assetUploads) {
                        boolean commentFinished = upload.getHas_comment_finished();
                        boolean uploaded = upload.getHas_uploaded();
                        if (!commentFinished) isAllCommented = false;
                        if (!uploaded) isAllUploaded = false;
                    }
                    // Example: two photo rows, both uploaded and commented, give PHOTO_FULLSIZE;
                    // if one is neither, both flags are false and the result is PHOTO_THUMBNAIL;
                    // all uploaded but one uncommented leaves null. A type other than p or v also
                    // leaves null.
                    if (isAllCommented && isAllUploaded) {
                        if (asset_type.equals(ASSET_PHOTO)) {
                            uploadType = AssetUploadTask.UPLOAD_TYPE.PHOTO_FULLSIZE;
                        } else if (asset_type.equals(ASSET_VIDEO)) {
                            uploadType = AssetUploadTask.UPLOAD_TYPE.VIDEO_POST;
                        }
                    } else if (!isAllCommented && !isAllUploaded) {
                        if (asset_type.equals(ASSET_PHOTO)) {
                            uploadType = AssetUploadTask.UPLOAD_TYPE.PHOTO_THUMBNAIL;
                        } else if (asset_type.equals(ASSET_VIDEO)) {
                            uploadType = AssetUploadTask.UPLOAD_TYPE.VIDEO;
                        }
                    }
                }
            }
        }
        return uploadType;
    }

    /**
     * Turns each row, in list order, into a ClusterAssetMatch whose values are all strings.
     */
    private ClusterAssetMatchRequestBody buildAssetMatchRequestBody(List<AssetUpload> assets) {
        ArrayList<ClusterAssetMatch> clusterAssets = new ArrayList<ClusterAssetMatch>();
        for (AssetUpload assetUpload : assets) {
            int assetWidth = assetUpload.getAsset_width();
            int assetHeight = assetUpload.getAsset_height();
            ClusterAssetMatch clusterAssetMatch = new ClusterAssetMatch();
            clusterAssetMatch.setKind(assetUpload.getAsset_type());
            // The library flag is "1" only for photos not taken with the camera; videos and
            // locations always send "0".
            clusterAssetMatch.setFrom_library(assetUpload.getAsset_type().equals(ASSET_PHOTO) && !assetUpload.getIs_camera_photo() ? "1" : "0");
            clusterAssetMatch.setTime_taken(String.valueOf(assetUpload.getTime_taken()));
            clusterAssetMatch.setTime_modified(String.valueOf(assetUpload.getTime_modified()));
            clusterAssetMatch.setOriginal_width(String.valueOf(assetWidth));
            clusterAssetMatch.setOriginal_height(String.valueOf(assetHeight));
            if (assetUpload.getAsset_type().equals(ASSET_VIDEO)) {
                // Duration is the trimmed length: a trim start of 2 and end of 12 give "10", in
                // the units the row stores.
                int duration = assetUpload.getTrim_end().intValue() - assetUpload.getTrim_start().intValue();
                clusterAssetMatch.setDuration(String.valueOf(duration));
            }
            // Altitude and accuracy are sent as "0" rather than read from the row; rows without a
            // location send no coordinates.
            if (assetUpload.getHas_location()) {
                clusterAssetMatch.setLocation_latitude(String.valueOf(assetUpload.getLatitude()));
                clusterAssetMatch.setLocation_longitude(String.valueOf(assetUpload.getLongitude()));
                clusterAssetMatch.setLocation_altitude("0");
                clusterAssetMatch.setLocation_accuracy("0");
            }
            clusterAssets.add(clusterAssetMatch);
        }
        ClusterAssetMatchRequestBody clusterAssetMatchRequestBody = new ClusterAssetMatchRequestBody();
        clusterAssetMatchRequestBody.setAssets(clusterAssets);
        return clusterAssetMatchRequestBody;
    }

    /**
     * Posts the same event object twice, first marked UPLOAD_COMPLETED and then NOTIFY.
     */
    private void broadcastUploadCompleted(PhotoUploadProgressEvent photoUploadProgressEvent) {
        photoUploadProgressEvent.setStep(PhotoUploadProgressEvent.STEP.UPLOAD_COMPLETED);
        eventBus.post(photoUploadProgressEvent);
        photoUploadProgressEvent.setStep(PhotoUploadProgressEvent.STEP.NOTIFY);
        eventBus.post(photoUploadProgressEvent);
    }

    private void broadcastUploadStarted(PhotoUploadProgressEvent photoUploadProgressEvent) {
        photoUploadProgressEvent.setStep(PhotoUploadProgressEvent.STEP.UPLOAD_STARTED);
        eventBus.post(photoUploadProgressEvent);
    }

}
