package com.synetro.android.events;

/**
 * Posted by ConfirmationDialog when one of its two buttons is pressed; the request code tells the
 * subscribers which dialog it came from.
 */
public class ConfirmationButtonClickedEvent {

    public enum SelectedButton {
        POSITIVE_BUTTON,
        NEGATIVE_BUTTON
    }

    private SelectedButton selectedButton;

    private int requestCode;

    public ConfirmationButtonClickedEvent(SelectedButton selectedButton, int requestCode) {
        this.selectedButton = selectedButton;
        this.requestCode = requestCode;
    }

    public SelectedButton getSelectedButton() {
        return selectedButton;
    }

    public int getRequestCode() {
        return requestCode;
    }

}
