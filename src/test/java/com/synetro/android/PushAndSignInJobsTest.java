/*
 * Robolectric tests that drive push handling, the too-old-app prompt, Facebook and Google sign-in,
 * and the photo book through real activities and a messaging service, and check the results in
 * shared preferences, the notification manager and a running test server. Three shadow classes
 * replace Facebook's Graph "me" call, the Play services client and Google's token utility. Tests
 * steer them through static fields set before acting, and the @Before method resets those fields
 * along with the Facebook SDK's static session. Tests start screens as the launcher would, then
 * pump the main looper with idle() or poll with waitFor so posted callbacks and server replies
 * land before the assertions.
 */
package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.PlusClient;
import com.google.firebase.messaging.RemoteMessage;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.IntroActivity;
import com.synetro.android.activities.LoginActivity;
import com.synetro.android.activities.PhotoBookActivity;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.AutoLoginRequest;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.api.FacebookLoginRequest;
import com.synetro.android.api.GetClusterDetailRequest;
import com.synetro.android.api.GetUserDetailsRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.models.Cluster;
import com.synetro.android.responses.CreateClusterResponse;
import com.synetro.android.responses.LoginResponse;
import com.synetro.android.responses.UserDetailsResponse;
import com.synetro.android.services.ClusterFirebaseMessagingService;
import com.synetro.android.utils.Prefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Push notifications, the update prompt, Facebook and Google sign-in, and the photo book, each
 * followed from its host's call to its result. The sign-in services are not rebuilt: the test plays them
 * (Facebook's log-in screen and Graph "me", Google Play services' connection and token), handing the app a
 * token where the service would.
 */
@Config(shadows = {PushAndSignInJobsTest.FacebookGraph.class, PushAndSignInJobsTest.GooglePlayServices.class,
        PushAndSignInJobsTest.GoogleTokens.class})
public class PushAndSignInJobsTest extends ServerTestBase {

