/*
 * Carries the outcome of a finished upload set to event subscribers: the upload set's id and its
 * AssetUploadTask.UPLOAD_TYPE, both given to the constructor and replaceable later through plain
 * setters.
 */
package com.synetro.android.events;

import com.synetro.android.utils.AssetUploadTask;

public class UploadsCompletedEvent {
    private String uploadSetId;
    private AssetUploadTask.UPLOAD_TYPE upload_type;

    public UploadsCompletedEvent(String uploadSetId, AssetUploadTask.UPLOAD_TYPE upload_type) {
        this.uploadSetId = uploadSetId;
        this.upload_type = upload_type;
    }

    public String getUploadSetId() {
        return uploadSetId;
    }

    public void setUploadSetId(String uploadSetId) {
        this.uploadSetId = uploadSetId;
    }

    public AssetUploadTask.UPLOAD_TYPE getUpload_type() {
        return upload_type;
    }

    public void setUpload_type(AssetUploadTask.UPLOAD_TYPE upload_type) {
        this.upload_type = upload_type;
    }
}
