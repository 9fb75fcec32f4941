/*
 * Robolectric tests that drive the PhotoGalleryFragment grid, the SharePickerFragment picker and
 * WelcomeActivity against the test server. The fragments run inside two small AppCompat host
 * activities defined at the bottom, and every activity is opened through start, which records its
 * controller so that endScreens can take it down after each test. The share tests register a
 * content provider under the MediaStore authority so the picker can resolve the shared URIs.
 * shareToCluster then picks a cluster, confirms and grants the storage permission. The tests check
 * the upload rows stored through DatabaseHelper, the service that was started and the upload set
 * id that ShareHost receives through ShareListener.
 */
package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.arch.paging.PageKeyedDataSource;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.synetro.android.activities.LoginActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.activities.ShareListener;
import com.synetro.android.activities.WelcomeActivity;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.PostNoteRequest;
import com.synetro.android.daos.AssetUpload;
import com.synetro.android.events.FinishIntroEvent;
import com.synetro.android.fragments.LoginFragment;
import com.synetro.android.fragments.PhotoGalleryFragment;
import com.synetro.android.fragments.SharePickerFragment;
import com.synetro.android.fragments.SignUpFragment;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.models.VideoInformation;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.repository.ClusterPostDataSource;
import com.synetro.android.repository.ClusterPostDataSourceFactory;
import com.synetro.android.repository.NetworkState;
import com.synetro.android.repository.SectionItem;
import com.synetro.android.responses.CreateClusterResponse;
import com.synetro.android.services.AssetUploadService;
import com.synetro.android.utils.DatabaseHelper;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The screens from the app's other versions (jobs.md §4): the Kotlin gallery, the Kotlin share
 * picker and WelcomeActivity. The program holds no host for the two fragments (its grid tab is
 * PhotoFluidLayoutFragment, its share screen ShareActivity.java), so the hosts here play the one the
 * fragments were written for: an AppCompat activity, implementing ShareListener for the picker.
 */
public class OtherVersionsTest extends ServerTestBase {
    /**
     * Holds the controller of each activity opened through start, in the order they were opened;
     * LoginActivity in loginScreenShows is built outside this list and takes itself down.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Ends the screens a test started, so that none stays registered on the app's event bus. */
    @After
    public void endScreens() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * The controller is recorded before the activity is returned, so endScreens still reaches it
     * when the test fails after this call; setup takes the activity through create, start and
     * resume.
     */
    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    @Test
    public void galleryPagesThroughAClustersPostsAndOpensTheSliderOnATappedPhoto() {
        signIn("Ann", "ann@example.test");
        String clusterId = createCluster("Summer");
        for (int i = 0; i < 92; i++) { // the first load asks for 3 pages of 30, so two more posts need a next page
            assertTrue(send(new PostNoteRequest(clusterId, "note " + i, 1.0), true).success);
        }

        Intent intent = new Intent().putExtra(PhotoGalleryFragment.CLUSTER_ID, clusterId);
        // The cluster id travels as an intent extra because GalleryHost reads it from its own
        // intent and passes it to the fragment.
        GalleryHost host = start(GalleryHost.class, intent);
        RecyclerView grid = host.findViewById(R.id.recycler_view);
        waitFor(() -> grid.getAdapter().getItemCount() > 0);
        assertEquals(91, grid.getAdapter().getItemCount()); // one day's header and the first 90 posts

        // Position 90 is the last cell of the first load (header at 0, posts at 1 to 90); laying
        // the grid out there is what makes the list ask for the next page, and 93 means the header
        // plus all 92 posts, still under one header.
        grid.scrollToPosition(90);
        layout(grid);
        waitFor(() -> grid.getAdapter().getItemCount() == 93);

        // The cells hold the cluster's posts in the server's order
        List<String> expected = new ArrayList<>();
        // A limit of 100 returns all 92 posts in a single page, in upload-time order, to compare
        // with what the slider receives.
        for (ClusterPost post : ((ClusterPostsResponse) send(new GetClusterPostsRequest(clusterId,
                GetClusterPostsRequest.SortAction.UPLOAD_TIME, null, 100, GetClusterPostsRequest.REQUEST_TYPE.GRID_REQUEST), false)
                .response.getDeserializedResult()).getPosts()) {
            expected.add(post.getId());
        }
        assertEquals(92, expected.size());

        // The grid is scrolled back and laid out again so that a view holder exists for position
        // 3.
        grid.scrollToPosition(0);
        layout(grid);
        // Position 0 is the day header, so adapter position 3 is the third post, which is index 2
        // in expected; that is why PHOTO_INDEX must be 2.
        RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(3);
        assertNotNull(cell);
        cell.itemView.performClick();
        Intent slider = shadowOf(host).getNextStartedActivity();
        assertEquals(PhotoSliderActivity.class.getName(), slider.getComponent().getClassName());
        // The slider must receive all 92 ids, including the two that came with the second page.
        assertEquals(expected, slider.getStringArrayListExtra(PhotoSliderActivity.CLUSTER_PHOTO_IDS));
        assertEquals(2, slider.getIntExtra(PhotoSliderActivity.PHOTO_INDEX, -1));
        // CACHED_PHOTOS is a map keyed by post id; the tapped post must be in it under its own id.
        Map<?, ?> cached = (Map<?, ?>) slider.getSerializableExtra(PhotoSliderActivity.CACHED_PHOTOS);
        assertEquals(expected.get(2), ((ClusterPost) cached.get(expected.get(2))).getId());
    }

