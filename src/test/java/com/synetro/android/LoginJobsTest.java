/*
 * Tests the app's login flows through Robolectric activities against the server set up by
 * ServerTestBase, whose inherited send helper returns a Result carrying success and the response.
 * Each test enters through openLoginFromIntro, types into fields and clicks. It then drains the
 * main looper with idle() or polls with waitFor until a dialog, toast, started activity or server
 * state appears. Accounts that should already exist come from accountMadeElsewhere and webSignIn,
 * which set the shared ApiRequest OAuth token only while they need it and clear it again, so the
 * install under test starts signed out. Outcomes are read from the app preferences,
 * ClusterApplication's current user and the server's recorded mail.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.activities.AutoLoginActivity;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.IntroActivity;
import com.synetro.android.activities.LoginActivity;
import com.synetro.android.activities.WebViewActivity;
import com.synetro.android.api.ApiLoginRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.AutoLoginTokenRequest;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.api.EditClusterRequest;
import com.synetro.android.api.GetClusterListRequest;
import com.synetro.android.api.GetInvitationCodeRequest;
import com.synetro.android.api.GetUserDetailsRequest;
import com.synetro.android.api.SignUpUserRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.models.Cluster;
import com.synetro.android.responses.AutoLoginTokenResponse;
import com.synetro.android.responses.ClusterListReponse;
import com.synetro.android.responses.CreateClusterResponse;
import com.synetro.android.responses.InvitationCodeResponse;
import com.synetro.android.responses.LoginResponse;
import com.synetro.android.responses.UserDetailsResponse;
import com.synetro.android.services.AssetUploadService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


/**
 * Sign up, sign in, reset the password, auto-login and the terms pages, each from IntroActivity on a
 * fresh install, against the replacement server.
 */
public class LoginJobsTest extends ServerTestBase {

    // ---- jobs ----

