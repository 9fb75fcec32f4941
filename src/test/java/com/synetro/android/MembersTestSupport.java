package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.IntroActivity;
import com.synetro.android.api.AddMembersToClusterRequest;
import com.synetro.android.api.ApiLoginRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.api.GetClusterDetailRequest;
import com.synetro.android.api.GetClusterListRequest;
import com.synetro.android.api.GetInvitationCodeRequest;
import com.synetro.android.api.GetUserDetailsRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.Contact;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.responses.ClusterListReponse;
import com.synetro.android.responses.CreateClusterResponse;
import com.synetro.android.responses.InvitationCodeResponse;
import com.synetro.android.responses.LoginResponse;
import com.synetro.android.responses.UserDetailsResponse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the members and invitations jobs: several accounts on the replacement server, the app
 * started from its launcher as one of them, and the server's membership state read back through the
 * app's own requests.
 */
public abstract class MembersTestSupport extends ServerTestBase {
    protected static final String ANN = "ann@example.test";
    protected static final String BOB = "bob@example.test";
    protected static final String CAT = "cat@example.test";
    protected static final String DAN = "dan@example.test";

    /** Makes the account the one the app is signed in as (the pref IntroActivity reads and both clients). */
    protected static void useAccount(String email) {
        Result login = send(new ApiLoginRequest(email, "secret12"), true);
        assertTrue("log in " + email, login.success);
        String token = ((LoginResponse) login.response.getDeserializedResult()).getAccessToken();
        ClusterApplication.getInstance().getApplicationPreferences().edit().putString("oauth_access_token", token).commit();
        ApiRequest.setOauthToken(token);
        NewApiRequest.getInstance().setAuthToken(token);
    }

    protected static String createCluster(String name) {
        Result created = send(new CreateClusterRequest(name), true);
        assertTrue(created.success);
        return ((CreateClusterResponse) created.response.getDeserializedResult()).getCluster().getId();
    }

    protected static Contact contactWithEmail(String email) {
        Contact contact = new Contact();
        contact.setEmailAddress(email);
        return contact;
    }

    protected static Contact contactWithUserId(String userId) {
        Contact contact = new Contact();
        contact.setClusterUserId(userId);
        return contact;
    }

    /** Adds people to a cluster through the app's request, queued (pending) or invited at once. */
    protected static void addMembers(String clusterId, boolean pending, Contact... contacts) {
        assertTrue(send(new AddMembersToClusterRequest(clusterId, new ArrayList<>(Arrays.asList(contacts)), null, pending), true).success);
    }

