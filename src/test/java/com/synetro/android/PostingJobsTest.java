/*
 * Robolectric tests that drive each posting flow on screen and then check the server's posts
 * through posts(clusterId) and the feed through feedCount(). A test seeds device media, such as
 * photos with taken times and places or a video in the media store, before opening the cluster. It
 * then picks a post option and walks its screens. Most flows end on the comments upload screen,
 * whose submit posts the items. runUntil then waits for the server or the feed to catch up. The
 * private helpers fill the note screen, seed video metadata, synthesise a drag and measure a
 * posted video with ffprobe.
 */
package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.graphics.Color;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.synetro.android.activities.ShareActivity;
import com.synetro.android.activities.TrimVideoActivity;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.dialogs.AlbumPickerDialog;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ImageAlbum;
import com.synetro.android.responses.CreateClusterResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The posting jobs, driven on the screen as a user does, against the replacement server. */
public class PostingJobsTest extends PostingTestBase {

    /**
     * One hour in milliseconds, used to backdate the seeded media.
     */
    private static final long HOUR = 3600_000L;

    @Test
    public void postPhotosFromAnAlbumWithComments() throws Exception {
        String clusterId = signInWithCluster("Ann", "ann@example.test", "Summer");
        long now = System.currentTimeMillis();
        // Trip: two photos at the beach an hour apart, one in town a day earlier. Camera: one more.
        takePhoto("Trip", "beach1.jpg", 3264, 2448, Color.BLUE, now - HOUR, 43.5, 16.4);
        takePhoto("Trip", "beach2.jpg", 1200, 1600, Color.CYAN, now - 2 * HOUR, 43.5, 16.4);
        takePhoto("Trip", "town.jpg", 800, 600, Color.RED, now - 26 * HOUR, 45.8, 15.9);
        takePhoto("Camera", "cat.jpg", 640, 480, Color.GREEN, now - 3 * HOUR, 43.5, 16.4);

        openCluster(clusterId);
        // The note is posted first so that the feed and posts() hold one extra post; later counts
        // are photos plus one.
        postNote("Packing"); // the feed already holds a post
        runUntil(() -> feedCount() == 1);
        openPostOption(R.id.post_photos);
        Fragment select = screenFragment();
        assertEquals("SelectClusteredPhotosFragment", select.getClass().getSimpleName());

        // All photos: the beach and the cat (same place, within four hours) form one group, the town another.
        ListView photos = (ListView) select.getView().findViewById(R.id.photos_list);
        // Counting section headers checks the grouping by time and place.
        assertEquals(2, headers(photos));

        // The album picker lists All and the two albums; picking Trip leaves the cat out.
        chooseOptionsItem("Albums");
        AlbumPickerDialog albums = (AlbumPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("AlbumPickerDialog");
        ListView albumList = (ListView) albums.getDialog().findViewById(R.id.album_list);
        List<String> albumNames = new ArrayList<>();
        for (int i = 0; i < albumList.getAdapter().getCount(); i++) {
            albumNames.add(((ImageAlbum) albumList.getAdapter().getItem(i)).getBucketName());
        }
        assertEquals(List.of("All", "Camera", "Trip"), albumNames);
        // Picking by index in the names list avoids assuming Trip's position.
        albumList.performItemClick(null, albumNames.indexOf("Trip"), 0);
        idleFor(500);
        assertEquals(2, headers(photos));
        // Children are header, row, header, row, plus one padding item, so the adapter count minus
        // one is 4.
        assertEquals(4, photos.getAdapter().getCount() - 1); // two headers, a row each (and the bottom padding)

        // Select the beach group with its header, and the town photo by itself.
        photos.getChildAt(0).performClick();
        photos.getChildAt(3).findViewById(R.id.photo1_container).performClick();
        Button upload = (Button) select.getView().findViewById(R.id.upload_button);
        assertEquals("Upload 3 photos", upload.getText().toString());
        upload.performClick();
        idleFor(500);

        // The comments screen has a row per photo; the thumbnails go up meanwhile and the bar moves.
        Fragment comments = screenFragment();
        assertEquals("PhotoCommentsUploadFragment", comments.getClass().getSimpleName());
        LinearLayout rows = (LinearLayout) comments.getView().findViewById(R.id.photo_comments_container);
        // One comment row per selected photo.
        assertEquals(3, rows.getChildCount());
        waitForUploadsOfThumbnails();
        ((EditText) rows.getChildAt(0).findViewById(R.id.photo_comment)).setText("Sea  ");
        ((EditText) rows.getChildAt(2).findViewById(R.id.photo_comment)).setText("Old town");
        click(comments.getView(), R.id.submit_button);

        // Posted with their comments, then the full sizes go up; the rows are done with.
        runUntil(() -> assetUploadRows() == 0);
        List<ClusterPost> posts = posts(clusterId);
        // Three photos and the earlier note; all of the first three being photos shows the note is
        // listed last.
        assertEquals(4, posts.size());
        List<String> texts = new ArrayList<>();
        for (ClusterPost post : posts.subList(0, 3)) {
            assertEquals("p", post.getKind());
            if (!post.getComments().getRecentComments().isEmpty()) {
                texts.add(post.getComments().getRecentComments().get(0).getBody());
            }
            // Once the full size is up its URL differs from the thumbnail's.
            assertNotEquals(post.getImageUrls().getThumbnail(), post.getImageUrls().getFullsize());
        }
        // Exactly two comments: the empty row produced none.
        assertTrue(texts.contains("Sea") && texts.contains("Old town") && texts.size() == 2);

        // And the cluster's feed shows them beside the note it held.
        runUntil(() -> feedCount() == 4);
    }

    @Test
    public void takeAPhotoWithTheCameraAndPostIt() throws Exception {
        String clusterId = signInWithCluster("Ann", "ann@example.test", "Summer");
        openCluster(clusterId);
        openPostOption(R.id.post_camera);

        // The camera app gets the capture intent, writes its picture where it was asked to and answers OK.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is written to the path the app asked for in EXTRA_OUTPUT, so the result
        // below can carry no data.
        writePhoto(new File(output.getPath()), 1024, 768, Color.MAGENTA);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idleFor(500);

        Fragment comments = screenFragment();
        assertEquals("PhotoCommentsUploadFragment", comments.getClass().getSimpleName());
        waitForUploadsOfThumbnails();
        LinearLayout rows = (LinearLayout) comments.getView().findViewById(R.id.photo_comments_container);
        ((EditText) rows.getChildAt(0).findViewById(R.id.photo_comment)).setText("Just now");
        click(comments.getView(), R.id.submit_button);

        runUntil(() -> assetUploadRows() == 0);
        List<ClusterPost> posts = posts(clusterId);
        assertEquals(1, posts.size());
        assertEquals("Just now", posts.get(0).getComments().getRecentComments().get(0).getBody());
        byte[] fullsize = download(posts.get(0).getImageUrls().getFullsize());
        // The posted full size keeps the captured width of 1024.
        assertEquals(1024, BitmapFactory.decodeByteArray(fullsize, 0, fullsize.length).getWidth());
        runUntil(() -> feedCount() == 1);
    }

    @Test
    public void postATrimmedVideo() throws Exception {
        String clusterId = signInWithCluster("Ann", "ann@example.test", "Summer");
        // A three-second 640x360 clip recorded into the device's Camera folder.
        File clip = recordVideo(new File(externalDirectory(Environment.DIRECTORY_DCIM, "Camera"), "clip.mp4"), 640, 360, 3);
        // 3000 ms matches the clip's three seconds, and the row is dated an hour ago.
        addVideoToMediaStore(clip, 640, 360, 3000, System.currentTimeMillis() - HOUR);

        openCluster(clusterId);
        openPostOption(R.id.post_video);
        GridView videos = (GridView) screen().findViewById(R.id.videos_grid);
        // The one seeded video is the only item in the grid.
        assertEquals(1, videos.getAdapter().getCount());
        videos.performItemClick(null, 0, 0);

        // The trim screen: drag the start handle to one second, keep the end, save.
        ShadowActivity.IntentForResult trimRequest = shadowOf(activity).getNextStartedActivityForResult();
        // The trim request is recorded, not run, so the trim activity is started by hand with the
        // same intent.
        TrimVideoActivity trim = start(TrimVideoActivity.class, trimRequest.intent);
        idleFor(300);
        TextView length = (TextView) trim.findViewById(R.id.video_length_message);
        assertEquals("Video length: 00:03 of 00:03", length.getText().toString());
        ViewGroup root = (ViewGroup) trim.findViewById(R.id.trim_view_root);
        // The trim bar is taken to be the root's last child.
        View bar = root.getChildAt(root.getChildCount() - 1);
        float density = trim.getResources().getDisplayMetrics().density;
        // The handles sit 24 dp in from each edge and the drag runs 32 dp above the bar's bottom;
        // with density 1 and width 600, left is 24, right is 576 and the drag ends at 208, a third
        // of the track, moving the start to one second.
        float left = 24 * density, right = bar.getWidth() - 24 * density, y = bar.getHeight() - 32 * density;
        drag(bar, left, left + (right - left) / 3, y);
        // Starting at one second leaves two of the three seconds.
        assertEquals("Video length: 00:02 of 00:03", length.getText().toString());
        click(trim.getWindow().getDecorView(), R.id.save_video_button);
        assertTrue(trim.isFinishing());
        // The trim activity's result is handed back to the main activity as the system would.
        shadowOf(activity).receiveResult(trimRequest.intent, shadowOf(trim).getResultCode(), shadowOf(trim).getResultIntent());
        idleFor(500);

        // ffmpeg encodes the trimmed part while the comment is written; then the video is posted.
        Fragment comments = screenFragment();
        assertEquals("PhotoCommentsUploadFragment", comments.getClass().getSimpleName());
        waitForUploadsOfThumbnails();
        LinearLayout rows = (LinearLayout) comments.getView().findViewById(R.id.photo_comments_container);
        ((EditText) rows.getChildAt(0).findViewById(R.id.photo_comment)).setText("Test pattern");
        click(comments.getView(), R.id.submit_button);

        runUntil(() -> posts(clusterId).size() == 1);
        ClusterPost post = posts(clusterId).get(0);
        assertEquals("v", post.getKind());
        assertEquals("Test pattern", post.getComments().getRecentComments().get(0).getBody());
        File posted = File.createTempFile("posted", ".mp4");
        Files.write(posted.toPath(), download(post.getVideoUrls().getFullsize()));
        // The posted video is measured with ffprobe: its frame size and a duration of 2.0 seconds
        // for the trimmed part.
        assertEquals("720x406 2.0", probe(posted));
        runUntil(() -> feedCount() == 1);
    }

    @Test
    public void postTwoNotes() {
        String clusterId = signInWithCluster("Ann", "ann@example.test", "Summer");
        openCluster(clusterId);
        postNote("Back on Sunday");
        runUntil(() -> posts(clusterId).size() == 1);
        ClusterPost post = posts(clusterId).get(0);
        // Notes are kind "t" and carry their text in the overlay.
        assertEquals("t", post.getKind());
        assertEquals("Back on Sunday", post.getOverlay().getText());
        runUntil(() -> feedCount() == 1);

        // The second one joins the first in the feed: the refresh keeps every post.
        postNote("Bring the tent");
        runUntil(() -> posts(clusterId).size() == 2);
        runUntil(() -> feedCount() == 2);

        // Opened again from the clusters list, the space of notes shows them, not the first-post text.
        activity.onBackPressed();
        idleFor(500);
        ListView clusters = activity.findViewById(R.id.clusters_list);
        runUntil(() -> clusterRow(clusters, "Summer") != null);
        clusterRow(clusters, "Summer").performClick();
        idleFor(500);
        runUntil(() -> feedCount() == 2);
        // The empty-cluster view stays hidden once the cluster holds posts.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_cluster_detail_container).getVisibility());
    }

    /**
     * Fills and sends the note screen without waiting; callers wait on posts() or the feed
     * afterwards.
     */
    private void postNote(String text) {
        openPostOption(R.id.post_note);
        Fragment note = screenFragment();
        assertEquals("PostNoteFragment", note.getClass().getSimpleName());
        // For a plain note the attach-photo button is hidden.
        assertEquals(View.GONE, note.getView().findViewById(R.id.attach_photo).getVisibility());
        ((EditText) note.getView().findViewById(R.id.note_field)).setText(text);
        shadowOf(activity).clickMenuItem(R.id.action_post_note);
    }

    @Test
    public void postAMilestoneWithABackgroundPhoto() throws Exception {
        String clusterId = signInWithCluster("Ann", "ann@example.test", "Summer");
        // The returned Uri is what the gallery answer below hands back.
        Uri picked = takePhoto("Camera", "cake.jpg", 1600, 1200, Color.YELLOW, System.currentTimeMillis() - HOUR, 0, 0);
        openCluster(clusterId);
        openPostOption(0);
        // The milestone button is hidden; its own listener opens the screen.
        View milestone = screen().findViewById(R.id.post_milestone);
        assertEquals(View.GONE, milestone.getVisibility());
        milestone.performClick();
        idleFor(500);
        Fragment note = screenFragment();
        assertEquals("PostNoteFragment", note.getClass().getSimpleName());

        // Attach a background photo: the chooser offers the gallery, which answers with the picked photo.
        click(note.getView(), R.id.attach_photo);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Answering the chooser with the photo's Uri as data stands for picking it in the gallery.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ((EditText) note.getView().findViewById(R.id.note_field)).setText("First birthday");
        shadowOf(activity).clickMenuItem(R.id.action_post_note);
        idleFor(500);

        // It goes up as a photo carrying the text.
        Fragment comments = screenFragment();
        assertEquals("PhotoCommentsUploadFragment", comments.getClass().getSimpleName());
        waitForUploadsOfThumbnails();
        click(comments.getView(), R.id.submit_button);
        runUntil(() -> assetUploadRows() == 0);
        List<ClusterPost> posts = posts(clusterId);
        assertEquals(1, posts.size());
        assertEquals("p", posts.get(0).getKind());
        assertEquals("First birthday", posts.get(0).getOverlay().getText());
        // The milestone is a photo post carrying the note text as its overlay and a single marker
        // tag.
        assertEquals(List.of("__milestone__"), posts.get(0).getTags());
        assertNotNull(posts.get(0).getImageUrls().getFullsize());
    }

    @Test
    public void postALocationWithAComment() {
        String clusterId = signInWithCluster("Ann", "ann@example.test", "Summer");
        // The location permission and a GPS fix must be in place before the location screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.815);
        fix.setLongitude(15.982);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The simulated fix becomes the provider's last known location.
        shadowOf(locationManager).simulateLocation(fix);

        openCluster(clusterId);
        openPostOption(0);
        // The location button is hidden; its own listener opens the screen.
        View location = screen().findViewById(R.id.post_location);
        assertEquals(View.GONE, location.getVisibility());
        location.performClick();
        idleFor(500);
        Fragment map = screenFragment();
        assertEquals("PostLocationFragment", map.getClass().getSimpleName());
        click(map.getView(), R.id.post_location_button);
        idleFor(500);

        Fragment comments = screenFragment();
        assertEquals("PhotoCommentsUploadFragment", comments.getClass().getSimpleName());
        LinearLayout rows = (LinearLayout) comments.getView().findViewById(R.id.photo_comments_container);
        ((EditText) rows.getChildAt(0).findViewById(R.id.photo_comment)).setText("Main square");
        click(comments.getView(), R.id.submit_button);

        runUntil(() -> assetUploadRows() == 0);
        List<ClusterPost> posts = posts(clusterId);
        assertEquals(1, posts.size());
        // Location posts are kind "l"; the coordinates are compared within 0.001.
        assertEquals("l", posts.get(0).getKind());
        assertEquals(45.815, posts.get(0).getLocation().getLatitude(), 0.001);
        assertEquals(15.982, posts.get(0).getLocation().getLongitude(), 0.001);
        assertEquals("Main square", posts.get(0).getComments().getRecentComments().get(0).getBody());
    }

    @Test
    public void shareTwoPhotosFromAnotherApp() throws Exception {
        long now = System.currentTimeMillis();
        ArrayList<Uri> shared = new ArrayList<>();
        shared.add(takePhoto("Camera", "a.jpg", 2000, 1500, Color.BLUE, now - HOUR, 0, 0));
        shared.add(takePhoto("Camera", "b.jpg", 900, 1200, Color.RED, now - 2 * HOUR, 0, 0));
        // The share intent carries both photo Uris in EXTRA_STREAM.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);

        // Not signed in yet: the share screen says so, and Okay closes it.
        ShareActivity notSignedIn = start(ShareActivity.class, send);
        idleFor(100);
        AcknowledgementDialog refusal = (AcknowledgementDialog) notSignedIn.getSupportFragmentManager().findFragmentByTag("AcknowledgementDialog");
        ((AlertDialog) refusal.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleFor(100);
        assertTrue(notSignedIn.isFinishing());

        signInWithCluster("Ann", "ann@example.test", "Winter");
        // A second cluster for the same user, so the picker lists two clusters.
        String clusterId = signInWithClusterOfSameUser("Summer");
        ShareActivity share = start(ShareActivity.class, send);
        assertEquals("Add 2 photos", ((TextView) share.findViewById(R.id.share_title)).getText().toString());
        ListView clusters = (ListView) share.findViewById(R.id.cluster_picker_list);
        runUntil(() -> clusters.getAdapter() != null && clusters.getAdapter().getCount() == 2);
        // The picker's order is not assumed; the index of "Summer" is looked up.
        int summer = -1;
        for (int i = 0; i < 2; i++) {
            if ("Summer".equals(((Cluster) clusters.getAdapter().getItem(i)).getName())) {
                summer = i;
            }
        }
        clusters.performItemClick(null, summer, 0);
        idleFor(100);
        ConfirmationDialog confirmation = (ConfirmationDialog) share.getSupportFragmentManager().findFragmentByTag("ConfirmationDialog");
        ((AlertDialog) confirmation.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);

        // The upload goes on in the background under a notification; the share screen closes.
        assertTrue(share.isFinishing());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Uploading 2 photos", shadowOf(shadowOf(notifications).getNotification(ShareActivity.NOTIFICATION_ID))
                .getContentText().toString());
        // Both shared photos end up as posts with full sizes.
        runUntil(() -> posts(clusterId).size() == 2);
        for (ClusterPost post : posts(clusterId)) {
            assertNotNull(post.getImageUrls().getFullsize());
        }
    }

    /** The same user (signed in last) creates another cluster; returns its id. */
    private static String signInWithClusterOfSameUser(String name) {
        // The request is sent straight to the API as the user signed in last.
        Result created = send(new CreateClusterRequest(name), true);
        assertTrue(created.success);
        return ((CreateClusterResponse) created.response.getDeserializedResult()).getCluster().getId();
    }

    /** A video of the device's: its media store row, and the metadata the device's retriever reads from it. */
    private void addVideoToMediaStore(File file, int width, int height, int durationMillis, long takenMillis) {
        ContentValues values = new ContentValues();
        // DATA points the row at the real file so the app can open the clip.
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, "Camera");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, takenMillis);
        // DATE_MODIFIED is kept in seconds while DATE_TAKEN is in milliseconds, following the
        // media store's columns.
        values.put(MediaStore.Video.Media.DATE_MODIFIED, takenMillis / 1000);
        values.put(MediaStore.Video.Media.WIDTH, width);
        values.put(MediaStore.Video.Media.HEIGHT, height);
        values.put(MediaStore.Video.Media.DURATION, durationMillis);
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // Metadata is registered for both the plain path and a Uri parsed from it, so a retriever
        // set up either way reads the same duration and size.
        for (DataSource source : new DataSource[] {DataSource.toDataSource(file.getAbsolutePath()),
                DataSource.toDataSource(app, Uri.parse(file.getAbsolutePath()))}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMillis));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        }
    }

    /** A finger drag on the view along y from x1 to x2. */
    private static void drag(View view, float x1, float x2, float y) {
        // All four events share the down time and are 50 ms apart: down at x1, a move at the
        // midpoint, a move at x2, then up; for x1 24 and x2 208 the moves are at 116 and 208.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, x2, y, 0));
    }

    /** "WIDTHxHEIGHT DURATION" of a video file, as ffprobe reads it (duration to a tenth of a second). */
    private static String probe(File video) throws Exception {
        // Asks ffprobe for the first video stream's width and height and the container's duration,
        // one key=value per line.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "default=noprint_wrappers=1", video.getAbsolutePath())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // A non-zero exit fails the test with ffprobe's output as the message.
        assertEquals(output, 0, process.waitFor());
        Map<String, String> values = new HashMap<>();
        for (String line : output.split("\\n")) {
            String[] pair = line.trim().split("=");
            // Lines that do not split into exactly a key and a value are skipped.
            if (pair.length == 2) {
                values.put(pair[0], pair[1]);
            }
        }
        // A missing key makes parseDouble throw; with width 640, height 360 and duration 2.96 the
        // result is "640x360 3.0", the US locale keeping a dot as the decimal mark.
        return values.get("width") + "x" + values.get("height") + " "
                + String.format(Locale.US, "%.1f", Double.parseDouble(values.get("duration")));
    }
}
