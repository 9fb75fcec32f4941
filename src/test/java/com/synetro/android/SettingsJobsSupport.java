package com.synetro.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.IntroActivity;
import com.synetro.android.api.GetClusterDetailRequest;
import com.synetro.android.api.GetUserDetailsRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.ClusterSettingsUpdatedEvent;
import com.synetro.android.fragments.ClustersFragment;
import com.synetro.android.models.ClusterAsset;
import com.synetro.android.models.ClusterAssetMatch;
import com.synetro.android.models.ClusterAssetMatchRequestBody;
import com.synetro.android.models.ClusterAssetPost;
import com.synetro.android.models.ClusterAssetPostRequestBody;
import com.synetro.android.responses.ClusterAssetMatchResponse;
import com.synetro.android.responses.ClusterAssetPostResponse;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.responses.UserDetailsResponse;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.services.ApiService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import de.greenrobot.event.EventBus;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

/**
 * Helpers for the settings, profile and cluster-settings job tests: the app is started from its launcher as a
 * signed-in user would start it, and screens are reached by the app's own rows, menus and buttons.
 */
public abstract class SettingsJobsSupport extends ServerTestBase {

    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /** Activities register on the shared EventBus: end them so that no later test receives their events. */
    @After
    public void destroyActivities() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = controllers.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        controllers.clear();
    }

    /** Signs up and in, and caches the user as LoginActivity does after a log-in. */
    protected static String signInWithUser(String first, String email) {
        ClusterApplication.getInstance().setUser(null);
        String token = signIn(first, email);
        ClusterApplication.getInstance().getUserInformation();
        waitFor(() -> ClusterApplication.getInstance().getCurrentUser() != null
                && email.equals(ClusterApplication.getInstance().getCurrentUser().getEmail()));
        return token;
    }

    /** Starts the app from its launcher; IntroActivity opens ClustersActivity for a signed-in user. */
    protected ClustersActivity startApp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), IntroActivity.class.getName());
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, launcher).setup();
        controllers.add(intro);
        Intent next = shadowOf(intro.get()).getNextStartedActivity();
        assertNotNull("IntroActivity started nothing", next);
        return start(ClustersActivity.class, next);
    }

    protected <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    protected static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Taps the cluster's row in the spaces list and waits until the detail screen has the server's settings. */
    protected static void openCluster(ClustersActivity activity, String clusterName) {
        ListView list = activity.findViewById(R.id.clusters_list);
        waitFor(() -> rowOf(list, clusterName) != null);
        SettingsUpdates recorder = new SettingsUpdates();
        EventBus.getDefault().register(recorder);
        try {
            rowOf(list, clusterName).performClick();
            idle(500); // the row's 400 ms slide, then the detail screen
            waitFor(() -> recorder.received);
            idle(100);
        } finally {
            EventBus.getDefault().unregister(recorder);
        }
    }

    /** Records that the detail screen has passed on the server's settings of the cluster. */
    public static final class SettingsUpdates {
        volatile boolean received;

        public void onEvent(ClusterSettingsUpdatedEvent event) {
            received = true;
        }
    }

    /** The visible row of the spaces list that shows this name. */
    protected static View rowOf(ListView list, String clusterName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.cluster_name);
            if (name != null && clusterName.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The names shown in the spaces list (none while its empty state is shown); null while the list is not on screen. */
    protected static List<String> shownClusterNames(ClustersActivity activity) {
        ClustersFragment fragment = (ClustersFragment) activity.getSupportFragmentManager().findFragmentByTag("ClustersFragment");
        if (fragment == null || fragment.getView() == null) {
            return null;
        }
        ListView list = fragment.getView().findViewById(R.id.clusters_list);
        List<String> names = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE) {
            return names; // the empty state is shown instead
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.cluster_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T fragment(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no fragment " + tag, fragment);
        return (T) fragment;
    }

    /** Taps Done (the second button of the bar that SettingsBaseFragment shows after an edit). */
    protected static void clickDone(android.app.Activity activity) {
        ViewGroup bar = (ViewGroup) activity.getActionBar().getCustomView();
        assertNotNull("Done/Cancel is not shown", bar);
        TextView done = (TextView) bar.getChildAt(1);
        assertTrue("Done".equals(done.getText().toString()));
        done.performClick();
        idle(50);
    }

    /** Taps a button of the AlertDialog of a DialogFragment shown under this tag. */
    protected static void clickDialogButton(android.support.v4.app.FragmentManager manager, String tag, int which) {
        idle(50);
        DialogFragment dialogFragment = (DialogFragment) manager.findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, dialogFragment);
        Dialog dialog = dialogFragment.getDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        idle(50);
    }

    protected static void clickPositive(android.support.v4.app.FragmentManager manager, String tag) {
        clickDialogButton(manager, tag, DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks the option with this label in a ListDialog shown under this tag. */
    protected static void pickOption(android.support.v4.app.FragmentManager manager, String tag, String label) {
        idle(50);
        DialogFragment dialogFragment = (DialogFragment) manager.findFragmentByTag(tag);
        assertNotNull("no list dialog " + tag, dialogFragment);
        ListView options = ((AlertDialog) dialogFragment.getDialog()).getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            View row = options.getAdapter().getView(i, null, options);
            if (label.equals(textOf(row))) {
                options.performItemClick(row, i, options.getAdapter().getItemId(i));
                idle(50);
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    private static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = textOf(((ViewGroup) view).getChildAt(i));
                if (text != null && !text.isEmpty()) {
                    return text;
                }
            }
        }
        return null;
    }

    /** The cluster as the server shows it to the signed-in user. */
    protected static ClusterDetailResponse clusterDetail(String clusterId) {
        Result result = send(new GetClusterDetailRequest(clusterId), false);
        assertTrue("cluster detail failed: " + result.response.getResponseString(), result.success);
        return (ClusterDetailResponse) result.response.getDeserializedResult();
    }

    /** The signed-in user as the server keeps it. */
    protected static UserDetailsResponse userDetails() {
        Result result = send(new GetUserDetailsRequest(), false);
        assertTrue(result.success);
        return (UserDetailsResponse) result.response.getDeserializedResult();
    }

    /** Writes a small PNG picture, as a camera or the gallery would leave one on the device. */
    protected static File pictureFile(String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x40);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * Setup: posts a photo to the cluster through the app's asset clients, as the upload service does for a
     * picked photo (match the asset, upload its file to the upload host, post it).
     */
    protected void postPhoto(String clusterId) throws Exception {
        File picture = pictureFile("photo.png", 300, 200);
        ClusterAssetMatch match = new ClusterAssetMatch();
        match.setKind("p");
        match.setTime_taken(String.valueOf(System.currentTimeMillis() / 1000));
        match.setOriginal_width("300");
        match.setOriginal_height("200");
        ClusterAssetMatchRequestBody body = new ClusterAssetMatchRequestBody();
        body.setAssets(new ArrayList<>(List.of(match)));
        final Object[] answer = new Object[1];
        NewApiRequest.getInstance().getApiService().checkAsset(body, callback(answer));
        waitFor(() -> answer[0] != null);
        assertTrue(String.valueOf(answer[0]), answer[0] instanceof ClusterAssetMatchResponse);
        ClusterAsset asset = ((ClusterAssetMatchResponse) answer[0]).getAssets().get(0);

        answer[0] = null;
        ApiService uploadHost = new RestAdapter.Builder().setEndpoint(server.getUploadHost()).build().create(ApiService.class);
        uploadHost.uploadAsset(new TypedFile("image/png", picture), asset.getUploaderCallback(), callback(answer));
        waitFor(() -> answer[0] != null);
        assertFalse(String.valueOf(answer[0]), answer[0] instanceof RetrofitError);

        ClusterAssetPost post = new ClusterAssetPost();
        post.setAsset_id(asset.getId());
        ClusterAssetPostRequestBody postBody = new ClusterAssetPostRequestBody();
        postBody.setClusterAssetPosts(new ArrayList<>(List.of(post)));
        answer[0] = null;
        NewApiRequest.getInstance().getApiService().postAsset(clusterId, postBody, callback(answer));
        waitFor(() -> answer[0] != null);
        assertTrue(String.valueOf(answer[0]), answer[0] instanceof ClusterAssetPostResponse);
    }
}
