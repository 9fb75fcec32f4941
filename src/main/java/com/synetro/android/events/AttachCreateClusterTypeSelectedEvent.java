package com.synetro.android.events;

/**
 * Carries the space type chosen in CreateClusterChooseTypeFragment.
 */
public class AttachCreateClusterTypeSelectedEvent {

    private String type;

    public AttachCreateClusterTypeSelectedEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

}
