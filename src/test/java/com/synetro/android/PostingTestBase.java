package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.responses.CreateClusterResponse;
import com.synetro.android.services.AssetUploadService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the posting tests share: the device's media store and media scanner (DeviceMediaStore,
 * DeviceMediaScanner), photos and videos made for the run, the upload service run as the system runs it
 * (each start the app makes is handled), and a signed-in user's cluster opened on its detail screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceMediaScanner.class)
public abstract class PostingTestBase extends ServerTestBase {

    protected Application app;
    protected ClustersActivity activity;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * Closes the screens the test opened, so that nothing of this test stays subscribed to the event bus
     * (it outlives a test).
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a screen of the app as the system does, with the intent. */
    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** Handles every start of the upload service that the app has made, as the system does. */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(AssetUploadService.class.getName(), intent.getComponent().getClassName());
            Robolectric.buildIntentService(AssetUploadService.class, intent).create().handleIntent();
        }
    }

    /**
     * Lets the app run (main looper, upload service, its threads) until the condition holds; resizing and
     * encoding take their time, so it waits up to a minute.
     */
    protected void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the clock move on: delayed posts, animations, layout. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static File externalDirectory(String type, String album) {
        File directory = new File(Environment.getExternalStoragePublicDirectory(type), album);
        assertTrue(directory.isDirectory() || directory.mkdirs());
        return directory;
    }

    /** A JPEG photo file: a coloured picture with a white square in it. */
    protected static File writePhoto(File file, int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(width / 4f, height / 4f, width / 2f, height / 2f, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /**
     * A photo taken by the device's camera: the file in DCIM/album and its media store row as a device
     * holds it (date taken in milliseconds, date modified in seconds).
     */
    protected Uri takePhoto(String album, String name, int width, int height, int color, long takenMillis,
                            double latitude, double longitude) {
        File file = writePhoto(new File(externalDirectory(Environment.DIRECTORY_DCIM, album), name), width, height, color);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, takenMillis);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, takenMillis / 1000);
        values.put(MediaStore.Images.Media.WIDTH, width);
        values.put(MediaStore.Images.Media.HEIGHT, height);
        values.put(MediaStore.Images.Media.LATITUDE, latitude);
        values.put(MediaStore.Images.Media.LONGITUDE, longitude);
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** A short test-pattern video made with Debian's ffmpeg. */
    protected static File recordVideo(File file, int width, int height, int seconds) throws Exception {
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=" + width + "x" + height + ":rate=15",
                "-pix_fmt", "yuv420p", "-y", file.getAbsolutePath()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        return file;
    }

    /** The user signs up and in, and creates a cluster through the app's requests; returns its id. */
    protected String signInWithCluster(String firstName, String email, String clusterName) {
        signIn(firstName, email);
        Result created = send(new CreateClusterRequest(clusterName), true);
        assertTrue(created.success);
        return ((CreateClusterResponse) created.response.getDeserializedResult()).getCluster().getId();
    }

    /**
     * Opens the cluster's detail screen as the app opens it from a notification (ClustersActivity with
     * should_start_cluster_detail and cluster_id), and waits until the cluster is loaded.
     */
    protected ClustersActivity openCluster(String clusterId) {
        Intent intent = new Intent(app, ClustersActivity.class)
                .putExtra("should_start_cluster_detail", true)
                .putExtra("cluster_id", clusterId);
        activity = start(ClustersActivity.class, intent);
        runUntil(() -> activity.findViewById(R.id.post_content_button) != null
                && activity.findViewById(R.id.post_content_button).isShown());
        idleFor(500);
        return activity;
    }

    /** The detail screen's post button, then the option with the id (none for 0). */
    protected void openPostOption(int id) {
        click(activity.getWindow().getDecorView(), R.id.post_content_button);
        idleFor(500);
        if (id != 0) {
            click(screen(), id);
            idleFor(500);
        }
    }

    /**
     * Runs the app until the detail screen's upload bar reads 100% (the thumbnails, or the video, are up),
     * and on for a moment, as a user takes a moment to write.
     */
    protected void waitForUploadsOfThumbnails() {
        TextView progress = (TextView) activity.findViewById(R.id.upload_progress_bar_text);
        runUntil(() -> "Uploading 100%".equals(progress.getText().toString()));
        settle();
    }

    /** Lets the app run for a second, so that what is under way (answers, service threads) gets on. */
    protected void settle() {
        long end = System.currentTimeMillis() + 1000;
        runUntil(() -> System.currentTimeMillis() > end);
    }

    /** Clicks a view of the screen, found by id under the given root (the fragment's view). */
    protected static void click(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull("no view " + id, view);
        assertTrue("not clickable now: " + root.getResources().getResourceEntryName(id), view.isShown());
        view.performClick();
    }

    /** The cluster's posts as the app's own request reads them. */
    protected static List<ClusterPost> posts(String clusterId) {
        Result result = send(new GetClusterPostsRequest(clusterId, GetClusterPostsRequest.SortAction.UPLOAD_TIME, null, 0,
                GetClusterPostsRequest.REQUEST_TYPE.FEED_REQUEST), false);
        assertTrue(result.success);
        List<ClusterPost> posts = ((ClusterPostsResponse) result.response.getDeserializedResult()).getPosts();
        return posts == null ? new ArrayList<ClusterPost>() : posts;
    }

    /** The bytes the file host serves at the url. */
    protected static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    protected static long assetUploadRows() {
        return ClusterApplication.getInstance().daoSession.getAssetUploadDao().count();
    }

    /** The posts that the cluster's feed (the detail screen's first tab) lists. */
    protected int feedCount() {
        Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ListView feed = detail.getView() == null ? null : (ListView) detail.getView().findViewById(R.id.photos_grid);
        if (feed == null || feed.getAdapter() == null) {
            return -1;
        }
        int posts = 0;
        for (int i = 0; i < feed.getAdapter().getCount() - 1; i++) {
            if (feed.getAdapter().getItem(i) != null) {
                posts++;
            }
        }
        return posts;
    }

    /** The fragment on top: what the screen shows. */
    protected Fragment screenFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.cluster_detail_container);
    }

    protected View screen() {
        return screenFragment().getView();
    }

    /** Group headers of the photo picker's list (its first row is one). */
    protected static int headers(ListView list) {
        int headers = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == list.getAdapter().getItemViewType(0)) {
                headers++;
            }
        }
        return headers;
    }

    /** Picks the item with the title in the screen's options menu. */
    protected void chooseOptionsItem(String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                idleFor(300);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
