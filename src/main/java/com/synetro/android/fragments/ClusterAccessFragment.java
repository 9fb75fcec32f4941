/*
 * Shows one of two panels for a cluster, chosen by whether access has already been requested, and
 * lets the user send an access request or open a help dialog about invitations. newInstance stores
 * the cluster id and the requested flag in the arguments, and onActivityCreated reads them back.
 * It then looks up the views, applies the visibility for the flag and attaches the click
 * listeners. A successful request sets the flag and reruns the same visibility toggle, so the
 * panels swap in place.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.RequestClusterAccessRequest;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.responses.ApiResponse;

public class ClusterAccessFragment extends Fragment {

    /**
     * Argument keys shared by newInstance and onActivityCreated; both sides must use the same key
     * or the read gets null or false.
     */
    private static final String CLUSTER_ID = "cluster_id";
    private static final String HAS_REQUESTED_ACCESS = "has_requested_access";

    private View requestAccessButton;
    private View hasRequestedAccessContainer;
    private View hasNotRequestedAccessContainer;
    private View wasInvited;
    /**
     * Chooses which container is visible; it starts from the argument and is set to true only by a
     * successful request.
     */
    private boolean hasRequestedAccess;

    private String clusterId;
    private Context context;
    /**
     * Assigned from getResources() in onActivityCreated and read by showInformationDialog.
     */
    private static Resources resources;

    public interface AccessRequestedListener {
        void onAccessRequested();
    }

    public static ClusterAccessFragment newInstance(String clusterId, boolean hasRequestedAccess) {
        ClusterAccessFragment clusterAccessFragment = new ClusterAccessFragment();
        Bundle args = new Bundle();
        // The bundle is attached before it is filled; the puts still reach the arguments because
        // setArguments keeps a reference to this same Bundle object.
        clusterAccessFragment.setArguments(args);
        args.putString(CLUSTER_ID, clusterId);
        args.putBoolean(HAS_REQUESTED_ACCESS, hasRequestedAccess);

        return clusterAccessFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        resources = getResources();
        context = getActivity();
        Bundle args = getArguments();
        clusterId = args.getString(CLUSTER_ID);
        hasRequestedAccess = args.getBoolean(HAS_REQUESTED_ACCESS);

        // Views must be looked up first, because checkHasRequestedAccess and setupListeners
        // dereference the fields initializeViews fills.
        initializeViews();
        checkHasRequestedAccess();
        setupListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_cluster_access, container, false);
    }

    private void initializeViews() {
        View v = getView();

        requestAccessButton = v.findViewById(R.id.request_access_button);
        hasRequestedAccessContainer = v.findViewById(R.id.has_requested_layout);
        hasNotRequestedAccessContainer = v.findViewById(R.id.has_not_requested_layout);
        wasInvited = v.findViewById(R.id.was_invited);
    }

    /**
     * Exactly one container is shown; GONE also removes the other from layout, so it takes no
     * space.
     */
    private void checkHasRequestedAccess() {
        if (hasRequestedAccess) {
            hasNotRequestedAccessContainer.setVisibility(View.GONE);
            hasRequestedAccessContainer.setVisibility(View.VISIBLE);
        } else {
            hasRequestedAccessContainer.setVisibility(View.GONE);
            hasNotRequestedAccessContainer.setVisibility(View.VISIBLE);
        }
    }

    private void setupListeners() {
        requestAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAccess();
            }
        });

        wasInvited.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInformationDialog();
            }
        });
    }

    private void showInformationDialog() {
        String title = resources.getString(R.string.invitation_help);
        String content = resources.getString(R.string.invitation_help_explanation);
        String confirmation = resources.getString(R.string.okay);

        AcknowledgementDialog acknowledgementDialog = AcknowledgementDialog.newInstance(title, content, confirmation);
        acknowledgementDialog.show(getFragmentManager(), "InfoDialog");
    }

    /**
     * Posts the request for the stored clusterId. On success it shows a short toast, marks access
     * as requested and reruns checkHasRequestedAccess, so the "requested" panel replaces the one
     * holding the button. The failure callback changes nothing, so the button stays shown.
     */
    private void requestAccess() {
        RequestClusterAccessRequest request = new RequestClusterAccessRequest(clusterId);
        request.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                Toast.makeText(context, R.string.requested_access, Toast.LENGTH_SHORT).show();
                hasRequestedAccess = true;
                checkHasRequestedAccess();
            }

            @Override
            public void onFailure(ApiResponse response) {

            }
        });
    }
}
