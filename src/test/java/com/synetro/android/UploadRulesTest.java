package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.synetro.android.activities.ShareActivity;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.daos.AssetUpload;
import com.synetro.android.models.ClusterPost;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the posting jobs rest on: resize targets, a failed upload, nothing selected. */
public class UploadRulesTest extends PostingTestBase {

    private static final long HOUR = 3600_000L;

    /** Picks every photo of the device in the photo picker (a header selects its group) and uploads them. */
    private void pickAllPhotosAndUpload(int groups) {
        openPostOption(R.id.post_photos);
        ListView photos = (ListView) screen().findViewById(R.id.photos_list);
        assertEquals(groups, headers(photos));
        for (int i = 0; i < photos.getChildCount(); i++) {
            if (photos.getAdapter().getItemViewType(i) == photos.getAdapter().getItemViewType(0)) {
                photos.getChildAt(i).performClick();
            }
        }
        click(screen(), R.id.upload_button);
        idleFor(500);
    }

    private static BitmapFactory.Options bounds(String url) throws Exception {
        byte[] file = download(url);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(file, 0, file.length, options);
        return options;
    }

    @Test
    public void fullSizesAreResizedToTheTargetsOfTheAssetMatch() throws Exception {
        String clusterId = signInWithCluster("Ann", "ann@example.test", "Summer");
        long now = System.currentTimeMillis();
        takePhoto("Camera", "wide.jpg", 3000, 2000, Color.BLUE, now - HOUR, 0, 0);
        takePhoto("Camera", "small.jpg", 400, 300, Color.RED, now - 2 * HOUR, 0, 0);
        openCluster(clusterId);
        pickAllPhotosAndUpload(1);
        waitForUploadsOfThumbnails();

        // The asset match gave each photo its target: its own size, at most 2048 on the long side.
        Map<Integer, String> targets = new HashMap<>();
        for (AssetUpload row : ClusterApplication.getInstance().daoSession.getAssetUploadDao().loadAll()) {
            targets.put(row.getAsset_width(), row.getTarget_width() + "x" + row.getTarget_height());
        }
        assertEquals("2048x1365", targets.get(3000));
        assertEquals("400x300", targets.get(400));

        click(screen(), R.id.submit_button);
        runUntil(() -> assetUploadRows() == 0);
        List<ClusterPost> posts = posts(clusterId);
        assertEquals(2, posts.size());
        for (ClusterPost post : posts) {
            BitmapFactory.Options thumbnail = bounds(post.getImageUrls().getThumbnail());
            BitmapFactory.Options fullsize = bounds(post.getImageUrls().getFullsize());
            // Thumbnails are 640 on the long side (a small photo's is scaled up), full sizes the target.
            assertEquals(640, Math.max(thumbnail.outWidth, thumbnail.outHeight));
            assertEquals(targets.get(post.getAspectRatio() > 1.4 ? 3000 : 400), fullsize.outWidth + "x" + fullsize.outHeight);
        }
    }

    @Test
    public void aFailedFullSizeUploadIsRetriedWhenTheAppStartsAgain() throws Exception {
        String clusterId = signInWithCluster("Ann", "ann@example.test", "Summer");
        long now = System.currentTimeMillis();
        takePhoto("Camera", "one.jpg", 1600, 1200, Color.BLUE, now - HOUR, 0, 0);
        takePhoto("Camera", "two.jpg", 1200, 900, Color.RED, now - 2 * HOUR, 0, 0);
        openCluster(clusterId);
        pickAllPhotosAndUpload(1);
        waitForUploadsOfThumbnails();

        // The upload host goes away before the full sizes: the photos are posted, each full size is tried and fails.
        String uploadHost = System.getProperty("cluster.upload_host");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("cluster.upload_host", "http://127.0.0.1:" + closed.getLocalPort() + "/upload");
        }
        click(screen(), R.id.submit_button);
        runUntil(() -> posts(clusterId).size() == 2 && resizedFiles() == 4);
        settle();
        // Nothing is reported or retried now: both rows wait, posted; the posts show their thumbnails.
        assertEquals(2, assetUploadRows());
        for (AssetUpload row : ClusterApplication.getInstance().daoSession.getAssetUploadDao().loadAll()) {
            assertTrue(row.getHas_posted_to_cluster());
        }
        for (ClusterPost post : posts(clusterId)) {
            assertEquals(post.getImageUrls().getThumbnail(), post.getImageUrls().getFullsize());
        }

        // The next start of the app resumes them.
        System.setProperty("cluster.upload_host", uploadHost);
        ClusterApplication.getInstance().onCreate();
        Intent resume = shadowOf(app).peekNextStartedService();
        assertTrue(resume != null && !resume.hasExtra("upload_set_id"));
        runUntil(() -> assetUploadRows() == 0);
        Set<String> sizes = new HashSet<>();
        for (ClusterPost post : posts(clusterId)) {
            assertNotEquals(post.getImageUrls().getThumbnail(), post.getImageUrls().getFullsize());
            BitmapFactory.Options fullsize = bounds(post.getImageUrls().getFullsize());
            sizes.add(fullsize.outWidth + "x" + fullsize.outHeight);
        }
        assertEquals(Set.of("1600x1200", "1200x900"), sizes);
    }

    /** Files the app has resized for upload (thumbnails and full sizes), in its cache. */
    private int resizedFiles() {
        String[] files = new File(app.getCacheDir(), "uploads").list();
        return files == null ? 0 : files.length;
    }



    @Test
    public void nothingSelectedPostsNothing() {
        String clusterId = signInWithCluster("Ann", "ann@example.test", "Summer");
        takePhoto("Camera", "one.jpg", 800, 600, Color.BLUE, System.currentTimeMillis() - HOUR, 0, 0);
        openCluster(clusterId);

        // A photo picked and unpicked: the upload button goes away again.
        openPostOption(R.id.post_photos);
        ListView photos = (ListView) screen().findViewById(R.id.photos_list);
        View button = screen().findViewById(R.id.button_container);
        assertEquals(View.INVISIBLE, button.getVisibility());
        View cell = photos.getChildAt(1).findViewById(R.id.photo1_container);
        cell.performClick();
        assertEquals(View.VISIBLE, button.getVisibility());
        cell.performClick();
        assertEquals(View.INVISIBLE, button.getVisibility());
        activity.onBackPressed();
        idleFor(500);

        // Back on the post options, an empty note is refused with a message.
        click(screen(), R.id.post_note);
        idleFor(500);
        assertEquals("", ((EditText) screen().findViewById(R.id.note_field)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_post_note);
        assertEquals("Please enter a note to post.", ShadowToast.getTextOfLatestToast());

        // A shared picture that the media store does not hold: nothing is queued, the share screen closes.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "999"));
        ShareActivity share = start(ShareActivity.class, send);
        ListView clusters = (ListView) share.findViewById(R.id.cluster_picker_list);
        runUntil(() -> clusters.getAdapter() != null && clusters.getAdapter().getCount() == 1);
        clusters.performItemClick(null, 0, 0);
        idleFor(100);
        ((android.app.AlertDialog) ((android.support.v4.app.DialogFragment) share.getSupportFragmentManager()
                .findFragmentByTag("ConfirmationDialog")).getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                .performClick();
        idleFor(100);
        assertTrue(share.isFinishing());
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(0, assetUploadRows());
        assertTrue(posts(clusterId).isEmpty());
    }
}
