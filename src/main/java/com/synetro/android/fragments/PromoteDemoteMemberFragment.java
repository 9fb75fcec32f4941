/*
 * Shows one cluster member's role and lets the user make them an admin, make them a plain member,
 * or remove them, each through an API request. newInstance stores the cluster id and member;
 * onActivityCreated reads them back, then finds views, attaches click handlers and fills in
 * details, in that order. The member's permissions list decides which checkmark and whether the
 * remove row show, and which request a tap may send. That list is edited in place after a
 * successful promote or demote. The removal answer arrives as a bus event.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.DemoteAdminRequest;
import com.synetro.android.api.PromoteAdminRequest;
import com.synetro.android.api.RemoveMemberRequest;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.responses.ApiResponse;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

/**
 * Allows cluster admins to promote, demote and remove other members
 */
public class PromoteDemoteMemberFragment extends TabletFragment {

    private static final String CLUSTER_ID = "cluster_id";
    private static final String CLUSTER_MEMBER = "cluster_member";
    // request code identifying the remove-member confirmation dialog
    private static final int REMOVE_MEMBER_REQUEST_CODE = 40;

    private String clusterId;
    private ClusterMember clusterMember;

    private View adminSelection;
    private View memberSelection;
    private View memberCheckMark;
    private View adminCheckMark;
    private View removeMember;
    private TextView memberName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onEvent receives confirmations from
        // onCreate to onDestroy, not only while the view exists.
        eventBus.register(this);
        actionbarTitleResource = R.string.settings;
        hasDarkened = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
    }

    /**
     * Use this factory so the cluster id and member reach onActivityCreated through the arguments.
     */
    public static PromoteDemoteMemberFragment newInstance(String clusterId, ClusterMember clusterMember) {
        PromoteDemoteMemberFragment fragment = new PromoteDemoteMemberFragment();
        Bundle args = new Bundle();
        args.putString(CLUSTER_ID, clusterId);
        args.putSerializable(CLUSTER_MEMBER, clusterMember);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View getSubView() {
        // Posted when the view is built and paired with the TogglePostButtonEvent that
        // onDestroyView posts with different arguments.
        eventBus.post(new TogglePostButtonEvent(true));
        return LayoutInflater.from(context).inflate(R.layout.fragment_promote_demote_member, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            clusterMember = (ClusterMember)bundle.getSerializable(CLUSTER_MEMBER);
            clusterId = bundle.getString(CLUSTER_ID);
        }
        // initializeViews must come first, because setupListeners and setupDetails use the view
        // fields it fills.
        initializeViews();
        setupListeners();
        setupDetails();
    }

    private void initializeViews() {
        View view = getView();
        memberName = (TextView) view.findViewById(R.id.member_name);
        adminCheckMark = view.findViewById(R.id.admin_check);
        adminSelection = view.findViewById(R.id.admin_selection);
        memberSelection = view.findViewById(R.id.member_selection);
        memberCheckMark = view.findViewById(R.id.member_check);
        removeMember = view.findViewById(R.id.remove_member);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        eventBus.post(new TogglePostButtonEvent(false, true));
    }

    private void setupListeners() {
        // Tapping the admin row tries a promotion and the member row a demotion, while the remove
        // row only opens the confirmation dialog.
        adminSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promoteAdmin();
            }
        });
        memberSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                demoteAdmin();
            }
        });
        removeMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemoveMember();
            }
        });
    }

    private void setupDetails() {
        if(clusterMember != null && clusterMember.getNames() != null) {
            memberName.setText(clusterMember.getNames().getFullName());
        }
        ArrayList<String> permissions = clusterMember.getPermissions();
        // With no permissions list, neither checkmark changes and the remove row keeps its layout
        // visibility.
        if (permissions != null) {
            // verify if we are presenting someone who has admin rights
            if (permissions.contains(ClusterMember.ClusterMemberPermissions.DEMOTE_ADMIN.getValue())) {
                // Holding DEMOTE_ADMIN counts as being an admin; for example, a list with
                // DEMOTE_ADMIN and REMOVE shows the admin checkmark and the remove row.
                setAsAdmin();
            } else {
                setAsMember();
            }
            // verify if this is a user we can remove from the cluster
            if(permissions.contains(ClusterMember.ClusterMemberPermissions.REMOVE.getValue())) {
                removeMember.setVisibility(View.VISIBLE);
            } else {
                removeMember.setVisibility(View.GONE);
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden checkmark's space, so the rows do not shift when
     * the role switches.
     */
    private void setAsAdmin() {
        adminCheckMark.setVisibility(View.VISIBLE);
        memberCheckMark.setVisibility(View.INVISIBLE);
    }

    private void setAsMember() {
        adminCheckMark.setVisibility(View.INVISIBLE);
        memberCheckMark.setVisibility(View.VISIBLE);
    }

    /**
     * The checkmark moves only after the request succeeds, so it stays put on failure or when
     * promotion is not allowed.
     */
    private void promoteAdmin() {
        // check if we can promote this member
        if (clusterMember.getPermissions() != null && clusterMember.getPermissions().contains(ClusterMember.ClusterMemberPermissions.PROMOTE_ADMIN.getValue())) {
            // Sends the cluster id and the member's user id; the listener runs later, so the
            // checkmark and permissions change only when the answer arrives.
            new PromoteAdminRequest(clusterId, clusterMember.getUserId()).post(new ApiRequest.ApiResponseListener() {
                @Override
                public void onSuccess(ApiResponse response) {
                    setAsAdmin();
                    // Swapping the permission makes the next tap on the member row send a demotion
                    // instead of doing nothing.
                    removePromotePermission();
                }

                @Override
                public void onFailure(ApiResponse response) {
                    Toast.makeText(context, "We ran into an issue promoting this member. Please try again.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void demoteAdmin() {
        // Unlike promoteAdmin, the checkmark changes at once; the request is sent only while
        // DEMOTE_ADMIN is present.
        setAsMember();
        if (clusterMember.getPermissions() != null && clusterMember.getPermissions().contains(ClusterMember.ClusterMemberPermissions.DEMOTE_ADMIN.getValue())) {
            new DemoteAdminRequest(clusterId, clusterMember.getUserId()).post(new ApiRequest.ApiResponseListener() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // On failure the permissions stay as they were, so another tap on the member
                    // row sends the demotion again.
                    removeDemotePermission();
                }

                @Override
                public void onFailure(ApiResponse response) {
                    Toast.makeText(context, "We ran into an issue demoting this member. Please try again.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Swaps PROMOTE_ADMIN for DEMOTE_ADMIN in the member's list; for example, PROMOTE_ADMIN and
     * REMOVE become REMOVE and DEMOTE_ADMIN, since add appends at the end. Nothing changes when
     * PROMOTE_ADMIN is absent, so a repeat call adds no second DEMOTE_ADMIN.
     */
    private void removePromotePermission() {
        ArrayList<String> permissions = clusterMember.getPermissions();
        if (permissions != null && permissions.contains(ClusterMember.ClusterMemberPermissions.PROMOTE_ADMIN.getValue())) {
            permissions.remove(ClusterMember.ClusterMemberPermissions.PROMOTE_ADMIN.getValue());
            permissions.add(ClusterMember.ClusterMemberPermissions.DEMOTE_ADMIN.getValue());
        }
    }

    /**
     * Mirror of removePromotePermission: DEMOTE_ADMIN becomes PROMOTE_ADMIN at the end of the
     * list, so promote and demote can alternate.
     */
    private void removeDemotePermission() {
        ArrayList<String> permissions = clusterMember.getPermissions();
        if (permissions != null && permissions.contains(ClusterMember.ClusterMemberPermissions.DEMOTE_ADMIN.getValue())) {
            permissions.remove(ClusterMember.ClusterMemberPermissions.DEMOTE_ADMIN.getValue());
            permissions.add(ClusterMember.ClusterMemberPermissions.PROMOTE_ADMIN.getValue());
        }
    }

    private void confirmRemoveMember() {
        // The dialog's title names the member, and its request code lets onEvent pick out this
        // dialog's answer from other confirmation events.
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(
                resources.getString(R.string.remove_x_member, clusterMember.getNames().getFullName()),
                resources.getString(R.string.remove),
                resources.getString(R.string.cancel),
                REMOVE_MEMBER_REQUEST_CODE
        );
        try {
            confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
        } catch (Exception e) {
        }
    }

    /**
     * A failed removal shows a message and leaves this screen open.
     */
    private void removeMemberRequest() {
        new RemoveMemberRequest(clusterId, clusterMember.getUserId(), null).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                removeMember();
            }

            @Override
            public void onFailure(ApiResponse response) {
                Toast.makeText(context, "We ran into an issue removing this member. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Subscribe
    public void onEvent(ConfirmationButtonClickedEvent event) {
        // Both checks are needed, so that neither the negative button nor a confirmation with
        // another request code removes the member.
        if (event.getSelectedButton() == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON && event.getRequestCode() == REMOVE_MEMBER_REQUEST_CODE) {
            removeMemberRequest();
        }
    }

    private void removeMember() {
        // The refresh event is posted before closing, and it is still posted when context is null
        // and the screen cannot be closed.
        eventBus.post(new RefreshClusterDetailsEvent());
        // close this view
        if (context != null) {
            ((Activity)context).onBackPressed();
        }
    }
}
