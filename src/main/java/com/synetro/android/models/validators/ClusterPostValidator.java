/*
 * Classifies a cluster post by its kind and overlay text; both checks need a non-null post with
 * non-empty overlay text, and they differ only on kind "t", so no post passes both.
 */
package com.synetro.android.models.validators;

import com.synetro.android.models.ClusterPost;
import com.synetro.android.utils.StringUtils;

public class ClusterPostValidator {

    public static boolean isTextPost(ClusterPost clusterPost) {
        return clusterPost != null &&
                clusterPost.getKind().equals("t") &&
                clusterPost.getOverlay() != null &&
                !StringUtils.isNullOrEmpty(clusterPost.getOverlay().getText());
    }

    public static boolean hasOverlay(ClusterPost clusterPost) {
        return clusterPost != null &&
                !clusterPost.getKind().equals("t") &&
                clusterPost.getOverlay() != null &&
                !StringUtils.isNullOrEmpty(clusterPost.getOverlay().getText());
    }
}
