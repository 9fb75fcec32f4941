package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.fragments.AddMembersFragment;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.Contact;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.views.ChipsAutoCompleteTextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The members and invitations jobs, driven through the app's screens against the replacement server. */
public class MembersJobsTest extends MembersTestSupport {

    /**
     * Job 29: Ann opens a space, its settings, "invite members"; she picks Bob (a recent member, from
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
        pick(field, "dan", MembersTestSupport.DeviceContacts.NAME);
        field.append("cat@example.test");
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
        for (String email : new String[] {MembersTestSupport.DeviceContacts.EMAIL, CAT}) {
            ClusterMember invited = member(detail, null, email);
            assertNotNull(email, invited);
            assertNull(invited.getUserId());
            assertEquals("invited", invited.getStatus());
            assertTrue(lastMessage(email).contains("invited you to \u201cTrip\u201d"));
        }
        assertTrue(lastMessage(BOB).contains("invited you to \u201cTrip\u201d"));
    }

    /**
     * Job 30: Ann made a space with Bob and Cat queued (as the create flow leaves them) and posted a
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
     * Job 31: from the space's settings Ann opens "share with a large group"; the screen fetches the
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

    /**
     * Job 32: Bob opens Ann's link; the app asks whether he wants to join the space it names, and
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
}
