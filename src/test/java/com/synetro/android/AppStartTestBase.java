package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.IntroActivity;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.application.ClusterApplication;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a user does, from the launcher (or a link) through IntroActivity to the ClustersActivity it
 * opens, and closes the screens a test opened.
 */
public abstract class AppStartTestBase extends ServerTestBase {
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /**
     * EventBus.getDefault() is static and outlives a test in Robolectric's sandbox: screens left open by earlier
     * tests would still answer this test's events (and, say, create a cluster or send a mail twice).
     */
    @Before
    public void freshEventBus() throws Exception {
        Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
    }

    /** Closes what the test opened, so that nothing of it stays subscribed on the bus. */
    @After
    public void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            close(screens.get(i));
        }
    }

    /** Makes this account the signed-in one as a log-in leaves it: the token kept, the user fetched and kept. */
    protected static void use(String token) {
        ClusterApplication application = ClusterApplication.getInstance();
        application.getApplicationPreferences().edit().putString("oauth_access_token", token).commit();
        ApiRequest.setOauthToken(token);
        application.setUser(null);
        application.getUserInformation();
        waitFor(() -> application.getCurrentUser() != null);
    }

    /** Starts the app from the launcher and builds the ClustersActivity that IntroActivity opens. */
    protected ActivityController<ClustersActivity> startApp() {
        return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), IntroActivity.class.getName()));
    }

    /** Gives IntroActivity this intent and builds the ClustersActivity it opens. */
    protected ActivityController<ClustersActivity> open(Intent introIntent) {
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, introIntent);
        screens.add(intro);
        intro.setup();
        Intent next = shadowOf(intro.get()).getNextStartedActivity();
        assertEquals(ClustersActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.get().isFinishing());
        ActivityController<ClustersActivity> clusters = Robolectric.buildActivity(ClustersActivity.class, next);
        screens.add(clusters);
        return clusters.setup();
    }

    /** Leaves the screen as the system does when the user goes away from it. */
    protected void close(ActivityController<? extends Activity> screen) {
        if (screens.remove(screen)) {
            screen.pause().stop().destroy();
        }
    }
}
