/*
 * Drives the settings screen of a signed-in user against the test server. Each test signs in,
 * starts the app through its launcher and reaches the settings screen through the spaces list's
 * profile menu item (openSettings). It then taps rows and checks what the app shows or starts, and
 * what the server keeps. The notification test reads the saved flags back with userDetails. The
 * log-out tests check the preferences, the cached user and a cache file afterwards; the last one
 * points the api_root property at port 1 of the local host, so that its later requests are
 * expected to fail.
 */
package com.synetro.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.LoginActivity;
import com.synetro.android.activities.WebViewActivity;
import com.synetro.android.api.GetUserDetailsRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.fragments.NotificationsSettingsFragment;
import com.synetro.android.fragments.SettingsFragment;
import com.synetro.android.models.ClusterSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Notification settings, feedback and the help pages, logging out. */
public class SettingsJobsTest extends SettingsJobsSupport {

    @Test
    public void turningNotificationsOffIsKeptByTheServer() {
        signInWithUser("Ann", "ann@example.test");
        ClustersActivity activity = startApp();
        SettingsFragment settings = openSettings(activity);
        settings.getView().findViewById(R.id.notifications).performClick();
        idle(300);
        NotificationsSettingsFragment notifications = fragment(activity, NotificationsSettingsFragment.class.getName());
        ListView rows = notifications.getView().findViewById(R.id.settings_list);
        // The rows appear only after the app's request answers, so wait until the list is visible
        // and holds all four. The asserts below tie row 0 to photos added and row 2 to messages.
        waitFor(() -> rows.getVisibility() == View.VISIBLE && rows.getChildCount() == 4);

        View photosAdded = rows.getChildAt(0), messages = rows.getChildAt(2);
        // The mail toggle starts selected, so the click below turns it off rather than on.
        assertTrue(photosAdded.findViewById(R.id.email_notification).isSelected());
        photosAdded.findViewById(R.id.email_notification).performClick(); // no mail when photos are added
        messages.findViewById(R.id.phone_notification).performClick();    // no push for messages
        assertFalse(photosAdded.findViewById(R.id.email_notification).isSelected());
        clickDone(activity);

        // Saving is asynchronous; reading the server before this toast could still see the old
        // flags.
        waitFor(() -> "Updated settings".equals(ShadowToast.getTextOfLatestToast()));
        ClusterSettings kept = userDetails().getSettings();
        assertFalse(kept.isEnableMailPhotosAdded());
        assertFalse(kept.isEnablePushMessages());
        // The other ten stay on.
        assertTrue(kept.isEnablePushPhotosAdded() && kept.isEnableMailMessages());
        assertTrue(kept.isEnableMailMembersAdded() && kept.isEnablePushMembersAdded());
        assertTrue(kept.isEnableMailFavorites() && kept.isEnablePushFavorites());
        assertTrue(kept.isEnableMailClusterInvites() && kept.isEnablePushClusterInvites());
        assertTrue(kept.isEnableMailNudges() && kept.isEnablePushNudges());
        // Gives the fragment manager time to pop the screen after the save.
        idle(300);
        assertNull("the screen closes", activity.getSupportFragmentManager().findFragmentByTag(NotificationsSettingsFragment.class.getName()));
    }

    @Test
    public void feedbackOpensAMailToTheTeamAndTheHelpPagesOpenInTheApp() {
        signInWithUser("Ann", "ann@example.test");
        ClustersActivity activity = startApp();
        View page = openSettings(activity).getView();

        page.findViewById(R.id.send_feedback).performClick();
        // The feedback row starts a chooser, and the mail intent itself is wrapped inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body starts with the device model in brackets, e.g. "[" + Build.MODEL + " - ".
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("[" + android.os.Build.MODEL + " - "));

