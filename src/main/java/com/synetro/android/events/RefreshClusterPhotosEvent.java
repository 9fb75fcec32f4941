/*
 * Mutable holder for one int photosSize set at construction; zero and negative values are stored
 * unchanged.
 */
package com.synetro.android.events;

public class RefreshClusterPhotosEvent {

    private int photosSize;

    public RefreshClusterPhotosEvent(int photosSize) {
        this.photosSize = photosSize;
    }

    public int getPhotosSize() {
        return photosSize;
    }

    public void setPhotosSize(int photosSize) {
        this.photosSize = photosSize;
    }

}
