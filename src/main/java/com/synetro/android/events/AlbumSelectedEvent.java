package com.synetro.android.events;

/**
 * Posted by AlbumPickerDialog with the bucket name of the chosen image album.
 */
public class AlbumSelectedEvent {

    private String bucketName;

    public AlbumSelectedEvent(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

}
