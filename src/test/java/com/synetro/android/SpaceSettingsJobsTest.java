/*
 * End-to-end tests of a cluster's settings screen, run against the server that the inherited
 * helpers reach. Each test first builds state directly with API requests: a cluster, an invitation
 * code, permission settings or posts. It then starts the app, opens the cluster and opens the
 * settings fragment from the action_settings menu item. It acts on views and checks the result
 * both on screen and by reading the cluster back from the server. Signing in switches which user
 * both the app and the direct requests act as, and useToken switches back to an earlier user's
 * token. Server calls finish asynchronously, so checks poll with waitFor or follow an idle.
 */
package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.api.AcceptInvitationCodeRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.api.EditClusterPermissionSettingsRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.GetInvitationCodeRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.api.PostNoteRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.fragments.ActivityFeedFragment;
import com.synetro.android.fragments.ClusterDetailFragment;
import com.synetro.android.fragments.PhotoFeedLayoutFragment;
import com.synetro.android.fragments.SpaceSettingsFragment;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.responses.CreateClusterResponse;
import com.synetro.android.responses.InvitationCodeResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

/** A cluster's settings (name, who may post and edit, alerts), backing up its media, leaving it. */
public class SpaceSettingsJobsTest extends SettingsJobsSupport {

    /**
     * Fragment tag used both to fetch the settings screen and to check whether it closed or
     * stayed.
     */
    private static final String SETTINGS = "SpaceSettingsFragment";

    @Test
    public void adminRenamesTurnsOffPostingAndMutesTheCluster() {
        signInWithUser("Ann", "ann@example.test");
        String clusterId = createCluster("Summer");
        ClustersActivity activity = startApp();
        openCluster(activity, "Summer");
        SpaceSettingsFragment settings = openSpaceSettings(activity);
        View page = settings.getView();
        // Ann created the cluster, so she is its admin and the permission switches are shown to
        // her; the member test expects GONE here.
        assertEquals(View.VISIBLE, page.findViewById(R.id.edit_permissions_container).getVisibility());

        Switch postContent = page.findViewById(R.id.post_content_switch);
        assertTrue(postContent.isChecked());
        postContent.performClick();
        // Turning the switch off removes "post" from the permission settings held by the server.
        // The update is asynchronous, so the test polls the server rather than reading it once.
        waitFor(() -> !clusterDetail(clusterId).getPermissionSettings().contains("post"));

        Switch alerts = page.findViewById(R.id.alerts_switch);
        assertTrue(alerts.isChecked());
        alerts.performClick();
        // Waiting for the toast first ensures the mute request has completed before the muted flag
        // is read from the server.
        waitFor(() -> "This space has been muted.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(clusterDetail(clusterId).getCluster().isMuted());

        EditText name = page.findViewById(R.id.cluster_name);
        name.setText("Summer 2024");
        // Done saves the edited name and, on success, removes the settings fragment, which the
        // next assertion checks.
        clickDone(activity);
        waitFor(() -> "Summer 2024".equals(clusterDetail(clusterId).getCluster().getName()));
        assertNull("the settings screen closes", activity.getSupportFragmentManager().findFragmentByTag(SETTINGS));

        // Back on the list, the new name is shown.
        activity.onBackPressed();
        // shownClusterNames can return null before the list is populated, so the null check must
        // come before contains.
        waitFor(() -> shownClusterNames(activity) != null && shownClusterNames(activity).contains("Summer 2024"));
    }

    @Test
    public void anEmptyNameIsRefusedAndTheServerKeepsTheOldOne() {
        signInWithUser("Ann", "ann@example.test");
        String clusterId = createCluster("Summer");
        ClustersActivity activity = startApp();
        openCluster(activity, "Summer");
        SpaceSettingsFragment settings = openSpaceSettings(activity);

        ((EditText) settings.getView().findViewById(R.id.cluster_name)).setText("");
        clickDone(activity);
        // Gives any request that Done might have sent time to finish, so the server check below is
        // meaningful.
        idle(200);

        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        assertNotNull("the settings screen stays", activity.getSupportFragmentManager().findFragmentByTag(SETTINGS));
        // The server still holds the old name, so the empty name was never sent.
        assertEquals("Summer", clusterDetail(clusterId).getCluster().getName());
    }

    @Test
    public void aMemberSeesOnlyTheSettingsTheServerAllows() {
        signInWithUser("Ann", "ann@example.test");
        String clusterId = createCluster("Summer");
        String code = invitationCode(clusterId);
        // The admin lets members post and edit the space, but not manage its members.
        assertTrue(send(new EditClusterPermissionSettingsRequest(clusterId, new ArrayList<>(List.of("post", "edit_metadata"))), true).success);

        // From here on, both the app and the direct requests act as Bob, who is not the admin.
        signInWithUser("Bob", "bob@example.test");
        assertTrue(send(new AcceptInvitationCodeRequest(code), true).success);
        ClustersActivity activity = startApp();
        openCluster(activity, "Summer");
        View page = openSpaceSettings(activity).getView();

        // Only admins may change who may do what, and only they may back up the media.
        assertEquals(View.GONE, page.findViewById(R.id.edit_permissions_title).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.edit_permissions_container).getVisibility());
        assertFalse(page.findViewById(R.id.backup_media).isEnabled());
        // Managing members is off for members here.
        assertFalse(page.findViewById(R.id.invite_members).isEnabled());
        assertFalse(page.findViewById(R.id.share_large_group).isEnabled());
        // Editing the space is on.
        assertTrue(page.findViewById(R.id.cluster_name).isEnabled());
        assertTrue(page.findViewById(R.id.change_cover_photo).isEnabled());
    }