    @Test
    public void aGalleryPageThatFailsToLoadIsReportedToTheLoadStateObservers() {
        signIn("Ann", "ann@example.test");
        // A cluster id the server does not know, so the first page request fails.
        ClusterPostDataSourceFactory factory = new ClusterPostDataSourceFactory("no-such-cluster", RuntimeEnvironment.getApplication());
        factory.create();
        // Runs the main-thread work queued by create before the source is read back from the
        // factory's live data.
        shadowOf(Looper.getMainLooper()).idle();
        ClusterPostDataSource source = factory.getSourceLiveData().getValue();
        // Asks for 30 items at first; any page that does get delivered is itself a failure, so the
        // callback throws.
        source.loadInitial(new PageKeyedDataSource.LoadInitialParams<>(30), new PageKeyedDataSource.LoadInitialCallback<String, SectionItem<ClusterPost>>() {
            @Override
            public void onResult(List<SectionItem<ClusterPost>> data, String previousPageKey, String nextPageKey) {
                throw new AssertionError("a page of a cluster that does not exist");
            }
        });
        // The load finishes asynchronously, so the test waits; both the initial-load state and the
        // general network state must then read FAILED.
        waitFor(() -> source.getInitialLoad().getValue() == NetworkState.FAILED);
        assertEquals(NetworkState.FAILED, source.getNetworkState().getValue());
    }

    @Test
    public void sharePickerStoresASharedImageForThePickedClusterAndStartsItsUpload() throws Exception {
        signIn("Ann", "ann@example.test");
        createCluster("Summer");
        String winterId = createCluster("Winter");
        // A real three-byte file, because the stored upload row must carry the absolute path that
        // the provider reports for the shared image.
        File image = File.createTempFile("shared", ".jpg");
        image.deleteOnExit();
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        // The static path must be set before the provider is registered, since its queries read
        // it.
        MediaStoreStandIn.path = image.getAbsolutePath();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);

        // Summer is created first so that Winter is not simply the only cluster and the picker's
        // position scan has something to skip over.
        ShareHost host = shareToCluster(shareIntent(), winterId);

