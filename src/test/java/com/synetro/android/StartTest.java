/*
 * Checks the app's start with a saved token: the test signs in, creates Summer directly on the
 * server, starts the app and polls until a row of the clusters list shows that name. Only rows the
 * list has attached as children are examined.
 */
package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.api.CreateClusterRequest;

import org.junit.Test;

/**
 * The app's start: with a saved token, IntroActivity (the launcher) opens ClustersActivity and finishes (see
 * AppStartTestBase.open), and the clusters list appears from the replacement server.
 */
public class StartTest extends AppStartTestBase {

    @Test
    public void withASavedTokenIntroOpensClustersAndItsListComesFromTheServer() {
        signIn("Ann", "ann@example.test");
        assertTrue(send(new CreateClusterRequest("Summer"), true).success);

        ClustersActivity clusters = startApp().get();
        final ListView list = (ListView) clusters.findViewById(R.id.clusters_list);
        waitFor(() -> shows(list, "Summer"));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    /**
     * Scans the list's child rows and succeeds when one of them has a shown cluster_name view
     * whose text equals the given name. contentEquals compares the text as a CharSequence.
     */
    private static boolean shows(ListView list, String clusterName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.cluster_name);
            if (name != null && name.isShown() && clusterName.contentEquals(name.getText())) {
                return true;
            }
        }
        return false;
    }
}
