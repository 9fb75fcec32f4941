package com.synetro.android.api;

import android.content.SharedPreferences;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.synetro.android.application.ApplicationConstants;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.UpdateApplicationEvent;
import com.synetro.android.responses.ApiResponse;

import org.codehaus.jackson.JsonNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * One call to the API, sent through the application's Volley queue. The endpoint is relative to
 * ApplicationConstants.getApiRoot() (no leading slash). POST bodies are form-encoded from
 * getPostData(), GETs carry getQueryParams(); null values are left out of both. The listener is
 * called on the main thread. A failure (HTTP error, network error or a body that does not parse)
 * always reaches onFailure with a non-null ApiResponse whose code is 0 when nothing came back; an
 * error body is still parsed into the response class when it fits.
 */
public class ApiRequest {

    public interface ApiResponseListener {
        void onSuccess(ApiResponse result);

        void onFailure(ApiResponse result);
    }

    /**
     * Answered by the server when the version in the User-Agent is too old.
     */
    private static final int HTTP_UPGRADE_REQUIRED = 426;

    private static final int TIMEOUT_MS = 30000;

    private static volatile String oauthToken;

    private final String endpoint;
    private final Class<?> responseClass;

    public ApiRequest(String endpoint) {
        this(endpoint, null);
    }

    protected ApiRequest(String endpoint, Class<?> responseClass) {
        this.endpoint = endpoint;
        this.responseClass = responseClass;
    }

    public static void setOauthToken(String token) {
        oauthToken = token;
    }

    /**
     * "Cluster/<versionName> (Android <release>; <model>)"; the server reads the version from it.
     */
    public static String getUserAgentString() {
        return "Cluster/" + ClusterApplication.getClusterVersionNumber()
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * Form fields of a POST. Subclasses add to the map returned by super.
     */
    Map<String, String> getPostData() {
        return new HashMap<String, String>();
    }

    /**
     * Query parameters of the URL. Subclasses add to the map returned by super.
     */
    Map<String, String> getQueryParams() {
        return new HashMap<String, String>();
    }

    public void get(ApiResponseListener listener) {
        send(Request.Method.GET, listener);
    }

    public void post(ApiResponseListener listener) {
        send(Request.Method.POST, listener);
    }

    private void send(int method, final ApiResponseListener listener) {
        final Map<String, String> params = method == Request.Method.POST ? withoutNullValues(getPostData()) : null;

        Request<ApiResponse> request = new Request<ApiResponse>(method, buildUrl(), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ApiResponse result = toApiResponse(error.networkResponse);
                if (result.getResponseCode() == HTTP_UPGRADE_REQUIRED) {
                    requestApplicationUpdate(result.getResponseString());
                }
                listener.onFailure(result);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", getUserAgentString());
                headers.put("Accept", "application/json");
                String token = oauthToken;
                if (token != null) {
                    headers.put("Authorization", "Bearer " + token);
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            protected Response<ApiResponse> parseNetworkResponse(NetworkResponse response) {
                ApiResponse result = toApiResponse(response);
                if (responseClass != null && result.getDeserializedResult() == null) {
                    // Goes to the error listener, which gets the status and body from it.
                    return Response.error(new ParseError(response));
                }
                return Response.success(result, null);
            }

            @Override
            protected void deliverResponse(ApiResponse result) {
                listener.onSuccess(result);
            }
        };
        // Answers depend on the user and change with every write, and a retried POST would act
        // twice (Volley retries 401/403 and timeouts by default).
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ClusterApplication.getInstance().getRequestQueue().add(request);
    }

    private String buildUrl() {
        StringBuilder url = new StringBuilder(ApplicationConstants.getApiRoot()).append(endpoint);
        char separator = endpoint.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> param : withoutNullValues(getQueryParams()).entrySet()) {
            url.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    private ApiResponse toApiResponse(NetworkResponse response) {
        if (response == null) {
            return new ApiResponse(0, null, null);
        }
        String body = null;
        if (response.data != null) {
            try {
                body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                body = new String(response.data);
            }
        }
        Object result = null;
        if (responseClass != null && body != null && body.length() > 0) {
            try {
                result = ClusterApplication.getInstance().getMapper().readValue(body, responseClass);
            } catch (IOException e) {
                // Not the expected shape: the result stays null and the raw body is kept.
            }
        }
        return new ApiResponse(response.statusCode, body, result);
    }

    /**
     * Keeps the update_url the server sends with its 426 for ClustersActivity, which prompts on
     * UpdateApplicationEvent.
     */
    private static void requestApplicationUpdate(String body) {
        String updateUrl = null;
        if (body != null) {
            try {
                JsonNode updateUrlNode = ClusterApplication.getInstance().getMapper().readTree(body).get("update_url");
                if (updateUrlNode != null) {
                    updateUrl = updateUrlNode.getTextValue();
                }
            } catch (IOException e) {
                // No readable body: nothing to store.
            }
        }
        if (updateUrl != null && !updateUrl.isEmpty()) {
            SharedPreferences preferences = ClusterApplication.getInstance().getApplicationPreferences();
            preferences.edit().putString("update_url", updateUrl).commit();
        }
        EventBus.getDefault().post(new UpdateApplicationEvent());
    }

    private static Map<String, String> withoutNullValues(Map<String, String> values) {
        Map<String, String> result = new HashMap<String, String>();
        if (values != null) {
            for (Map.Entry<String, String> value : values.entrySet()) {
                if (value.getKey() != null && value.getValue() != null) {
                    result.put(value.getKey(), value.getValue());
                }
            }
        }
        return result;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
