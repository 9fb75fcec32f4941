/*
 * Drives the screens of an opened cluster through Robolectric against the test server. Each test
 * seeds accounts, clusters and posts on the server, starts the app, opens the cluster's
 * ClusterDetailFragment and one of its tabs, and then reads adapters, views, web view content and
 * started intents. Loading is asynchronous, so results are polled with waitFor, and the main
 * looper is idled after scrolls, taps and fragment changes so posted work runs. The private
 * helpers at the end read post ids out of the grid adapter, search a JSON array and send synthetic
 * taps.
 */
package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.activities.VideoPlayerActivity;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.application.ApplicationConstants;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.fragments.ActivityFeedFragment;
import com.synetro.android.fragments.ClusterDetailFragment;
import com.synetro.android.fragments.PhotoFeedLayoutFragment;
import com.synetro.android.fragments.PhotoFluidLayoutFragment;
import com.synetro.android.fragments.PhotoMapFragment;
import com.synetro.android.fragments.PhotoSliderFragment;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.responses.ClusterPostsResponse;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Browsing an opened cluster (feed, grid, map, milestones, sort, activity feed, photo slider, video). */
public class BrowseJobsTest extends ClusterContentTestBase {

    @Test
    public void feedShowsThePostsOfEveryKindAndAStoppedScrollMarksThePhotoOnTopViewed() {
        String ann = signInAppUser("Ann", "ann@example.test");
        String bob = signUpOther("Bob", "bob@example.test");
        String clusterId = createCluster(ann, "Summer");
        join(ann, clusterId, bob);
        String photo1 = postPhoto(bob, clusterId);
        String video = postVideo(bob, clusterId, null);
        String note = postNote(bob, clusterId, "Hello all");
        String place = postLocation(bob, clusterId, "Beach", 43.5, 7.0);
        String photo2 = postPhoto(bob, clusterId);

        ClusterDetailFragment detail = openCluster(startApp(), "Summer");
        ListView list = tabFragment(detail, PhotoFeedLayoutFragment.class).getView().findViewById(R.id.photos_grid);
        // The feed fills asynchronously, so the order is compared only after all five rows are
        // present.
        waitFor(() -> feedPostIds(list).size() == 5);
        // The feed is newest first, with one row for each kind of post: photo2 was posted last and
        // comes first, and photo1 comes last.
        assertEquals(List.of(photo2, place, note, video, photo1), feedPostIds(list));
        assertEquals("Hello all", ((TextView) feedRow(list, note).findViewById(R.id.overlay_text)).getText().toString());
        assertEquals(View.VISIBLE, feedRow(list, video).findViewById(R.id.video_icon).getVisibility());

        // A flick on the feed: when the list comes to rest, the photo on top is reported as seen; the others are not.
        list.setSelection(0);
        // Running what setSelection posted before the fling means the fling starts from the top of
        // the list.
        shadowOf(Looper.getMainLooper()).idle();
        list.fling(-1000);
        // Two seconds of looper time let the fling run out, so the list comes to rest and photo2
        // is on top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Being seen is checked in the viewedBy array of the server's copy of the post, and it is
        // polled because the report reaches the server asynchronously.
        waitFor(() -> contains(post(ann, photo2).get("viewedBy"), appUserId()));
        // None of the posts checked here may list this user as a viewer; the location post is not
        // part of this check.
        for (String other : List.of(photo1, video, note)) {
            assertFalse(contains(post(ann, other).get("viewedBy"), appUserId()));
        }
    }

