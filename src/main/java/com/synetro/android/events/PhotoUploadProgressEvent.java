/*
 * Mutable holder for the progress state of a photo upload: a double progress value, a photo id,
 * the current STEP, the photo's number out of a count, a cluster id and an upload type. The full
 * constructor sets position, count, cluster and type and starts step at RESIZE, leaving progress
 * at 0.0 and photoId null; later values arrive through setters, so a caller can update the same
 * instance as the upload advances.
 */
package com.synetro.android.events;

import com.synetro.android.utils.AssetUploadTask;

public class PhotoUploadProgressEvent {

    private double progress;

    private String photoId;

    private STEP step;

    private int photoNumber;

    private String clusterId;

    private AssetUploadTask.UPLOAD_TYPE upload_type;

    private int photosCount;

    /**
     * Leaves every field at its default: step and ids null, numbers zero.
     */
    public PhotoUploadProgressEvent() {

    }

    public PhotoUploadProgressEvent(String clusterId, int photoNumber, int photosCount,
                                    AssetUploadTask.UPLOAD_TYPE upload_type) {
        this.clusterId = clusterId;
        // Stored without checks; nothing enforces photoNumber not exceeding photosCount, so 3 of 5
        // is simply two ints.
        this.photoNumber = photoNumber;
        this.photosCount = photosCount;
        this.upload_type = upload_type;
        this.step = STEP.RESIZE;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public STEP getStep() {
        return step;
    }

    public void setStep(STEP step) {
        this.step = step;
    }

    public int getPhotoNumber() {
        return photoNumber;
    }

    public void setPhotoNumber(int photoNumber) {
        this.photoNumber = photoNumber;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public AssetUploadTask.UPLOAD_TYPE getUpload_type() {
        return upload_type;
    }

    public void setUpload_type(AssetUploadTask.UPLOAD_TYPE upload_type) {
        this.upload_type = upload_type;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public void setPhotosCount(int photosCount) {
        this.photosCount = photosCount;
    }

    /**
     * Declared order gives ordinals RESIZE 0, UPLOAD_STARTED 1, UPLOAD_COMPLETED 2 and NOTIFY 3.
     */
    public enum STEP {
       RESIZE, UPLOAD_STARTED, UPLOAD_COMPLETED, NOTIFY
    }
}
