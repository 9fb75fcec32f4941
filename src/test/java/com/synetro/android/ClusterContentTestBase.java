package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.IntroActivity;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.fragments.ClusterDetailFragment;
import com.synetro.android.models.PhotoRowFeed;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Helpers for the browsing and photo-action jobs: makes users, clusters and posts of every kind on the
 * replacement server through its endpoints (with each user's own token, as another device would), then
 * starts the app from its launcher and opens a cluster from the clusters list as a user does.
 */
public abstract class ClusterContentTestBase extends ServerTestBase {
    protected static final ObjectMapper JSON = new ObjectMapper();
    private int files;

    /** Signs the app's user up and in (as ServerTestBase.signIn) and loads the user as LoginActivity does. */
    protected String signInAppUser(String firstName, String email) {
        String token = signIn(firstName, email);
        ClusterApplication.getInstance().getUserInformation();
        waitFor(() -> !appUserId().isEmpty());
        return token;
    }

    protected static String appUserId() {
        return ClusterApplication.getInstance().getApplicationPreferences().getString("cluster_user_id", "");
    }

    /** Another person, on another device: signs up and logs in through the server's endpoints. */
    protected String signUpOther(String firstName, String email) {
        call("POST", "users", null, form("first_name", firstName, "last_name", "Other", "email", email, "password", "secret12"));
        return call("POST", "oauth/token", null, form("grant_type", "password", "username", email, "password", "secret12"))
                .get("access_token").getTextValue();
    }

    protected String userId(String token) {
        return call("GET", "user", token, null).get("user").get("id").getTextValue();
    }

    protected String createCluster(String token, String name) {
        return call("POST", "clusters", token, form("name", name)).get("cluster").get("id").getTextValue();
    }

    /** The other user joins the cluster with its invitation code, which a member looks up. */
    protected void join(String memberToken, String clusterId, String joinerToken) {
        String codeId = call("GET", "clusters/" + clusterId, memberToken, null).get("cluster").get("invitationCodeId").getTextValue();
        String code = call("GET", "invitation_codes/id/" + codeId, memberToken, null).get("code").get("code").getTextValue();
        call("POST", "invitation_codes/" + code + "/accept", joinerToken, form());
    }

    /**
     * A photo as the app posts one: asset match, upload of the picture with the asset's callback, post.
     * location may be null; tags is a comma-separated list or null. Returns the post id.
     */
    protected String postPhoto(String token, String clusterId, int width, int height, long timeTaken, double[] location, String tags) {
        String assetId = uploadAsset(token, "p", width, height, timeTaken, location, png(width, height), "image/png", "photo.png");
        return postAsset(token, clusterId, assetId, tags);
    }

    protected String postPhoto(String token, String clusterId) {
        return postPhoto(token, clusterId, 600, 400, System.currentTimeMillis() / 1000, null, null);
    }

    /** A video post: its file is uploaded whole. */
    protected String postVideo(String token, String clusterId, double[] location) {
        byte[] movie = "not really an mp4, but its bytes are kept and served back".getBytes(StandardCharsets.UTF_8);
        String assetId = uploadAsset(token, "v", 640, 360, System.currentTimeMillis() / 1000, location, movie, "video/mp4", "movie.mp4");
        return postAsset(token, clusterId, assetId, null);
    }

    protected String postNote(String token, String clusterId, String text) {
        return call("POST", "clusters/" + clusterId + "/notes", token, form("text", text, "font_aspect_ratio", "0.08"))
                .get("photo").get("id").getTextValue();
    }

    protected String postLocation(String token, String clusterId, String name, double latitude, double longitude) {
        return call("POST", "clusters/" + clusterId + "/locations", token,
                form("name", name, "latitude", String.valueOf(latitude), "longitude", String.valueOf(longitude), "accuracy", "10"))
                .get("photo").get("id").getTextValue();
    }

    protected String comment(String token, String postId, String body) {
        return call("POST", "photos/" + postId + "/comments", token, form("body", body)).get("comment").get("id").getTextValue();
    }

    /** The post as the given user sees it (GET photos/{id}). */
    protected JsonNode post(String token, String postId) {
        return call("GET", "photos/" + postId, token, null).get("photo");
    }

    private String uploadAsset(String token, String kind, int width, int height, long timeTaken, double[] location,
                               byte[] data, String contentType, String filename) {
        Map<String, Object> asset = new LinkedHashMap<>();
        asset.put("kind", kind);
        asset.put("from_library", "1");
        asset.put("time_taken", String.valueOf(timeTaken));
        // A file the app has not seen before: the server matches assets by their times and size.
        asset.put("time_modified", String.valueOf(timeTaken + files++));
        asset.put("original_width", String.valueOf(width));
        asset.put("original_height", String.valueOf(height));
        if ("v".equals(kind)) asset.put("duration", "3");
        if (location != null) {
            asset.put("location_latitude", String.valueOf(location[0]));
            asset.put("location_longitude", String.valueOf(location[1]));
        }
        JsonNode match = call("POST", "assets", token, json(Map.of("assets", new Object[] {asset}))).get("assets").get(0);
        String callback = match.get("uploaderCallback").getTextValue();
        String boundary = "----browse" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename
                    + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(data);
            body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file_callback\"\r\n\r\n"
                    + callback + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        JsonNode uploaded = http("POST", server.getUploadHost() + "/", null, "multipart/form-data; boundary=" + boundary, body.toByteArray());
        assertTrue(uploaded.get("complete").getBooleanValue());
        return match.get("id").getTextValue();
    }

    private String postAsset(String token, String clusterId, String assetId, String tags) {
        Map<String, Object> post = new LinkedHashMap<>();
        post.put("asset_id", assetId);
        if (tags != null) post.put("tags_list", tags);
        return call("POST", "clusters/" + clusterId + "/posts", token, json(Map.of("posts", new Object[] {post})))
                .get("posts").get(0).get("id").getTextValue();
    }

    private static byte[] png(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color((int) (Math.random() * 0xffffff)));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    // ---- raw HTTP to the replacement server ----

    protected static final class Body {
        final String contentType;
        final byte[] data;

        Body(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    protected static Body form(String... keysAndValues) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (s.length() > 0) s.append('&');
            s.append(URLEncoder.encode(keysAndValues[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return new Body("application/x-www-form-urlencoded", s.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected static Body json(Object value) {
        try {
            return new Body("application/json", JSON.writeValueAsBytes(value));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** One API call with a user's token; fails the test unless the server answers 200. */
    protected JsonNode call(String method, String path, String token, Body body) {
        return http(method, server.getApiRoot() + path, token, body == null ? null : body.contentType, body == null ? null : body.data);
    }

    /** The HTTP status of an API call that is expected to be refused. */
    protected int status(String method, String path, String token, Body body) {
        try {
            return connect(method, server.getApiRoot() + path, token, body == null ? null : body.contentType, body == null ? null : body.data).getResponseCode();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static JsonNode http(String method, String url, String token, String contentType, byte[] data) {
        try {
            HttpURLConnection c = connect(method, url, token, contentType, data);
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(method + " " + url + " -> " + text, 200, code);
            return JSON.readTree(text);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static HttpURLConnection connect(String method, String url, String token, String contentType, byte[] data) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (data != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(data);
            }
        }
        return c;
    }

    // ---- driving the app ----

    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts an activity for the intent the app sent, as the system would. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        assertNotNull("the app started nothing", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** Starts the app from its launcher; IntroActivity finds the saved token and opens ClustersActivity. */
    protected ClustersActivity startApp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), IntroActivity.class.getName());
        IntroActivity intro = launch(IntroActivity.class, launcher);
        return launch(ClustersActivity.class, shadowOf(intro).getNextStartedActivity());
    }

    /**
     * Destroys what the test started: the app's screens register on the default EventBus, which outlives a
     * test, and would otherwise act on the next test's events.
     */
    @After
    public void destroyActivities() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = started.get(i);
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the cluster's row in the clusters list and waits for its detail screen. */
    protected ClusterDetailFragment openCluster(ClustersActivity activity, String clusterName) {
        ListView list = activity.findViewById(R.id.clusters_list);
        waitFor(() -> clusterRow(list, clusterName) != null);
        clusterRow(list, clusterName).performClick();
        // The row slides up for 400 ms before the detail screen is attached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> activity.getPrimaryFragmentManager().findFragmentByTag(ClusterDetailFragment.class.getSimpleName()) != null);
        return (ClusterDetailFragment) activity.getPrimaryFragmentManager().findFragmentByTag(ClusterDetailFragment.class.getSimpleName());
    }

    /** The fragment shown in the detail screen's tab container, once it is of the given class. */
    protected static <T extends Fragment> T tabFragment(ClusterDetailFragment detail, Class<T> type) {
        waitFor(() -> type.isInstance(detail.getChildFragmentManager().findFragmentById(R.id.photo_layout_container)));
        return type.cast(detail.getChildFragmentManager().findFragmentById(R.id.photo_layout_container));
    }

    /** The tab's fragment after a tap on the tab (first_tab ... fourth_tab). */
    protected static <T extends Fragment> T openTab(ClusterDetailFragment detail, int tabId, Class<T> type) {
        Fragment before = detail.getChildFragmentManager().findFragmentById(R.id.photo_layout_container);
        detail.getView().findViewById(tabId).performClick();
        waitFor(() -> detail.getChildFragmentManager().findFragmentById(R.id.photo_layout_container) != before);
        return tabFragment(detail, type);
    }

    /**
     * As waitFor, but the clock moves on too (100 ms a round): for work queued with a delay, such as
     * Picasso's deliveries, which it hands over in batches.
     */
    protected static void waitWhileTimePasses(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    // ---- touches and dialogs ----

    /** A finger down and up on the middle of the view, delivered to the view itself. */
    protected static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** A tap that the view's GestureDetector confirms as a single tap (after the double-tap timeout). */
    protected static void singleTap(View view) {
        touch(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    protected static void doubleTap(View view) {
        touch(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    /** A slow finger drag (no fling) from one point of the view to another, in steps. */
    protected static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long start = SystemClock.uptimeMillis();
        int steps = 10;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= steps; i++) {
            float x = fromX + (toX - fromX) * i / steps, y = fromY + (toY - fromY) * i / steps;
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 100L, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + steps * 100L + 400, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog is shown", dialog);
        assertTrue("the last dialog is closed", dialog.isShowing());
        return dialog;
    }

    /** The rows of the list dialog shown last (ListDialog). */
    protected static List<String> dialogRows() {
        ListAdapter adapter = latestDialog().getListView().getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(String.valueOf(adapter.getItem(i)));
        return rows;
    }

    /** Taps a row of the list dialog shown last. */
    protected static void chooseInDialog(String row) {
        AlertDialog dialog = latestDialog();
        int position = dialogRows().indexOf(row);
        assertTrue(row + " is not offered: " + dialogRows(), position >= 0);
        dialog.getListView().performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the positive button of the confirmation shown last. */
    protected static void confirm() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the feed ----

    /** The post ids that the feed (or milestones) list shows, top to bottom. */
    protected static List<String> feedPostIds(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            PhotoRowFeed row = (PhotoRowFeed) list.getAdapter().getItem(i - 1);
            if (row != null) ids.add(row.getPhoto().getId());
        }
        return ids;
    }

    /** Scrolls the feed to the post's row and returns that row's view. */
    protected static View feedRow(ListView list, String postId) {
        int position = -1;
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            PhotoRowFeed row = (PhotoRowFeed) list.getAdapter().getItem(i - 1);
            if (row != null && row.getPhoto().getId().equals(postId)) position = i;
        }
        assertTrue("the feed does not show " + postId, position > 0);
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull(row);
        return row;
    }
}
