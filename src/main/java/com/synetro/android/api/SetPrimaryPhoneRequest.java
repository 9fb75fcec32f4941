package com.synetro.android.api;

import com.synetro.android.responses.EditPhoneResponse;

import java.util.Map;

/**
 * Makes one of the user's phone numbers the primary one.
 * Endpoint "user/phones/primary", field phone.
 */
public class SetPrimaryPhoneRequest extends ApiRequest {
    private String phone;

    public SetPrimaryPhoneRequest(String phone) {
        super("user/phones/primary", EditPhoneResponse.class);
        this.phone = phone;
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("phone", phone);

        return postData;
    }
}
