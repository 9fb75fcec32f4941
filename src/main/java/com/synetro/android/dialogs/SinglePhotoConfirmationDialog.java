/*
 * Builds a confirmation dialog that carries a cluster photo id and, on a button click, posts an
 * event pairing that id with the chosen button and request code. The id reaches the click handler
 * only through the argument bundle that newInstance fills, so the dialog relies on being created
 * through that factory.
 */
package com.synetro.android.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.SinglePhotoConfirmationButtonClickedEvent;

public class SinglePhotoConfirmationDialog extends ConfirmationDialog {
    protected static final String CLUSTER_PHOTO_ID = "cluster_photo_id";

    public static SinglePhotoConfirmationDialog newInstance(String confirmationText, String positiveText,
                                                  String negativeText, String clusterPhotoId, int requestCode) {
        final SinglePhotoConfirmationDialog confirmationDialog = new SinglePhotoConfirmationDialog();
        Bundle args = new Bundle();
        args.putString("confirmation_text", confirmationText);
        args.putString("positive_text", positiveText);
        args.putString("negative_text", negativeText);
        args.putInt("request_code", requestCode);
        args.putString(CLUSTER_PHOTO_ID, clusterPhotoId);
        confirmationDialog.setArguments(args);

        return confirmationDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected void onButtonClicked(ConfirmationButtonClickedEvent.SelectedButton selectedButton, int requestCode) {
        Bundle args = getArguments();
        String clusterPhotoId = args.getString(CLUSTER_PHOTO_ID);

        // Posting this subclass event instead of the base one lets subscribers receive the photo
        // id along with the button and request code.
        eventBus.post(new SinglePhotoConfirmationButtonClickedEvent(clusterPhotoId, selectedButton, requestCode));
    }
}
