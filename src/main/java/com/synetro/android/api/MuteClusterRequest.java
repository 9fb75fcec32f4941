/*
 * Sets whether a cluster sends alerts: the constructor builds the endpoint from the cluster id and
 * keeps the flag, which getPostData sends as receive_alerts.
 */
package com.synetro.android.api;

import java.util.Map;

/**
 * Turns the cluster's alerts on or off: "clusters/{clusterId}/mute" with receive_alerts ("false"
 * mutes).
 */
public class MuteClusterRequest extends ApiRequest {
    private boolean shouldReceiveAlerts;

    public MuteClusterRequest(String clusterId, boolean shouldReceiveAlerts) {
        super(MuteClusterRequest.constructEndpoint(clusterId));
        this.shouldReceiveAlerts = shouldReceiveAlerts;
    }

    private static String constructEndpoint(String clusterId) {
        return "clusters/" + clusterId + "/mute";
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        // The flag is sent as given, not inverted, so passing false sends "false", which mutes.
        postData.put("receive_alerts", String.valueOf(shouldReceiveAlerts));

        return postData;
    }
}
