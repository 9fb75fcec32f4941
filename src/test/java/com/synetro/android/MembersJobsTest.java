package com.synetro.android;

import com.synetro.android.api.GetClusterUserStatsRequest;
import com.synetro.android.models.UserStats;
import com.synetro.android.responses.ClusterUserStatsResponse;
import com.synetro.android.utils.RelativeTimeCalculator;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.api.AcceptInvitationCodeRequest;
import com.synetro.android.api.FavoritePhotoRequest;
import com.synetro.android.api.MarkPhotoViewedRequest;
import com.synetro.android.api.SendCommentRequest;
import com.synetro.android.api.RequestClusterAccessRequest;
import com.synetro.android.fragments.AddMembersFragment;
import com.synetro.android.fragments.EnterInvitationCodeFragment;
import com.synetro.android.fragments.PromoteDemoteMemberFragment;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.Contact;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.views.ChipsAutoCompleteTextView;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The members and invitations jobs, driven through the app's screens against the replacement server. */
public class MembersJobsTest extends MembersTestSupport {

    /**
     * Ann opens a space, its settings, "invite members"; she picks Bob (a recent member, from
     * the contacts request), Dan (from the device's address book) and types Cat's e-mail; the invite
     * button sends them. The Facebook friends source has no session and counts as done.
     */
    @Test
    public void inviteMembersFromSpaceSettings() {
        signIn("Bob", BOB);
        String bobId = myUserId();
        signIn("Ann", ANN);
        addMembers(createCluster("Old times"), false, contactWithUserId(bobId));
        String trip = createCluster("Trip");
        installDeviceContacts();

        ClustersActivity activity = startApp();
        openCluster(activity, "Trip");
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        fragment(activity, "SpaceSettingsFragment").getView().findViewById(R.id.invite_members).performClick();
        idle();
        Fragment addMembers = fragment(activity, AddMembersFragment.class.getSimpleName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ChipsAutoCompleteTextView field = addMembers.getView().findViewById(R.id.contact_search_field);
        waitFor(() -> field.getAdapter() != null);
        Button invite = addMembers.getView().findViewById(R.id.invite_button);

        pick(field, "bob", "Bob Tester");
        pick(field, "dan", DeviceContacts.NAME);
        field.append(CAT);
        field.append(" ");
        idle();
        assertEquals(activity.getString(R.string.add_x_people, 3), invite.getText().toString());
        invite.performClick();
        waitFor(() -> fragment(activity, AddMembersFragment.class.getSimpleName()) == null);
        waitFor(() -> "Added members to the space".equals(ShadowToast.getTextOfLatestToast()));

        ClusterDetailResponse detail = detail(trip);
        ClusterMember bob = member(detail, bobId, null);
        assertNotNull(bob);
        assertFalse(bob.isPending());
        for (String email : new String[] {DAN, CAT}) {
            ClusterMember invited = member(detail, null, email);
            assertNotNull(email, invited);
            assertNull(invited.getUserId());
            assertEquals("invited", invited.getStatus());
            assertTrue(lastMessage(email).contains("invited you to \u201cTrip\u201d"));
        }
        assertTrue(lastMessage(BOB).contains("invited you to \u201cTrip\u201d"));
    }

    /**
     * Ann made a space with Bob and Cat queued (as the create flow leaves them) and posted a
     * photo; opening it shows the "send invitations" dialog, whose send button sends them.
     */
    @Test
    public void sendPendingInvitationsFromTheSpace() {
        signIn("Bob", BOB);
        String bobId = myUserId();
        signIn("Ann", ANN);
        String party = createCluster("Party");
        addMembers(party, true, contactWithUserId(bobId), contactWithEmail(CAT));
        postPhoto(party);
        assertTrue(member(detail(party), bobId, null).isPending());

        ClustersActivity activity = startApp();
        openCluster(activity, "Party");
        waitFor(() -> fragment(fragment(activity, "ClusterDetailFragment").getChildFragmentManager(), "SendInvitationsDialog") != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.x_and_y_more, "Bob", 1), ((TextView) dialog.findViewById(R.id.to_field)).getText().toString());
        dialog.findViewById(R.id.send_invites_button).performClick();
        waitFor(() -> "Invitations Sent!".equals(ShadowToast.getTextOfLatestToast()));

        ClusterDetailResponse detail = detail(party);
        assertFalse(member(detail, bobId, null).isPending());
        assertFalse(member(detail, null, CAT).isPending());
        assertTrue(lastMessage(BOB).contains("invited you to \u201cParty\u201d"));
        assertTrue(lastMessage(CAT).contains("invited you to \u201cParty\u201d"));
    }

