/*
 * Each test seeds the server as one or more users, using signIn and use before each batch of send
 * calls built from the app's own request classes. It then starts ClustersActivity and checks its
 * rows, fragments, dialogs and toasts, often together with a fresh server query made through the
 * same send path. Conditions are polled with waitFor, or with waitForAdvancing where the main
 * looper's clock has to move for delayed posts. The private helpers at the end read visible texts,
 * rows and server state, so that the assertions follow what a user would see and what the server
 * then holds.
 */
package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.api.AddMembersToClusterRequest;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.api.GetClusterDetailRequest;
import com.synetro.android.api.GetClusterListRequest;
import com.synetro.android.api.PostNoteRequest;
import com.synetro.android.application.ApplicationConstants;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.RefreshClustersListEvent;
import com.synetro.android.fragments.ClusterDetailFragment;
import com.synetro.android.fragments.PostNoteFragment;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.Contact;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.responses.ClusterListReponse;
import com.synetro.android.responses.CreateClusterResponse;
import com.synetro.android.views.ChipsAutoCompleteTextView;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Driven from the app's start with a saved token: the clusters list (rows, unverified rows, cache),
 * verifying the e-mail, creating a cluster and opening one, against the replacement server.
 */
public class ClustersJobsTest extends AppStartTestBase {

    /**
     * The expected screen texts below contain these addresses, such as the verify line naming
     * CAROL, so changing one means changing those strings too.
     */
    private static final String ANN = "ann@example.test";
    private static final String BOB = "bob@example.test";
    private static final String CAROL = "carol@example.test";

    // ---- see my clusters ----

    @Test
    public void theListShowsEachClustersNameBannerPlaceholderAndUnreadCounts() {
        // Bob creates Hiking before Ann exists, so Ann only reaches Hiking through Bob's
        // invitation, which makes it an invited row on her list.
        String bob = signIn("Bob", BOB);
        String hiking = createCluster("Hiking");
        String ann = signIn("Ann", ANN);
        String summer = createCluster("Summer");
        // Bob joining Summer is what makes the row read 2 members.
        invite(summer, email(BOB));
        use(bob);
        invite(hiking, email(ANN));
        // Bob's note is the single post Ann has not seen, so Summer shows 1 photos, an activity
        // count of 1 and the description Note.
        assertTrue(send(new PostNoteRequest(summer, "See you there", 1.0), true).success);
        // The list is opened as Ann, so counts and markers are as she sees them.
        use(ann);

        ActivityController<ClustersActivity> app = startApp();
        ListView list = (ListView) app.get().findViewById(R.id.clusters_list);
        // Both rows come from a list request made after start, so the test waits until each one is
        // laid out before reading it.
        waitFor(() -> clusterRow(list, "Summer") != null && clusterRow(list, "Hiking") != null);

        View summerRow = clusterRow(list, "Summer");
        assertEquals("2 members · 1 photos", text(summerRow, R.id.cluster_info));
        assertEquals(View.VISIBLE, summerRow.findViewById(R.id.activity_container).getVisibility());
        assertEquals("1", text(summerRow, R.id.activity_count));
        assertEquals("Note", text(summerRow, R.id.activity_description));
        assertEquals(View.GONE, summerRow.findViewById(R.id.invited_view).getVisibility());
        ImageView banner = (ImageView) summerRow.findViewById(R.id.cluster_banner);
        // Summer has no banner image: the row shows no drawable, only the blue background colour.
        assertNull(banner.getDrawable());
        assertEquals(app.get().getResources().getColor(R.color.cluster_blue), ((ColorDrawable) banner.getBackground()).getColor());

        View hikingRow = clusterRow(list, "Hiking");
        // Hiking has no posts, so it shows only the invited marker and no activity counter.
        assertEquals(View.VISIBLE, hikingRow.findViewById(R.id.invited_view).getVisibility());
        assertEquals(View.GONE, hikingRow.findViewById(R.id.activity_container).getVisibility());
    }