    @Test
    public void gridPagesThroughTheClusterAndPagingPastTheLastPageAddsNothing() {
        String ann = signInAppUser("Ann", "ann@example.test");
        String clusterId = createCluster(ann, "Summer");
        List<String> newestFirst = new ArrayList<>();
        newestFirst.add(postPhoto(ann, clusterId));
        // One photo and 21 notes make 22 posts. After the reverse, the list is newest first, the
        // order the grid shows, so index 21 is the oldest post.
        for (int i = 0; i < 21; i++) newestFirst.add(postNote(ann, clusterId, "Note " + i));
        Collections.reverse(newestFirst);

        ClusterDetailFragment detail = openCluster(startApp(), "Summer");
        PhotoFluidLayoutFragment grid = openTab(detail, R.id.second_tab, PhotoFluidLayoutFragment.class);
        ListView list = grid.getView().findViewById(R.id.photos_grid);
        // The first load must hold at least 20 posts, and whatever it holds must be the newest
        // prefix of the expected order.
        waitFor(() -> gridPostIds(list).size() >= 20);
        assertEquals(newestFirst.subList(0, gridPostIds(list).size()), gridPostIds(list));
        // Reaching the end of the grid loads the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> gridPostIds(list).size() == 22);
        assertEquals(newestFirst, gridPostIds(list));

        // At the end again: the page after the last post is empty, and the grid stays as it is.
        View footer = grid.getView().findViewById(R.id.loading_more_posts);
        // Going back to the top and down to the end again sets off another end-of-list load; the
        // loading footer going GONE marks its end, and the grid must still hold the same 22 posts.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> footer.getVisibility() == View.GONE);
        assertEquals(newestFirst, gridPostIds(list));
        // The page after the oldest post is requested directly from the server and must be empty,
        // which is why the second end-of-list load added nothing.
        Result past = send(new GetClusterPostsRequest(clusterId, GetClusterPostsRequest.SortAction.UPLOAD_TIME,
                newestFirst.get(21), 0, GetClusterPostsRequest.REQUEST_TYPE.GRID_REQUEST), false);
        assertTrue(((ClusterPostsResponse) past.response.getDeserializedResult()).getPosts().isEmpty());
    }

