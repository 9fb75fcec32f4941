/*
 * Mutable holder for a TreeSet of PhotoInformation. As a TreeSet, it keeps elements in sorted
 * order and drops ones that compare equal, which needs PhotoInformation to be comparable or the
 * set to have a comparator.
 */
package com.synetro.android.events;

import com.synetro.android.models.PhotoInformation;

import java.util.TreeSet;

public class PhotosSelectedEvent {

    private TreeSet<PhotoInformation> selectedPhotos;

    public PhotosSelectedEvent(TreeSet<PhotoInformation> selectedPhotos) {
        this.selectedPhotos = selectedPhotos;
    }

    public TreeSet<PhotoInformation> getSelectedPhotos() {
        return selectedPhotos;
    }

    public void setSelectedPhotos(TreeSet<PhotoInformation> selectedPhotos) {
        this.selectedPhotos = selectedPhotos;
    }

}