    @Test
    public void theListRefreshesOnRefreshClustersListEventAndStartsFromItsCacheWithoutTheServer() {
        String ann = signIn("Ann", ANN);
        createCluster("Summer");
        String bob = signIn("Bob", BOB);
        String ski = createCluster("Ski");
        use(ann);

        ActivityController<ClustersActivity> app = startApp();
        ListView list = (ListView) app.get().findViewById(R.id.clusters_list);
        waitFor(() -> clusterRow(list, "Summer") != null);
        // Ski belongs to Bob alone at this point, so Ann's list must not show it yet.
        assertNull(clusterRow(list, "Ski"));

        use(bob);
        invite(ski, email(ANN));
        use(ann);
        // After Bob's invite, posting this event on the default bus must make the open list fetch
        // again and pick up Ski.
        EventBus.getDefault().post(new RefreshClustersListEvent());
        waitFor(() -> clusterRow(list, "Ski") != null);

        // With the first activity closed and the server stopped, the next start can only fill its
        // list from saved data, so both rows prove that the refreshed list was cached.
        close(app);
        server.stop();
        ListView cached = (ListView) startApp().get().findViewById(R.id.clusters_list);
        // A plain idle is enough here because nothing waits on the network.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(clusterRow(cached, "Summer"));
        assertNotNull(clusterRow(cached, "Ski"));
    }