    // The shadow fields are static and outlive a single test, so each is reset here. Otherwise an
    // account or token set by one test would leak into the next; for example, the Google cancel
    // test relies on account being null so that connect() leaves the client disconnected.
    @Before
    public void freshServicesAndBus() throws Exception {
        FacebookGraph.me = null;
        GooglePlayServices.account = null;
        GoogleTokens.token = null;
        GooglePlayServices.cleared = 0;
        GoogleTokens.invalidated.clear();
        // The Facebook SDK keeps its session and the first test's Context in static fields
        for (String name : new String[] {"activeSession", "staticContext"}) {
            // getDeclaredField plus setAccessible(true) lets the test write these static fields
            // whatever their access modifier. Nulling them makes the next Facebook flow open a new
            // session instead of finding one tied to an earlier test's Context.
            Field field = Session.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    // ---- push ----

    @Test
    public void pushTokenIsRegisteredAndAPushShowsThePostsPhotosAndOpensItsCluster() throws Exception {
        signIn("Ann", "ann@example.test");
        Cluster summer = createCluster("Summer");
        // create() runs the service's onCreate, so it is ready to receive tokens and messages the
        // way the host would deliver them.
        ClusterFirebaseMessagingService service = Robolectric.buildService(ClusterFirebaseMessagingService.class).create().get();

        service.onNewToken("fcm-token-1");
        // waitFor keeps checking until the condition holds, which also covers work that completes
        // after one pass of the main looper.
        waitFor(() -> prefs().getString("registration_id", null) != null);
        assertEquals("fcm-token-1", prefs().getString("registration_id", null));
        // The sent flag and the stored registration_id together show that the server accepted the
        // token for the signed-in user.
        assertTrue(new Prefs(RuntimeEnvironment.getApplication()).getFcmSent());
        // The server holds exactly one registration for this address: the token just handed over.
        assertEquals(Arrays.asList("fcm-token-1"), server.getPushRegistrations("ann@example.test"));

        // Photo URLs are built on the test server by swapping "/api/" in its root for "/files/",
        // so both images point at files the same server serves.
        String photos = server.getApiRoot().replace("/api/", "/files/");
        service.onMessageReceived(push("Summer", "Bob added 2 photos", summer.getId(),
                "{\"photo_urls\":[\"" + photos + "a.jpg\",\"" + photos + "b.jpg\"]}"));
        // A push carrying an enhanced_json photo list is posted under notification id 1. Plain
        // pushes in the later tests are looked up under id 0.
        waitFor(() -> notification(1) != null);
        Notification shown = notification(1);
        // apply() inflates the RemoteViews the app built for the expanded layout into real views,
        // so its text and image slots can be read like any layout.
        View big = shown.bigContentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("Bob added 2 photos", ((TextView) big.findViewById(R.id.notification_text)).getText().toString());
        // Two URLs were sent, so the first two photo slots are visible and the third is GONE.
        // Slots beyond the list's length are hidden.
        assertEquals(View.VISIBLE, big.findViewById(R.id.photo1).getVisibility());
        assertEquals(View.VISIBLE, big.findViewById(R.id.photo2).getVisibility());
        assertEquals(View.GONE, big.findViewById(R.id.photo3).getVisibility());

        // A push whose photo list is empty still shows its notification
        notificationManager().cancelAll();
        service.onMessageReceived(push("Summer", "Bob added a note", summer.getId(), "{\"photo_urls\":[]}"));
        waitFor(() -> notification(1) != null);

        // Tapping it opens the clusters screen at that cluster
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ClustersActivity.class.getName(), tap.getComponent().getClassName());
        // setup() runs create, start and resume, and idle() then runs the posted fragment
        // transaction that adds the detail fragment.
        ClustersActivity clusters = Robolectric.buildActivity(ClustersActivity.class, tap).setup().get();
        idle();
        Fragment detail = clusters.getSupportFragmentManager().findFragmentByTag("ClusterDetailFragment");
        assertNotNull(detail);
        // The tapped cluster reaches the detail fragment as its cluster_id argument.
        assertEquals(summer.getId(), detail.getArguments().getString("cluster_id"));
    }

    @Test
    public void pushesAreDroppedWhenSignedOutOrWithoutAClusterAndAnUnknownClusterStillOpensTheScreen() {
        // No sign-in has happened yet, so there is no access token when the token and the first
        // push arrive.
        ClusterFirebaseMessagingService service = Robolectric.buildService(ClusterFirebaseMessagingService.class).create().get();
        // Signed out: the server refuses the token, which is not kept as the registration; pushes are not shown
        service.onNewToken("fcm-token-0");
        service.onMessageReceived(push("Summer", "Bob added a photo", "c1", null));
        idle();
        // A refused token leaves no registration_id and no sent flag, so it is not recorded as
        // registered.
        assertNull(prefs().getString("registration_id", null));
        assertFalse(new Prefs(RuntimeEnvironment.getApplication()).getFcmSent());
        assertTrue(notifications().isEmpty());

        signIn("Ann", "ann@example.test");
        // No cluster: nothing to open, nothing shown
        service.onMessageReceived(push("Summer", "Bob added a photo", null, null));
        idle();
        assertTrue(notifications().isEmpty());

        // A cluster this server does not know: a plain notification that still opens the cluster screen,
        // whose detail request the server refuses
        service.onMessageReceived(push(null, "You were added to a cluster", "c-unknown", null));
        idle();
        Notification plain = notification(0);
        assertNotNull(plain);
        Intent tap = shadowOf(plain.contentIntent).getSavedIntent();
        // The unknown id still travels in the tap intent, so the clusters screen opens even though
        // the server cannot resolve it.
        assertEquals("c-unknown", tap.getStringExtra("cluster_id"));
        ClustersActivity clusters = Robolectric.buildActivity(ClustersActivity.class, tap).setup().get();
        idle();
        assertNotNull(clusters.getSupportFragmentManager().findFragmentByTag("ClusterDetailFragment"));
        // Sending the detail request directly confirms the server answers 404 for this id.
        assertEquals(404, send(new GetClusterDetailRequest("c-unknown"), false).response.getResponseCode());
    }

    @Test
    public void aTokenGivenBeforeSignUpIsRegisteredOnceSignedUpAndAgainAtEachLogInAfterALogOut() {
        // A new install: the host hands over its token at first start, before the sign-up form is used
        LoginActivity login = openLoginFromIntro();
        ClusterFirebaseMessagingService service = Robolectric.buildService(ClusterFirebaseMessagingService.class).create().get();
        // The token arrives while nobody is signed in, so it is kept but not yet stored as the
        // registration.
        service.onNewToken("fcm-token-1");
        idle();
        assertNull(prefs().getString("registration_id", null));

        ((EditText) login.findViewById(R.id.first_last_name_field)).setText("Ann Lee");
        ((EditText) login.findViewById(R.id.email_field)).setText("ann@example.test");
        ((EditText) login.findViewById(R.id.password_field)).setText("secret12");
        // The sign-up form's fields are filled before the click because the button reads them on
        // press.
        login.findViewById(R.id.signup_button).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // no photo
        ClustersActivity clusters = Robolectric.buildActivity(ClustersActivity.class,
                waitForStarted(login, ClustersActivity.class)).setup().get();
        // Completing sign-up registers the token kept from first start without the host handing it
        // over again.
        waitFor(() -> prefs().getString("registration_id", null) != null);
        assertEquals(Arrays.asList("fcm-token-1"), server.getPushRegistrations("ann@example.test"));
        Cluster summer = createCluster("Summer");
        service.onMessageReceived(push("Summer", "Bob added a photo", summer.getId(), null));
        waitFor(() -> notification(0) != null);

        // Logging out removes the server's registration and the stored access token, as the two
        // assertions below check.
        Intent loginAgain = logOut(clusters);
        assertTrue(server.getPushRegistrations("ann@example.test").isEmpty());
        assertNull(prefs().getString("oauth_access_token", null));

        // The host does not hand the token over again: logging in on the same phone registers the kept one
        login = Robolectric.buildActivity(LoginActivity.class, loginAgain).setup().get();
        // The log-in form uses separate email and password fields from the sign-up form, so this
        // click switches to it first.
        login.findViewById(R.id.login_text).performClick();
        idle();
        ((EditText) login.findViewById(R.id.email)).setText("ann@example.test");
        ((EditText) login.findViewById(R.id.password)).setText("secret12");
        login.findViewById(R.id.login).performClick();
        clusters = Robolectric.buildActivity(ClustersActivity.class, waitForStarted(login, ClustersActivity.class)).setup().get();
        waitFor(() -> !server.getPushRegistrations("ann@example.test").isEmpty());
        // Still a single entry: logging in again registers the kept token once, not a duplicate.
        assertEquals(Arrays.asList("fcm-token-1"), server.getPushRegistrations("ann@example.test"));

        // A second log-out removes that registration too, so the cycle can repeat on each log-in.
        logOut(clusters);
        assertTrue(server.getPushRegistrations("ann@example.test").isEmpty());
    }

    private static Intent logOut(ClustersActivity clusters) {
        // The profile item opens the settings only once the signed-in user's details have arrived
        waitFor(() -> ClusterApplication.getInstance().getCurrentUser() != null);
        // The menu item is clicked through the shadow because the test has no real action bar to
        // touch.
        shadowOf(clusters).clickMenuItem(R.id.action_profile);
        idle();
        clusters.findViewById(R.id.logout).performClick();
        // The LoginActivity intent is returned so the caller can build the next log-in screen from
        // exactly what the app started.
        Intent login = waitForStarted(clusters, LoginActivity.class);
        assertNotNull(login);
        return login;
    }

    // ---- update prompt ----

    @Test
    public void tooOldAppStoresTheUpdateUrlAndTheClustersScreenPromptsAndOpensIt() {
        signIn("Ann", "ann@example.test");
        // The minimum version is set far above the app's own, so the version check marks the app
        // as too old.
        server.setMinimumAppVersion("99.0", "https://store.example/cluster");

        // A saved token lets Intro pass straight to the clusters screen, where the version check
        // runs.
        ClustersActivity clusters = openClustersFromIntro();
        waitFor(() -> clusters.getSupportFragmentManager().findFragmentByTag("AcknowledgementDialog") != null);
        assertEquals("https://store.example/cluster", prefs().getString("update_url", null));
        // Idling lets the dialog fragment build its dialog before getDialog() is read.
        idle();
        AlertDialog prompt = (AlertDialog) ((DialogFragment) clusters.getSupportFragmentManager()
                .findFragmentByTag("AcknowledgementDialog")).getDialog();
        assertEquals(clusters.getString(R.string.upgrade_application), dialogMessage(prompt));

        // The neutral button is the one that opens the store link.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent store = shadowOf(clusters).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/cluster", store.getDataString());
        // The stored URL is removed once it has been opened.
        assertNull(prefs().getString("update_url", null));
    }

    // ---- Facebook ----

    @Test
    public void facebookSignInFromTheIntroOpensTheClusters() throws Exception {
        LoginActivity login = openLoginFromIntro();
        login.findViewById(R.id.facebook_signin_button).performClick();
        idle();
        // While the Facebook flow runs, the sign-up button is hidden.
        assertEquals(View.GONE, login.findViewById(R.id.signup_button).getVisibility());
        ShadowActivity.IntentForResult facebook = facebookLoginScreen(login);

        // Facebook signs Eve in and shares her e-mail address
        FacebookGraph.me = graphUser("Eve Park", "eve@example.test");
        // receiveResult hands the token back as Facebook's log-in screen would on success.
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_OK, facebookToken(facebook.intent, "fb-token-eve"));

        assertNotNull(waitForStarted(login, ClustersActivity.class));
        String token = prefs().getString("oauth_access_token", null);
        assertNotNull(token);
        waitFor(() -> ClusterApplication.getInstance().getCurrentUser() != null);
        // Signing in again with the same Facebook account gives the same account on the server
        String userId = ClusterApplication.getInstance().getCurrentUser().getId();
        // Logging in again with the same Facebook token yields a token that resolves to the same
        // server user id, so no second account is created.
        Result again = send(new FacebookLoginRequest("fb-token-eve", 0, null, null), true);
        ApiRequest.setOauthToken(((LoginResponse) again.response.getDeserializedResult()).getAccessToken());
        assertEquals(userId, ((UserDetailsResponse) send(new GetUserDetailsRequest(), false).response.getDeserializedResult()).getUser().getId());
    }

