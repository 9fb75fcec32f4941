package com.synetro.android.api;

import java.util.Map;

/**
 * Sends a password reset mail to the given address.
 * Endpoint "password/reset", field email.
 */
public class ResetPasswordRequest extends ApiRequest {
    private String email;

    public ResetPasswordRequest(String email) {
        super("password/reset");
        this.email = email;
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("email", email);

        return postData;
    }
}
