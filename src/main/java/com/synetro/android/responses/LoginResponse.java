/*
 * Jackson leaves unset any of the four fields whose key the reply lacks, so in a success reply
 * error and errorDescription are null, and in a failure reply accessToken and tokenType are null.
 */
package com.synetro.android.responses;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * OAuth token reply: access_token and token_type on success, error and error_description on
 * failure.
 */
public class LoginResponse {

    @JsonProperty("access_token")
    String accessToken;

    @JsonProperty("token_type")
    String tokenType;

    @JsonProperty("error")
    String error;

    /**
     * Human-readable text for error; null when the reply has no error_description key, even if
     * error is set.
     */
    @JsonProperty("error_description")
    String errorDescription;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
