package com.synetro.android.api;

import com.synetro.android.responses.AddEmailResponse;

import java.util.Map;

/**
 * Adds an e-mail address to the user.
 * Endpoint "user/emails", field email.
 */
public class AddEmailToUserRequest extends ApiRequest {
    private String email;

    public AddEmailToUserRequest(String email) {
        super("user/emails", AddEmailResponse.class);
        this.email = email;
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("email", email);

        return postData;
    }
}
