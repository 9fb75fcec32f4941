package com.synetro.android.events;

/**
 * Posted by ListDialog with the enum action behind the tapped row and the id of the caller that
 * opened the dialog (empty when none was given).
 */
public class ActionSelectedEvent {

    private Enum<?> genericAction;

    private String callerId;

    public ActionSelectedEvent(Enum<?> genericAction, String callerId) {
        this.genericAction = genericAction;
        this.callerId = callerId;
    }

    public Enum<?> getGenericAction() {
        return genericAction;
    }

    public String getCallerId() {
        return callerId;
    }

}
