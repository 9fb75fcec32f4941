package com.synetro.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.api.ApiLoginRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.api.SignUpUserRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.responses.LoginResponse;
import com.synetro.android.responses.ApiResponse;
import com.synetro.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** Starts the replacement API server for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        // Both EventBus default buses are static: a new one per test, so that screens of an earlier test hear nothing
        for (Class<?> bus : new Class<?>[] {de.greenrobot.event.EventBus.class, org.greenrobot.eventbus.EventBus.class}) {
            java.lang.reflect.Field defaultInstance = bus.getDeclaredField("defaultInstance");
            defaultInstance.setAccessible(true);
            defaultInstance.set(null, null);
        }
        server = ApiServer.start(0);
        System.setProperty("cluster.api_root", server.getApiRoot());
        System.setProperty("cluster.upload_host", server.getUploadHost());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Signs a user up and in through the app's requests, and keeps the token as the app does after a log-in
     * (the pref that IntroActivity reads, and both request clients). Returns the token.
     */
    protected static String signIn(String firstName, String email) {
        send(new SignUpUserRequest(firstName, "Tester", email, "secret12", null), true);
        Result login = send(new ApiLoginRequest(email, "secret12"), true);
        String token = ((LoginResponse) login.response.getDeserializedResult()).getAccessToken();
        ClusterApplication.getInstance().getApplicationPreferences().edit().putString("oauth_access_token", token).commit();
        ApiRequest.setOauthToken(token);
        NewApiRequest.getInstance().setAuthToken(token);
        return token;
    }

    /** Runs the main looper until the condition holds (the app's requests answer on the main thread). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The outcome of one request: whether it succeeded, and the response. */
    protected static final class Result {
        public boolean success;
        public ApiResponse response;
    }

    /** Sends a request through the app's request layer and waits for its answer. */
    protected static Result send(ApiRequest request, boolean post) {
        final Result result = new Result();
        ApiRequest.ApiResponseListener listener = new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                result.success = true;
                result.response = response;
            }

            @Override
            public void onFailure(ApiResponse response) {
                result.response = response;
            }
        };
        if (post) {
            request.post(listener);
        } else {
            request.get(listener);
        }
        waitFor(() -> result.response != null);
        return result;
    }

    /** Whether the activity has started the given activity (the intents so far are used up). */
    protected static boolean started(Activity activity, Class<?> target) {
        boolean found = false;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            found |= next.getComponent() != null && next.getComponent().getClassName().equals(target.getName());
        }
        return found;
    }

    /** Waits until the activity has started the given activity; returns that intent. */
    protected static Intent waitForStarted(Activity activity, Class<?> target) {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The clusters list's shown row that shows the cluster's name. */
    protected static View clusterRow(ListView list, String clusterName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.cluster_name);
            if (name != null && row.isShown() && clusterName.contentEquals(name.getText())) return row;
        }
        return null;
    }

    /** A Retrofit callback that keeps the answer, or the error, in the array. */
    protected static <T> Callback<T> callback(Object[] answer) {
        return new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                answer[0] = t;
            }

            @Override
            public void failure(RetrofitError error) {
                answer[0] = error;
            }
        };
    }
}
