/*
 * Mutable holder pairing an upload-set id with a map from string keys to string values, both set
 * at construction.
 */
package com.synetro.android.events;

import java.util.Map;

public class PhotoCommentsCompletedEvent {

    /**
     * Package-private fields; the map is kept by reference, so entries added or removed elsewhere
     * show up through getPhotoComments.
     */
    Map<String, String> photoComments;

    String uploadSetId;

    public PhotoCommentsCompletedEvent(String uploadSetId, Map<String, String> photoComments) {
        this.photoComments = photoComments;
        this.uploadSetId = uploadSetId;
    }

    public Map<String, String> getPhotoComments() {
        return photoComments;
    }

    public void setPhotoComments(Map<String, String> photoComments) {
        this.photoComments = photoComments;
    }

    public String getUploadSetId() {
        return uploadSetId;
    }

    public void setUploadSetId(String uploadSetId) {
        this.uploadSetId = uploadSetId;
    }

}