    @Test
    public void signUpWithEmailFromTheIntroOpensTheClusters() {
        // The helper submits the form and idles, so the profile-photo question is already the
        // latest alert when it returns.
        LoginActivity login = signUpAsAnnFromTheIntro();
        // "Add a profile photo?" -> Skip
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertNotNull(waitForStarted(login, ClustersActivity.class));
        // A saved access token is the sign of a completed sign-up; the sign-in failure tests
        // assert that it is absent.
        assertNotNull(prefs().getString("oauth_access_token", null));
        // The current user is filled in asynchronously after sign-up, so it is polled rather than
        // read at once.
        waitFor(() -> ClusterApplication.getInstance().getCurrentUser() != null);
        assertEquals("Ann", ClusterApplication.getInstance().getCurrentUser().getNames().getFirstName());
        // the server knows the account under the saved token
        UserDetailsResponse details = (UserDetailsResponse) send(new GetUserDetailsRequest(), false).response.getDeserializedResult();
        assertEquals("ann@example.test", details.getClusterEmails().get(0).getEmail());
        // The login screen has been finished, not just covered, so going back does not return to
        // the form.
        assertTrue(login.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signUpWithAProfilePhotoSignsUpAndUploadsThePhotoAsTheAvatar() throws Exception {
        // A real 1200 by 900 picture file; the NATIVE graphics mode above lets the app decode and
        // scale it as on a device.
        File picture = SettingsJobsSupport.pictureFile("DCIM/me.png", 1200, 900);
        LoginActivity login = signUpAsAnnFromTheIntro();
        // "Add a profile photo?" -> Set Photo, and a picture picked in the chooser
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handler start the picker before the started activities
        // are read.
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(login).getNextStartedActivityForResult();
        // Activities started for a result before the chooser are taken off the queue and skipped
        // until the chooser intent turns up.
        while (!Intent.ACTION_CHOOSER.equals(picker.intent.getAction())) {
            picker = shadowOf(login).getNextStartedActivityForResult();
        }
        // Answers the chooser's request with the file uri, as if the user had picked that picture.
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        assertNotNull(waitForStarted(login, ClustersActivity.class));
        // Robolectric only records started services, so the test takes the recorded intent and
        // runs AssetUploadService with it itself.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AssetUploadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(AssetUploadService.class, service).create().startCommand(0, 1);
        // The avatar's small url appears on the server only once the upload has been received, so
        // it is polled.
        waitFor(() -> ((UserDetailsResponse) send(new GetUserDetailsRequest(), false).response.getDeserializedResult())
                .getUser().getAvatarUrls().getSmall() != null);
    }

    @Test
    public void signInWithEmailFromTheIntroOpensTheClustersAndFillsTheUser() {
        // The server-side id is compared below with both the app's current user and the saved
        // cluster_user_id.
        String userId = accountMadeElsewhere("Bob Stone", "bob@example.test");
        LoginActivity login = openLoginWithLoginForm();
        type(login, R.id.email, "bob@example.test");
        type(login, R.id.password, "secret12");
        login.findViewById(R.id.login).performClick();

        assertNotNull(waitForStarted(login, ClustersActivity.class));
        waitFor(() -> ClusterApplication.getInstance().getCurrentUser() != null);
        assertEquals(userId, ClusterApplication.getInstance().getCurrentUser().getId());
        assertEquals(userId, prefs().getString("cluster_user_id", null));
        assertEquals("Bob", ClusterApplication.getInstance().getCurrentUser().getNames().getFirstName());
    }

    @Test
    public void forgotPasswordAsksTheServerToMailTheAccount() {
        accountMadeElsewhere("Bob Stone", "bob@example.test");
        LoginActivity login = openLoginWithLoginForm();
        type(login, R.id.email, "bob@example.test");
        login.findViewById(R.id.forgot_password).performClick();
        idle();
        // Confirms the reset in the dialog that appears after forgot_password; the request only
        // goes out after this click.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The reset request is asynchronous, so the toast text is polled instead of asserted at
        // once.
        waitFor(() -> "Sent".equals(ShadowToast.getTextOfLatestToast()));
        List<String> mails = server.getMessages("bob@example.test");
        // Checks only the most recent mail to the address, so earlier mail from the sign-up does
        // not matter.
        assertTrue(mails.get(mails.size() - 1).contains("new password"));
        // Asking for a new password must not sign the install in.
        assertNull(prefs().getString("oauth_access_token", null));
    }

    @Test
    public void autoLoginFromTheBrowsersReturnLinkOpensTheClusterAndKeepsTheInvitation() throws Exception {
        // Someone else's cluster with an invitation code, and an account already signed in on the web
        accountMadeElsewhere("Carl Moss", "carl@example.test");
        String carl = webSignIn("carl@example.test");
        // The token set here applies to the send calls that follow, so the cluster and its
        // invitation code belong to this account.
        ApiRequest.setOauthToken(carl);
        Cluster trip = ((CreateClusterResponse) send(new CreateClusterRequest("Trip"), true).response.getDeserializedResult()).getCluster();
        assertTrue(send(new EditClusterRequest(trip.getId(), "Trip", true, null), true).success);
        String code = ((InvitationCodeResponse) send(new GetInvitationCodeRequest(trip.getInvitationCodeId()), false)
                .response.getDeserializedResult()).getInvitationCode().getCode();
        accountMadeElsewhere("Dana Fox", "dana@example.test");
        ApiRequest.setOauthToken(webSignIn("dana@example.test"));
        // The auto-login token is issued for the second account, which the link later signs in on
        // this install.
        String autologinToken = ((AutoLoginTokenResponse) send(new AutoLoginTokenRequest(), true).response.getDeserializedResult()).token;
        // Cleared so the app starts with no token of the test's making.
        ApiRequest.setOauthToken(null);

        // Fresh install: Get started opens the browser at the auto-login page, once
        LoginActivity login = openLoginFromIntro();
        // The first activity started is the browser view intent for the auto-login page.
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://photoshare.example/autologin", browser.getDataString());
        // This flag is what makes the browser open only once per install.
        assertTrue(prefs().getBoolean("has_attempted_auto_login", false));

        // The page sends the browser back to the app
        Intent back = Intent.parseUri("intent://autologin#Intent;scheme=cluster;package=com.synetro.android;S.autologin_token="
                + autologinToken + ";S.cluster_id=" + trip.getId() + ";S.invitation_code=" + code + ";end", Intent.URI_INTENT_SCHEME);
        // Resolving through the package manager checks that the manifest routes the cluster scheme
        // link to AutoLoginActivity; the intent is then made explicit so the built activity
        // receives exactly this intent.
        assertEquals(AutoLoginActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0).activityInfo.name);
        back.setClassName(RuntimeEnvironment.getApplication(), AutoLoginActivity.class.getName());
        AutoLoginActivity autoLogin = Robolectric.buildActivity(AutoLoginActivity.class, back).setup().get();
        // The invitation code is stored as soon as the activity is set up, before the sign-in
        // finishes, so it outlives the hand-over to the clusters screen.
        assertEquals(code, prefs().getString("invitation_code_to_accept", null));

        // The clusters intent carries the cluster id and the detail flag, so the trip's screen
        // opens next.
        Intent clusters = waitForStarted(autoLogin, ClustersActivity.class);
        assertTrue(clusters.getBooleanExtra("should_start_cluster_detail", false));
        assertEquals(trip.getId(), clusters.getStringExtra("cluster_id"));
        assertNotNull(prefs().getString("oauth_access_token", null));
        assertTrue(autoLogin.isFinishing());

        // The clusters screen accepts the kept invitation: Dana is now a member of the trip
        Robolectric.buildActivity(ClustersActivity.class, clusters).setup();
        // The key is removed once the clusters screen has taken the code.
        assertNull(prefs().getString("invitation_code_to_accept", null));
        // Membership is checked on the server and polled, because accepting the invitation is
        // asynchronous.
        waitFor(() -> clusterNames().contains("Trip"));
    }

    @Test
    public void termsLinkOpensTheTermsPageInTheWebView() {
        LoginActivity login = openLoginFromIntro();
        login.findViewById(R.id.terms_privacy).performClick();
        idle();
        AlertDialog list = latestAlert();
        ListView rows = list.getListView();
        // Two rows are offered; row 0 must be the terms of use, because clicking it is expected to
        // open the terms page.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(login.getString(R.string.terms_of_use), rows.getAdapter().getItem(0));
        shadowOf(rows).performItemClick(0);
        idle();

        Intent page = waitForStarted(login, WebViewActivity.class);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // The web view's last loaded url proves that WebViewActivity loaded the page named in its
        // intent.
        assertEquals("https://photoshare.example/ios/terms/",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void signUpRefusesAnEmptyNameOnTheSpotAndShowsTheServersReasonForATakenEmail() {
        accountMadeElsewhere("Bob Stone", "bob@example.test");
        LoginActivity login = openLoginFromIntro();

        // The name field is left empty on purpose.
        type(login, R.id.email_field, "bob@example.test");
        type(login, R.id.password_field, "secret12");
        login.findViewById(R.id.signup_button).performClick();
        idle();
        // The name refusal is read after a single idle, with no waitFor.
        assertEquals(login.getString(R.string.first_name_error), acknowledgementText(login));
        // Dismissed so that the later wait does not match this message.
        dismissAcknowledgement(login);

        type(login, R.id.first_last_name_field, "Bob Other");
        login.findViewById(R.id.signup_button).performClick();
        idle();
        // The photo question comes up again; choosing Skip lets the sign-up go ahead.
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The server's refusal arrives asynchronously, so the dialog is polled.
        waitFor(() -> acknowledgementText(login) != null);
        assertEquals("This e-mail address is already taken.", acknowledgementText(login));
        // The form is left usable, so the user can correct the address and try again.
        assertEquals(View.VISIBLE, login.findViewById(R.id.signup_button).getVisibility());
        assertTrue(login.findViewById(R.id.email_field).isEnabled());
        assertNull(prefs().getString("oauth_access_token", null));
        assertFalse(started(login, ClustersActivity.class));
    }

    @Test
    public void signInShowsTheServersDescriptionForAWrongPasswordAndRefusesAShortOne() {
        accountMadeElsewhere("Bob Stone", "bob@example.test");
        LoginActivity login = openLoginWithLoginForm();
        type(login, R.id.email, "bob@example.test");

        // Three characters are refused with password_error after a single idle.
        type(login, R.id.password, "123");
        login.findViewById(R.id.login).performClick();
        idle();
        assertEquals(login.getString(R.string.password_error), acknowledgementText(login));
        dismissAcknowledgement(login);

        type(login, R.id.password, "wrong-password");
        login.findViewById(R.id.login).performClick();
        // The server's description of a wrong password is shown word for word.
        waitFor(() -> acknowledgementText(login) != null);
        assertEquals("The e-mail address or the password is not correct.", acknowledgementText(login));
        assertTrue(login.findViewById(R.id.password).isEnabled());
        assertNull(prefs().getString("oauth_access_token", null));
        assertFalse(started(login, ClustersActivity.class));
    }

    @Test
    public void forgotPasswordForAnUnknownEmailIsRefusedAndABadAddressNeverAsks() {
        LoginActivity login = openLoginWithLoginForm();
        type(login, R.id.email, "not-an-address");
        login.findViewById(R.id.forgot_password).performClick();
        idle();
        // An address that fails the check gets a toast, and the ConfirmationDialog fragment is
        // never added, so no reset can be asked for.
        assertEquals(login.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
        assertNull(login.getSupportFragmentManager().findFragmentByTag("ConfirmationDialog"));

        type(login, R.id.email, "nobody@example.test");
        login.findViewById(R.id.forgot_password).performClick();
        idle();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An unknown address yields please_try_again, and no mail is sent.
        waitFor(() -> login.getString(R.string.please_try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.getMessages("nobody@example.test").isEmpty());
    }

    @Test
    public void autoLoginWithAUsedTokenOpensTheLoginScreen() {
        accountMadeElsewhere("Dana Fox", "dana@example.test");
        ApiRequest.setOauthToken(webSignIn("dana@example.test"));
        String autologinToken = ((AutoLoginTokenResponse) send(new AutoLoginTokenRequest(), true).response.getDeserializedResult()).token;
        ApiRequest.setOauthToken(null);

        // A plain intent carrying only the token extra, with no link data, is enough to drive the
        // activity.
        Intent back = new Intent(Intent.ACTION_VIEW).putExtra("autologin_token", autologinToken)
                .setClassName(RuntimeEnvironment.getApplication(), AutoLoginActivity.class.getName());
        AutoLoginActivity first = Robolectric.buildActivity(AutoLoginActivity.class, back).setup().get();
        // The first use signs in and consumes the token.
        waitForStarted(first, ClustersActivity.class);

        // Removing the saved token means the second attempt can only succeed through the
        // auto-login token.
        prefs().edit().remove("oauth_access_token").commit();
        AutoLoginActivity again = Robolectric.buildActivity(AutoLoginActivity.class, back).setup().get();
        // A used token sends the user to LoginActivity, and no token is saved.
        assertNotNull(waitForStarted(again, LoginActivity.class));
        assertTrue(again.isFinishing());
        assertNull(prefs().getString("oauth_access_token", null));
    }

    // ---- helpers ----

    private static SharedPreferences prefs() {
        return ClusterApplication.getInstance().getApplicationPreferences();
    }

    private static void idle() {
        // Robolectric queues main-looper work instead of running it inline, so clicks that post
        // work, show dialogs or commit fragments need this to take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An account made on another device: the server has it, this install knows nothing. Returns its id. */
    private static String accountMadeElsewhere(String name, String email) {
        // The name must hold at least two space-separated words: names[1] throws for a one-word
        // name, and any words after the second are dropped.
        String[] names = name.split(" ");
        // Every account gets the fixed password secret12, which webSignIn and the typed passwords
        // in the tests rely on.
        assertTrue(send(new SignUpUserRequest(names[0], names[1], email, "secret12", null), true).success);
        String token = webSignIn(email);
        ApiRequest.setOauthToken(token);
        String id = ((UserDetailsResponse) send(new GetUserDetailsRequest(), false).response.getDeserializedResult()).getUser().getId();
        // Cleared so the install under test knows nothing of this account.
        ApiRequest.setOauthToken(null);
        return id;
    }

    /** A sign-in made somewhere else (the web site): its token, kept out of this install. */
    private static String webSignIn(String email) {
        Result login = send(new ApiLoginRequest(email, "secret12"), true);
        assertTrue(login.success);
        return ((LoginResponse) login.response.getDeserializedResult()).getAccessToken();
    }

    private static List<String> clusterNames() {
        List<String> names = new ArrayList<>();
        // Used by the auto-login test as a poll condition until the joined cluster appears in the
        // list.
        for (Cluster c : ((ClusterListReponse) send(new GetClusterListRequest(), false).response.getDeserializedResult()).getClusters()) {
            names.add(c.getName());
        }
        return names;
    }

    /** Starts the app from the launcher on a fresh install and presses "Get started". */
    private static LoginActivity openLoginFromIntro() {
        // An explicit launcher intent, so the intro starts as it would from the home screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), IntroActivity.class.getName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
        intro.findViewById(R.id.get_started).performClick();
        // The intent that Get started produced is asserted to target LoginActivity and then used
        // to build it, so any extras it carries reach the login screen.
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /** As openLoginFromIntro, then fills the sign-up form for Ann Lee and submits it. */
    private static LoginActivity signUpAsAnnFromTheIntro() {
        LoginActivity login = openLoginFromIntro();
        // First and last name go into one field, separated by a space.
        type(login, R.id.first_last_name_field, "Ann Lee");
        type(login, R.id.email_field, "ann@example.test");
        type(login, R.id.password_field, "secret12");
        login.findViewById(R.id.signup_button).performClick();
        idle();
        return login;
    }

    /** As openLoginFromIntro, then "Log in" swaps the sign-up form for the log-in form. */
    private static LoginActivity openLoginWithLoginForm() {
        LoginActivity login = openLoginFromIntro();
        login.findViewById(R.id.login_text).performClick();
        idle();
        // The presence of forgot_password confirms that the log-in form replaced the sign-up form.
        assertNotNull(login.findViewById(R.id.forgot_password));
        return login;
    }

    /**
     * Sets the text directly, with no key events, so only the values read at submit are exercised.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static AlertDialog latestAlert() {
        // Asserting that the dialog is showing keeps an already dismissed alert from being clicked
        // by mistake.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The message of the AcknowledgementDialog on screen, or null. */
    private static String acknowledgementText(FragmentActivity activity) {
        // Idles first so a pending fragment transaction that shows the dialog is committed before
        // the lookup.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AcknowledgementDialog");
        // Null when the fragment is missing, its dialog is not created yet, or it is hidden, which
        // lets waitFor poll on a non-null result.
        if (fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()) {
            return null;
        }
        // the dialog's message is its custom view, a font_textview
        ViewGroup custom = (ViewGroup) fragment.getDialog().findViewById(android.R.id.custom);
        // The message is the first child of the android.R.id.custom container.
        return ((TextView) custom.getChildAt(0)).getText().toString();
    }

    private static void dismissAcknowledgement(FragmentActivity activity) {
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AcknowledgementDialog")).dismiss();
        // Dismissing commits the fragment removal asynchronously, so idling is needed, or the next
        // acknowledgementText would still find the old dialog.
        idle();
    }
}
