/*
 * Mutable holder for one int count; the constructor's assetsSize parameter is stored under the
 * name totalAssetsSize.
 */
package com.synetro.android.events;

public class ThumbnailsPostCompletedEvent {

    private int totalAssetsSize;

    public ThumbnailsPostCompletedEvent(int assetsSize) {
        this.totalAssetsSize = assetsSize;
    }

    public int getTotalAssetsSize() {
        return totalAssetsSize;
    }

    public void setTotalAssetsSize(int totalAssetsSize) {
        this.totalAssetsSize = totalAssetsSize;
    }

}
