/*
 * Entry screen that decides where the app starts. A stored access token means the user is logged
 * in. A view-intent link is handled in one of two ways: for one host, the link is POSTed and the
 * redirect target is dispatched; for the other host, the link is dispatched directly. Dispatching
 * opens an invite or a cluster in ClustersActivity, or else opens the link in the browser.
 * Logged-in users with no handled link go straight to the clusters list. Logged-out users see the
 * intro layout, whose button opens login, and this activity stays open until a FinishIntroEvent
 * arrives.
 */
package com.synetro.android.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.FinishIntroEvent;
import com.synetro.android.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class IntroActivity extends Activity {

    View getStarted;
    private static final String LOCATION = "Location";
    /**
     * Hosts that checkIntent compares against the link's host to choose the handling path.
     */
    private static final String CLUSTER_CO = "links.app.example";
    private static final String EMAIL_GETCLUSTER = "email.app.example";
    /**
     * The first path segment chooses the action; the second carries the invite code or cluster id.
     */
    private static final String INVITE_PATH = "i";
    private static final String CLUSTER_PATH = "c";

	private EventBus eventBus = EventBus.getDefault();

    @Override
    protected void onCreate(Bundle args) {
        super.onCreate(args);
        // Registered before anything else so that a FinishIntroEvent can close this screen. The
        // matching unregister is in onDestroy.
        eventBus.register(this);

        if (!ClusterApplication.getInstance().isDebugMode()) {
            Crashlytics.start(this);
        }
        boolean loggedIn;
        SharedPreferences prefs = ClusterApplication.getInstance().getApplicationPreferences();
        ClusterApplication.getInstance().getMobileAppTracker().setReferralSources(this);
        if (prefs.getString("oauth_access_token", null) == null) {
            ClusterApplication.getInstance().getMobileAppTracker().measureAction("Install Logged Out");
            loggedIn = false;
            // The result is ignored: logged-out users always get the intro layout, even while a
            // link request is still pending or after the browser has been opened.
            checkIntent(loggedIn);

        } else {
            ClusterApplication.getInstance().getMobileAppTracker().measureAction("Open Logged In");
            loggedIn = true;
            // When a link was dispatched, the screen stays up as a placeholder until the link
            // handling starts the next activity.
            if (!checkIntent(loggedIn)) {
                startClustersActivity();
                return;
            }
        }
        setContentView(R.layout.activity_intro);
        hideActionBar();
        HashMap<String, String> params = new HashMap<>();
        params.put("Logged In", loggedIn ? "Yes" : "No");
        ClusterApplication.getInstance().trackEvent("Opened App", params);
        initializeViews();
        setupListeners();


    }

    private void hideActionBar() {
        getActionBar().hide();
    }

    /**
     * Returns true once a link has been dispatched. That includes an asynchronous request whose
     * outcome is not yet known.
     */
    private boolean checkIntent(boolean loggedIn) {
        Intent intent = getIntent();

        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                String dataUrl = intent.getDataString();
                if (dataUrl != null) {
                    Uri dataUri = Uri.parse(dataUrl);
                    String dataHost = dataUri.getHost();
                    if (dataHost.equals(EMAIL_GETCLUSTER)) {
                        makeTheRequest(intent.getDataString(), loggedIn);
                        return true;
                    } else if (dataHost.equals(CLUSTER_CO)) {
                        return performAction(dataUri, loggedIn);
                    }
                }
            }
        }
        return false;
    }

	@Override
	protected void onDestroy() {
		eventBus.unregister(this);
		super.onDestroy();
	}

    /**
     * Posted by AutoLoginActivity after a successful auto login, which closes the intro left
     * beneath the login flow.
     */
    public void onEvent(FinishIntroEvent event) {
        finish();
    }

    /**
     * The success body is ignored. Only the error listener acts: a 301 or 302 response with data
     * has its Location header passed to performAction.
     */
    private void makeTheRequest(String baseUrl, final boolean loggedIn) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // the email link answers with a redirect; follow its target
                if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    if (volleyError.networkResponse.statusCode == 302 || volleyError.networkResponse.statusCode == 301) {
                        if (performAction(Uri.parse(volleyError.networkResponse.headers.get(LOCATION)), loggedIn)) {
                            return;
                        }
                    }
                }
                // Fallback when the redirect was absent or unusable. Logged-in users go to the
                // cluster list; logged-out users simply stay on the intro.
                if (loggedIn) {
                    startClustersActivity();
                }
            }
        });
        ClusterApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    public boolean performAction(Uri uri, boolean loggedIn) {
        // Example: the path "/i/abc" splits into ["", "i", "abc"], which has length 3, giving
        // action "i" and value "abc". The path "/c" gives length 2, so the method returns false.
        String paths[] = uri.getPath().split("/");
        if (paths != null && paths.length > 2) {
            // Invite and cluster actions need a login. For a logged-out user, "/i/abc" falls
            // through to the browser instead.
            if (paths[1].equals(INVITE_PATH) && loggedIn) {
                startInviteCodeActivity(paths[2]);
            } else if (paths[1].equals(CLUSTER_PATH) && loggedIn) {
                startClustersActivity(paths[2]);
            } else {
                launchBrowser(uri);
            }
            return true;
        } else {
            return false;
        }
    }

    private void launchBrowser(Uri uri) {
        ComponentName cn = Utils.getDefaultBrowserComponent(this);

        // The intent is bound to the component that Utils picks. NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep the opened page out of the back stack and the recents list.
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setComponent(cn);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }

    private void startClustersActivity() {
        startClustersActivity(null);
    }

    private void startClustersActivity(String clusterId) {
        Intent intent = new Intent(this, ClustersActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A null id opens the plain list without the detail flags.
        if (clusterId != null) {
            intent.putExtra("should_start_cluster_detail", true);
            intent.putExtra("cluster_id", clusterId);
        }
        startActivity(intent);
        finish();
    }

    private void startInviteCodeActivity(String invitation_code) {
        // The invite goes to ClustersActivity with a flag telling it to handle the code, rather
        // than to a separate screen.
        Intent intent = new Intent(this, ClustersActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("should_start_invite_code", true);
        intent.putExtra("invitation_code", invitation_code);
        startActivity(intent);
        finish();
    }

    private void initializeViews() {
        ImageView view = (ImageView) findViewById(R.id.intro_scroll_1);
        getStarted = findViewById(R.id.get_started);
    }

    private void setupListeners() {
        getStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginActivity();
            }
        });
    }

    /**
     * This does not call finish, so the intro stays beneath login until Back or a FinishIntroEvent
     * removes it.
     */
    private void startLoginActivity() {
        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("came_from_intro", true);
        startActivity(i);
    }
}
