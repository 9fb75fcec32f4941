package com.synetro.android.api;

import java.util.Map;

/**
 * Starts push notifications to this device's registration id (the Firebase token).
 * Endpoint "user/push/register", field registration_id.
 */
public class RegisterPushNotificationsRequest extends ApiRequest {
    private String registrationId;

    public RegisterPushNotificationsRequest(String registrationId) {
        super("user/push/register");
        this.registrationId = registrationId;
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("registration_id", registrationId);

        return postData;
    }
}
