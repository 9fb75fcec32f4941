/*
 * Builds the password-grant token request, adding its form fields to the base request's map and
 * parsing the answer into LoginResponse.
 */
package com.synetro.android.api;

import com.synetro.android.responses.LoginResponse;

import java.util.Map;

/**
 * E-mail and password sign-in: "oauth/token" with grant_type=password, username, password.
 */
public class ApiLoginRequest extends ApiRequest {
    private String username;
    private String password;

    public ApiLoginRequest(String username, String password) {
        super("oauth/token", LoginResponse.class);
        this.username = username;
        this.password = password;
    }

    @Override
    Map<String, String> getPostData() {
        // Starting from super's map keeps any base fields; a null username or password is left out
        // when the request is sent.
        Map<String, String> postData = super.getPostData();
        postData.put("grant_type", "password");
        postData.put("username", username);
        postData.put("password", password);

        return postData;
    }
}