    /**
     * Inviting from the "send invitations" dialog: its "to" line opens the add-members screen; Cat,
     * added there, is queued with the others, and the dialog, back again, sends all of them.
     */
    @Test
    public void inviteMoreFromTheSendInvitationsDialog() {
        signIn("Bob", BOB);
        String bobId = myUserId();
        signIn("Ann", ANN);
        String party = createCluster("Party");
        addMembers(party, true, contactWithUserId(bobId));
        postPhoto(party);

        ClustersActivity activity = startApp();
        openCluster(activity, "Party");
        Fragment detail = fragment(activity, "ClusterDetailFragment");
        waitFor(() -> fragment(detail.getChildFragmentManager(), "SendInvitationsDialog") != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.to_field).performClick();
        idle();
        Fragment addMembers = fragment(activity, AddMembersFragment.class.getSimpleName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ChipsAutoCompleteTextView field = addMembers.getView().findViewById(R.id.contact_search_field);
        waitFor(() -> field.getAdapter() != null);
        field.append(CAT);
        field.append(" ");
        addMembers.getView().findViewById(R.id.invite_button).performClick();
        waitFor(() -> member(detail(party), null, CAT) != null);
        assertTrue(member(detail(party), null, CAT).isPending());
        assertEquals("", lastMessage(CAT));

        waitFor(() -> fragment(detail.getChildFragmentManager(), "SendInvitationsDialog") != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.send_invites_button).performClick();
        waitFor(() -> "Invitations Sent!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(member(detail(party), null, CAT).isPending());
        assertTrue(lastMessage(CAT).contains("invited you to \u201cParty\u201d"));
        assertTrue(lastMessage(BOB).contains("invited you to \u201cParty\u201d"));
    }

    /**
     * From the space's settings Ann opens "share with a large group"; the screen fetches the
     * space's code and shows the link on the links host; a tap copies it, the share button sends it.
     */
    @Test
    public void shareTheInvitationLink() {
        signIn("Ann", ANN);
        String cabin = createCluster("Cabin");
        String link = "https://links.app.example/i/" + invitationCode(cabin);

        ClustersActivity activity = startApp();
        openCluster(activity, "Cabin");
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        fragment(activity, "SpaceSettingsFragment").getView().findViewById(R.id.share_large_group).performClick();
        idle();
        Fragment linkScreen = fragment(activity, "InvitationLinkFragment");
        TextView shown = linkScreen.getView().findViewById(R.id.invitation_link);
        waitFor(() -> link.contentEquals(shown.getText()));

        shown.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        linkScreen.getView().findViewById(R.id.share_link_button).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.join_my_x_space, "Cabin") + "\n" + link, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** On a small tablet the join screen, which does not darken the background, unlocks the orientation as it closes. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void theJoinScreenOnASmallTabletUnlocksTheOrientationWhenClosed() {
        signIn("Bob", BOB);
        ClustersActivity activity = startApp();
        EventBus.getDefault().post(ClustersActivity.FRAGMENT_NAME.JOIN_SPACE_FRAGMENT);
        idle();
        assertNotNull(fragment(activity, EnterInvitationCodeFragment.class.getName()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());

        activity.onBackPressed();
        idle();
        assertNull(fragment(activity, EnterInvitationCodeFragment.class.getName()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    /**
     * Bob opens Ann's link; the app asks whether he wants to join the space it names, and
     * "accept" makes him a member: the space appears in his list and Ann sees him joined.
     */
    @Test
    public void acceptAnInvitationLink() {
        signIn("Ann", ANN);
        String cabin = createCluster("Cabin");
        String code = invitationCode(cabin);
        signIn("Bob", BOB);
        String bobId = myUserId();

        ClustersActivity activity = startFrom(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.app.example/i/" + code))).get();
        DialogFragment accept = (DialogFragment) fragment(activity, "AcceptInvitationCodeDialog");
        TextView found = accept.getDialog().findViewById(R.id.cluster_found);
        waitFor(() -> "Do you want to join the Cabin space?".contentEquals(found.getText()));
        accept.getDialog().findViewById(R.id.accept_button).performClick();
        waitFor(() -> "Successfully accepted invitation!".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> hasRow(activity, "Cabin"));

        useAccount(ANN);
        ClusterMember bob = member(detail(cabin), bobId, null);
        assertNotNull(bob);
        assertEquals("joined", bob.getStatus());
    }

    /**
     * Bob opens the "join a space" screen (through the handler ClustersActivity has for
     * JOIN_SPACE_FRAGMENT), types Ann's code and submits it; he joins, the "joined" dialog names the
     * space and "show me" opens it.
     */
    @Test
    public void joinWithATypedCode() {
        signIn("Ann", ANN);
        String code = invitationCode(createCluster("Cabin"));
        signIn("Bob", BOB);

        ClustersActivity activity = startApp();
        EventBus.getDefault().post(ClustersActivity.FRAGMENT_NAME.JOIN_SPACE_FRAGMENT);
        idle();
        Fragment join = fragment(activity, EnterInvitationCodeFragment.class.getName());
        ((EditText) join.getView().findViewById(R.id.invite_code_field)).setText(code);
        join.getView().findViewById(R.id.submit_invite).performClick();
        waitFor(() -> fragment(activity, "JoinedClusterInvitationCodeDialog") != null);
        AlertDialog joined = (AlertDialog) ((DialogFragment) fragment(activity, "JoinedClusterInvitationCodeDialog")).getDialog();
        assertEquals(activity.getString(R.string.joined_cluster_invite_code_message, "Cabin"),
                ((TextView) joined.findViewById(R.id.joined_cluster_message)).getText().toString());
        waitFor(() -> clusterNames().contains("Cabin"));

        joined.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(fragment(activity, EnterInvitationCodeFragment.class.getName()));
        Fragment cabin = fragment(activity, "ClusterDetailFragment");
        // the space's screen, with its name in the bar and Bob among the people it is shared with
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("Cabin") && texts(cabin.getView()).contains("Bob"));
    }

    /**
     * Bob, not a member, opens a link to Ann's space; the space shows its access screen, he
     * asks for access, the screen says so, and the request shows to Ann, the space's admin.
     */
    @Test
    public void requestAccessToASpace() {
        signIn("Ann", ANN);
        String cabin = createCluster("Cabin");
        signIn("Bob", BOB);
        String bobId = myUserId();

        ClustersActivity activity = startFrom(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.app.example/c/" + cabin))).get();
        waitFor(() -> fragment(activity, "ClusterDetailFragment") != null
                && fragment(fragment(activity, "ClusterDetailFragment").getChildFragmentManager(), "ClusterAccessFragment") != null);
        View access = fragment(fragment(activity, "ClusterDetailFragment").getChildFragmentManager(), "ClusterAccessFragment").getView();
        assertEquals(View.VISIBLE, access.findViewById(R.id.has_not_requested_layout).getVisibility());
        access.findViewById(R.id.request_access_button).performClick();
        waitFor(() -> access.findViewById(R.id.has_requested_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, access.findViewById(R.id.has_not_requested_layout).getVisibility());
        assertEquals(activity.getString(R.string.requested_access), ShadowToast.getTextOfLatestToast());
        assertTrue(detail(cabin).getCluster().isHasRequestedToJoin());

        useAccount(ANN);
        ClusterDetailResponse seenByAnn = detail(cabin);
        assertEquals(1, seenByAnn.getMembershipRequests().size());
        assertEquals(bobId, seenByAnn.getMembershipRequests().get(0).getUserId());
        assertNull(member(seenByAnn, bobId, null));
    }

    /**
     * Ann opens the members screen from the space's settings: it lists Bob (joined), Dan
     * (invited by e-mail) and Cat's request to join. She nudges Dan, allows Cat and removes Bob.
     */
    @Test
    public void manageMembersFromTheMembersScreen() {
        signIn("Ann", ANN);
        String cabin = createCluster("Cabin");
        String code = invitationCode(cabin);
        addMembers(cabin, false, contactWithEmail(DAN));
        signIn("Bob", BOB);
        String bobId = myUserId();
        assertTrue(send(new AcceptInvitationCodeRequest(code), true).success);
        signIn("Cat", CAT);
        String catId = myUserId();
        assertTrue(send(new RequestClusterAccessRequest(cabin), true).success);
        useAccount(ANN);

        ClustersActivity activity = startApp();
        openCluster(activity, "Cabin");
        ListView list = openMembersScreen(activity);
        waitFor(() -> row(list, R.id.member_name, "Cat Tester") != null);
        String shown = texts(list);
        for (int header : new int[] {R.string.joined_members, R.string.invited_members, R.string.membership_requests}) {
            assertTrue(shown, shown.contains(activity.getString(header)));
        }

        row(list, R.id.member_name, DAN).findViewById(R.id.nudge_button).performClick();
        confirm();
        waitFor(() -> "Nudged!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lastMessage(DAN).contains("is waiting for you in \u201cCabin\u201d"));

        row(list, R.id.member_name, "Cat Tester").findViewById(R.id.nudge_button).performClick();
        confirm();
        waitFor(() -> "Added members to the space".equals(ShadowToast.getTextOfLatestToast()));

        longPress(list, row(list, R.id.member_name, "Bob Tester"));
        confirm();
        waitFor(() -> row(list, R.id.member_name, "Bob Tester") == null);

        ClusterDetailResponse detail = detail(cabin);
        assertNull(member(detail, bobId, null));
        assertNotNull(member(detail, catId, null));
        assertTrue(detail.getMembershipRequests().isEmpty());
    }

    /**
     * Ann taps Bob's row on the members screen; his profile shows the stats the server
     * counts for him in this space: one photo liked, one comment, one photo viewed, a visit just now.
     */
    @Test
    public void viewAMembersProfileFromTheMembersScreen() {
        signIn("Ann", ANN);
        String cabin = createCluster("Cabin");
        String code = invitationCode(cabin);
        String photo = postPhoto(cabin);
        signIn("Bob", BOB);
        String bobId = myUserId();
        assertTrue(send(new AcceptInvitationCodeRequest(code), true).success);
        assertTrue(send(new FavoritePhotoRequest(photo), true).success);
        assertTrue(send(new SendCommentRequest(photo, "Lovely"), true).success);
        assertTrue(send(new MarkPhotoViewedRequest(photo), true).success);
        useAccount(ANN);

        ClustersActivity activity = startApp();
        openCluster(activity, "Cabin");
        ListView list = openMembersScreen(activity);
        waitFor(() -> row(list, R.id.member_name, "Bob Tester") != null);
        View bobRow = row(list, R.id.member_name, "Bob Tester");
        int position = list.getPositionForView(bobRow);
        list.performItemClick(bobRow, position, list.getItemIdAtPosition(position));
        idle();

        View profile = fragment(activity, "ProfilePhotoFragment").getView();
        assertEquals("Bob Tester", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        TextView comments = profile.findViewById(R.id.comments_stat);
        waitFor(() -> "1".contentEquals(comments.getText()));
        assertEquals("1", ((TextView) profile.findViewById(R.id.photos_liked_stat)).getText().toString());
        assertEquals("1", ((TextView) profile.findViewById(R.id.viewed_photos_stat)).getText().toString());
        // The visit just made, as the app reads it (UserStats keeps it as a float, a minute's precision at today's times)
        UserStats stats = ((ClusterUserStatsResponse) send(new GetClusterUserStatsRequest(cabin, bobId), false)
                .response.getDeserializedResult()).getStats();
        assertTrue(System.currentTimeMillis() / 1000 - stats.getLastVisitTime() < 120);
        assertEquals(RelativeTimeCalculator.calculateRelativeTime(stats.getLastVisitTime()),
                ((TextView) profile.findViewById(R.id.last_visited_stat)).getText().toString());
    }

    /**
     * PromoteDemoteMemberFragment, attached as ClustersActivity attaches its member screens
     * (nothing in the app opens it), shows Bob as a member; Ann makes him an admin, then a member
     * again, then removes him, which closes the screen.
     */
    @Test
    public void promoteDemoteAndRemoveAMember() {
        signIn("Ann", ANN);
        String cabin = createCluster("Cabin");
        String code = invitationCode(cabin);
        signIn("Bob", BOB);
        String bobId = myUserId();
        assertTrue(send(new AcceptInvitationCodeRequest(code), true).success);
        useAccount(ANN);

        ClustersActivity activity = startApp();
        openCluster(activity, "Cabin");
        activity.getSupportFragmentManager().beginTransaction().addToBackStack("PromoteDemoteMemberFragment")
                .replace(R.id.cluster_detail_container, PromoteDemoteMemberFragment.newInstance(cabin, member(detail(cabin), bobId, null)),
                        "PromoteDemoteMemberFragment").commit();
        idle();
        View screen = fragment(activity, "PromoteDemoteMemberFragment").getView();
        assertEquals("Bob Tester", ((TextView) screen.findViewById(R.id.member_name)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.member_check).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.remove_member).getVisibility());

        screen.findViewById(R.id.admin_selection).performClick();
        waitFor(() -> "admin".equals(member(detail(cabin), bobId, null).getStatus()));
        waitFor(() -> screen.findViewById(R.id.admin_check).getVisibility() == View.VISIBLE);
        // The screen offers demotion only once it has the promote answer (its member's permissions then hold demote_admin)
        Fragment shown = fragment(activity, "PromoteDemoteMemberFragment");
        waitFor(() -> shownMemberPermissions(shown).contains(ClusterMember.ClusterMemberPermissions.DEMOTE_ADMIN.getValue()));

        screen.findViewById(R.id.member_selection).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.member_check).getVisibility());
        waitFor(() -> "joined".equals(member(detail(cabin), bobId, null).getStatus()));

        screen.findViewById(R.id.remove_member).performClick();
        confirm();
        waitFor(() -> fragment(activity, "PromoteDemoteMemberFragment") == null);
        assertNull(member(detail(cabin), bobId, null));
    }

    /**
     * Types into the chips field and picks the suggestion with this name from the drop-down. The
     * widget opens its drop-down itself only in a window the window manager reports visible, which
     * Robolectric's window never is; the test opens it once the suggestions are there.
     */
    private static void pick(ChipsAutoCompleteTextView field, String typed, String name) {
        field.requestFocus();
        field.append(typed);
        waitFor(() -> field.getAdapter().getCount() > 0 && name.equals(((Contact) field.getAdapter().getItem(0)).getName()));
        field.showDropDown();
        idle();
        field.setListSelection(0);
        field.performCompletion();
        idle();
    }

    /** The permissions of the member that the promote/demote screen shows, as the screen keeps them. */
    private static java.util.List<String> shownMemberPermissions(Fragment screen) {
        try {
            java.lang.reflect.Field member = screen.getClass().getDeclaredField("clusterMember");
            member.setAccessible(true);
            return ((ClusterMember) member.get(screen)).getPermissions();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
