package com.synetro.android.api;

import com.synetro.android.responses.LoginResponse;

import java.util.Map;

/**
 * Sign-in with the one-time token the autologin web page hands to the app: "oauth/token" with
 * grant_type=autologin, autologin_token.
 */
public class AutoLoginRequest extends ApiRequest {
    private String autologinToken;

    public AutoLoginRequest(String autologinToken) {
        super("oauth/token", LoginResponse.class);
        this.autologinToken = autologinToken;
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("grant_type", "autologin");
        postData.put("autologin_token", autologinToken);

        return postData;
    }
}