    /** The latest message the server sent to an address, or "" when none. */
    protected String lastMessage(String to) {
        java.util.List<String> messages = server.getMessages(to);
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    /** The names of the spaces in the signed-in account's list. */
    protected static java.util.List<String> clusterNames() {
        Result result = send(new GetClusterListRequest(), false);
        assertTrue(result.success);
        java.util.List<String> names = new ArrayList<>();
        for (Cluster cluster : ((ClusterListReponse) result.response.getDeserializedResult()).getClusters()) {
            names.add(cluster.getName());
        }
        return names;
    }

    /** The cluster as the signed-in account sees it. */
    protected static ClusterDetailResponse detail(String clusterId) {
        Result result = send(new GetClusterDetailRequest(clusterId), false);
        assertTrue(result.success);
        return (ClusterDetailResponse) result.response.getDeserializedResult();
    }

    /** The member row of an account (by user id) or of an invitee (by e-mail), or null. */
    protected static ClusterMember member(ClusterDetailResponse detail, String userId, String email) {
        for (ClusterMember m : detail.getMembers()) {
            if (userId != null && userId.equals(m.getUserId()) || userId == null && email != null && email.equals(m.getEmail())) {
                return m;
            }
        }
        return null;
    }

    /** The user id of the signed-in account. */
    protected static String myUserId() {
        Result result = send(new GetUserDetailsRequest(), false);
        assertTrue(result.success);
        return ((UserDetailsResponse) result.response.getDeserializedResult()).getUser().getId();
    }

    /** The cluster's shared invitation code, read through the app's request (the signed-in account is a member). */
    protected static String invitationCode(String clusterId) {
        String codeId = detail(clusterId).getCluster().getInvitationCodeId();
        Result result = send(new GetInvitationCodeRequest(codeId), false);
        assertTrue(result.success);
        return ((InvitationCodeResponse) result.response.getDeserializedResult()).getInvitationCode().getCode();
    }

    /** Posts one photo into a cluster through the server's asset, upload and post endpoints (setup only). */
    protected String postPhoto(String clusterId) {
        String token = ClusterApplication.getInstance().getApplicationPreferences().getString("oauth_access_token", null);
        String assets = new String(http(server.getApiRoot() + "assets", token, "application/json",
                ("{\"assets\":[{\"kind\":\"p\",\"time_taken\":\"" + System.nanoTime()
                        + "\",\"original_width\":\"40\",\"original_height\":\"30\"}]}").getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        String assetId = field(assets, "id");
        String boundary = "b" + System.nanoTime();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        try {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(png.toByteArray());
            body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file_callback\"\r\n\r\n" + field(assets, "uploaderCallback")
                    + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        http(server.getUploadHost() + "/", null, "multipart/form-data; boundary=" + boundary, body.toByteArray());
        String posts = new String(http(server.getApiRoot() + "clusters/" + clusterId + "/posts", token, "application/json",
                ("{\"posts\":[{\"asset_id\":\"" + assetId + "\"}]}").getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        return field(posts, "id");
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        assertTrue(json, m.find());
        return m.group(1);
    }

    private static byte[] http(String url, String token, String type, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            if (token != null) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            c.setRequestProperty("Content-Type", type);
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            assertEquals(url, 200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app from an intent to IntroActivity and returns the ClustersActivity that Intro opens. */
    protected static ActivityController<ClustersActivity> startFrom(Intent introIntent) {
        introIntent.setClassName(RuntimeEnvironment.getApplication(), IntroActivity.class.getName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertNotNull("Intro opened nothing", next);
        assertEquals(ClustersActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ClustersActivity> controller = Robolectric.buildActivity(ClustersActivity.class, next).setup();
        // on a device the shown window has the input focus
        controller.windowFocusChanged(true);
        idle();
        return controller;
    }

    /** Starts the app from its launcher icon, signed in. */
    protected static ClustersActivity startApp() {
        return startFrom(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    /** Taps the row of a cluster in the spaces list and waits for its detail screen to load. */
    protected static void openCluster(ClustersActivity activity, String name) {
        waitFor(() -> row(activity, name) != null);
        row(activity, name).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> fragment(activity, "ClusterDetailFragment") != null && fragment(activity, "ClusterDetailFragment").getView() != null);
    }

    /** Whether the spaces list shows a row for this cluster. */
    protected static boolean hasRow(ClustersActivity activity, String name) {
        return row(activity, name) != null;
    }

    private static View row(ClustersActivity activity, String name) {
        ListView list = activity.findViewById(R.id.clusters_list);
        return list == null ? null : row(list, R.id.cluster_name, name);
    }

    /** The row of a list (laid out on a phone-sized screen) whose text view {@code textId} shows this text, or null. */
    protected static View row(ListView list, int textId, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(textId);
            if (shown != null && text.contentEquals(shown.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A long press on a list row, as the list reports it. */
    protected static void longPress(ListView list, View row) {
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Taps the positive button of the latest confirmation dialog. */
    protected static void confirm() {
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static Fragment fragment(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static Fragment fragment(FragmentManager manager, String tag) {
        return manager.findFragmentByTag(tag);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From an opened cluster: its settings, then the member count, which opens the members screen; returns its list. */
    protected static ListView openMembersScreen(ClustersActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        fragment(activity, "SpaceSettingsFragment").getView().findViewById(R.id.members_count).performClick();
        idle();
        return fragment(activity, "ClusterMembersFragment").getView().findViewById(R.id.cluster_members_list);
    }

    /**
     * Stands in for the device's contacts provider (the address book), which Robolectric does not
     * have: one contact, "Dan Device", with an e-mail address.
     */
    public static class DeviceContacts extends ContentProvider {
        static final String NAME = "Dan Device";
        static final String EMAIL = DAN;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean contacts = uri.getPath().startsWith("/contacts");
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case ContactsContract.Contacts._ID:
                    case ContactsContract.Data.CONTACT_ID:
                        row[i] = 1L;
                        break;
                    case ContactsContract.Contacts.DISPLAY_NAME:
                        row[i] = NAME;
                        break;
                    case ContactsContract.Data.DATA1:
                        row[i] = EMAIL;
                        break;
                    case ContactsContract.Data.MIMETYPE:
                        row[i] = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
                        break;
                    default:
                        row[i] = null;
                }
            }
            cursor.addRow(row);
            return contacts || uri.getPath().startsWith("/data") ? cursor : null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    protected static void installDeviceContacts() {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** The texts shown under a view, for assertions on what the screen shows. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
