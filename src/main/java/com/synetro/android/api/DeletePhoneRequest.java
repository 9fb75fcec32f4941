/*
 * Removes a phone number: the endpoint is fixed, the reply is parsed as EditPhoneResponse, and the
 * number goes out as the phone field.
 */
package com.synetro.android.api;

import com.synetro.android.responses.EditPhoneResponse;

import java.util.Map;

/**
 * Removes one of the user's phone numbers.
 * Endpoint "user/phones/delete", field phone.
 */
public class DeletePhoneRequest extends ApiRequest {
    private String phone;

    public DeletePhoneRequest(String phone) {
        super("user/phones/delete", EditPhoneResponse.class);
        this.phone = phone;
    }

    /**
     * Adds phone to the map from ApiRequest's getPostData and returns that same map.
     */
    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("phone", phone);

        return postData;
    }
}
