package com.synetro.android.api;

import java.util.Map;

/**
 * Stops push notifications to this device's registration id.
 * Endpoint "user/push/unregister", field registration_id.
 */
public class UnregisterPushNotificationsRequest extends ApiRequest {
    private String registrationId;

    public UnregisterPushNotificationsRequest(String registrationId) {
        super("user/push/unregister");
        this.registrationId = registrationId;
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("registration_id", registrationId);

        return postData;
    }
}
