package com.synetro.android.api;

/**
 * An ApiRequest whose result is parsed into T.
 */
public class ApiRequestor<T> extends ApiRequest {

    public ApiRequestor(String endpoint, Class<T> responseClass) {
        super(endpoint, responseClass);
    }
}
