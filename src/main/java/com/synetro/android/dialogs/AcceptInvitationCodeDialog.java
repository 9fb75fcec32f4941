/*
 * Shows a dialog that looks up an invitation code as soon as it is created. When the server
 * answers, it swaps the loading view for the found cluster's banner, name and buttons. The code
 * arrives through fragment arguments set by newInstance. A failed lookup shows a toast and closes
 * the dialog. Pressing accept posts an AcceptInvitationCodeEvent carrying the same code on the
 * default EventBus, which leaves the join itself to whichever subscriber handles that event.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterInvitationCodeRequest;
import com.synetro.android.events.AcceptInvitationCodeEvent;
import com.synetro.android.models.Cluster;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterInvitationCodeResponse;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

public class AcceptInvitationCodeDialog extends DialogFragment {
    private static final String INVITATION_CODE = "invitation_code";
    private String invitationCode;
    private View buttonContainer;
    private View lookingUpContainer;
    private ImageView clusterBannerImage;
    private TextView clusterFoundText;
    private Context context;

    /**
     * Stores the code in the arguments Bundle so onCreateDialog can read it back, including when
     * the system recreates the fragment.
     */
    public static AcceptInvitationCodeDialog newInstance(String invitationCode) {
        AcceptInvitationCodeDialog acceptInvitationCodeDialog = new AcceptInvitationCodeDialog();
        Bundle args = new Bundle();
        args.putString(INVITATION_CODE, invitationCode);
        acceptInvitationCodeDialog.setArguments(args);
        return acceptInvitationCodeDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // context is kept in a field because the lookup callbacks use it later for the toast and
        // the Picasso load.
        this.context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        Bundle args = getArguments();
        if (args != null && args.containsKey(INVITATION_CODE)) {
            invitationCode = args.getString(INVITATION_CODE);
        } else {
            dismiss();
        }

        lookupInvitationCode();

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_accept_invitation_code, null);

        View cancelButton = v.findViewById(R.id.cancel_button);
        View acceptButton = v.findViewById(R.id.accept_button);
        buttonContainer = v.findViewById(R.id.button_container);
        lookingUpContainer = v.findViewById(R.id.looking_up_container);
        clusterBannerImage = (ImageView) v.findViewById(R.id.banner_image);
        clusterFoundText = (TextView)v.findViewById(R.id.cluster_found);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The event is posted before dismissing, so the code is sent even though the dialog closes
        // at once.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptInvitationCode();
                dismiss();
            }
        });

        builder.setView(v);

        return builder.create();
    }

    /**
     * Called from the success callback. The views it touches are assigned in onCreateDialog after
     * lookupInvitationCode has been started.
     */
    private void showFoundClusterDetails(Cluster cluster) {
        lookingUpContainer.setVisibility(View.GONE);
        buttonContainer.setVisibility(View.VISIBLE);
        clusterBannerImage.setVisibility(View.VISIBLE);
        clusterFoundText.setVisibility(View.VISIBLE);

        // A null banner URL skips the Picasso load and leaves the image view visible but empty.
        String clusterBannerUrl = cluster.getBannerImages().getBanner();
        if (clusterBannerUrl != null) {
            Picasso.with(context).load(clusterBannerUrl).into(clusterBannerImage);
        }
        clusterFoundText.setText("Do you want to join the " + cluster.getName() + " space?");
    }

    private void lookupInvitationCode() {
        new GetClusterInvitationCodeRequest(invitationCode).get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                ClusterInvitationCodeResponse clusterInvitationCodeResponse = (ClusterInvitationCodeResponse)response.getDeserializedResult();
                showFoundClusterDetails(clusterInvitationCodeResponse.getCluster());
            }

            @Override
            public void onFailure(ApiResponse result) {
                if (context != null) {
                    Toast.makeText(context, R.string.unable_to_find_invitation_code, Toast.LENGTH_LONG).show();
                }
                // getFragmentManager is null once the fragment is detached, and dismiss needs it.
                // The check skips closing a dialog that is already gone.
                if (getFragmentManager() != null) {
                    dismiss();
                }
            }
        });
    }

    private void acceptInvitationCode() {
        EventBus.getDefault().post(new AcceptInvitationCodeEvent(invitationCode));
    }
}
