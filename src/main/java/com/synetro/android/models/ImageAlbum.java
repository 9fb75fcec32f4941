/*
 * Describes one image album by bucket name, the id of its cover image and the number of images it
 * holds. The constructor sets all three together, and they are stored as plain Serializable
 * fields.
 */
package com.synetro.android.models;

import java.io.Serializable;

public class ImageAlbum implements Serializable {

    private static final long serialVersionUID = -6107859122047811020L;

    private String bucketName;
    private int coverImageId, imageCount;

    public ImageAlbum(String bucketName, int coverImageId, int imageCount) {
        this.setBucketName(bucketName);
        this.setCoverImageId(coverImageId);
        this.setImageCount(imageCount);
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public int getCoverImageId() {
        return coverImageId;
    }

    public void setCoverImageId(int coverImageId) {
        this.coverImageId = coverImageId;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }
}
