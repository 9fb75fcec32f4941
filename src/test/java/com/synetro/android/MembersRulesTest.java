/*
 * Checks the server's membership rules and how the app reacts to them, mostly by sending API
 * requests straight from the test and reading the space's detail back, with some steps driven
 * through the members screen and the join screens. The helpers come from MembersTestSupport, where
 * signIn and useAccount pick the account that the following send, detail and startApp calls act
 * as. The order of those calls therefore decides who makes each request. A refusal is read as the
 * response code, and a permitted action as the success flag.
 */
package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.api.AcceptInvitationCodeRequest;
import com.synetro.android.api.DemoteAdminRequest;
import com.synetro.android.api.GetClusterInvitationCodeRequest;
import com.synetro.android.api.PromoteAdminRequest;
import com.synetro.android.api.RemoveMemberRequest;
import com.synetro.android.api.RequestClusterAccessRequest;
import com.synetro.android.fragments.EnterInvitationCodeFragment;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.responses.ClusterDetailResponse;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the members jobs rest on: who may remove or promote whom, used and unknown codes, members who already belong. */
public class MembersRulesTest extends MembersTestSupport {

    /**
     * Ann made the space; Bob and Cat joined. A plain member may neither remove nor promote anyone,
     * and his members screen offers no removal; an admin may, but nobody removes or demotes the
     * creator, nor themselves; a member who invited someone by e-mail may take back that invitation.
     */
    @Test
    public void whoMayRemoveOrPromoteWhom() {
        signIn("Ann", ANN);
        String annId = myUserId();
        String cabin = createCluster("Cabin");
        String code = invitationCode(cabin);
        signIn("Cat", CAT);
        String catId = myUserId();
        // Cat joins before Bob, so both are plain members, and the three refused requests below
        // are sent as Bob, the account signed in last.
        assertTrue(send(new AcceptInvitationCodeRequest(code), true).success);
        signIn("Bob", BOB);
        String bobId = myUserId();
        assertTrue(send(new AcceptInvitationCodeRequest(code), true).success);

        assertEquals(403, send(new RemoveMemberRequest(cabin, catId, null), true).response.getResponseCode());
        assertEquals(403, send(new PromoteAdminRequest(cabin, catId), true).response.getResponseCode());
        // Demoting the creator is refused here to a plain member; further down, the same request
        // is refused to the creator herself and to Bob as an admin.
        assertEquals(403, send(new DemoteAdminRequest(cabin, annId), true).response.getResponseCode());
        // addMembers runs as Bob here, so the invitation to Dan is Bob's own, and it is Bob who
        // withdraws it at the end.
        addMembers(cabin, false, contactWithEmail(DAN));
        // RemoveMemberRequest takes either a user id or an invitation id, with null for the other;
        // an invited e-mail has no user id, so its invitation id is the only handle.
        String danInvitation = member(detail(cabin), null, DAN).getInvitationId();

        ClustersActivity activity = startApp();
        openCluster(activity, "Cabin");
        ListView list = openMembersScreen(activity);
        waitFor(() -> row(list, R.id.member_name, DAN) != null);
        // Reset clears any earlier alert, so the null check below sees only what the long press
        // opened.
        ShadowAlertDialog.reset();
        // The app runs as Bob, still a plain member at this point, so long-pressing Cat's row must
        // open no dialog.
        longPress(list, row(list, R.id.member_name, "Cat Tester"));
        assertNull("no removal offered", ShadowAlertDialog.getLatestAlertDialog());

        useAccount(CAT);
        // Cat is a member but did not send Dan's invitation, so she may not withdraw it.
        assertEquals(403, send(new RemoveMemberRequest(cabin, null, danInvitation), true).response.getResponseCode());
        useAccount(ANN);
        assertEquals(403, send(new RemoveMemberRequest(cabin, annId, null), true).response.getResponseCode());
        assertEquals(403, send(new DemoteAdminRequest(cabin, annId), true).response.getResponseCode());
        // Once Bob is promoted, his removal of Cat succeeds, although the same kind of request was
        // refused to him earlier.
        assertTrue(send(new PromoteAdminRequest(cabin, bobId), true).success);
        useAccount(BOB);
        assertEquals(403, send(new RemoveMemberRequest(cabin, annId, null), true).response.getResponseCode());
        assertEquals(403, send(new DemoteAdminRequest(cabin, annId), true).response.getResponseCode());
        assertTrue(send(new RemoveMemberRequest(cabin, null, danInvitation), true).success);
        assertTrue(send(new RemoveMemberRequest(cabin, catId, null), true).success);

        // End state: the creator and Bob are both admins, Cat is removed and Dan's invitation is
        // gone.
        ClusterDetailResponse detail = detail(cabin);
        assertEquals("admin", member(detail, annId, null).getStatus());
        assertEquals("admin", member(detail, bobId, null).getStatus());
        assertNull(member(detail, catId, null));
        assertNull(member(detail, null, DAN));
    }

