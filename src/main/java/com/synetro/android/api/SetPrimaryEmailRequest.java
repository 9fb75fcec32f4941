package com.synetro.android.api;

import com.synetro.android.responses.EditEmailResponse;

import java.util.Map;

/**
 * Makes one of the user's e-mail addresses the primary one.
 * Endpoint "user/emails/primary", field email.
 */
public class SetPrimaryEmailRequest extends ApiRequest {
    private String email;

    public SetPrimaryEmailRequest(String email) {
        super("user/emails/primary", EditEmailResponse.class);
        this.email = email;
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("email", email);

        return postData;
    }
}
