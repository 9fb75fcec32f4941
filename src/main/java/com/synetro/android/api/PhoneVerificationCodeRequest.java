package com.synetro.android.api;

import java.util.Map;

/**
 * Has the server text a verification code to the phone number.
 * Endpoint "user/phones/verification_code", field phone.
 */
public class PhoneVerificationCodeRequest extends ApiRequest {
    private String phone;

    public PhoneVerificationCodeRequest(String phone) {
        super("user/phones/verification_code");
        this.phone = phone;
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("phone", phone);

        return postData;
    }
}
