/*
 * Mutable holder for a Cluster plus an isFirst flag, both set by the constructor and replaceable
 * through setters.
 */
package com.synetro.android.events;

import com.synetro.android.models.Cluster;

public class ClusterSelectedEvent {

    private Cluster cluster;

    private boolean isFirst;

    public ClusterSelectedEvent(Cluster cluster, boolean isFirst) {
        this.cluster = cluster;
        this.isFirst = isFirst;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public boolean isFirst() {
        return isFirst;
    }

    /**
     * The setter drops the is-prefix, so the accessor pair is isFirst() and setFirst(boolean).
     */
    public void setFirst(boolean first) {
        isFirst = first;
    }

}
