/*
 * Removes an e-mail address: the endpoint is fixed, the reply is parsed as EditEmailResponse, and
 * the address goes out in the post data.
 */
package com.synetro.android.api;

import com.synetro.android.responses.EditEmailResponse;

import java.util.Map;

/**
 * Removes one of the user's e-mail addresses.
 * Endpoint "user/emails/delete", field email.
 */
public class DeleteEmailRequest extends ApiRequest {
    private String email;

    public DeleteEmailRequest(String email) {
        super("user/emails/delete", EditEmailResponse.class);
        this.email = email;
    }

    /**
     * Adds email to the map from ApiRequest's getPostData and returns that same map.
     */
    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("email", email);

        return postData;
    }
}
