/*
 * Uploads stored asset records set by set, then posts each finished set to a cluster or to the
 * user profile. startUploadsForSet reads a set's unfinished records from DatabaseHelper, asks the
 * API to match those lacking a remote asset id, then queues one AssetUploadTask per record with a
 * callback URL. Tasks run one at a time and report through the AssetUploadedCallback methods:
 * progress callbacks post set-wide progress events on the default EventBus, while success and
 * failure callbacks call taskFinished to start the next. Once every record in a set is finished,
 * maybeFinishUploadSet posts it, and a posted thumbnail set spawns a full-size set.
 */
package com.synetro.android.services;

import android.content.Context;
import android.util.Log;

import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.api.SetUserDetailsRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.daos.AssetUpload;
import com.synetro.android.events.AssetChangedEvent;
import com.synetro.android.events.ClusterAssetPostCompletedEvent;
import com.synetro.android.events.ClusterAssetPostFailedEvent;
import com.synetro.android.events.ClusterAssetPostProgressEvent;
import com.synetro.android.events.RefreshProfileEvent;
import com.synetro.android.models.ClusterAssetMatch;
import com.synetro.android.models.ClusterAssetMatchRequestBody;
import com.synetro.android.models.ClusterAssetPost;
import com.synetro.android.models.ClusterAssetPostRequestBody;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterAssetMatchResponse;
import com.synetro.android.responses.ClusterAssetPostResponse;
import com.synetro.android.responses.UserDetailsResponse;
import com.synetro.android.utils.AssetUploadTask;
import com.synetro.android.utils.DatabaseHelper;
import com.squareup.okhttp.OkHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

public class AssetUploader implements AssetUploadTask.AssetUploadedCallback {

    private static final String TAG = "AssetUploadService";

    /**
     * Per-set finished and total counts, read from the database on a set's first progress event
     * and dropped by taskFinished, so they are re-read after each task ends.
     */
    private HashMap<String, UploadSetStatus> uploadStatusBySetId;
    /**
     * Set ids already started, which startUploadsForSet returns early for; taskFinished rebuilds
     * it from the tasks still waiting in the queue.
     */
    private TreeSet<String> queuedUploadSetIds;
    /**
     * Waiting tasks; a PriorityQueue with no comparator orders them by AssetUploadTask's natural
     * ordering, not by insertion.
     */
    private Queue<AssetUploadTask> assetUploadTaskQueue;
    private DatabaseHelper helper;
    private ApiService uploadService;
    private Context context;
    private EventBus eventBus = EventBus.getDefault();
    /**
     * True while a task is running; maybeStartNextTask starts nothing while it is set, so only one
     * task runs at a time.
     */
    private boolean running = false;

    private interface AssetMatchCompletedListener {
        void onMatchCompleted();
        void onMatchFailed();
    }

    /**
     * Finished and total record counts for one upload set, used to scale a single task's progress
     * into set-wide progress.
     */
    private class UploadSetStatus {
        public int complete, total;
    }

    /**
     * Builds the upload client with a 120 second read timeout, a User-Agent header on every
     * request, and header-level logging only in debug mode.
     */
    public AssetUploader(Context context) {
        this.context = context;
        assetUploadTaskQueue = new PriorityQueue<>();
        uploadStatusBySetId = new HashMap<>();
        queuedUploadSetIds = new TreeSet<>();

        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(120, TimeUnit.SECONDS);

        OkClient okClient = new OkClient(client);

        uploadService = new RestAdapter.Builder()
                .setEndpoint("https://upload.photoshare.example")
                .setRequestInterceptor(facade -> facade.addHeader("User-Agent", ApiRequest.getUserAgentString()))
                .setClient(okClient)
                .setLogLevel(ClusterApplication.getInstance().isDebugMode() ? RestAdapter.LogLevel.HEADERS : RestAdapter.LogLevel.BASIC)
                .build().create(ApiService.class);

        helper = new DatabaseHelper();
    }

    /**
     * Progress events go out only for uploads headed to a cluster. While preparing, upload
     * progress counts as zero, so a photo half prepared reports 0.5 × 0.10 = 0.05 before set
     * scaling.
     */
    @Override
    public void onPrepareProgress(AssetUploadTask task, double percentComplete) {
        AssetUpload assetUpload = task.getAssetUpload();
        if (assetUpload.getPostToClusterId() != null) {
            double totalProgress = totalProgress(task.getUploadType(), percentComplete, 0.0);
            sendClusterUpdateEvent(assetUpload, ClusterAssetPostProgressEvent.UploadPhase.PREPARING, totalProgress);
        }
    }