        assertNotNull(host.uploadSetId);
        List<AssetUpload> rows = new DatabaseHelper().fetchAssetUploads(host.uploadSetId);
        assertEquals(1, rows.size());
        assertEquals(winterId, rows.get(0).getCluster_id());
        assertEquals(image.getAbsolutePath(), rows.get(0).getOriginal_asset_url());
        assertTrue(rows.get(0).getIs_share_photo());
        // The upload service is read from the application's shadow, which records services started
        // from any context.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AssetUploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals(host.uploadSetId, upload.getStringExtra(AssetUploadService.UPLOAD_SET_ID));
    }

    @Test
    public void sharePickerStoresEverySharedVideoInOneUploadSet() {
        signIn("Ann", "ann@example.test");
        String clusterId = createCluster("Summer");
        // The two rows inserted below give the content URIs that the share intent then carries.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        ArrayList<Uri> videos = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, "/sdcard/DCIM/clip" + i + ".mp4");
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            // The dates taken come out one second apart: 1500000001000 and 1500000002000.
            values.put(MediaStore.Video.Media.DATE_TAKEN, 1500000000000L + i * 1000);
            values.put(MediaStore.Video.Media.WIDTH, 640);
            values.put(MediaStore.Video.Media.HEIGHT, 480);
            videos.add(RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values));
        }

        ShareHost host = shareToCluster(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, videos), clusterId);

        // All rows are read back under the single upload set id that ShareHost recorded, so both
        // clips must belong to that one set.
        List<String> stored = new ArrayList<>();
        for (AssetUpload row : new DatabaseHelper().fetchAssetUploads(host.uploadSetId)) {
            assertEquals(clusterId, row.getCluster_id());
            stored.add(row.getOriginal_asset_url());
        }
        assertEquals(Arrays.asList("/sdcard/DCIM/clip1.mp4", "/sdcard/DCIM/clip2.mp4"), stored);
    }

    @Test
    public void aLoggedOutShareLeadsToWelcomeWhoseButtonsOpenSignUpOrLogIn() {
        // No signIn has run here, so the picker starts signed out.
        ShareHost share = start(ShareHost.class, shareIntent());
        pressDialogButton(share, AlertDialog.BUTTON_NEUTRAL); // "log in before sharing"
        // The neutral button finishes the share screen and starts WelcomeActivity.
        assertTrue(share.isFinishing());
        Intent welcomeIntent = shadowOf(share).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());

        WelcomeActivity welcome = start(WelcomeActivity.class, welcomeIntent);
        // The buttons appear only after the logo, so a second of main-looper time passes before
        // their visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the buttons show after the logo
        View createAccount = welcome.findViewById(R.id.createAccountButton);
        assertEquals(View.VISIBLE, createAccount.getVisibility());
        createAccount.performClick();
        // Each button is checked by starting LoginActivity with the intent it sent and seeing
        // which fragment it shows first.
        assertTrue(loginScreenShows(shadowOf(welcome).getNextStartedActivity()) instanceof SignUpFragment);
        welcome.findViewById(R.id.haveAccountButton).performClick();
        assertTrue(loginScreenShows(shadowOf(welcome).getNextStartedActivity()) instanceof LoginFragment);

        // A log-in finished meanwhile (LoginActivity and AutoLoginActivity post FinishIntroEvent) closes it
        EventBus.getDefault().post(new FinishIntroEvent());
        // The event is delivered on the posting thread here, so the activity is already finishing
        // on the next line.
        assertTrue(welcome.isFinishing());
    }

    // ---- helpers ----

    private static String createCluster(String name) {
        // Reads the id of the new cluster from the response directly, without the success
        // assertion that the other request calls in this class make.
        return ((CreateClusterResponse) send(new CreateClusterRequest(name), true).response.getDeserializedResult()).getCluster().getId();
    }

    /** Opens the share picker with the intent, picks the cluster, confirms and grants the storage permission it asks for. */
    private ShareHost shareToCluster(Intent intent, String clusterId) {
        ShareHost host = start(ShareHost.class, intent);
        RecyclerView list = host.findViewById(R.id.cluster_picker_list);
        waitFor(() -> list.getAdapter() != null);
        // Layout has to happen before the scan, so the holder for the chosen position exists when
        // it is clicked.
        layout(list);
        SharePickerFragment.ClusterPickerAdapter adapter = (SharePickerFragment.ClusterPickerAdapter) list.getAdapter();
        int position = 0;
        // Stops at the first cluster with this id; if the id is missing, the scan runs off the end
        // of the list and the test fails there.
        while (!adapter.getClusters().get(position).getId().equals(clusterId)) {
            position++;
        }
        list.findViewHolderForAdapterPosition(position).itemView.performClick();

        // The positive button confirms the pick, and the picker then asks for
        // READ_EXTERNAL_STORAGE.
        pressDialogButton(host, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission is granted on the application shadow first, so checks made afterwards see
        // it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The result is delivered by calling the activity directly with the recorded request code,
        // as if the user had allowed the request.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        return host;
    }

    /**
     * The last path segment is 7, which is the id that MediaStoreStandIn answers for.
     */
    private static Intent shareIntent() {
        return new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7"));
    }

    /**
     * Exact 480 by 800 measurement gives the view a real size, so a RecyclerView creates holders
     * for the rows that fit.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Presses a button of the dialog that the share picker shows. */
    private static void pressDialogButton(ShareHost host, int button) {
        // The picker is the fragment in android.R.id.content; its child transactions are run first
        // so that a dialog it committed is showing before the latest dialog is taken.
        Fragment picker = host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        picker.getChildFragmentManager().executePendingTransactions();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Runs the work queued by the click before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts LoginActivity from the intent and returns the fragment it shows first. */
    private static Fragment loginScreenShows(Intent intent) {
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // LoginActivity is set up only long enough to read the fragment in signup_container, then
        // taken down at once.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        Fragment shown = login.get().getSupportFragmentManager().findFragmentById(R.id.signup_container);
        login.pause().stop().destroy();
        return shown;
    }

    /** Plays the AppCompat activity that the gallery fragment expects as its host. */
    public static class GalleryHost extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme has to be set before super.onCreate, so the AppCompat window is built with
            // an AppCompat theme.
            setTheme(R.style.AppTheme_AppCompat);
            super.onCreate(savedInstanceState);
            // commitNow adds the fragment synchronously, so its views exist as soon as start
            // returns; the second argument to newInstance is null.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    PhotoGalleryFragment.Companion.newInstance(getIntent().getStringExtra(PhotoGalleryFragment.CLUSTER_ID), null)).commitNow();
        }
    }

    /** Plays the share activity that SharePickerFragment reports to (ShareListener); keeps what it hears. */
    public static class ShareHost extends AppCompatActivity implements ShareListener {
        /**
         * Stays null until one of the three picked callbacks runs; each of them stores the id it
         * receives.
         */
        String uploadSetId;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme_AppCompat);
            super.onCreate(savedInstanceState);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, SharePickerFragment.Companion.newInstance(getIntent())).commitNow();
        }

        @Override
        public void onClusterPhotoPicked(String uploadSetId, TreeSet<PhotoInformation> photoToUpload) {
            this.uploadSetId = uploadSetId;
        }

        @Override
        public void onClusterPhotoVideoPicked(String uploadSetId, TreeSet<PhotoInformation> photoToUpload, VideoInformation video) {
            this.uploadSetId = uploadSetId;
        }

        @Override
        public void onClusterVideoPicked(String uploadSetId, VideoInformation videoInformation) {
            this.uploadSetId = uploadSetId;
        }

        /**
         * Comments are not recorded; no test here checks them.
         */
        @Override
        public void onCommentsAdded() {
        }
    }

    /** The device's MediaStore holding one image (id 7) at {@link #path}; answers by id or by _data. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider instance itself; the test sets it
         * before registering.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A query matches either by URI (last segment 7) or by a selection with exactly one
            // argument equal to path; any other query gets an empty cursor that still has the
            // requested columns.
            boolean byId = "7".equals(uri.getLastPathSegment());
            // path is dereferenced only when there is exactly one selection argument.
            boolean byPath = selectionArgs != null && selectionArgs.length == 1 && path.equals(selectionArgs[0]);
            if (byId || byPath) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = value(projection[i]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Gives each requested column of the single image row its value: id 7, the file path,
         * image/jpeg, 800 by 600 and fixed timestamps; any other column reads 0.
         */
        private static Object value(String column) {
            switch (column) {
                case MediaStore.MediaColumns._ID: return 7;
                case MediaStore.MediaColumns.DATA: return path;
                case MediaStore.MediaColumns.MIME_TYPE: return "image/jpeg";
                case MediaStore.MediaColumns.WIDTH: return 800;
                case MediaStore.MediaColumns.HEIGHT: return 600;
                case MediaStore.Images.ImageColumns.DATE_TAKEN: return 1500000000000L;
                case MediaStore.MediaColumns.DATE_MODIFIED: return 1500000000000L;
                default: return 0;
            }
        }

        @Override
        public String getType(Uri uri) {
            // Returns image/jpeg for every URI, whether or not a row exists for it.
            return "image/jpeg";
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
}