    @Test
    public void mapShowsTheLocatedPostsAndATappedMarkerOpensTheSlider() {
        String ann = signInAppUser("Ann", "ann@example.test");
        String clusterId = createCluster(ann, "Summer");
        // This photo carries coordinates, as does the Paris location post; the last photo has
        // none, so only two posts should reach the map.
        String nice = postPhoto(ann, clusterId, 600, 400, System.currentTimeMillis() / 1000, new double[] {43.70, 7.25}, null);
        String paris = postLocation(ann, clusterId, "Paris", 48.85, 2.35);
        postPhoto(ann, clusterId);

        ClustersActivity activity = startApp();
        ClusterDetailFragment detail = openCluster(activity, "Summer");
        PhotoMapFragment map = openTab(detail, R.id.third_tab, PhotoMapFragment.class);
        waitFor(() -> map.getChildFragmentManager().findFragmentById(R.id.map) != null);
        SupportMapFragment mapFragment = (SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap googleMap = mapFragment.getMap();
        View mapView = mapFragment.getView();

        // Markers appear once their thumbnails are loaded; tap where Paris is until its marker answers.
        waitWhileTimePasses(() -> {
            Point at = googleMap.getProjection().toScreenLocation(new LatLng(48.85, 2.35));
            tapAt(mapView, at.x, at.y - 5);
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        // The intent that was only peeked at in the loop is taken here.
        Intent slider = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoSliderActivity.class.getName(), slider.getComponent().getClassName());
        List<String> ids = (List<String>) slider.getSerializableExtra("cluster_photo_ids");
        // The slider gets exactly the two located posts, in any order, and photo_index must be
        // Paris's position in that list.
        assertEquals(2, ids.size());
        assertTrue(ids.containsAll(List.of(nice, paris)));
        assertEquals(ids.indexOf(paris), slider.getIntExtra("photo_index", -1));
    }

    @Test
    public void milestonesTabShowsOnlyTheMilestones() {
        // TabFragmentSet is a static array shared by all tests; the fourth entry is saved here and
        // put back in finally, so later tests get the usual tabs even if this one fails.
        ClusterApplication.TAB_FRAGMENTS fourth = ApplicationConstants.TabFragmentSet[3];
        // The milestones tab is one of the configurable tabs; this set of tabs has it fourth.
        ApplicationConstants.TabFragmentSet[3] = ClusterApplication.TAB_FRAGMENTS.MILESTONE_FRAGMENT;
        try {
            String ann = signInAppUser("Ann", "ann@example.test");
            String clusterId = createCluster(ann, "Summer");
            // Only this photo is tagged as a milestone; the other photo and the note carry no tag
            // and must not show.
            String milestone = postPhoto(ann, clusterId, 600, 400, System.currentTimeMillis() / 1000, null,
                    ClusterPost.ClusterPostTags.MILESTONE.getValue());
            postPhoto(ann, clusterId);
            postNote(ann, clusterId, "Not a milestone");

            ClusterDetailFragment detail = openCluster(startApp(), "Summer");
            PhotoFeedLayoutFragment milestones = openTab(detail, R.id.fourth_tab, PhotoFeedLayoutFragment.class);
            ListView list = milestones.getView().findViewById(R.id.photos_grid);
            // It may first show what the feed kept in the shared cache, then what the server sends.
            waitFor(() -> feedPostIds(list).equals(List.of(milestone)));
            assertEquals(View.VISIBLE, feedRow(list, milestone).findViewById(R.id.milestone_container).getVisibility());
        } finally {
            ApplicationConstants.TabFragmentSet[3] = fourth;
        }
    }

    @Test
    public void sortingByPhotographerReloadsInTheServersOrderAndTheOrderIsKept() {
        String ann = signInAppUser("Ann", "ann@example.test");
        String zed = signUpOther("Zed", "zed@example.test");
        String clusterId = createCluster(ann, "Summer");
        join(ann, clusterId, zed);
        String zed1 = postPhoto(zed, clusterId);
        String ann1 = postPhoto(ann, clusterId);
        String zed2 = postPhoto(zed, clusterId);
        String ann2 = postPhoto(ann, clusterId);

        ClustersActivity activity = startApp();
        ClusterDetailFragment detail = openCluster(activity, "Summer");
        ListView list = openTab(detail, R.id.second_tab, PhotoFluidLayoutFragment.class).getView().findViewById(R.id.photos_grid);
        // By default the grid is newest first, whoever posted.
        waitFor(() -> gridPostIds(list).equals(List.of(ann2, zed2, ann1, zed1)));

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        // The sort dialog must show exactly the sort types from resources, in that order, followed
        // by a cancel row.
        List<String> rows = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(R.array.sort_types)));
        rows.add(activity.getString(R.string.cancel));
        assertEquals(rows, dialogRows());
        chooseInDialog(activity.getString(R.string.photographer));
        // Sorted by photographer, Ann's posts come before Zed's, each group newest first, in the
        // order the server returns.
        waitFor(() -> gridPostIds(list).equals(List.of(ann2, ann1, zed2, zed1)));

        // Back to the list, a new post meanwhile, and into the cluster again: the grid asks for the kept order.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        String zed3 = postPhoto(zed, clusterId);
        ClusterDetailFragment again = openCluster(activity, "Summer");
        assertTrue(again != detail);
        ListView reopened = openTab(again, R.id.second_tab, PhotoFluidLayoutFragment.class).getView().findViewById(R.id.photos_grid);
        waitFor(() -> gridPostIds(reopened).equals(List.of(ann2, ann1, zed3, zed2, zed1)));
    }

    @Test
    public void theGridLeavesOutAPhotoThatAnotherMemberFlagged() {
        String bob = signUpOther("Bob", "bob@example.test");
        String zed = signUpOther("Zed", "zed@example.test");
        String ann = signInAppUser("Ann", "ann@example.test");
        String clusterId = createCluster(bob, "Summer");
        join(bob, clusterId, zed);
        join(bob, clusterId, ann);
        String flagged = postPhoto(zed, clusterId);
        String shown = postPhoto(zed, clusterId);
        // Bob flags one of Zed's photos directly on the server; Ann, the third member, must then
        // see only the other photo in the grid.
        call("POST", "photos/" + flagged + "/flag", bob, null);

        ClustersActivity activity = startApp();
        ClusterDetailFragment detail = openCluster(activity, "Summer");
        ListView list = openTab(detail, R.id.second_tab, PhotoFluidLayoutFragment.class).getView().findViewById(R.id.photos_grid);
        waitFor(() -> gridPostIds(list).equals(List.of(shown)));
    }