    @Override
    public void onUploadProgress(AssetUploadTask task, double percentComplete) {
        AssetUpload assetUpload = task.getAssetUpload();
        if (assetUpload.getPostToClusterId() != null) {
            AssetUploadTask.UploadType uploadType = task.getUploadType();
            // Anything at or above 0.99 is reported as WAITING rather than UPLOADING, so a
            // finished transfer shows as waiting until the task reports success.
            ClusterAssetPostProgressEvent.UploadPhase phase = percentComplete < 0.99 ?
                    ClusterAssetPostProgressEvent.UploadPhase.UPLOADING :
                    ClusterAssetPostProgressEvent.UploadPhase.WAITING;
            // Preparation is done by now and counts in full: a photo at 50% uploaded gives 0.10 +
            // 0.5 × 0.90 = 0.55.
            double totalProgress = totalProgress(uploadType, 1.0, percentComplete);
            sendClusterUpdateEvent(assetUpload, phase, totalProgress);
        }
    }

    @Override
    public void onUploadSuccess(AssetUploadTask task) {
        AssetUpload assetUpload = task.getAssetUpload();
        // The record is marked finished before the set check below, so maybeFinishUploadSet sees
        // this upload as done.
        helper.setAssetUploadAsFinished(assetUpload);

        // Only full-size photo uploads announce a changed asset, keyed by the remote asset id.
        if (task.getUploadType() == AssetUploadTask.UploadType.PHOTO_FULLSIZE) {
            eventBus.post(new AssetChangedEvent(assetUpload.getRemoteAssetId()));
        }

        maybeFinishUploadSet(assetUpload.getUploadSetId());
        taskFinished();
    }

    /**
     * A failed upload is not marked finished, so its set stays unfinished; the queue still moves
     * on to the next task.
     */
    @Override
    public void onUploadFailed(AssetUploadTask task) {
        AssetUpload assetUpload = task.getAssetUpload();

        taskFinished();
    }

    /**
     * A preparation failure posts a failure event with the error details before the queue moves
     * on; the record is not marked finished.
     */
    @Override
    public void onPrepareFailed(AssetUploadTask task, String errorTitle, String errorMessage, int failureCode, int failureDetail) {
        AssetUpload assetUpload = task.getAssetUpload();
        informFailedAfterOneTaskFailed(assetUpload, errorTitle, errorMessage, failureCode, failureDetail);
        taskFinished();
    }

    /**
     * Retries full-size uploads the database reports as needing it, going straight to uploading
     * without the asset match step.
     */
    public void maybeRestartUnfinishedFullsizeUploads() {
        List<AssetUpload> uploads = helper.fetchFullsizeUploadsNeedingRetry();
        if (uploads.size() == 0) {
            return;
        }
        uploadAssetFiles(uploads);
    }

    /**
     * Only runs the finish check: the set is posted only if every record is already finished and
     * the stored first record is marked ready to post and not yet posted.
     */
    public void setUploadSetReadyToPost(String uploadSetId) {
        maybeFinishUploadSet(uploadSetId);
    }

    public void startUploadsForSet(String uploadSetId) {
        // Each set id is started once until taskFinished rebuilds the id set; it is recorded
        // before the fetch, so a set with no records stays marked too.
        if (queuedUploadSetIds.contains(uploadSetId)) {
            return;
        }

        queuedUploadSetIds.add(uploadSetId);
        final List<AssetUpload> assetUploads = helper.fetchAssetUploads(uploadSetId);

        if (assetUploads.isEmpty()) {
            return;
        }

        // Finished records are skipped; if all are finished, nothing is matched or queued and the
        // set is not re-checked here.
        final List<AssetUpload> unfinishedAssetUploads = new ArrayList<>(assetUploads.size());
        for (AssetUpload assetUpload : assetUploads) {
            if (assetUpload.getFinishTime() == null) {
                unfinishedAssetUploads.add(assetUpload);
            }
        }

        if (unfinishedAssetUploads.size() > 0) {
            // Uploading waits for the match step so that records first get their remote asset ids;
            // on a failed match nothing is queued.
            loadRemoteAssetInformation(unfinishedAssetUploads, new AssetMatchCompletedListener() {
                @Override
                public void onMatchCompleted() {
                    uploadAssetFiles(unfinishedAssetUploads);
                }

                @Override
                public void onMatchFailed() {

                }
            });
        }
    }

