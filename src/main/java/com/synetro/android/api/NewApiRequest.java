package com.synetro.android.api;

import com.squareup.okhttp.OkHttpClient;
import com.synetro.android.application.ApplicationConstants;
import com.synetro.android.services.ApiService;

import retrofit.Endpoint;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * The Retrofit client for ApiService, on the same API root as ApiRequest. Its bodies
 * (ClusterAssetMatchRequestBody, ClusterAssetPostRequestBody, ClusterAssetMatchResponse...) are
 * plain field-named classes, so Retrofit's default Gson converter serves them. Each call carries
 * the User-Agent and, once set, "Authorization: Bearer <token>".
 */
public class NewApiRequest {

    private static NewApiRequest instance;

    private final ApiService apiService;
    private volatile String authToken;

    private NewApiRequest() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(new Endpoint() {
                    // Read on every call, so the API root setting is followed when it changes.
                    @Override
                    public String getUrl() {
                        String apiRoot = ApplicationConstants.getApiRoot();
                        return apiRoot.endsWith("/") ? apiRoot.substring(0, apiRoot.length() - 1) : apiRoot;
                    }

                    @Override
                    public String getName() {
                        return "api";
                    }
                })
                .setClient(new OkClient(new OkHttpClient()))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addHeader("User-Agent", ApiRequest.getUserAgentString());
                        String token = authToken;
                        if (token != null) {
                            request.addHeader("Authorization", "Bearer " + token);
                        }
                    }
                })
                .build();
        apiService = restAdapter.create(ApiService.class);
    }

    public static synchronized NewApiRequest getInstance() {
        if (instance == null) {
            instance = new NewApiRequest();
        }
        return instance;
    }

    public ApiService getApiService() {
        return apiService;
    }

    /**
     * Null signs the client out.
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