    @Test
    public void clustersWaitingOnAnUnverifiedEmailShowInTheirOwnRow() {
        // Both clusters invite Carol's address before she signs up, and her address stays
        // unverified, so they are folded into one unverified row instead of two cluster rows.
        signIn("Bob", BOB);
        invite(createCluster("Reunion"), email(CAROL));
        invite(createCluster("Ski"), email(CAROL));
        use(signIn("Carol", CAROL));

        ClustersActivity app = startApp().get();
        ListView list = (ListView) app.findViewById(R.id.clusters_list);
        waitFor(() -> unverifiedRow(list) != null);

        View unverified = unverifiedRow(list);
        // The count covers both invitations, while the description names only Reunion.
        assertEquals("2 spaces are waiting for you", text(unverified, R.id.unverified_cluster_count_field));
        assertEquals("Verify carol@example.test to see Reunion.", text(unverified, R.id.verify_email_description));
        // Reunion gets no ordinary row, yet the list stays visible and the empty state stays
        // hidden, because the unverified row counts as content.
        assertNull(clusterRow(list, "Reunion"));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.empty_clusters_container).getVisibility());
    }

    // ---- verify my e-mail ----

    @Test
    public void theUnverifiedRowResendsTheVerificationMailOnlyWhenConfirmed() {
        signIn("Bob", BOB);
        invite(createCluster("Reunion"), email(CAROL));
        use(signIn("Carol", CAROL));
        // A baseline count, so that the check below proves exactly one new message, whatever mail
        // signing up already produced.
        int mailsBefore = server.getMessages(CAROL).size();

        ClustersActivity app = startApp().get();
        ListView list = (ListView) app.findViewById(R.id.clusters_list);
        waitFor(() -> unverifiedRow(list) != null);

        unverifiedRow(list).performClick();
        // The first tap is cancelled with the negative button, so that any mail counted later can
        // only come from the second, confirmed tap.
        verifyDialog(app).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        unverifiedRow(list).performClick();
        verifyDialog(app).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The resend finishes asynchronously, so the toast is polled for instead of read at once.
        waitFor(() -> "Verification email sent!".equals(ShadowToast.getTextOfLatestToast()));

        List<String> mails = server.getMessages(CAROL);
        assertEquals(mailsBefore + 1, mails.size());
        // The newest message must be the verification mail, not some other message to Carol.
        assertTrue(mails.get(mails.size() - 1).startsWith("Please confirm your e-mail address"));
    }

    // ---- create a cluster ----

    @Test
    public void createAClusterWithAMemberThenItsDetailAndFirstNoteScreenOpen() {
        use(signIn("Ann", ANN));
        ClustersActivity app = startApp().get();
        FragmentManager fm = app.getSupportFragmentManager();
        // Ann has no clusters, so the empty state shows, and its create button starts the flow.
        waitFor(() -> app.findViewById(R.id.empty_clusters_container).getVisibility() == View.VISIBLE);

        app.findViewById(R.id.create_new_space).performClick();
        View name = nameScreen(fm);
        ((EditText) name.findViewById(R.id.cluster_name_field)).setText("Road Trip");
        name.findViewById(R.id.next_button).performClick();

        View members = membersScreen(fm);
        ChipsAutoCompleteTextView search = (ChipsAutoCompleteTextView) members.findViewById(R.id.contact_search_field);
        // The search field gets its adapter from a delayed post, so the clock must advance while
        // the test waits.
        waitForAdvancing(() -> search.getAdapter() != null);
        search.setText("dave@example.test");
        // With the address typed and a space appended, the invite button must be visible before it
        // is pressed.
        search.append(" ");
        View invite = members.findViewById(R.id.invite_button);
        assertEquals(View.VISIBLE, invite.getVisibility());
        invite.performClick();
        // Running pending transactions at once lets the test see the finished screen before it is
        // replaced.
        fm.executePendingTransactions();
        assertNotNull(fm.findFragmentByTag("CreateClusterFinishedFragment"));

        waitFor(() -> fm.findFragmentByTag("PostNoteFragment") != null);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the note screen is up, the finished screen and the name screen are both gone from
        // the manager.
        assertNull(fm.findFragmentByTag("CreateClusterFinishedFragment"));
        assertNull(fm.findFragmentByTag("CreateClusterNameFragment"));
        Cluster created = serverCluster("Road Trip");
        assertNotNull(created);
        ClusterDetailFragment detail = (ClusterDetailFragment) fm.findFragmentByTag("ClusterDetailFragment");
        // The detail screen must open on the id the server gave the new cluster, which is found by
        // its name.
        assertEquals(created.getId(), detail.getArguments().getString(ClusterDetailFragment.CLUSTER_ID));
        assertTrue(fm.findFragmentByTag("PostNoteFragment") instanceof PostNoteFragment);

        ClusterDetailResponse onServer = (ClusterDetailResponse) send(new GetClusterDetailRequest(created.getId()), false)
                .response.getDeserializedResult();
        // Ann and Dave are listed; Dave comes second and is pending, because his address has no
        // account.
        assertEquals(2, onServer.getMembers().size());
        ClusterMember dave = onServer.getMembers().get(1);
        assertEquals("dave@example.test", dave.getEmail());
        assertTrue(dave.isPending());

        // The list was refreshed behind the detail screen: back on it, the new cluster is there.
        app.onBackPressed();
        // Two presses are needed because two screens sit on top of the list.
        app.onBackPressed();
        ListView list = (ListView) app.findViewById(R.id.clusters_list);
        // The list view is checked for null because it may not be attached yet right after the
        // back presses.
        waitFor(() -> list != null && clusterRow(list, "Road Trip") != null);
    }

    @Test
    public void anEmptyNameIsRefusedAndSkippingMembersCreatesTheClusterAlone() {
        use(signIn("Ann", ANN));
        ClustersActivity app = startApp().get();
        FragmentManager fm = app.getSupportFragmentManager();
        waitFor(() -> app.findViewById(R.id.empty_clusters_container).getVisibility() == View.VISIBLE);

        app.findViewById(R.id.create_new_space).performClick();
        View name = nameScreen(fm);
        EditText field = (EditText) name.findViewById(R.id.cluster_name_field);
        View next = name.findViewById(R.id.next_button);
        // The next button follows whether the field is empty, and this is checked in both
        // directions, including clearing the field again.
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, next.getVisibility());
        field.setText("Book Club");
        assertEquals(View.VISIBLE, next.getVisibility());
        field.setText("");
        assertEquals(View.GONE, next.getVisibility());
        field.setText("Book Club");
        next.performClick();

        membersScreen(fm);
        // Skipping the members screen must still create the cluster and move on to the note
        // screen.
        shadowOf(app).clickMenuItem(R.id.action_skip);
        waitFor(() -> fm.findFragmentByTag("PostNoteFragment") != null);

        Cluster created = serverCluster("Book Club");
        assertNotNull(created);
        // One member and one cluster on the server show that skipping created exactly one cluster,
        // holding only Ann.
        assertEquals(1, created.getMembersCount());
        assertEquals(1, listOnServer().size());
    }

    // ---- open a cluster ----

    @Test
    public void openingAClusterShowsItsDetailAndTabsAndRecordsTheVisitAfterTheDelay() {
        String ann = signIn("Ann", ANN);
        signIn("Bob", BOB);
        String hiking = createCluster("Hiking");
        invite(hiking, email(ANN));
        use(ann);

        ClustersActivity app = startApp().get();
        FragmentManager fm = app.getSupportFragmentManager();
        ListView list = (ListView) app.findViewById(R.id.clusters_list);
        waitFor(() -> clusterRow(list, "Hiking") != null);
        clusterRow(list, "Hiking").performClick();
        // 500 ms of looper time covers the row's slide before the detail fragment is attached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ClusterDetailFragment detail = (ClusterDetailFragment) fm.findFragmentByTag("ClusterDetailFragment");
        assertNotNull(detail);
        View screen = detail.getView();
        // Hiking has no posts, so the empty detail container is what appears.
        waitFor(() -> screen.findViewById(R.id.empty_cluster_detail_container).getVisibility() == View.VISIBLE);
        assertEquals("2 members · 0 photos", text(screen, R.id.cluster_info));
        // The shared-with rows list only the other members, so Ann herself is left out.
        assertEquals(Collections.singletonList("Bob"), sharedWith(screen));
        int[] icons = {R.id.first_tab_icon, R.id.second_tab_icon, R.id.third_tab_icon, R.id.fourth_tab_icon};
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = (ImageView) screen.findViewById(icons[i]);
            // The icon at tab i must be the one mapped to the fragment at index i of
            // TabFragmentSet.
            int expected = ApplicationConstants.TabIcons.get(ApplicationConstants.TabFragmentSet[i]);
            assertEquals(expected, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fourth_tab).getVisibility());

        // The visit is recorded only after a delay: nothing is stored right after opening, and it
        // appears once 5 s of looper time have passed.
        assertNull(serverCluster("Hiking").getLastVisitTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> serverCluster("Hiking").getLastVisitTime() != null);

        // Back on the list, the cluster is no longer marked new.
        app.onBackPressed();
        ListView shown = (ListView) app.findViewById(R.id.clusters_list);
        // The recorded visit is what clears the invited marker on the list row.
        waitFor(() -> clusterRow(shown, "Hiking") != null
                && clusterRow(shown, "Hiking").findViewById(R.id.invited_view).getVisibility() == View.GONE);
    }

    @Test
    public void aClusterTheUserIsNotAMemberOfOpensOnTheAccessScreen() {
        String ann = signIn("Ann", ANN);
        signIn("Bob", BOB);
        String secret = createCluster("Private");
        use(ann);

        // A view link whose path ends in the cluster id opens that cluster straight away, even
        // though Ann is not a member of it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.app.example/c/" + secret));
        ClustersActivity app = open(link).get();
        ClusterDetailFragment detail = (ClusterDetailFragment) app.getSupportFragmentManager().findFragmentByTag("ClusterDetailFragment");
        assertNotNull(detail);
        waitFor(() -> detail.getChildFragmentManager().findFragmentByTag("ClusterAccessFragment") != null);
        // Idling lets the access fragment's view be laid out before isShown is checked.
        shadowOf(Looper.getMainLooper()).idle();
        View access = detail.getChildFragmentManager().findFragmentByTag("ClusterAccessFragment").getView();
        assertTrue(access.isShown());
        // Ann has not asked to join yet, so only the not-requested layout is visible.
        assertEquals(View.VISIBLE, access.findViewById(R.id.has_not_requested_layout).getVisibility());
        assertEquals(View.GONE, access.findViewById(R.id.has_requested_layout).getVisibility());
    }

    // ---- helpers ----

    private static String createCluster(String name) {
        Result result = send(new CreateClusterRequest(name), true);
        assertTrue(result.success);
        // Returns the new cluster's id from the server's reply to the create request.
        return ((CreateClusterResponse) result.response.getDeserializedResult()).getCluster().getId();
    }

    private static Contact email(String address) {
        // A contact carrying only an e-mail address, as for someone who is not in the address
        // book.
        Contact contact = new Contact();
        contact.setEmailAddress(address);
        return contact;
    }

    /** Adds the contact to the cluster at once (not queued), as the members screen does for an existing cluster. */
    private static void invite(String clusterId, Contact contact) {
        ArrayList<Contact> contacts = new ArrayList<>();
        contacts.add(contact);
        assertTrue(send(new AddMembersToClusterRequest(clusterId, contacts, null, false), true).success);
    }

    /** The shown list row of the cluster with this name, or null. */
    private static View unverifiedRow(ListView list) {
        // Returns the first visible attached child that holds the unverified count field; a row
        // scrolled out of view is not among the children, so the result is then null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.findViewById(R.id.unverified_cluster_count_field) != null && child.isShown()) {
                return child;
            }
        }
        return null;
    }

    /** The names on the detail screen's "shared with" rows. */
    private static List<String> sharedWith(View screen) {
        List<String> names = new ArrayList<>();
        android.view.ViewGroup rows = (android.view.ViewGroup) screen.findViewById(R.id.share_with_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (int id : new int[] {R.id.left_name, R.id.right_name}) {
                TextView name = (TextView) rows.getChildAt(i).findViewById(id);
                // A name counts only when its slot is visible, so a row holding a single member
                // adds one entry, not two.
                if (name.getVisibility() == View.VISIBLE) {
                    names.add(name.getText().toString());
                }
            }
        }
        return names;
    }

    private static String text(View parent, int id) {
        // The cast passes on null, so a missing id fails the test with a NullPointerException when
        // getText is called.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static AlertDialog verifyDialog(ClustersActivity app) {
        // Idle first so that the dialog fragment's show transaction has run before it is looked up
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) app.getSupportFragmentManager().findFragmentByTag("VerifyEmailDialog");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        return (AlertDialog) dialog.getDialog();
    }

    /** The name screen, its explanation overlay dismissed. */
    private static View nameScreen(FragmentManager fm) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = fm.findFragmentByTag("CreateClusterNameFragment");
        assertNotNull(fragment);
        View view = fragment.getView();
        // The naming fields stay hidden until the overlay is dismissed; both states are checked so
        // that a change in the overlay is noticed.
        assertEquals(View.GONE, view.findViewById(R.id.naming_container).getVisibility());
        view.findViewById(R.id.dismiss_overlay).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.naming_container).getVisibility());
        return view;
    }

    /** The members screen of the create flow, its explanation overlay dismissed. */
    private static View membersScreen(FragmentManager fm) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = fm.findFragmentByTag("AddMembersFragment");
        assertNotNull(fragment);
        View view = fragment.getView();
        view.findViewById(R.id.dismiss_overlay).performClick();
        return view;
    }

    /** Like waitFor, but lets the main looper's clock run, for delayed posts. */
    private static void waitForAdvancing(java.util.function.BooleanSupplier condition) {
        waitFor(() -> {
            // Each polling round moves the clock on by 50 ms before the condition is tested.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private static List<Cluster> listOnServer() {
        Result list = send(new GetClusterListRequest(), false);
        assertTrue(list.success);
        // The clusters the current user belongs to, as the server returns them, with no cache in
        // between.
        return ((ClusterListReponse) list.response.getDeserializedResult()).getClusters();
    }

    private static Cluster serverCluster(String name) {
        for (Cluster cluster : listOnServer()) {
            // Returns the first cluster with this name, or null; the names used in these tests are
            // unique within each test.
            if (name.equals(cluster.getName())) {
                return cluster;
            }
        }
        return null;
    }
}
