package com.synetro.android.api;

import com.synetro.android.responses.UserDetailsResponse;

/**
 * The signed-in user with settings, e-mails and phones.
 * Endpoint "user".
 */
public class GetUserDetailsRequest extends ApiRequest {
    public GetUserDetailsRequest() {
        super("user", UserDetailsResponse.class);
    }
}
