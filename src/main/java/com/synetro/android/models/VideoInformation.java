/*
 * Serializable description of one video: its data string, taken and modified times, mime type,
 * Location, pixel size and trim bounds. The constructor assigns a random uniqueId from
 * RandomGenerator.generateRandomKey. Because setUniqueId is private and there is no public setter
 * for the id, the id cannot be replaced after construction except through deserialization.
 */
package com.synetro.android.models;

import com.synetro.android.utils.RandomGenerator;

import java.io.Serializable;

public class VideoInformation implements Serializable {
    /**
     * Fixed serialVersionUID; changing it makes previously serialized instances fail to load.
     */
    private static final long serialVersionUID = -7785731312481659439L;
    private String uniqueId;
    private String videoData;
    /**
     * Both times are longs that default to 0 until a setter supplies them.
     */
    private long timeTaken;
    private long timeModified;
    private String mimeType;
    private Location location;
    private int videoHeight;
    private int videoWidth;
    /**
     * The trim bounds are plain ints that default to 0 until set; their units are left to callers.
     */
    private int trimStartTime;
    private int trimEndTime;

    public VideoInformation(){
        // Runs in the constructor so that every instance made with new has an id before any setter
        // is called. Java deserialization does not run this constructor; it restores the stored id
        // instead.
        setUniqueId();
    }

    private void setUniqueId() {
        uniqueId = RandomGenerator.generateRandomKey();
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getVideoData() {
        return videoData;
    }

    public void setVideoData(String videoData) {
        this.videoData = videoData;
    }

    public long getTimeTaken() {
        return timeTaken;
    }

    public void setTimeTaken(long timeTaken) {
        this.timeTaken = timeTaken;
    }

    public long getTimeModified() {
        return timeModified;
    }

    public void setTimeModified(long timeModified) {
        this.timeModified = timeModified;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getTrimStartTime() {
        return trimStartTime;
    }

    public void setTrimStartTime(int trimStartTime) {
        this.trimStartTime = trimStartTime;
    }

    public int getTrimEndTime() {
        return trimEndTime;
    }

    public void setTrimEndTime(int trimEndTime) {
        this.trimEndTime = trimEndTime;
    }




}
