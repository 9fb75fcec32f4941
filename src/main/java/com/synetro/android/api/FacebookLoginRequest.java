/*
 * Signs in with a Facebook token: the constructor fixes the "oauth/token" endpoint and the
 * LoginResponse reply and stores the token details, which getPostData sends with grant_type
 * "facebook".
 */
package com.synetro.android.api;

import android.text.TextUtils;

import com.synetro.android.responses.LoginResponse;

import java.util.List;
import java.util.Map;

/**
 * Sign-in with a Facebook access token: "oauth/token" with grant_type=facebook, token, expires
 * (Unix seconds), permissions (comma-separated) and email when known.
 */
public class FacebookLoginRequest extends ApiRequest {
    private String token;
    private long expires;
    private List<String> permissions;
    private String email;

    public FacebookLoginRequest(String token, long expires, List<String> permissions, String email) {
        super("oauth/token", LoginResponse.class);
        this.token = token;
        this.expires = expires;
        this.permissions = permissions;
        this.email = email;
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("grant_type", "facebook");
        postData.put("token", token);
        // The expiry is sent as a decimal string, so 1700000000 becomes "1700000000"; zero is sent
        // too.
        postData.put("expires", String.valueOf(expires));
        // Permissions are left out when the list is null; ["a","b"] joins to "a,b", and an empty
        // list joins to an empty string.
        if (permissions != null) {
            postData.put("permissions", TextUtils.join(",", permissions));
        }
        postData.put("email", email);

        return postData;
    }
}
