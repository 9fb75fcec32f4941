/*
 * Describes one photo picked for upload: its mime type, times, size, location, selection state and
 * overlay text. Each instance gets a random uniqueId when constructed, which tells apart photos
 * whose other fields match. compareTo orders photos oldest first by photoTime, the reverse of
 * ClusterPost's newest-first order. getFilename builds a name from photoTime and an extension
 * chosen by the mime type.
 */
package com.synetro.android.models;

import com.synetro.android.utils.RandomGenerator;

import java.io.Serializable;

public class PhotoInformation implements Serializable, Comparable<PhotoInformation> {

    private static final long serialVersionUID = -3870152862866748449L;

    public static final String MIME_PNG = "image/png";
    public static final String MIME_JPEG = "image/jpeg";
    private static final String JPEG_EXTENSION = ".jpg";
    private static final String PNG_EXTENSION = ".png";

    /**
     * Set once per construction and never changed by a setter. Java deserialization of a
     * Serializable class does not run this constructor, so a restored object keeps its stored id.
     */
    private String uniqueId;
    private double aspectRatio;
    private long photoTime;
    private long photoModifiedTime;
    private String mimeType;
    private String originalAssetUrl;
    private String photoId;
    private int imageManagerId;
    private boolean isSelected;
    private boolean isCameraPhoto;
    private Location location;
    private int originalWidth;
    private int originalHeight;
    private String fileExtension;
    private String overlayText;
    private double overlayFontSize;
    private String filename;

    public PhotoInformation() {
        setUniqueId();
    }

    private void setUniqueId() {
        this.uniqueId = RandomGenerator.generateRandomKey();
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getOriginalAssetUrl() {
        return originalAssetUrl;
    }

    public void setOriginalAssetUrl(String originalAssetUrl) {
        this.originalAssetUrl = originalAssetUrl;
    }

    public long getPhotoTime() {
        return photoTime;
    }

    public void setPhotoTime(long photoTime) {
        this.photoTime = photoTime;
    }

    public long getPhotoModifiedTime() {
        return photoModifiedTime;
    }

    public void setPhotoModifiedTime(long photoModifiedTime) {
        this.photoModifiedTime = photoModifiedTime;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public int getImageManagerId() {
        return imageManagerId;
    }

    public void setImageManagerId(int imageManagerId) {
        this.imageManagerId = imageManagerId;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public void setOriginalWidth(int originalWidth) {
        this.originalWidth = originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    /**
     * Built from photoTime, not from the filename field. Example: photoTime 1500 with mime type
     * image/png gives "1500.png", and any other mime type gives "1500.jpg".
     */
    public String getFilename() {
        String ext = (this.isPNG()) ? PNG_EXTENSION : JPEG_EXTENSION;
        return String.valueOf(this.getPhotoTime()).concat(ext);
    }

    /**
     * Calls equals on mimeType itself, so mimeType must be set before this or getFilename is
     * called, or a NullPointerException follows.
     */
    public boolean isPNG() {
        return this.getMimeType().equals(MIME_PNG);
    }

    public String getOverlayText() {
        return overlayText;
    }

    public void setOverlayText(String overlayText) {
        this.overlayText = overlayText;
    }

    public double getOverlayFontSize() {
        return overlayFontSize;
    }

    public void setOverlayFontSize(double overlayFontSize) {
        this.overlayFontSize = overlayFontSize;
    }

    public boolean isCameraPhoto() {
        return isCameraPhoto;
    }

    public void setCameraPhoto(boolean isCameraPhoto) {
        this.isCameraPhoto = isCameraPhoto;
    }

    /**
     * Orders photos oldest first: a photo with time 100 sorts before one with time 200, and equal
     * times return 0.
     */
    @Override
    public int compareTo(PhotoInformation another) {
        if (this.getPhotoTime() > another.getPhotoTime()) {
            return 1;
        } else if (another.getPhotoTime() > this.getPhotoTime()) {
            return -1;
        } else {
            return 0;
        }
    }
}
