/*
 * Robolectric tests that drive photo actions through the app's own views and then check the
 * outcome on the server through post, call and status. Most tests go through setUp, which builds a
 * two-member cluster, runs the caller's posting lambda before the app starts so the posts exist on
 * the feed's first load, and returns the feed's list. openSlider stores the launched slider
 * activity in sliderActivity, and shownPage reads that field, so shownPage only works after
 * openSlider. Each UI action is followed by a waitFor on server or view state before the next
 * check.
 */
package com.synetro.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.api.UnfavoritePhotoRequest;
import com.synetro.android.fragments.PhotoFeedLayoutFragment;
import com.synetro.android.fragments.PhotoSliderFragment;
import com.synetro.android.fragments.SinglePhotoFragment;
import com.synetro.android.models.Cluster;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** Actions on a photo from the feed and from the slider (favourite, comment, flag, delete, save, cover). */
public class PhotoActionsJobsTest extends ClusterContentTestBase {
    /**
     * Sign-in strings from signInAppUser and signUpOther, passed as the caller to post, call and
     * status, plus the id of the cluster under test. setUp sets them, or a test that builds its
     * own cluster does, and bannerPhotoId reads clusterId and the app user's string.
     */
    private String ann, bob, clusterId;
    /**
     * Set by startApp in every UI test; openSlider takes the next started intent from it and the
     * cover test opens menus and fragments through it.
     */
    private ClustersActivity activity;

    /**
     * Ann (the app's user) is a member of Bob's "Summer" (Bob is its admin); the app is started and the
     * cluster opened on its feed.
     */
    private ListView setUp(Runnable posts) {
        ann = signInAppUser("Ann", "ann@example.test");
        bob = signUpOther("Bob", "bob@example.test");
        clusterId = createCluster(bob, "Summer");
        // The other member, who created the cluster and is its admin, adds the app user, so both
        // accounts must exist before this call.
        join(bob, clusterId, ann);
        // Runs before startApp so the feed's first load already holds the posts; callers return
        // ids through one-element arrays because a lambda cannot assign a local.
        posts.run();
        activity = startApp();
        // Opening "Summer" relies on the cluster name given to createCluster above.
        return tabFragment(openCluster(activity, "Summer"), PhotoFeedLayoutFragment.class).getView().findViewById(R.id.photos_grid);
    }

    @Test
    public void favouriteWithTheHeartUnfavouriteWithADoubleTapAndAgainWithTheSlidersStar() {
        // Holder for the id set inside the setUp lambda.
        String[] photo = new String[1];
        ListView feed = setUp(() -> photo[0] = postPhoto(bob, clusterId));
        // The row lookups below need the post to be in the feed first.
        waitFor(() -> feedPostIds(feed).size() == 1);

        feedRow(feed, photo[0]).findViewById(R.id.like_action).performClick();
        // The heart goes through the server: favoritesCount moves from 0 to 1 and the app user's
        // id becomes the first entry of favoritedBy.
        waitFor(() -> post(ann, photo[0]).get("favoritesCount").getIntValue() == 1);
        assertEquals(appUserId(), post(ann, photo[0]).get("favoritedBy").get(0).getTextValue());
        ImageView heart = feedRow(feed, photo[0]).findViewById(R.id.like_action);
        // getCreatedFromResId tells which drawable the heart was last set from, so this shows the
        // row was redrawn as active.
        assertEquals(R.drawable.ic_stream_heart_active, shadowOf(heart.getDrawable()).getCreatedFromResId());

        // A double tap on the photo of an already favourited post takes the count back from 1 to 0
        // and the heart back to its inactive drawable.
        doubleTap(feedRow(feed, photo[0]).findViewById(R.id.feed_photo));
        waitFor(() -> post(ann, photo[0]).get("favoritesCount").getIntValue() == 0);
        heart = feedRow(feed, photo[0]).findViewById(R.id.like_action);
        assertEquals(R.drawable.ic_stream_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());

        // The slider opens on the same photo, now unfavourited, so its star favourites it again.
        View page = openSlider(feed, photo[0]);
        page.findViewById(R.id.favorite_star).performClick();
        waitFor(() -> post(ann, photo[0]).get("favoritesCount").getIntValue() == 1);
        // At a count of 1 the slider shows the one_like string.
        assertEquals(activity.getString(R.string.one_like), ((TextView) page.findViewById(R.id.favorite_count)).getText().toString());
        page.findViewById(R.id.favorite_star).performClick();
        waitFor(() -> post(ann, photo[0]).get("favoritesCount").getIntValue() == 0);
        // At a count of 0 the count view is hidden instead of showing zero.
        assertEquals(View.GONE, page.findViewById(R.id.favorite_count).getVisibility());
    }