    /** Ann turns down Bob's request to join from the members screen (a long press on its row). */
    @Test
    public void turnDownARequestToJoin() {
        signIn("Ann", ANN);
        String cabin = createCluster("Cabin");
        signIn("Bob", BOB);
        String bobId = myUserId();
        // Bob is not a member, so this only records a membership request, which the members screen
        // shows under his name.
        assertTrue(send(new RequestClusterAccessRequest(cabin), true).success);
        useAccount(ANN);

        ClustersActivity activity = startApp();
        openCluster(activity, "Cabin");
        ListView list = openMembersScreen(activity);
        waitFor(() -> row(list, R.id.member_name, "Bob Tester") != null);
        // A long press, then confirming, turns the request down; an admin uses the same gesture to
        // remove a joined member.
        longPress(list, row(list, R.id.member_name, "Bob Tester"));
        confirm();
        waitFor(() -> row(list, R.id.member_name, "Bob Tester") == null);

        assertTrue(detail(cabin).getMembershipRequests().isEmpty());
        // Turning the request down also clears the requested flag in Bob's own view, and the space
        // never enters his list.
        useAccount(BOB);
        assertFalse(detail(cabin).getCluster().isHasRequestedToJoin());
        assertFalse(clusterNames().contains("Cabin"));
    }

    /**
     * An unknown code answers 404: the link's dialog says it can't find it and closes, the join screen
     * says the code is not valid (and refuses a malformed one without asking the server). A personal
     * invitation, once taken, is for that account only.
     */
    @Test
    public void unknownAndUsedCodes() {
        signIn("Ann", ANN);
        String cabin = createCluster("Cabin");
        // An e-mail invitation carries an invitation id that AcceptInvitationCodeRequest also
        // takes as a code.
        addMembers(cabin, false, contactWithEmail(DAN));
        String danInvitation = member(detail(cabin), null, DAN).getInvitationId();
        // Bob is signed in last, so the requests and the app below act as Bob; Cat acts once more,
        // only to be refused Dan's invitation.
        signIn("Cat", CAT);
        signIn("Bob", BOB);
        String bobId = myUserId();
        // Both the lookup and the accept answer 404 for a code the server never issued.
        assertEquals(404, send(new GetClusterInvitationCodeRequest("NOSUCH99"), false).response.getResponseCode());
        assertEquals(404, send(new AcceptInvitationCodeRequest("NOSUCH99"), true).response.getResponseCode());

        // A link whose path ends in the unknown code opens the accept dialog, which shows the
        // toast and then closes.
        ClustersActivity activity = startFrom(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.app.example/i/NOSUCH99"))).get();
        waitFor(() -> activity.getString(R.string.unable_to_find_invitation_code).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> fragment(activity, "AcceptInvitationCodeDialog") == null);

        EventBus.getDefault().post(ClustersActivity.FRAGMENT_NAME.JOIN_SPACE_FRAGMENT);
        idle();
        Fragment join = fragment(activity, EnterInvitationCodeFragment.class.getName());
        EditText field = join.getView().findViewById(R.id.invite_code_field);
        // The first input is malformed and the second is well formed but unknown; both must end at
        // the same invalid-code alert and leave the field editable for another try.
        for (String typed : new String[] {"abc-12", "NOSUCH99"}) {
            ShadowAlertDialog.reset();
            field.setText(typed);
            join.getView().findViewById(R.id.submit_invite).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                    .contains(activity.getString(R.string.invalid_invitation_code)));
            assertTrue(field.isEnabled());
        }
        // Neither attempt joined Bob to any space.
        assertTrue(clusterNames().isEmpty());

        // Bob takes Dan's personal invitation. It is then bound to Bob, so Cat is refused and
        // Bob's member row carries that invitation id.
        assertTrue(send(new AcceptInvitationCodeRequest(danInvitation), true).success);
        useAccount(CAT);
        assertEquals(403, send(new AcceptInvitationCodeRequest(danInvitation), true).response.getResponseCode());
        useAccount(ANN);
        ClusterDetailResponse detail = detail(cabin);
        assertEquals(danInvitation, member(detail, bobId, null).getInvitationId());
        // Two members are Ann and Bob; Dan's invited entry no longer counts separately.
        assertEquals(2, detail.getMembers().size());
    }

    /**
     * Bob already belongs: taking the code again, being added again or asking to join changes
     * nothing (no second row, no new message).
     */
    @Test
    public void aMemberWhoAlreadyBelongs() {
        signIn("Ann", ANN);
        String cabin = createCluster("Cabin");
        String code = invitationCode(cabin);
        signIn("Bob", BOB);
        String bobId = myUserId();
        assertTrue(send(new AcceptInvitationCodeRequest(code), true).success);

        // Taking the code a second time still reports success and changes nothing, while asking
        // for access as a member answers 400.
        assertTrue(send(new AcceptInvitationCodeRequest(code), true).success);
        assertEquals(400, send(new RequestClusterAccessRequest(cabin), true).response.getResponseCode());
        useAccount(ANN);
        // The count is taken before the two re-adds, so an invitation mail from either of them
        // would raise it.
        int messages = server.getMessages(BOB).size();
        // Adding Bob again by user id and by his e-mail must both match the membership he already
        // has.
        addMembers(cabin, false, contactWithUserId(bobId));
        addMembers(cabin, false, contactWithEmail(BOB));

        ClusterDetailResponse detail = detail(cabin);
        // Two members means Ann plus a single Bob row, with no duplicate from the e-mail add.
        assertEquals(2, detail.getMembers().size());
        ClusterMember bob = member(detail, bobId, null);
        assertNotNull(bob);
        assertEquals("joined", bob.getStatus());
        assertTrue(detail.getMembershipRequests().isEmpty());
        assertEquals(messages, server.getMessages(BOB).size());
    }
}
