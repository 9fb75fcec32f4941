/*
 * Null-tolerant checks on a Cluster's visit state and unread-activity state.
 */
package com.synetro.android.models.validators;

import com.synetro.android.models.Cluster;

public class ClusterValidator {

    public static boolean hasBeenVisitied(Cluster cluster) {
        return cluster != null && cluster.getLastVisitTime() != null;
    }

    public static boolean hasUnreadUpdates(Cluster cluster) {
        // Unread updates count only for a visited cluster whose unread kinds total more than zero
        // activities.
        boolean hasUnreadUpdates = hasBeenVisitied(cluster) && cluster.getUnreadKinds() != null && cluster.getUnreadKinds().getTotalActivityCount() > 0;
        return hasUnreadUpdates;
    }
}