    @Test
    public void unfavouritingAPhotoNotFavouritedIsRefusedAndChangesNothing() {
        // No app start and no second member: the request is sent straight to the server for a
        // photo the user never favourited.
        String token = signInAppUser("Ann", "ann@example.test");
        String photo = postPhoto(token, createCluster(token, "Summer"));
        Result result = send(new UnfavoritePhotoRequest(photo), true);
        assertFalse(result.success);
        // The refusal is a 400 response, and favoritedBy stays empty.
        assertEquals(400, result.response.getResponseCode());
        assertEquals(0, post(token, photo).get("favoritedBy").size());
    }

    @Test
    public void commentFromTheFeedsCardAndDeleteOnlyMyOwnComment() {
        String[] photo = new String[1];
        ListView feed = setUp(() -> {
            photo[0] = postPhoto(bob, clusterId);
            // The other member's comment makes the card's list start at one row, which the wait at
            // the list's count relies on.
            comment(bob, photo[0], "First!");
        });
        waitFor(() -> feedPostIds(feed).size() == 1);
        feedRow(feed, photo[0]).findViewById(R.id.comment_action).performClick();
        // Idling the main looper lets the comment card dialog show before latestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog card = latestDialog();
        assertNotNull(card.findViewById(R.id.send_comment_field));
        ListView comments = card.findViewById(R.id.comments_list);
        waitFor(() -> comments.getAdapter().getCount() == 1);

        // An empty comment is not sent; a real one is, and shows in the feed's preview at once.
        EditText field = card.findViewById(R.id.send_comment_field);
        // This click happens while the field is still empty; the later wait for exactly two rows,
        // the existing comment and "Great shot", shows it added nothing.
        card.findViewById(R.id.send_comment).performClick();
        field.setText("Great shot");
        card.findViewById(R.id.send_comment).performClick();
        waitFor(() -> comments.getAdapter().getCount() == 2);
        // The server lists comments in posting order, so index 1 is the one just sent, with the
        // app user as its author.
        JsonNode onServer = call("GET", "photos/" + photo[0] + "/comments", ann, null).get("comments");
        assertEquals(2, onServer.size());
        assertEquals("Great shot", onServer.get(1).get("body").getTextValue());
        assertEquals(appUserId(), onServer.get(1).get("userId").getTextValue());
        assertTrue(previewText(feed, photo[0]).contains("Great shot"));

        // A long press on Bob's comment offers nothing; on mine it asks, then deletes it.
        AdapterView.OnItemLongClickListener longPress = comments.getOnItemLongClickListener();
        Dialog before = latestDialog();
        // Position 0 is the other member's comment; latestDialog still being the same dialog shows
        // the long press opened nothing.
        longPress.onItemLongClick(comments, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(latestDialog() == before);
        // Position 1 is the user's own comment, so a confirmation appears and confirm accepts it.
        longPress.onItemLongClick(comments, null, 1, 0);
        confirm();
        waitFor(() -> comments.getAdapter().getCount() == 1);
        assertEquals(1, call("GET", "photos/" + photo[0] + "/comments", ann, null).get("comments").size());
        // The feed's preview drops the deleted text as well.
        assertFalse(previewText(feed, photo[0]).contains("Great shot"));
    }

    @Test
    public void commentFromTheSliderAndTheCountFollows() {
        String[] photo = new String[1];
        ListView feed = setUp(() -> {
            photo[0] = postPhoto(bob, clusterId);
            comment(bob, photo[0], "First!");
        });
        waitFor(() -> feedPostIds(feed).size() == 1);
        View page = openSlider(feed, photo[0]);
        // This view is read again after each change, so the waits below watch the same TextView.
        TextView count = page.findViewById(R.id.comment_count);
        assertEquals(activity.getString(R.string.one_comment), count.getText().toString());

        page.findViewById(R.id.comment_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In the slider the comments open as a child fragment of the shown page, found by its tag.
        Fragment comments = shownPage().getChildFragmentManager().findFragmentByTag(SinglePhotoFragment.PHOTO_COMMENTS_FRAGMENT_TAG);
        ListView list = comments.getView().findViewById(R.id.comments_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        ((EditText) comments.getView().findViewById(R.id.send_comment_field)).setText("From the slider");
        comments.getView().findViewById(R.id.send_comment).performClick();
        // Sending the second comment moves the count from one_comment to x_comments formatted with
        // 2.
        waitFor(() -> count.getText().toString().equals(activity.getString(R.string.x_comments, 2)));
        assertEquals("From the slider", call("GET", "photos/" + photo[0] + "/comments", ann, null).get("comments").get(1).get("body").getTextValue());

        // Row 1 is the comment just sent; deleting it brings the count back to one_comment.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        confirm();
        waitFor(() -> count.getText().toString().equals(activity.getString(R.string.one_comment)));
        assertEquals(1, call("GET", "photos/" + photo[0] + "/comments", ann, null).get("comments").size());
    }

    @Test
    public void flagAndUnflagAnotherMembersPhotoFromTheFeed() {
        String[] photo = new String[1];
        ListView feed = setUp(() -> photo[0] = postPhoto(bob, clusterId));
        waitFor(() -> feedPostIds(feed).size() == 1);

        // For another member's photo the options dialog has no delete row, but it does offer
        // flagging.
        feedRow(feed, photo[0]).findViewById(R.id.options_action).performClick();
        // Another member's photo: no delete.
        assertFalse(dialogRows().contains(activity.getString(R.string.delete_photo)));
        chooseInDialog(activity.getString(R.string.flag_photo));
        confirm();
        // Flagging is confirmed before it is sent; the app user then appears in flaggedBy and the
        // row shows its flagged overlay.
        waitFor(() -> post(ann, photo[0]).get("flaggedBy").size() == 1);
        waitFor(() -> feedRow(feed, photo[0]).findViewById(R.id.flagged_photo).getVisibility() == View.VISIBLE);

        // On a flagged photo the same menu offers unflag in place of flag.
        feedRow(feed, photo[0]).findViewById(R.id.options_action).performClick();
        chooseInDialog(activity.getString(R.string.unflag_photo));
        confirm();
        waitFor(() -> post(ann, photo[0]).get("flaggedBy").size() == 0);
        waitFor(() -> feedRow(feed, photo[0]).findViewById(R.id.flagged_photo).getVisibility() == View.GONE);
    }

    @Test
    public void flagFromTheSliderTouchesOnlyThatPhotoAndItsButtonUnflagsIt() {
        String[] photos = new String[3];
        ListView feed = setUp(() -> {
            photos[0] = postPhoto(bob, clusterId);
            photos[1] = postPhoto(bob, clusterId);
            photos[2] = postPhoto(bob, clusterId);
        });
        waitFor(() -> feedPostIds(feed).size() == 3);
        // The middle of three photos is opened so the check below can show its neighbours were not
        // flagged.
        View page = openSlider(feed, photos[1]);

        page.findViewById(R.id.photo_options_image).performClick();
        chooseInDialog(activity.getString(R.string.flag_photo));
        confirm();
        waitFor(() -> post(ann, photos[1]).get("flaggedBy").size() == 1);
        waitFor(() -> page.findViewById(R.id.flagged_container).getVisibility() == View.VISIBLE);
        assertEquals(0, post(ann, photos[0]).get("flaggedBy").size());
        assertEquals(0, post(ann, photos[2]).get("flaggedBy").size());

        // The flagged container's button unflags directly, without going through confirm.
        page.findViewById(R.id.unflag_button).performClick();
        waitFor(() -> post(ann, photos[1]).get("flaggedBy").size() == 0);
        waitFor(() -> page.findViewById(R.id.flagged_container).getVisibility() == View.GONE);
    }

    @Test
    public void theOwnersButtonOnAPhotoAMemberFlaggedDeletesIt() {
        ann = signInAppUser("Ann", "ann@example.test");
        bob = signUpOther("Bob", "bob@example.test");
        // Here the app user owns the cluster and the other member flags one of its photos through
        // the API before the app starts.
        clusterId = createCluster(ann, "Summer");
        join(ann, clusterId, bob);
        String photo = postPhoto(ann, clusterId);
        call("POST", "photos/" + photo + "/flag", bob, null);
        // A newer photo is posted so the slider can be opened on an unflagged photo and then moved
        // to the flagged one.
        String newer = postPhoto(ann, clusterId);
        activity = startApp();
        ListView feed = tabFragment(openCluster(activity, "Summer"), PhotoFeedLayoutFragment.class).getView().findViewById(R.id.photos_grid);
        waitFor(() -> feedPostIds(feed).size() == 2);
        // A tap on a flagged photo in the feed opens nothing: the slider is swiped to it from the newer photo
        View first = openSlider(feed, newer);
        ViewPager slider = sliderActivity.findViewById(R.id.photo_slider);
        // Moving one page on from the newer photo reaches the older, flagged one.
        slider.setCurrentItem(slider.getCurrentItem() + 1);
        // The wait needs a page other than the first and its flagged container visible, so it
        // cannot pass on the page opened by openSlider.
        waitFor(() -> shownPage() != null && shownPage().getView() != null && shownPage().getView() != first
                && shownPage().getView().findViewById(R.id.flagged_container).getVisibility() == View.VISIBLE);
        View page = shownPage().getView();

        TextView button = page.findViewById(R.id.unflag_button);
        // For the photo's owner the flagged container's button reads delete_photo, and with a
        // confirmation it deletes the photo on the server.
        assertEquals(activity.getString(R.string.delete_photo), button.getText().toString());
        button.performClick();
        confirm();
        waitFor(() -> status("GET", "photos/" + photo, ann, null) == 404);
    }

    @Test
    public void deleteMyPhotoFromTheFeedWhileAnotherMembersPhotoOffersNoDelete() {
        String[] photos = new String[2];
        ListView feed = setUp(() -> {
            photos[0] = postPhoto(bob, clusterId);
            photos[1] = postPhoto(ann, clusterId);
        });
        waitFor(() -> feedPostIds(feed).size() == 2);

        // The other member's photo is checked first and its dialog dismissed so that the next
        // options click opens a fresh one.
        feedRow(feed, photos[0]).findViewById(R.id.options_action).performClick();
        assertFalse(dialogRows().contains(activity.getString(R.string.delete_photo)));
        latestDialog().dismiss();

        feedRow(feed, photos[1]).findViewById(R.id.options_action).performClick();
        // My own photo: no flag.
        assertFalse(dialogRows().contains(activity.getString(R.string.flag_photo)));
        chooseInDialog(activity.getString(R.string.delete_photo));
        confirm();
        // Only the other member's photo is left in the feed, and the server answers 404 for the
        // deleted one.
        waitFor(() -> feedPostIds(feed).equals(List.of(photos[0])));
        assertEquals(404, status("GET", "photos/" + photos[1], ann, null));
    }

    @Test
    public void deleteMyPhotoFromTheSliderLeavesItsNeighbours() {
        String[] photos = new String[3];
        ListView feed = setUp(() -> {
            photos[0] = postPhoto(ann, clusterId);
            photos[1] = postPhoto(ann, clusterId);
            photos[2] = postPhoto(ann, clusterId);
        });
        waitFor(() -> feedPostIds(feed).size() == 3);
        // The middle photo is deleted so both neighbours can be checked afterwards.
        View page = openSlider(feed, photos[1]);

        page.findViewById(R.id.photo_options_image).performClick();
        chooseInDialog(activity.getString(R.string.delete_photo));
        confirm();
        waitFor(() -> status("GET", "photos/" + photos[1], ann, null) == 404);
        // After the delete the slider activity finishes by itself.
        waitFor(() -> sliderActivity.isFinishing());
        assertEquals(200, status("GET", "photos/" + photos[0], ann, null));
        assertEquals(200, status("GET", "photos/" + photos[2], ann, null));
    }

    @Test
    public void saveAPhotoAndAVideoToThePicturesFolder() throws Exception {
        String[] posts = new String[2];
        ListView feed = setUp(() -> {
            posts[0] = postPhoto(bob, clusterId);
            posts[1] = postVideo(bob, clusterId, null);
        });
        waitFor(() -> feedPostIds(feed).size() == 2);
        // The folder under the public Pictures directory that the files are expected in.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cluster Photos");

        feedRow(feed, posts[0]).findViewById(R.id.options_action).performClick();
        chooseInDialog(activity.getString(R.string.save_photo));
        // A photo save asks a second question about resolution; the video save below goes straight
        // to saving.
        chooseInDialog(activity.getString(R.string.save_high_resolution));
        // savedFile returns null until a file with that extension exists and has some bytes, so
        // the wait also covers a file that is still empty.
        waitFor(() -> savedFile(album, ".png") != null);
        File photoFile = savedFile(album, ".png");
        // The saved bytes must match the server's fullsize download exactly.
        assertArrayEquals(download(post(ann, posts[0]).get("imageUrls").get("fullsize").getTextValue()), Files.readAllBytes(photoFile.toPath()));
        // The saved path is also handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photoFile.getPath()));

        feedRow(feed, posts[1]).findViewById(R.id.options_action).performClick();
        chooseInDialog(activity.getString(R.string.save_video));
        waitFor(() -> savedFile(album, ".mp4") != null);
        File videoFile = savedFile(album, ".mp4");
        assertArrayEquals(download(post(ann, posts[1]).get("videoUrls").get("fullsize").getTextValue()), Files.readAllBytes(videoFile.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(videoFile.getPath()));
    }

    @Test
    public void setTheCoverFromAPhotosOptionsThenChangeItFromTheSpaceSettings() {
        String[] photos = new String[3];
        ListView feed = setUp(() -> {
            photos[0] = postPhoto(ann, clusterId);
            photos[1] = postPhoto(bob, clusterId);
            // A note is posted beside the two photos to show it is not offered as a cover.
            photos[2] = postNote(bob, clusterId, "Not a cover");
        });
        waitFor(() -> feedPostIds(feed).size() == 3);

        feedRow(feed, photos[0]).findViewById(R.id.options_action).performClick();
        chooseInDialog(activity.getString(R.string.set_cluster_cover));
        // Setting the cover is only shown by a toast, so the test waits for its text and then asks
        // the server.
        waitFor(() -> activity.getString(R.string.updated_cluster_cover).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(photos[0], bannerPhotoId());
        // Cleared so the next wait for the same toast text cannot pass on this one.
        ShadowToast.reset();

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        waitFor(() -> activity.getPrimaryFragmentManager().findFragmentByTag("SpaceSettingsFragment") != null
                && activity.getPrimaryFragmentManager().findFragmentByTag("SpaceSettingsFragment").getView() != null);
        View changeCover = activity.getPrimaryFragmentManager().findFragmentByTag("SpaceSettingsFragment").getView().findViewById(R.id.change_cover_photo);
        // The change button is waited on until enabled before it is clicked.
        waitFor(changeCover::isEnabled);
        changeCover.performClick();
        waitFor(() -> activity.getPrimaryFragmentManager().findFragmentByTag("ChangeCoverPhotoFragment") != null
                && activity.getPrimaryFragmentManager().findFragmentByTag("ChangeCoverPhotoFragment").getView() != null);
        GridView grid = activity.getPrimaryFragmentManager().findFragmentByTag("ChangeCoverPhotoFragment").getView().findViewById(R.id.cover_photos_grid);
        // Photos only, newest first: no note.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 0, 0);
        waitFor(() -> activity.getString(R.string.updated_cluster_cover).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(photos[1], bannerPhotoId());
        // Picking a cover closes the picker fragment.
        assertEquals(null, activity.getPrimaryFragmentManager().findFragmentByTag("ChangeCoverPhotoFragment"));

        // Back in the list, the cluster's row shows the new banner.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ListView clusters = activity.findViewById(R.id.clusters_list);
        String banner = call("GET", "clusters/" + clusterId, ann, null).get("cluster").get("imageUrls").get("banner").getTextValue();
        // The cluster's banner URL equals the picked photo's fullscreen URL.
        assertEquals(post(ann, photos[1]).get("imageUrls").get("fullscreen").getTextValue(), banner);
        // The clusters list updates its row for the cluster with the new banner photo id and URL.
        waitFor(() -> clusters.isShown() && photos[1].equals(((Cluster) clusters.getAdapter().getItem(0)).getBannerPhotoId()));
        assertEquals(banner, ((Cluster) clusters.getAdapter().getItem(0)).getBannerImages().getBanner());
    }

    @Test
    public void withoutTheEditBannerPermissionTheSpaceSettingsOfferNoCoverChange() {
        ann = signInAppUser("Ann", "ann@example.test");
        bob = signUpOther("Bob", "bob@example.test");
        clusterId = createCluster(bob, "Bob's");
        // Bob, the admin, lets members post and invite but not edit the space.
        call("POST", "clusters/" + clusterId + "/permission_settings", bob, form("permission_settings", "post,manage_members"));
        join(bob, clusterId, ann);
        postPhoto(bob, clusterId);
        activity = startApp();
        openCluster(activity, "Bob's");
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        waitFor(() -> activity.getPrimaryFragmentManager().findFragmentByTag("SpaceSettingsFragment") != null
                && activity.getPrimaryFragmentManager().findFragmentByTag("SpaceSettingsFragment").getView() != null);
        View settings = activity.getPrimaryFragmentManager().findFragmentByTag("SpaceSettingsFragment").getView();
        // Waiting for invite_members to be enabled shows the settings have applied the permissions
        // before the cover button is checked.
        waitFor(() -> settings.findViewById(R.id.invite_members).isEnabled());
        assertFalse(settings.findViewById(R.id.change_cover_photo).isEnabled());
    }

    // ---- helpers ----

    private PhotoSliderActivity sliderActivity;

    /** Taps the photo in the feed and shows the slider it opens; returns the page once its details are loaded. */
    private View openSlider(ListView feed, String photoId) {
        // Robolectric records the started activity instead of running it, so the intent is taken
        // from the feed's activity and launched by hand.
        singleTap(feedRow(feed, photoId).findViewById(R.id.feed_photo));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        sliderActivity = launch(PhotoSliderActivity.class, intent);
        // A click listener on the star is taken as the sign the page's details have loaded.
        waitFor(() -> shownPage() != null && shownPage().getView() != null
                && shownPage().getView().findViewById(R.id.favorite_star).hasOnClickListeners());
        return shownPage().getView();
    }

    /**
     * Needs sliderActivity, so only valid after openSlider; it returns whichever page the pager
     * shows at the moment.
     */
    private SinglePhotoFragment shownPage() {
        PhotoSliderFragment slider = (PhotoSliderFragment) sliderActivity.getSupportFragmentManager().findFragmentByTag("PhotoSliderFragment");
        return (SinglePhotoFragment) slider.getShownFragment();
    }

    private String bannerPhotoId() {
        // Jackson's get returns null for a field the cluster lacks, which becomes a null id here.
        JsonNode id = call("GET", "clusters/" + clusterId, ann, null).get("cluster").get("bannerPhotoId");
        return id == null ? null : id.getTextValue();
    }

    /** The texts of the comment preview under the post's row in the feed. */
    private static String previewText(ListView feed, String postId) {
        // Only the five fixed comment slots are read and hidden ones are skipped; with "A" and "B"
        // visible the result is "A\nB\n".
        View row = feedRow(feed, postId);
        StringBuilder s = new StringBuilder();
        for (int id : new int[] {R.id.first_comment, R.id.second_comment, R.id.third_comment, R.id.fourth_comment, R.id.fifth_comment}) {
            TextView line = row.findViewById(id);
            if (line.isShown()) s.append(line.getText()).append('\n');
        }
        return s.toString();
    }

    private static File savedFile(File album, String extension) {
        // listFiles gives null when the folder does not exist; with several matches only the first
        // listed is returned.
        File[] files = album.listFiles((dir, name) -> name.endsWith(extension));
        return files == null || files.length == 0 || files[0].length() == 0 ? null : files[0];
    }

    private static byte[] download(String url) throws Exception {
        // Reads the whole response body; try-with-resources closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