        List<String> shown = new ArrayList<>();
        // Robolectric only records started intents, so each WebViewActivity is built here with
        // start(), which also registers it to be destroyed after the test. The URL is then read
        // from its WebView.
        for (int row : new int[] {R.id.faq, R.id.licenses, R.id.privacy_policy, R.id.terms_of_use}) {
            page.findViewById(row).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
            WebViewActivity web = start(WebViewActivity.class, next);
            WebView view = web.findViewById(R.id.web_view);
            shown.add(shadowOf(view).getLastLoadedUrl());
        }
        assertEquals(List.of("https://help.example/ios/faq/", "https://help.example/ios/licenses/",
                "https://help.example/ios/privacy/", "https://help.example/ios/terms/"), shown);
    }

    @Test
    public void loggingOutWithAPushIdUnregistersItThenForgetsTheUser() throws Exception {
        signInWithUser("Ann", "ann@example.test");
        SharedPreferences prefs = ClusterApplication.getInstance().getApplicationPreferences();
        // A stored push id makes log-out wait for the server, as the last test shows. The empty
        // cache file lets the test check that log-out deletes it.
        prefs.edit().putString("registration_id", "push-id-1").commit();
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "CDcached");
        assertTrue(cached.createNewFile());
        ClustersActivity activity = startApp();
        View page = openSettings(activity).getView();

        page.findViewById(R.id.logout).performClick();
        // The spinner shows at once, before any answer; the activity finishes only later, hence
        // the wait.
        assertEquals(View.VISIBLE, page.findViewById(R.id.loading_spinner).getVisibility());
        waitFor(activity::isFinishing);

        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(prefs.getString("oauth_access_token", null));
        assertNull(prefs.getString("cluster_user_id", null));
        assertNull(ClusterApplication.getInstance().getCurrentUser());
        assertFalse(cached.exists());
        // The app's requests no longer carry the old token.
        assertEquals(401, send(new GetUserDetailsRequest(), false).response.getResponseCode());
    }

    @Test
    public void withoutAPushIdLogOutNeedsNoServerButWithOneItWaitsForTheServer() {
        signInWithUser("Ann", "ann@example.test");
        SharedPreferences prefs = ClusterApplication.getInstance().getApplicationPreferences();
        ClustersActivity activity = startApp();
        View page = openSettings(activity).getView();
        // The server can't be reached from here on.
        System.setProperty("cluster.api_root", "http://127.0.0.1:1/api/");

        // With a push id, the screen waits for the unregistration; it fails, the log-out button comes back and
        // the user stays signed in.
        prefs.edit().putString("registration_id", "push-id-1").commit();
        // The last test has set the api root to an unreachable address, so this log-out's server
        // call is expected to fail.
        page.findViewById(R.id.logout).performClick();
        // While the request is pending, the log-out button's container is hidden and the spinner
        // replaces it.
        assertEquals(View.GONE, page.findViewById(R.id.logout_container).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.loading_spinner).getVisibility());
        // The container comes back only once the failed request has answered.
        waitFor(() -> page.findViewById(R.id.logout_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.loading_spinner).getVisibility());
        assertFalse(activity.isFinishing());
        // Nothing was started and the token and user remain, so a failed unregistration leaves the
        // user signed in.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(prefs.getString("oauth_access_token", null));
        assertNotNull(ClusterApplication.getInstance().getCurrentUser());

        // Without one, logging out happens on the device alone.
        prefs.edit().remove("registration_id").commit();
        // Back closes the settings screen, so openSettings can push it again; the idle lets that
        // transition finish.
        activity.onBackPressed();
        idle(300);
        openSettings(activity).getView().findViewById(R.id.logout).performClick();
        // Without a push id, no request is made: the activity is already finishing right after the
        // click, with no wait.
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(prefs.getString("oauth_access_token", null));
        assertNull(ClusterApplication.getInstance().getCurrentUser());
    }

    /** The profile item of the spaces list's menu opens the settings screen. */
    private static SettingsFragment openSettings(ClustersActivity activity) {
        // The shadow calls the activity's options-item handling as a tap on the menu item would.
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        // The transaction that adds the settings fragment must commit before it can be found under
        // its class-name tag.
        idle(300);
        return fragment(activity, SettingsFragment.class.getName());
    }
}
