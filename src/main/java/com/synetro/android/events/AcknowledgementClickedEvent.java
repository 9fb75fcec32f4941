package com.synetro.android.events;

/**
 * Posted by AcknowledgementDialog when its only button is pressed, with the caller's request code.
 */
public class AcknowledgementClickedEvent {

    private int requestCode;

    public AcknowledgementClickedEvent(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

}
