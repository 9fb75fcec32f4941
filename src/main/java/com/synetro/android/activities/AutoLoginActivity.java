/*
 * Handles an incoming auto-login link: any invitation code in the launching intent is saved to
 * preferences, and the auto-login token is posted to the server. On success the returned access
 * token is stored and installed in both request classes, then the cluster list opens, optionally
 * at the cluster named in the intent. Without a token, or if the request fails, the normal login
 * screen opens instead. Each exit path finishes this activity.
 */
package com.synetro.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.AutoLoginRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.FinishIntroEvent;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.LoginResponse;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class AutoLoginActivity extends Activity {

    /**
     * Intent extra keys read in onCreate. The cluster id key matches the extra name that
     * startClustersActivity passes on to ClustersActivity.
     */
    private static final String AUTO_LOGIN_TOKEN = "autologin_token";
    private static final String CLUSTER_ID = "cluster_id";
    private static final String INVITATION_CODE = "invitation_code";
    private String clusterId;
    private String invitationCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autologin);

        Drawable actionBarBackgroundDrawable = getResources().getDrawable(R.drawable.ab_background);
        getActionBar().setBackgroundDrawable(actionBarBackgroundDrawable);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(INVITATION_CODE)) {
                SharedPreferences.Editor prefsEditor = ClusterApplication.getInstance().getApplicationPreferences().edit();
                // The code is only stored here, under a different preference key, for later use.
                // commit writes it synchronously, so it is saved even if the activity finishes
                // right away.
                prefsEditor.putString("invitation_code_to_accept", intent.getStringExtra(INVITATION_CODE)).commit();
            }
            if (intent.hasExtra(AUTO_LOGIN_TOKEN)) {
                if (intent.hasExtra(CLUSTER_ID)) {
                    // Must be set before the request starts, because the success callback reads it
                    // later through startClustersActivity.
                    clusterId = intent.getStringExtra(CLUSTER_ID);
                }
                performAutoLoginRequest(intent.getStringExtra(AUTO_LOGIN_TOKEN));
                // Skips the login fallback; the activity stays open until the request callback
                // picks the next screen.
                return;
            }
        }
        startLoginActivity();
    }

    /**
     * finish drops this screen from the back stack, so Back from login does not return here.
     */
    private void startLoginActivity() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    private void performAutoLoginRequest(String autologinToken) {
        new AutoLoginRequest(autologinToken).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                // The cast assumes the auto-login request always deserializes to a LoginResponse.
                LoginResponse loginResponse = (LoginResponse) apiResponse.getDeserializedResult();
                saveAccessToken(loginResponse.getAccessToken());
                HashMap<String, String> params = new HashMap<>();
                params.put("Kind", "Auto Login");
                params.put("Outcome", "Success");
                ClusterApplication.getInstance().trackEvent("Login Result", params);
            }

            @Override
            public void onFailure(ApiResponse result) {
                HashMap<String, String> params = new HashMap<>();
                params.put("Kind", "Auto Login");
                params.put("Outcome", "Server-Side Failure");
                // The failure callback may get no response at all, so the error body is tracked
                // only when present.
                if (result != null) {
                    params.put("Error Field", result.getResponseString());
                }
                ClusterApplication.getInstance().trackEvent("Login Result", params);
                startLoginActivity();
            }

        });

    }


    /**
     * The token is saved to preferences and set in both request classes before the user details
     * are fetched, so that fetch is authenticated. The posted FinishIntroEvent closes
     * IntroActivity if it is still open behind the login flow.
     */
    public void saveAccessToken(String accessToken) {
        ClusterApplication.getInstance().getApplicationPreferences().edit().putString("oauth_access_token", accessToken).commit();
        ApiRequest.setOauthToken(accessToken);
        NewApiRequest.getInstance().setAuthToken(accessToken);
        ClusterApplication.getInstance().getUserInformation();
        startClustersActivity();
        EventBus.getDefault().post(new FinishIntroEvent());
    }

    private void startClustersActivity() {
        Intent intent = new Intent(this, ClustersActivity.class);
        // An empty id is treated the same as no id, so the plain cluster list opens.
        if (clusterId != null && !clusterId.isEmpty()) {
            intent.putExtra("should_start_cluster_detail", true);
            intent.putExtra("cluster_id", clusterId);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

}
