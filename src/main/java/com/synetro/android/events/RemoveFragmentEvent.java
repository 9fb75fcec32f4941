/*
 * Mutable holder naming one value of the FRAGMENT_NAME type nested in ClustersActivity.
 */
package com.synetro.android.events;

import com.synetro.android.activities.ClustersActivity;

public class RemoveFragmentEvent {

    /**
     * Package-private field; null is accepted by the constructor and returned unchanged by the
     * getter.
     */
    ClustersActivity.FRAGMENT_NAME fragment_name;

    public RemoveFragmentEvent(ClustersActivity.FRAGMENT_NAME fragment_name) {
        this.fragment_name = fragment_name;
    }

    public ClustersActivity.FRAGMENT_NAME getFragment_name() {
        return fragment_name;
    }

    public void setFragment_name(ClustersActivity.FRAGMENT_NAME fragment_name) {
        this.fragment_name = fragment_name;
    }
}