    @Test
    public void facebookWithoutAnEmailAsksForOneAndTheAccountGetsIt() throws Exception {
        LoginActivity login = openLoginFromIntro();
        login.findViewById(R.id.facebook_signin_button).performClick();
        idle();
        ShadowActivity.IntentForResult facebook = facebookLoginScreen(login);
        // A Graph user with no email makes the app ask for one through an InputDialog before it
        // finishes the log-in.
        FacebookGraph.me = graphUser("Finn Hale", null);
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_OK, facebookToken(facebook.intent, "fb-token-finn"));
        idle();

        AlertDialog askEmail = (AlertDialog) ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("InputDialog")).getDialog();
        assertTrue(askEmail.isShowing());
        ((EditText) askEmail.findViewById(R.id.input_field)).setText("finn@example.test");
        askEmail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertNotNull(waitForStarted(login, ClustersActivity.class));
        // The token is taken from preferences so the details request is made as the newly
        // signed-in user.
        ApiRequest.setOauthToken(prefs().getString("oauth_access_token", null));
        UserDetailsResponse details = (UserDetailsResponse) send(new GetUserDetailsRequest(), false).response.getDeserializedResult();
        // The address typed into the dialog becomes the account's first cluster email.
        assertEquals("finn@example.test", details.getClusterEmails().get(0).getEmail());
    }

    @Test
    public void facebookCancelledGivesTheFormBackAndAnUnreachableServerShowsTheGenericError() throws Exception {
        LoginActivity login = openLoginFromIntro();
        login.findViewById(R.id.facebook_signin_button).performClick();
        idle();
        ShadowActivity.IntentForResult facebook = facebookLoginScreen(login);
        // The user backs out of Facebook's screen
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.signup_button).getVisibility());
        assertTrue(login.findViewById(R.id.email_field).isEnabled());
        assertNull(Session.getActiveSession());
        assertFalse(started(login, ClustersActivity.class));

        // Second try: Facebook answers, but the app's server can't be reached
        System.setProperty("cluster.api_root", "http://127.0.0.1:1/api/");
        login.findViewById(R.id.facebook_signin_button).performClick();
        idle();
        facebook = facebookLoginScreen(login);
        FacebookGraph.me = graphUser("Eve Park", "eve@example.test");
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_OK, facebookToken(facebook.intent, "fb-token-eve"));
        // The error dialog shows up only after the failed request returns, so the test polls for
        // it.
        waitFor(() -> acknowledgementText(login) != null);
        assertEquals(login.getString(R.string.generic_error), acknowledgementText(login));
        // The session is either gone or not opened, so a failed server call does not leave the
        // user half signed in.
        assertFalse(Session.getActiveSession() != null && Session.getActiveSession().isOpened());
        assertEquals(View.VISIBLE, login.findViewById(R.id.signup_button).getVisibility());
        assertNull(prefs().getString("oauth_access_token", null));
    }

    // ---- Google ----

    @Test
    public void googleSignInFromTheIntroOpensTheClusters() {
        // Both values are set before the click because connect() reads account and getToken
        // returns token.
        GooglePlayServices.account = "gail@gmail.example";
        GoogleTokens.token = "google-token-gail";
        LoginActivity login = openLoginFromIntro();
        login.findViewById(R.id.google_signin_button).performClick();
        idle();
        // Play services report the connection; the app fetches the token and signs in with it
        login.onConnected(null);

        assertNotNull(waitForStarted(login, ClustersActivity.class));
        assertNotNull(prefs().getString("oauth_access_token", null));
        // The app cleared the default account at least once during sign-in, as the counter shows.
        assertTrue(GooglePlayServices.cleared > 0);
        waitFor(() -> ClusterApplication.getInstance().getCurrentUser() != null);
        assertEquals("Google", ClusterApplication.getInstance().getCurrentUser().getNames().getFirstName());
    }

    @Test
    public void googleSignInCancelledInTheAccountPickerGivesTheFormBack() {
        // account is null here, so connect() leaves the client disconnected and the app has to
        // resolve the connection.
        LoginActivity login = openLoginFromIntro();
        login.findViewById(R.id.google_signin_button).performClick();
        idle();
        assertEquals(View.GONE, login.findViewById(R.id.signup_button).getVisibility());
        // Play services need the user to pick an account: the app opens the picker ...
        PendingIntent picker = PendingIntent.getActivity(login, 0, new Intent("com.google.android.gms.SIGN_IN"), PendingIntent.FLAG_IMMUTABLE);
        // SIGN_IN_REQUIRED carrying a resolution intent is the failure that makes the app show the
        // account picker.
        login.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, picker));
        idle();
        // ... and the user backs out of it
        shadowOf(login).callOnActivityResult(9000, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.signup_button).getVisibility());
        assertTrue(login.findViewById(R.id.email_field).isEnabled());
        assertFalse(started(login, ClustersActivity.class));
        assertNull(prefs().getString("oauth_access_token", null));
    }

    // ---- photo book ----

    @Test
    public void photoBookSignsTheWebViewInWithAOneUseTokenAndItsCloseLinkHidesIt() {
        signIn("Ann", "ann@example.test");
        String userId = ((UserDetailsResponse) send(new GetUserDetailsRequest(), false).response.getDeserializedResult()).getUser().getId();
        PhotoBookActivity book = Robolectric.buildActivity(PhotoBookActivity.class).setup().get();
        WebView web = (WebView) book.findViewById(R.id.webView);
        // The WebView's URL is set only after the app obtains a one-use token, so the test polls
        // for the load.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://photobook-host.example/login?autologin="));
        assertTrue(url.endsWith("&next=/a/photobooks/"));

        // the token in the link signs the web site in as the same user
        String autologin = url.substring(url.indexOf('=') + 1, url.indexOf('&'));
        // Clearing the OAuth token makes AutoLoginRequest authenticate with the one-use token
        // alone.
        ApiRequest.setOauthToken(null);
        Result web1 = send(new AutoLoginRequest(autologin), true);
        assertTrue(web1.success);
        ApiRequest.setOauthToken(((LoginResponse) web1.response.getDeserializedResult()).getAccessToken());
        assertEquals(userId, ((UserDetailsResponse) send(new GetUserDetailsRequest(), false).response.getDeserializedResult()).getUser().getId());

        // Returning false lets the WebView load photobook pages itself. The special close URL
        // returns true and hides the view.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://photobook-host.example/a/photobooks/"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://x-cluster-close"));
        assertEquals(View.GONE, web.getVisibility());
    }

    // ---- the services, played by the test ----

    /** Facebook's Graph API: answers "me" with the user that Facebook has signed in. */
    @Implements(Request.class)
    public static class FacebookGraph {
        /**
         * volatile so that a value set on the test thread is seen wherever the shadowed call runs.
         */
        static volatile GraphUser me;

        @Implementation
        protected static RequestAsyncTask executeMeRequestAsync(Session session, Request.GraphUserCallback callback) {
            // The user is read once before posting, so a later change to me does not alter a
            // callback already queued.
            final GraphUser user = me;
            // The callback is posted to the main looper, so it runs only when the looper is idled,
            // asynchronously as with the real request.
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(user, null));
            return null;
        }
    }

    /** Google Play services behind the PlusClient stand-in: the device's signed-in Google account. */
    @Implements(PlusClient.class)
    public static class GooglePlayServices {
        static volatile String account;
        /**
         * Counts calls to clearDefaultAccount. The Google test only checks that it is above zero.
         */
        static volatile int cleared;
        /**
         * Per-instance state: each client shadow starts disconnected until connect() runs.
         */
        private boolean connected;

        @Implementation
        protected void connect() {
            // Connecting succeeds only when a device account has been set, which is what makes the
            // cancel test fall into onConnectionFailed.
            connected = account != null;
        }

        @Implementation
        protected void disconnect() {
            connected = false;
        }

        @Implementation
        protected boolean isConnected() {
            return connected;
        }

        @Implementation
        protected String getAccountName() {
            return account;
        }

        @Implementation
        protected void clearDefaultAccount() {
            cleared++;
        }
    }

    /** Google's token service. */
    @Implements(GoogleAuthUtil.class)
    public static class GoogleTokens {
        static volatile String token;
        static final List<String> invalidated = new ArrayList<>();

        @Implementation
        public static String getToken(Context context, String accountName, String scope) {
            // The account name and scope are ignored: every caller gets the one configured token,
            // or null.
            return token;
        }

        @Implementation
        public static void invalidateToken(Context context, String token) {
            invalidated.add(token);
        }
    }

    // ---- helpers ----

    private static SharedPreferences prefs() {
        return ClusterApplication.getInstance().getApplicationPreferences();
    }

    private static void idle() {
        // Runs the tasks currently queued on the main looper, such as posted callbacks, fragment
        // transactions and dialog shows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Cluster createCluster(String name) {
        // Creates the cluster through the API as the signed-in user and returns the model from the
        // response.
        return ((CreateClusterResponse) send(new CreateClusterRequest(name), true).response.getDeserializedResult()).getCluster();
    }

    /** A push as Firebase delivers it: its data keys in a Bundle. */
    private static RemoteMessage push(String title, String message, String clusterId, String enhancedJson) {
        Bundle data = new Bundle();
        data.putString("from", "1234567890");
        // title, cluster_id and enhanced_json are left out when null, so the service sees those
        // keys as absent rather than empty.
        if (title != null) data.putString("title", title);
        data.putString("message", message);
        if (clusterId != null) data.putString("cluster_id", clusterId);
        // photo_id and type are the same for every push built here, so only title, message,
        // cluster and photo list vary between cases.
        data.putString("photo_id", "p1");
        data.putString("type", "photos-added");
        if (enhancedJson != null) data.putString("enhanced_json", enhancedJson);
        return new RemoteMessage(data);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification(int id) {
        // Returns null when nothing is posted under that id, which is what the waitFor conditions
        // test for.
        return shadowOf(notificationManager()).getNotification(id);
    }

    private static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    private static GraphUser graphUser(String name, String email) throws Exception {
        // Every Graph user built here shares the same id, and only the name and optional email
        // differ.
        JSONObject json = new JSONObject().put("id", "10001").put("name", name);
        if (email != null) json.put("email", email);
        return GraphObject.Factory.create(json, GraphUser.class);
    }

    /** The Facebook log-in screen that the SDK opened for a result. */
    private static ShadowActivity.IntentForResult facebookLoginScreen(Activity activity) {
        ShadowActivity.IntentForResult next;
        // Started-for-result intents are taken from the shadow's queue one by one. Any other
        // activity ahead of Facebook's screen is consumed and skipped.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals("com.facebook.LoginActivity")) {
                return next;
            }
        }
        // Fails the test when the queue runs out without Facebook's log-in screen.
        throw new AssertionError("Facebook's log-in screen was not opened");
    }

    /** The result that Facebook's log-in screen gives back once the user is signed in: an access token. */
    private static Intent facebookToken(Intent loginScreen, String token) throws Exception {
        ClassLoader sdk = AccessToken.class.getClassLoader();
        // Reflection reaches the SDK's nested AuthorizationClient classes to build the result
        // object.
        Class<?> request = Class.forName("com.facebook.AuthorizationClient$AuthorizationRequest", false, sdk);
        Method createTokenResult = Class.forName("com.facebook.AuthorizationClient$Result", false, sdk)
                .getDeclaredMethod("createTokenResult", request, AccessToken.class);
        createTokenResult.setAccessible(true);
        // The token expires 3600000 ms (one hour) after now and carries the public_profile,
        // user_friends and email permissions.
        AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, new Date(System.currentTimeMillis() + 3600000L),
                new Date(), AccessTokenSource.WEB_VIEW, Arrays.asList("public_profile", "user_friends", "email"));
        // The result is built against the request that the log-in screen was started with, read
        // from its "request" extra.
        Serializable result = (Serializable) createTokenResult.invoke(null, loginScreen.getSerializableExtra("request"), accessToken);
        // The result goes under the extra key that the SDK's log-in screen returns it in.
        return new Intent().putExtra("com.facebook.LoginActivity:Result", result);
    }

    /** Starts the app from the launcher on a fresh install and presses "Get started". */
    private static LoginActivity openLoginFromIntro() {
        // On a fresh install Intro stays on screen with its get_started button, so the test
        // presses it to reach the log-in screen.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launcher()).setup().get();
        intro.findViewById(R.id.get_started).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /** Starts the app from the launcher with a saved token: Intro hands over to the clusters screen. */
    private static ClustersActivity openClustersFromIntro() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launcher()).setup().get();
        // With a saved token, Intro starts the clusters screen during setup without any click.
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(ClustersActivity.class.getName(), next.getComponent().getClassName());
        ClustersActivity clusters = Robolectric.buildActivity(ClustersActivity.class, next).setup().get();
        idle();
        return clusters;
    }

    private static Intent launcher() {
        // The same action, category and component as a launcher tap, so Intro takes its normal
        // start-up path.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), IntroActivity.class.getName());
    }

    private static String dialogMessage(android.app.Dialog dialog) {
        // The dialogs here hold their message in a custom view whose first child is the TextView
        // read here.
        ViewGroup custom = (ViewGroup) dialog.findViewById(android.R.id.custom);
        return ((TextView) custom.getChildAt(0)).getText().toString();
    }

    /** The message of the AcknowledgementDialog on screen, or null. */
    private static String acknowledgementText(FragmentActivity activity) {
        // Idling first lets a pending dialog fragment attach and show before it is looked up.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AcknowledgementDialog");
        // Null covers three cases: no fragment yet, no dialog built yet, or a dialog that is not
        // showing.
        if (fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()) {
            return null;
        }
        return dialogMessage(fragment.getDialog());
    }
}
