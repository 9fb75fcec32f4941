package com.synetro.android.responses;

/**
 * What an ApiRequest hands to its listener: the HTTP status (0 when no response arrived), the raw
 * body, and the body parsed into the request's response class (null when the request has none or
 * the body did not parse).
 */
public class ApiResponse {

    private final int responseCode;
    private final String responseString;
    private final Object deserializedResult;

    public ApiResponse(int responseCode, String responseString, Object deserializedResult) {
        this.responseCode = responseCode;
        this.responseString = responseString;
        this.deserializedResult = deserializedResult;
    }

    public Object getDeserializedResult() {
        return deserializedResult;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseString() {
        return responseString;
    }
}
