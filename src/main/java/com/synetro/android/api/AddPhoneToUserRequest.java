package com.synetro.android.api;

import com.synetro.android.responses.AddPhoneResponse;

import java.util.Map;

/**
 * Adds a phone number to the user, proven by the code texted to it.
 * Endpoint "user/phones", fields phone, verification_code.
 */
public class AddPhoneToUserRequest extends ApiRequest {
    private String phone;
    private String verificationCode;

    public AddPhoneToUserRequest(String phone, String verificationCode) {
        super("user/phones", AddPhoneResponse.class);
        this.phone = phone;
        this.verificationCode = verificationCode;
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("phone", phone);
        postData.put("verification_code", verificationCode);

        return postData;
    }
}