    @Test
    public void theActivityFeedBellMutesAndUnmutesTheCluster() throws Exception {
        signInWithUser("Ann", "ann@example.test");
        String clusterId = createCluster("Summer");
        postPhoto(clusterId);
        ClustersActivity activity = startApp();
        openCluster(activity, "Summer");
        // The feed tab comes first; once it shows the photo, switch to the activity tab.
        waitFor(() -> {
            android.support.v4.app.Fragment feed = findFragment(activity, PhotoFeedLayoutFragment.class);
            ListView photos = feed == null ? null : feed.getView().findViewById(R.id.photos_grid);
            // The spinner must be hidden as well, so the feed has finished loading before the tab
            // is switched.
            return photos != null && photos.getAdapter() != null && photos.getAdapter().getCount() > 1
                    && feed.getView().findViewById(R.id.loading_spinner).getVisibility() != View.VISIBLE;
        });
        ClusterDetailFragment detail = fragment(activity, "ClusterDetailFragment");
        // The fourth tab is the one that shows the activity feed, as the next assertion checks.
        detail.getView().findViewById(R.id.fourth_tab).performClick();
        idle(300);
        ActivityFeedFragment feed = (ActivityFeedFragment) findFragment(activity, ActivityFeedFragment.class);
        assertNotNull("the activity tab shows the activity feed", feed);

        // The bell is a menu item of the activity. The first click mutes the cluster and the
        // second unmutes it, and each toast is awaited before the server flag is read.
        shadowOf(activity).clickMenuItem(R.id.action_notifications);
        waitFor(() -> "This space has been muted.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(clusterDetail(clusterId).getCluster().isMuted());

        shadowOf(activity).clickMenuItem(R.id.action_notifications);
        waitFor(() -> "You will now receive alerts for this space!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(clusterDetail(clusterId).getCluster().isMuted());
    }

    @Test
    public void backingUpTheMediaMailsTheAdminAnArchiveOfThePhotos() throws Exception {
        signInWithUser("Ann", "ann@example.test");
        String clusterId = createCluster("Summer");
        postPhoto(clusterId);
        ClustersActivity activity = startApp();
        openCluster(activity, "Summer");
        SpaceSettingsFragment settings = openSpaceSettings(activity);

        settings.getView().findViewById(R.id.backup_media).performClick();
        // Confirms the backup, which starts the request; the acknowledgement dialog appears
        // afterwards.
        clickPositive(activity.getSupportFragmentManager(), "ConfirmationDialog");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("AcknowledgementDialog") != null);
        // The server collects mail per address; the test waits for a message to Ann that mentions
        // the archive.
        waitFor(() -> server.getMessages("ann@example.test").stream().anyMatch(m -> m.contains("archive")));

        String message = server.getMessages("ann@example.test").stream().filter(m -> m.contains("archive")).findFirst().get();
        // Takes the first http URL ending in .zip. If none is found, the whole message becomes the
        // failure text.
        Matcher link = Pattern.compile("http://\\S+\\.zip").matcher(message);
        assertTrue(message, link.find());
        int entries = 0;
        // Downloads the archive and counts its entries. One photo was posted, so exactly one entry
        // is expected.
        try (InputStream in = new URL(link.group()).openStream(); ZipInputStream zip = new ZipInputStream(in)) {
            while (zip.getNextEntry() != null) {
                entries++;
            }
        }
        assertEquals("the archive holds the space's photo", 1, entries);
        // The space stays where it was.
        assertEquals("Summer", clusterDetail(clusterId).getCluster().getName());
    }

    @Test
    public void leavingAndDeletingMyPhotosTakesMeAndMyPostsOutOfTheCluster() {
        // Ann's token is kept because only she remains a member after Bob leaves; reading the
        // cluster later needs her token.
        String annToken = signInWithUser("Ann", "ann@example.test");
        String clusterId = createCluster("Summer");
        String code = invitationCode(clusterId);
        signInWithUser("Bob", "bob@example.test");
        send(new AcceptInvitationCodeRequest(code), true);
        assertTrue(send(new PostNoteRequest(clusterId, "Bob was here", 1.0), true).success);
        // Bob also owns Winter, so once he leaves Summer his list must show exactly Winter.
        send(new CreateClusterRequest("Winter"), true);

        ClustersActivity activity = startApp();
        openCluster(activity, "Summer");
        SpaceSettingsFragment settings = openSpaceSettings(activity);
        settings.getView().findViewById(R.id.leave_cluster).performClick();
        clickPositive(activity.getSupportFragmentManager(), "ConfirmationDialog"); // Leave
        // The second ConfirmationDialog asks what to do with his posts; its negative button
        // deletes them.
        clickDialogButton(activity.getSupportFragmentManager(), "ConfirmationDialog", DialogInterface.BUTTON_NEGATIVE); // Delete my photos

        // Compares the whole list, so Summer must be gone and Winter still present.
        waitFor(() -> List.of("Winter").equals(shownClusterNames(activity)));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ClusterDetailFragment"));
        useToken(annToken);
        // Only Ann is left as a member.
        waitFor(() -> clusterDetail(clusterId).getMembers().size() == 1);
        // Bob's note was deleted along with his membership.
        assertTrue(postsOf(clusterId).isEmpty());
    }

    @Test
    public void leavingAndKeepingMyPhotosLeavesMyPostsInTheCluster() {
        String annToken = signInWithUser("Ann", "ann@example.test");
        String clusterId = createCluster("Summer");
        String code = invitationCode(clusterId);
        signInWithUser("Bob", "bob@example.test");
        send(new AcceptInvitationCodeRequest(code), true);
        send(new PostNoteRequest(clusterId, "Bob was here", 1.0), true);

        ClustersActivity activity = startApp();
        openCluster(activity, "Summer");
        openSpaceSettings(activity).getView().findViewById(R.id.leave_cluster).performClick();
        clickPositive(activity.getSupportFragmentManager(), "ConfirmationDialog"); // Leave
        // This time the second dialog's positive button keeps Bob's posts.
        clickPositive(activity.getSupportFragmentManager(), "ConfirmationDialog"); // Keep my photos

        // Bob belonged only to Summer, so his list becomes empty. List equality holds across List
        // implementations.
        waitFor(() -> List.of().equals(shownClusterNames(activity)));
        useToken(annToken);
        waitFor(() -> clusterDetail(clusterId).getMembers().size() == 1);
        // Bob's single note is still in the cluster after he left.
        assertEquals(1, postsOf(clusterId).size());
    }

    // ---- helpers ----

    private static SpaceSettingsFragment openSpaceSettings(ClustersActivity activity) {
        // The settings fragment opens from the activity's menu; the idle lets the fragment
        // transaction run before the lookup.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle(300);
        return fragment(activity, SETTINGS);
    }

    private static String createCluster(String name) {
        // Fails the test at once if creation fails; on success it returns the new cluster's id
        // from the deserialized response.
        Result result = send(new CreateClusterRequest(name), true);
        assertTrue(result.success);
        return ((CreateClusterResponse) result.response.getDeserializedResult()).getCluster().getId();
    }

    private static String invitationCode(String clusterId) {
        // The code is looked up by the invitation code id, which is read from the cluster's
        // details.
        Cluster cluster = clusterDetail(clusterId).getCluster();
        Result result = send(new GetInvitationCodeRequest(cluster.getInvitationCodeId()), false);
        assertTrue(result.success);
        return ((InvitationCodeResponse) result.response.getDeserializedResult()).getInvitationCode().getCode();
    }

    private static List<ClusterPost> postsOf(String clusterId) {
        // Reads up to 50 posts of the cluster's feed as the current token's user.
        Result result = send(new GetClusterPostsRequest(clusterId, null, null, 50, GetClusterPostsRequest.REQUEST_TYPE.FEED_REQUEST), false);
        assertTrue(result.success);
        return ((ClusterPostsResponse) result.response.getDeserializedResult()).getPosts();
    }

    private static void useToken(String token) {
        // Sets the token in the saved preferences and in both request classes, so the app and
        // direct requests all act as that user.
        ClusterApplication.getInstance().getApplicationPreferences().edit().putString("oauth_access_token", token).commit();
        ApiRequest.setOauthToken(token);
        NewApiRequest.getInstance().setAuthToken(token);
    }

    private static android.support.v4.app.Fragment findFragment(ClustersActivity activity, Class<?> type) {
        // Breadth-first search over the activity's fragments and their child fragments. It returns
        // the first one of the given type, or null when none matches.
        List<android.support.v4.app.Fragment> queue = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        while (!queue.isEmpty()) {
            // Removing from the front makes the list a FIFO queue, so fragments are visited level
            // by level.
            android.support.v4.app.Fragment f = queue.remove(0);
            if (type.isInstance(f)) {
                return f;
            }
            queue.addAll(f.getChildFragmentManager().getFragments());
        }
        return null;
    }
}
