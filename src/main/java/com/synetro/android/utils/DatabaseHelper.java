/*
 * Records pending uploads as AssetUpload rows through a DAO and later updates those rows as the
 * upload moves forward. Each insert method gives its rows a random upload set id and returns it,
 * so callers can fetch the group again with fetchAssetUploads. The update methods then add
 * comments, server-assigned asset details, the uploaded flag and the posted-to-cluster flag to
 * those rows. Photo and video dimensions are resolved through fallback sources before a row is
 * inserted, and each photo or video insert logs an analytics event with the source and values it
 * used.
 */
package com.synetro.android.utils;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.synetro.android.application.ClusterApplication;
import com.synetro.android.daos.AssetUpload;
import com.synetro.android.daos.AssetUploadDao;
import com.synetro.android.events.LocationPostedEvent;
import com.synetro.android.models.ClusterAsset;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.models.Size;
import com.synetro.android.models.VideoInformation;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DatabaseHelper {

    /**
     * Read from the application singleton's daoSession when the helper is constructed, so that
     * session must already exist when a DatabaseHelper is created.
     */
    AssetUploadDao assetUploadDao = ClusterApplication.getInstance().daoSession.getAssetUploadDao();

    /**
     * Stores a single location row of asset type "l" under a new set id. Latitude, longitude and
     * accuracy come from the event, and has_location is always true here.
     */
    public String insertLocation(String clusterId, LocationPostedEvent locationPostedEvent) {
        String uploadSetId = RandomGenerator.generateRandomKey();
        AssetUpload assetUpload = new AssetUpload();
        assetUpload.setUnique_id(locationPostedEvent.getUniqueId());
        assetUpload.setHas_comment_finished(false);

        assetUpload.setAsset_type("l");
        assetUpload.setAsset_destination("destination_cluster");
        LatLng latLng = locationPostedEvent.getLatLng();
        assetUpload.setHas_location(true);
        assetUpload.setLongitude(latLng.longitude);
        assetUpload.setLatitude(latLng.latitude);
        assetUpload.setAccuracy(locationPostedEvent.getAccuracy());
        assetUpload.setUpload_set_id(uploadSetId);
        assetUpload.setCluster_id(clusterId);

        assetUploadDao.insert(assetUpload);

        return uploadSetId;
    }

    /**
     * Every photo in the set shares one upload set id, and rows are inserted in the TreeSet's
     * iteration order. An empty set still returns a new id, but no rows are written under it.
     */
    public String insertPhotos(String clusterId, TreeSet<PhotoInformation> photosToUpload) {

        String uploadSetId = RandomGenerator.generateRandomKey();

        for (PhotoInformation photoInformation : photosToUpload) {
            insertPhoto(clusterId, uploadSetId, photoInformation, false, false);
        }
        return uploadSetId;
    }

    /**
     * Same as insertPhotos, except each row is flagged as a share photo.
     */
    public String insertSharePhotos(String clusterId, TreeSet<PhotoInformation> photosToUpload) {

        String uploadSetId = RandomGenerator.generateRandomKey();

        for (PhotoInformation photoInformation : photosToUpload) {
            insertPhoto(clusterId, uploadSetId, photoInformation, false, true);
        }
        return uploadSetId;
    }

    /**
     * Shared photos and videos in a single upload set: the photos first, then the videos.
     */
    public String insertSharePhotosAndVideos(String clusterId, TreeSet<PhotoInformation> photosToUpload, TreeSet<VideoInformation> videos) {
        // The videos join the photo set. Each video is first inserted under its own set id by
        // insertVideo, then its rows are fetched by that id, moved to the photo set id and
        // updated. If the photo set is empty, the set id from insertSharePhotos still exists, so
        // the videos alone make up the group.
        String uploadSetId = insertSharePhotos(clusterId, photosToUpload);
        for (VideoInformation videoInformation : videos) {
            for (AssetUpload assetUpload : fetchAssetUploads(insertVideo(clusterId, videoInformation))) {
                assetUpload.setUpload_set_id(uploadSetId);
                assetUploadDao.update(assetUpload);
            }
        }
        return uploadSetId;
    }

    /**
     * Passes a null cluster id, so insertPhoto leaves cluster_id unset and sends the row to the
     * user destination instead of a cluster.
     */
    public String insertProfilePhoto(PhotoInformation photoInformation) {
        String uploadSetId = RandomGenerator.generateRandomKey();
        insertPhoto(null, uploadSetId, photoInformation, true, false);
        return uploadSetId;
    }

    private void insertPhoto(String clusterId, String uploadSetId, PhotoInformation photoInformation, boolean isProfilePhoto, boolean isSharePhoto) {

        String assetUrl = photoInformation.getOriginalAssetUrl();
        int assetWidth = photoInformation.getOriginalWidth();
        int assetHeight = photoInformation.getOriginalHeight();


        boolean sizeFetchedFromBitmapFactory = false;
        boolean sizeFetchedFromExifInterface = false;

        // When the stored size is missing (either side zero or negative), the BitmapFactory-based
        // size is tried first and the ExifInterface-based size second. The two flags record which
        // source gave the final size; the Exif branch clears the BitmapFactory flag, so at most
        // one flag is true.
        if (assetWidth <= 0 || assetHeight <= 0){
            Size assetSizeBMF = ImageResizer.getSizeWithRotationFromBitmapFactory(assetUrl);
            assetWidth = assetSizeBMF.getWidth();
            assetHeight = assetSizeBMF.getHeight();
            sizeFetchedFromBitmapFactory = true;

            if (assetSizeBMF.getWidth() <= 0 || assetSizeBMF.getHeight() <= 0){
                Size assetSizeEI = ImageResizer.getSizeWithRotationFromExifInterface(assetUrl);
                assetWidth = assetSizeEI.getWidth();
                assetHeight = assetSizeEI.getHeight();
                sizeFetchedFromBitmapFactory = false;
                sizeFetchedFromExifInterface = true;
            }
        } else {
            // Known dimensions are treated as unrotated, so they are swapped for rotated
            // orientations. For example, a 4000x3000 photo with orientation 6 is stored as
            // 3000x4000.
            int currentRotation = ImageResizer.checkRotation(assetUrl);
            // EXIF orientations 6 and 8 are rotated by 90 and 270 degrees
            if (currentRotation == 6 || currentRotation == 8){
                int tempSwapper = assetWidth;
                assetWidth = assetHeight;
                assetHeight = tempSwapper;
            }
        }

        // Logs the size source and the resolved dimensions before the row is written, so the event
        // is sent even if the insert fails.
        Map<String, String> params = new HashMap<String, String>();
        params.put("Action", "Insert DB Photo");
        params.put("Bitmap Factory Size", String.valueOf(sizeFetchedFromBitmapFactory));
        params.put("Exif Interface Size", String.valueOf(sizeFetchedFromExifInterface));
        params.put("Asset Width", String.valueOf(assetWidth));
        params.put("Asset Height", String.valueOf(assetHeight));
        params.put("Filepath", assetUrl);
        ClusterApplication.getInstance().GATrackInsertEvent(params, true);


        AssetUpload assetUpload = new AssetUpload();
        assetUpload.setUnique_id(photoInformation.getUniqueId());
        assetUpload.setOriginal_asset_url(photoInformation.getOriginalAssetUrl());
        assetUpload.setAsset_type("p");
        assetUpload.setImage_manager_id(photoInformation.getImageManagerId());
        assetUpload.setMime_type(photoInformation.getMimeType());
        assetUpload.setAsset_height(assetHeight);
        assetUpload.setAsset_width(assetWidth);
        assetUpload.setTime_modified(photoInformation.getPhotoModifiedTime());
        assetUpload.setTime_taken(photoInformation.getPhotoTime());
        assetUpload.setIs_camera_photo(photoInformation.isCameraPhoto());
        assetUpload.setIs_share_photo(isSharePhoto);
        assetUpload.setUpload_set_id(uploadSetId);
        assetUpload.setHas_uploaded(false);
        assetUpload.setHas_comment_finished(false);
        // Skipped for a null cluster id, so profile photos keep the entity's default cluster_id.
        if (clusterId != null) assetUpload.setCluster_id(clusterId);

        if (isProfilePhoto) assetUpload.setAsset_destination("destination_user");
        else assetUpload.setAsset_destination("destination_cluster");

        // Overlay text is stored only when non-empty. Its font size is stored only when positive,
        // so zero or a negative size leaves the default in place.
        if (photoInformation.getOverlayText() != null && !photoInformation.getOverlayText().isEmpty()){
            assetUpload.setOverlay_text(photoInformation.getOverlayText());
            if (photoInformation.getOverlayFontSize() > 0) {
                assetUpload.setOverlay_font_size(photoInformation.getOverlayFontSize());
            }
        }

        // Only latitude and longitude come from the photo. Altitude and accuracy are fixed at zero
        // whenever a location exists.
        if (photoInformation.getLocation() != null) {
            assetUpload.setHas_location(true);
            assetUpload.setLatitude(photoInformation.getLocation().getLatitude());
            assetUpload.setLongitude(photoInformation.getLocation().getLongitude());
            assetUpload.setAltitude(0);
            assetUpload.setAccuracy(0f);
        } else {
            assetUpload.setHas_location(false);
        }

        assetUploadDao.insert(assetUpload);
    }

    /**
     * Each video gets its own set id. Its stored width and height are the scaled, even-sized and
     * rotation-adjusted values from calculateFinalVideoWidthHeightRotation, not the raw input, and
     * the trim start and end are kept for later processing.
     */
    public String insertVideo(String clusterId, VideoInformation videoInformation) {

        String randomUploadSetId = RandomGenerator.generateRandomKey();

        Size finalVideoSize = calculateFinalVideoWidthHeightRotation(videoInformation.getVideoWidth(), videoInformation.getVideoHeight(), videoInformation
                .getVideoData());

        AssetUpload assetUpload = new AssetUpload();
        assetUpload.setCluster_id(clusterId);
        assetUpload.setUnique_id(videoInformation.getUniqueId());
        assetUpload.setOriginal_asset_url(videoInformation.getVideoData());
        assetUpload.setAsset_destination("destination_cluster");
        assetUpload.setAsset_type("v");
        assetUpload.setMime_type(videoInformation.getMimeType());
        assetUpload.setAsset_width(finalVideoSize.getWidth());
        assetUpload.setAsset_height(finalVideoSize.getHeight());
        assetUpload.setTrim_start(videoInformation.getTrimStartTime());
        assetUpload.setTrim_end(videoInformation.getTrimEndTime());
        assetUpload.setTime_modified(videoInformation.getTimeModified());
        assetUpload.setTime_taken(videoInformation.getTimeTaken());
        assetUpload.setUpload_set_id(randomUploadSetId);
        assetUpload.setHas_uploaded(false);
        assetUpload.setHas_comment_finished(false);
        assetUpload.setIs_share_photo(false);

        if (videoInformation.getLocation() != null) {
            assetUpload.setHas_location(true);
            assetUpload.setLatitude(videoInformation.getLocation().getLatitude());
            assetUpload.setLongitude(videoInformation.getLocation().getLongitude());
            assetUpload.setAltitude(0);
            assetUpload.setAccuracy(0f);
        } else {
            assetUpload.setHas_location(false);
        }

        assetUploadDao.insert(assetUpload);

        return randomUploadSetId;
    }

    /**
     * Every row in the set is marked comment-finished, including rows with no entry in the map. A
     * comment is set only when the row's unique id is a key; a key that maps to null sets a null
     * comment.
     */
    public void updateAssetUploadsWithComments(String uploadSetId, Map<String, String> photoComments) {
        List<AssetUpload> assetUploads = assetUploadDao.queryBuilder().where(AssetUploadDao.Properties.Upload_set_id.eq(uploadSetId)).orderAsc
                (AssetUploadDao.Properties.Id).list();
        for (AssetUpload assetUpload : assetUploads) {
            String uniqueId = assetUpload.getUnique_id();
            if (photoComments.containsKey(uniqueId)) assetUpload.setComment(photoComments.get(uniqueId));
            assetUpload.setHas_comment_finished(true);
            assetUploadDao.update(assetUpload);
        }
    }

    /**
     * Pairs the lists by position: the i-th upload gets the i-th cluster asset. Both lists must be
     * in the same order, and clusterAssets needs at least as many elements as assetUploads, or get
     * throws IndexOutOfBoundsException.
     */
    public void updateAssetUploadWithAssetInformation(List<AssetUpload> assetUploads, ArrayList<ClusterAsset> clusterAssets) {

        int position = 0;
        for (AssetUpload assetUpload : assetUploads) {
            ClusterAsset clusterAsset = clusterAssets.get(position);

            String callbackUrl = clusterAsset.getUploaderCallback();
            int targetWidth = 0;
            int targetHeight = 0;
            // With no target, the stored target size stays 0x0.
            if (clusterAsset.getTarget() != null) {
                targetWidth = clusterAsset.getTarget().getWidth();
                targetHeight = clusterAsset.getTarget().getHeight();
            }
            float targetQuality = clusterAsset.getQuality();
            String assetId = clusterAsset.getId();

            assetUpload.setCallback_url(callbackUrl);
            assetUpload.setTarget_width(targetWidth);
            assetUpload.setTarget_height(targetHeight);
            assetUpload.setTarget_quality(targetQuality);
            assetUpload.setAsset_id(assetId);
            assetUploadDao.update(assetUpload);

            position++;
        }
    }

    /**
     * Only sets has_uploaded to true; all other fields are kept as they are.
     */
    public void updateAssetUploadWithThumbnailCompleted(AssetUpload assetUpload) {
        assetUpload.setHas_uploaded(true);
        assetUploadDao.update(assetUpload);
    }

    public void deleteAssetUpload(AssetUpload assetUpload) {
        assetUploadDao.delete(assetUpload);
    }

    /**
     * Ordered by Id so the same set always comes back in a stable order, which the positional
     * pairing in updateAssetUploadWithAssetInformation depends on.
     */
    public List<AssetUpload> fetchAssetUploads(String uploadSetId) {
        return assetUploadDao.queryBuilder().where(AssetUploadDao.Properties.Upload_set_id.eq(uploadSetId)).orderAsc(AssetUploadDao.Properties.Id).list();
    }

    /**
     * Filters only on has_posted_to_cluster, across all upload sets and clusters.
     */
    public List<AssetUpload> fetchAllAssetUploadsInDatabasePostedToClusters() {
        return assetUploadDao.queryBuilder().where(AssetUploadDao.Properties.Has_posted_to_cluster.eq(true)).list();
    }

    /**
     * Each row is updated on its own, one DAO call per upload.
     */
    public void updateAssetUploadsWithPostCompleted(List<AssetUpload> assetUploads) {
        for (AssetUpload assetUpload : assetUploads) {
            assetUpload.setHas_posted_to_cluster(true);
            assetUploadDao.update(assetUpload);
        }
    }

    /**
     * Resolves a video's size, scales it so its longer side is 720, rounds each side up to an even
     * number, and swaps the sides for 90 or 270 degree rotation. For example, 1920x1080 with
     * rotation "90" gives a ratio of 0.375, then 720x405, then 720x406, and is returned as
     * 406x720.
     */
    private Size calculateFinalVideoWidthHeightRotation(int startingWidth, int startingHeight, String filepath) {

        @SuppressWarnings("SuspiciousNameCombination")
        double MAX_VIDEO_LENGTH = 720.0;
        String fallbackPlan = "None";

        boolean sizeFetchedFromMediaMetadataRetriever = false;
        boolean sizeFetchedFromExifInterface = false;

        int width = startingWidth;
        int height = startingHeight;



        // The file path is parsed as a Uri and opened with the application context. The rotation
        // is read here, before release, because it is only applied at the end.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(ClusterApplication.getInstance(), Uri.parse(filepath));
        String rotationInfo = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        boolean isMMRNull;
        if (mmr == null) {
            isMMRNull = true;
        } else {
            isMMRNull = false;
        }

        // When either starting side is not positive, the retriever's metadata width and height are
        // tried first, and the ExifInterface size is tried if those are still not positive.
        if (width <= 0 || height <= 0){
            String videoWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String videoHeight =  mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            sizeFetchedFromMediaMetadataRetriever = true;
            width = Integer.valueOf(videoWidth);
            height = Integer.valueOf(videoHeight);

            if (width <= 0 || height <= 0){
                Size videoSize = ImageResizer.getSizeWithRotationFromExifInterface(filepath);
                width = videoSize.getWidth();
                height = videoSize.getHeight();
                sizeFetchedFromExifInterface = true;
                sizeFetchedFromMediaMetadataRetriever = false;
            }
        }

        // Release errors are ignored, since the metadata needed has already been read.
        try {
            mmr.release();
        } catch (Exception e) {
            // nothing more to free
        }

        // The default 720x406 already has a longer side of 720 and even sides, so scaling returns
        // it unchanged.
        if (height == 0 && width == 0) {
            width = 720;
            height = 406;
            fallbackPlan = "Width and height still null";
        } else if (height == 0) {
            // The height fallback divides the width by 1.77, matching the width fallback below,
            // which uses 1.77 times the height. For example, a width of 1280 gives a height of
            // 723.
            height = (int) (width / 1.77);
            fallbackPlan = "Height still null";

        } else if (width == 0) {
            // For example, a height of 720 gives a width of 1274.
            width = (int) (height * 1.77);
            fallbackPlan = "Width still null";

        }

        double ratio;
        double dWidth;
        double dHeight;
        // The longer side becomes exactly 720 and the other side is scaled by the same ratio; a
        // square falls to the else branch and becomes 720x720. Smaller videos are scaled up too:
        // 640x360 gives a ratio of 1.125 and becomes 720x405.
        if (height > width) {
            ratio = MAX_VIDEO_LENGTH / height;
            dWidth = ratio * width;
            dHeight = MAX_VIDEO_LENGTH;
        } else {
            ratio = MAX_VIDEO_LENGTH / width;
            dWidth = MAX_VIDEO_LENGTH;
            dHeight = ratio * height;
        }

        // Casting truncates, so 405.9 becomes 405 before the even check.
        int finalWidth = (int) dWidth;
        int finalHeight = (int) dHeight;

        // Odd sides are raised by one, so both are even. For example, 405 becomes 406.
        if (finalHeight % 2 != 0) {
            finalHeight = finalHeight + 1;
        }
        if (finalWidth % 2 != 0) {
            finalWidth = finalWidth + 1;
        }

        // Only "90" and "270" swap the sides. A rotation of null, "0", "180" or any other value
        // leaves the size as is.
        if (rotationInfo != null) {
            if (rotationInfo.equals("90")) {
                //noinspection SuspiciousNameCombination
                int tempDimension = finalHeight;
                finalHeight = finalWidth;
                finalWidth = tempDimension;
            } else if (rotationInfo.equals("270")) {
                //noinspection SuspiciousNameCombination
                int tempDimension = finalHeight;
                finalHeight = finalWidth;
                finalWidth = tempDimension;
            }
        }

        // When no rotation metadata was found, String.valueOf logs rotationInfo as "null".
        Map<String, String> params = new HashMap<String, String>();
        params.put("Action", "Insert DB Video");
        params.put("Final Width", String.valueOf(finalWidth));
        params.put("Final Height", String.valueOf(finalHeight));
        params.put("Rotation Info", String.valueOf(rotationInfo));
        params.put("Aspect Ratio", String.valueOf(ratio));
        params.put("Starting Width", String.valueOf(startingWidth));
        params.put("Starting Height", String.valueOf(startingHeight));
        params.put("Filepath", filepath);
        params.put("Is MMR Null", String.valueOf(isMMRNull));
        params.put("Media Metadata Retriever Size", String.valueOf(sizeFetchedFromMediaMetadataRetriever));
        params.put("Exif Interface Size", String.valueOf(sizeFetchedFromExifInterface));
        params.put("Fallback Plan", fallbackPlan);

        ClusterApplication.getInstance().GATrackInsertEvent(params, false);

        return new Size(finalWidth, finalHeight);

    }
}