    @Test
    public void activityFeedShowsWhatHappenedAndRoutesItsLinks() {
        String ann = signInAppUser("Ann", "ann@example.test");
        String bob = signUpOther("Bob", "bob@example.test");
        String clusterId = createCluster(ann, "Summer");
        join(ann, clusterId, bob);
        String photo = postPhoto(ann, clusterId);
        comment(bob, photo, "Nice one");

        ClustersActivity activity = startApp();
        ClusterDetailFragment detail = openCluster(activity, "Summer");
        ActivityFeedFragment feed = openTab(detail, R.id.fourth_tab, ActivityFeedFragment.class);
        WebView webView = feed.getView().findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        // The activity page is loaded into the web view asynchronously, so the test waits until
        // the last loaded HTML contains the comment text.
        waitFor(() -> shadow.getLastLoadDataWithBaseURL() != null && shadow.getLastLoadDataWithBaseURL().data.contains("Nice one"));
        String html = shadow.getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Bob Other</a> joined"));
        assertTrue(html, html.contains("Ann Tester</a> added"));
        List<String> links = new ArrayList<>();
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (m.find()) links.add(m.group(1).replace("&amp;", "&"));

        String toComments = "x://clusters/" + clusterId + "/photos/" + photo + "?target=comments";
        assertTrue(links.toString(), links.contains(toComments));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, toComments));
        Intent slider = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoSliderActivity.class.getName(), slider.getComponent().getClassName());
        assertEquals(List.of(photo), slider.getSerializableExtra("cluster_photo_ids"));
        assertTrue(slider.getBooleanExtra("should_launch_comments", false));

        String toPhoto = "x://clusters/" + clusterId + "/photos/" + photo;
        assertTrue(links.contains(toPhoto));
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, toPhoto);
        // Without the target query the slider must open with should_launch_comments false; reading
        // it with a default of true makes a missing extra fail.
        assertFalse(shadowOf(activity).getNextStartedActivity().getBooleanExtra("should_launch_comments", true));

        String toMembers = "x://clusters/" + clusterId + "/members";
        assertTrue(links.contains(toMembers));
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, toMembers);
        // The fragment change is posted to the main looper, so the looper is idled before the
        // fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getPrimaryFragmentManager().findFragmentByTag("ClusterMembersFragment"));

        // A user link carries the id of Bob's account.
        String toBob = "x://users/" + userId(bob);
        assertTrue(links.contains(toBob));
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, toBob);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getPrimaryFragmentManager().findFragmentByTag("ProfilePhotoFragment"));
    }

    @Test
    public void aTappedPhotoOpensTheSliderWhichLoadsEachPhotoAsItIsSwipedTo() {
        String ann = signInAppUser("Ann", "ann@example.test");
        String bob = signUpOther("Bob", "bob@example.test");
        String clusterId = createCluster(ann, "Summer");
        join(ann, clusterId, bob);
        String first = postPhoto(ann, clusterId);
        String middle = postPhoto(ann, clusterId);
        postPhoto(ann, clusterId);
        comment(bob, middle, "Lovely");
        // Bob's comment and favorite give the middle photo exactly one comment and one like; the
        // other two photos have neither.
        call("POST", "photos/" + middle + "/favorite", bob, form());

        ClustersActivity activity = startApp();
        ListView list = tabFragment(openCluster(activity, "Summer"), PhotoFeedLayoutFragment.class).getView().findViewById(R.id.photos_grid);
        waitFor(() -> feedPostIds(list).size() == 3);
        singleTap(feedRow(list, middle).findViewById(R.id.feed_photo));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoSliderActivity.class.getName(), intent.getComponent().getClassName());
        // The feed is newest first, so with three photos the middle one is at index 1.
        assertEquals(1, intent.getIntExtra("photo_index", -1));

        PhotoSliderActivity sliderActivity = launch(PhotoSliderActivity.class, intent);
        PhotoSliderFragment slider = (PhotoSliderFragment) sliderActivity.getSupportFragmentManager().findFragmentByTag("PhotoSliderFragment");
        ViewPager pager = slider.getView().findViewById(R.id.photo_slider);
        assertEquals(1, pager.getCurrentItem());
        // The counts load asynchronously; a non-empty favorite count text marks the shown page as
        // filled.
        waitFor(() -> slider.getShownFragment() != null && slider.getShownFragment().getView() != null
                && ((TextView) slider.getShownFragment().getView().findViewById(R.id.favorite_count)).length() > 0);
        View page = slider.getShownFragment().getView();
        assertEquals(activity.getString(R.string.one_comment), ((TextView) page.findViewById(R.id.comment_count)).getText().toString());
        assertEquals(activity.getString(R.string.one_like), ((TextView) page.findViewById(R.id.favorite_count)).getText().toString());

        // Swipe to the next (older) photo: it has no comments and no likes.
        drag(pager, pager.getWidth() - 10, pager.getHeight() / 2f, 10, pager.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, pager.getCurrentItem());
        View next = slider.getShownFragment().getView();
        // The page counts as loaded once its favorite star has a click listener; with no comments
        // and no likes, both counts must then be hidden.
        waitFor(() -> next.findViewById(R.id.favorite_star).hasOnClickListeners());
        assertEquals(View.GONE, next.findViewById(R.id.comment_count).getVisibility());
        assertEquals(View.GONE, next.findViewById(R.id.favorite_count).getVisibility());
        // Index 2 of the id list in the intent is the first photo posted, so the slider pages
        // follow the feed's newest-first order.
        assertEquals(first, intent.getStringArrayListExtra("cluster_photo_ids").get(2));
    }

    @Test
    public void aTappedVideoPlaysItsFullSizeFile() throws Exception {
        String ann = signInAppUser("Ann", "ann@example.test");
        String clusterId = createCluster(ann, "Summer");
        String video = postVideo(ann, clusterId, null);
        // The expected path is the fullsize entry of videoUrls in the server's copy of the post.
        String url = post(ann, video).get("videoUrls").get("fullsize").getTextValue();

        ClustersActivity activity = startApp();
        ListView list = tabFragment(openCluster(activity, "Summer"), PhotoFeedLayoutFragment.class).getView().findViewById(R.id.photos_grid);
        waitFor(() -> feedPostIds(list).size() == 1);
        singleTap(feedRow(list, video).findViewById(R.id.feed_photo));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("video_path"));

        VideoPlayerActivity player = launch(VideoPlayerActivity.class, intent);
        VideoView videoView = player.findViewById(R.id.video_view);
        assertEquals(url, shadowOf(videoView).getVideoURIString());
        // The URL is fetched over the network, and its body is checked to start with a fixed text.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes()).startsWith("not really an mp4"));
        }
    }

    @Test
    public void anEmptyClusterInvitesTheFirstPostAndShowsNoTabContent() {
        String ann = signInAppUser("Ann", "ann@example.test");
        createCluster(ann, "Empty");

        ClusterDetailFragment detail = openCluster(startApp(), "Empty");
        View empty = detail.getView().findViewById(R.id.empty_cluster_detail_container);
        // An empty cluster shows the invitation container, while the tab container stays GONE and
        // holds no fragment.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.getView().findViewById(R.id.photo_layout_container).getVisibility());
        assertNull(detail.getChildFragmentManager().findFragmentById(R.id.photo_layout_container));
    }

    /**
     * Scans the JSON array for a text element equal to value; elements that are not text have null
     * text, so they never match.
     */
    private static boolean contains(JsonNode array, String value) {
        for (JsonNode n : array) if (value.equals(n.getTextValue())) return true;
        return false;
    }

    /**
     * Collects post ids in display order, row by row, where each adapter item is a list of posts.
     * The loop stops one short of getCount(), so the last item is never read, and null rows are
     * skipped.
     */
    private static List<String> gridPostIds(ListView list) {
        List<String> ids = new ArrayList<>();
        PhotoFluidLayoutFragment.PhotosAdapter adapter = (PhotoFluidLayoutFragment.PhotosAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            List<ClusterPost> row = adapter.getItem(i);
            if (row != null) for (ClusterPost post : row) ids.add(post.getId());
        }
        return ids;
    }

    /**
     * Sends a down and an up at the same point, 50 ms apart in event time, so the view receives a
     * tap.
     */
    private static void tapAt(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