    /**
     * Sets the uploaded asset as the user's profile photo; on success the returned user replaces
     * the application's user and a profile refresh event is posted. Throws if the record has no
     * remote asset id.
     */
    private void postAssetToProfile(AssetUpload assetUpload) {
        String assetId = assetUpload.getRemoteAssetId();
        if (assetId == null || assetId.isEmpty()) {
            throw new IllegalArgumentException("Asset ID is null, profile not ready to post");
        }

        new SetUserDetailsRequest(assetId).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                UserDetailsResponse response = (UserDetailsResponse) result.getDeserializedResult();
                ClusterApplication.getInstance().setUser(response.getUser());
                eventBus.post(new RefreshProfileEvent());
            }

            @Override
            public void onFailure(ApiResponse result) {
                Log.e(TAG, "Could not post new profile photo!");
            }
        });
    }

    /**
     * Posts the set's records to the cluster named by the first record. The set is marked posted
     * before the request is sent, so a later finish check will not post it again whatever the
     * request's outcome.
     */
    private void postAssetsToCluster(List<AssetUpload> assetUploads) {
        AssetUpload firstUpload = assetUploads.get(0);
        helper.setAssetUploadSetPosted(firstUpload.getUploadSetId());

        ArrayList<ClusterAssetPost> clusterAssetPosts = new ArrayList<>();
        int numImages = 0;
        for (AssetUpload assetUpload : assetUploads) {
            ClusterAssetPost clusterAssetPost = new ClusterAssetPost();
            clusterAssetPost.setAsset_id(assetUpload.getRemoteAssetId());
            clusterAssetPost.setComment(assetUpload.getComment());

            // numImages counts every post added, videos included, so an image is added only while
            // fewer than 15 posts are in the list and a video is always added; with 14 videos
            // first, only one later image gets in.
            if ((assetUpload.getMimeType().startsWith("image/") && numImages < 15) || assetUpload.getMimeType().startsWith("video/")) {
                clusterAssetPosts.add(clusterAssetPost);
                numImages++;
            }
        }

        final String clusterId = assetUploads.get(0).getPostToClusterId();
        ClusterAssetPostRequestBody requestBody = new ClusterAssetPostRequestBody();
        requestBody.setClusterAssetPosts(clusterAssetPosts);

        NewApiRequest.getInstance().getApiService().postAsset(clusterId, requestBody, new Callback<ClusterAssetPostResponse>() {
            @Override
            public void success(ClusterAssetPostResponse clusterAssetPostResponse, Response response) {
                eventBus.post(new ClusterAssetPostCompletedEvent(clusterId));
                // After a successful post, thumbnail sets go on to full-size uploads.
                maybeStartFullsizeUploads(assetUploads);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                eventBus.post(new ClusterAssetPostFailedEvent(clusterId));
            }
        });
    }

    /**
     * Only thumbnail sets lead to full-size uploads, and only for records with a positive target
     * width; the helper creates the new records under a new set id, which AssetUploadService then
     * starts.
     */
    private void maybeStartFullsizeUploads(List<AssetUpload> assetUploads) {
        AssetUpload firstUpload = assetUploads.get(0);
        AssetUploadTask.UploadType uploadType = AssetUploadTask.UploadType.fromString(firstUpload.getUploadType());
        String uploadSetId = firstUpload.getUploadSetId();

        if (uploadType != AssetUploadTask.UploadType.PHOTO_THUMBNAIL) {
            return;
        }

        List<AssetUpload> filteredUploads = new ArrayList<>(assetUploads.size());
        for (AssetUpload assetUpload : assetUploads) {
            if (assetUpload.getTargetWidth() > 0) {
                filteredUploads.add(assetUpload);
            }
        }

        if (!filteredUploads.isEmpty()) {
            String fullsizeUploadSetId = helper.createFullSizeUploads(filteredUploads);
            AssetUploadService.Companion.startUpload(context, fullsizeUploadSetId);
        }
    }

    /**
     * Scales one task's progress into the set as complete/total + taskProgress/total: with 4
     * records, 1 finished and the task at 0.5, this gives 0.25 + 0.125 = 0.375.
     */
    private void sendClusterUpdateEvent(AssetUpload assetUpload, ClusterAssetPostProgressEvent.UploadPhase phase, double totalProgress) {
        String uploadSetId = assetUpload.getUploadSetId();
        UploadSetStatus status = uploadStatusBySetId.get(uploadSetId);
        // Counts come from the database only when no cached entry exists.
        if (status == null) {
            List<AssetUpload> setAssetUploads = helper.fetchAssetUploads(uploadSetId);
            int completed = 0;
            for (AssetUpload setAssetUpload : setAssetUploads) {
                if (setAssetUpload.getFinishTime() != null) {
                    completed++;
                }
            }
            status = new UploadSetStatus();
            status.total = setAssetUploads.size();
            status.complete = completed;
            uploadStatusBySetId.put(uploadSetId, status);
        }

        double totalProgressIncludingSet = (double) status.complete / (double) status.total + totalProgress * (1 / (double) status.total);

        String postToClusterId = assetUpload.getPostToClusterId();
        ClusterAssetPostProgressEvent event = new ClusterAssetPostProgressEvent(
                postToClusterId,
                uploadSetId,
                AssetUploadTask.UploadType.fromString(assetUpload.getUploadType()),
                phase,
                totalProgressIncludingSet
        );
        eventBus.post(event);
    }

    /**
     * Records without a callback URL have nothing to send and are marked finished at once; each of
     * the rest becomes one queued task built from the record id.
     */
    private void uploadAssetFiles(List<AssetUpload> assetUploads) {
        AssetUpload uploadInformation;
        ListIterator<AssetUpload> assetUploadListIterator =  assetUploads.listIterator();
        String uploadSetId = null;

        // initialize each upload with the service
        while (assetUploadListIterator.hasNext()) {
            uploadInformation = assetUploadListIterator.next();

            String callbackUrl = uploadInformation.getCallbackUrl();
            if (callbackUrl == null) {
                helper.setAssetUploadAsFinished(uploadInformation);
                uploadSetId = uploadInformation.getUploadSetId();
                continue;
            }

            AssetUploadTask task = new AssetUploadTask(context, uploadInformation.getId(), uploadService, this);
            assetUploadTaskQueue.add(task);
        }

        // uploadSetId is set only when some record was finished here, and only the last such set
        // id is checked.
        if (uploadSetId != null) {
            maybeFinishUploadSet(uploadSetId);
        }

        // This is a no-op if a task is already running; the new tasks then wait for taskFinished.
        maybeStartNextTask();
    }

    private void maybeStartNextTask() {
        if (running) {
            return;
        }

        if (assetUploadTaskQueue.peek() == null) {
            return;
        }

        // The flag is set before the task runs and cleared only in taskFinished, which each
        // success and failure callback calls.
        running = true;
        assetUploadTaskQueue.poll().run();
    }

    /**
     * Recomputes the started set ids from the tasks still waiting, so a set whose tasks have all
     * left the queue can be started again, then drops cached counts and starts the next task.
     */
    private void taskFinished() {
        TreeSet<String> queuedUploadSetIds = new TreeSet<>();
        for (AssetUploadTask task : assetUploadTaskQueue) {
            queuedUploadSetIds.add(task.getAssetUpload().getUploadSetId());
        }
        this.queuedUploadSetIds = queuedUploadSetIds;
        uploadStatusBySetId = new HashMap<>();
        running = false;
        maybeStartNextTask();
    }

    /**
     * Returns unless the set has records and all have a finish time. The first record stands for
     * the set: with a cluster id the set is posted once ready and not yet posted; without one it
     * goes to the profile only for the profile-photo type.
     */
    private void maybeFinishUploadSet(String uploadSetId) {
        final List<AssetUpload> assetUploads = helper.fetchAssetUploads(uploadSetId);
        if (assetUploads == null || assetUploads.isEmpty()) {
            return;
        }

        for (AssetUpload assetUpload : assetUploads) {
            if (assetUpload.getFinishTime() == null) {
                return;
            }
        }

        AssetUpload firstUpload = assetUploads.get(0);
        AssetUploadTask.UploadType uploadType = AssetUploadTask.UploadType.fromString(firstUpload.getUploadType());
        String assetClusterId = firstUpload.getPostToClusterId();
        if (assetClusterId != null) {
            if (firstUpload.getReadyToPost() && firstUpload.getPostTime() == null) {
                postAssetsToCluster(assetUploads);
            }
        } else if (uploadType == AssetUploadTask.UploadType.PHOTO_PROFILE) {
            postAssetToProfile(firstUpload);
        }
    }

    /**
     * Builds one match entry per record, in list order, sending numbers as strings.
     */
    private static ClusterAssetMatchRequestBody buildAssetMatchRequestBody(List<AssetUpload> assetUploads) {
        ArrayList<ClusterAssetMatch> matches = new ArrayList<>();
        for (AssetUpload assetUpload : assetUploads) {
            int width = assetUpload.getOriginalWidth();
            int height = assetUpload.getOriginalHeight();
            AssetUploadTask.UploadType uploadType = AssetUploadTask.UploadType.fromString(assetUpload.getUploadType());

            ClusterAssetMatch match = new ClusterAssetMatch();
            match.setKind(uploadType.assetType());
            match.setFromLibrary(assetUpload.getIsLibraryPhoto());
            match.setTimeTaken(String.valueOf(assetUpload.getTimeTaken()));
            match.setTimeModified(String.valueOf(assetUpload.getTimeModified()));
            match.setOriginalWidth(String.valueOf(width));
            match.setOriginalHeight(String.valueOf(height));

            // Duration is sent only when a positive trim end exists, as trimEnd - trimStart; a
            // trim from 2 to 10 gives 8.
            if (assetUpload.getTrimEnd() != null && assetUpload.getTrimEnd() > 0) {
                match.setDuration(String.valueOf(assetUpload.getTrimEnd() - assetUpload.getTrimStart()));
            }

            // Location goes only with records that have one, and altitude and accuracy are always
            // sent as 0.
            if (assetUpload.getHasLocation()) {
                match.setLocationLatitude(String.valueOf(assetUpload.getLatitude()));
                match.setLocationLongitude(String.valueOf(assetUpload.getLongitude()));
                match.setLocationAltitude("0");
                match.setLocationAccuracy("0");
            }

            matches.add(match);
        }

        ClusterAssetMatchRequestBody requestBody = new ClusterAssetMatchRequestBody();
        requestBody.setAssets(matches);

        return requestBody;
    }

    /**
     * Only records with no remote asset id are sent to be matched; if none lack one, the listener
     * completes at once without a request. On success the helper updates those records from the
     * returned assets before the listener continues.
     */
    private void loadRemoteAssetInformation(List<AssetUpload> assetUploads, AssetMatchCompletedListener matchListener) {
        final List<AssetUpload> uploadsNeedingAssetInfo = new ArrayList<>(assetUploads.size());
        for (AssetUpload assetUpload : assetUploads) {
            if (assetUpload.getRemoteAssetId() == null) {
                uploadsNeedingAssetInfo.add(assetUpload);
            }
        }

        if (uploadsNeedingAssetInfo.isEmpty()) {
            matchListener.onMatchCompleted();
            return;
        }

        ClusterAssetMatchRequestBody requestBody = buildAssetMatchRequestBody(uploadsNeedingAssetInfo);
        NewApiRequest.getInstance().getApiService().checkAsset(requestBody, new Callback<ClusterAssetMatchResponse>() {
            @Override
            public void success(ClusterAssetMatchResponse clusterAssetMatchResponse, Response response) {
                helper.updateAssetUploadWithAssetInformation(uploadsNeedingAssetInfo, clusterAssetMatchResponse.getAssets());
                matchListener.onMatchCompleted();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                matchListener.onMatchFailed();
            }
        });
    }

    /**
     * Weights the two phases into one figure for a single task: VIDEO uses 35/65, every other type
     * 10/90.
     */
    private double totalProgress(AssetUploadTask.UploadType uploadType, double percentPrepareComplete, double percentUploadComplete) {
        if (uploadType == AssetUploadTask.UploadType.VIDEO) {
            // Video: preparing counts for 35% of the progress, uploading for 65%
            return percentPrepareComplete * 0.35 + percentUploadComplete * 0.65;
        } else {
            // Photos: preparing counts for 10% of the progress, uploading for 90%
            return percentPrepareComplete * 0.10 + percentUploadComplete * 0.90;
        }
    }

    /**
     * The cluster id comes from the first record of the failed record's set, read afresh from the
     * database; the event carries the failed record's original size and the failure codes.
     */
    private void informFailedAfterOneTaskFailed(AssetUpload assetUpload, String errorTitle, String errorMessage, int failureCode, int failureDetail) {
        String assetClusterId = helper.fetchAssetUploads(assetUpload.getUploadSetId()).get(0).getPostToClusterId();
        int originalWidth = assetUpload.getOriginalWidth();
        int originalHeight = assetUpload.getOriginalHeight();
        eventBus.post(new ClusterAssetPostFailedEvent(assetClusterId, errorTitle, errorMessage, originalWidth, originalHeight, failureCode, failureDetail));
    }
}
