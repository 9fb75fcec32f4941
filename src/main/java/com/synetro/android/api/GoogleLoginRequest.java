package com.synetro.android.api;

import android.text.TextUtils;

import com.synetro.android.responses.LoginResponse;

import java.util.List;
import java.util.Map;

/**
 * Sign-in with a Google access token: "oauth/token" with grant_type=google and token; expires
 * (Unix seconds) and permissions (comma-separated) only when given. The server answers 400 for a
 * token it rejects.
 */
public class GoogleLoginRequest extends ApiRequest {
    private String token;
    private long expires;
    private List<String> permissions;

    public GoogleLoginRequest(String token, long expires, List<String> permissions) {
        super("oauth/token", LoginResponse.class);
        this.token = token;
        this.expires = expires;
        this.permissions = permissions;
    }

    @Override
    Map<String, String> getPostData() {
        Map<String, String> postData = super.getPostData();
        postData.put("grant_type", "google");
        postData.put("token", token);
        if (expires > 0) {
            postData.put("expires", String.valueOf(expires));
        }
        if (permissions != null) {
            postData.put("permissions", TextUtils.join(",", permissions));
        }

        return postData;
    }
}
