/*
 * Carries a confirmation button click together with the cluster photo id it concerns, so
 * subscribers learn both the choice and its target.
 */
package com.synetro.android.events;

public class SinglePhotoConfirmationButtonClickedEvent extends ConfirmationButtonClickedEvent {
    private String clusterPhotoId;
    public SinglePhotoConfirmationButtonClickedEvent(String clusterPhotoId, SelectedButton selectedButton, int requestCode) {
        super(selectedButton, requestCode);
        this.clusterPhotoId = clusterPhotoId;
    }

    public String getClusterPhotoId() {
        return clusterPhotoId;
    }

}
