/*
 * Shows the invitation confirmation for a cluster: an editable message prefilled with the cluster
 * name, a recipient summary built from the pending members, and a banner image. Three views in the
 * custom layout each post a SendInvitationsEvent with a different action to the default EventBus
 * and dismiss the dialog. Cancelling or destroying the dialog also posts a DISMISSED action.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.events.SendInvitationsEvent;
import com.synetro.android.models.ClusterMember;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

public class SendInvitationsDialog extends DialogFragment {
    private static final String CLUSTER_NAME = "cluster_name";
    /**
     * The member list is stored as Serializable, so the ArrayList and its ClusterMember items must
     * be serializable.
     */
    private static final String CLUSTER_MEMBERS = "clusterMembers";
    private static final String BANNER_ASSET_URL = "banner_asset_url";
    private static final String BANNER_URL = "banner_url";
    private static final String BANNER_ID = "banner_id";

    private EventBus eventBus = EventBus.getDefault();


    public static SendInvitationsDialog newInstance(String clusterName, String bannerUrl, String bannerAssetUrl,
                                                    String bannerImageId, ArrayList<ClusterMember> clusterMembers) {
        SendInvitationsDialog sendInvitationsDialog = new SendInvitationsDialog();

        Bundle args = new Bundle();
        sendInvitationsDialog.setArguments(args);

        args.putString(CLUSTER_NAME, clusterName);
        args.putSerializable(CLUSTER_MEMBERS, clusterMembers);
        args.putString(BANNER_ASSET_URL, bannerAssetUrl);
        args.putString(BANNER_URL, bannerUrl);
        args.putString(BANNER_ID, bannerImageId);
        return sendInvitationsDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();
        String clusterName = args.getString(CLUSTER_NAME);
        // The cast is unchecked; it matches what newInstance stores under this key.
        ArrayList<ClusterMember> clusterMembers = (ArrayList<ClusterMember>) args.getSerializable(CLUSTER_MEMBERS);
        String bannerUrl = args.getString(BANNER_URL);
        String bannerAssetUrl = args.getString(BANNER_ASSET_URL);
        String bannerId = args.getString(BANNER_ID);

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_send_invitations, null);


        final EditText invitationMessageField = (EditText) v.findViewById(R.id.invitation_message_field);
        TextView toField = (TextView) v.findViewById(R.id.to_field);
        ImageView clusterBanner = (ImageView) v.findViewById(R.id.cluster_banner);
        View postMoreButton = (View) v.findViewById(R.id.post_more_button);
        View sendInvitesButton = (View) v.findViewById(R.id.send_invites_button);

        invitationMessageField.setText(getResources().getString(R.string.default_invite_message, clusterName));

        // The recipient field covers only members still marked pending.
        ArrayList<ClusterMember> pendingMembers = getPendingMembers(clusterMembers);
        // There must be at least one pending member, because the first one's short name is read
        // with no size check.
        String firstPendingMemberName = pendingMembers.get(0).getNames().getShortName();
        // Example: three pending members show the first name plus 2 through x_and_y_more; one
        // pending member shows the name alone.
        if (pendingMembers.size() == 1) {
            toField.setText(firstPendingMemberName);
        } else {
            toField.setText(getResources().getString(R.string.x_and_y_more, firstPendingMemberName, pendingMembers.size() - 1));
        }

        // With no banner id, a plain cluster_blue background is used. Otherwise the local file is
        // loaded if its path is given and exists, and the remote URL is used in every other case.
        if (bannerId != null) {
            if (bannerAssetUrl != null) {
                File bannerFile = new File(bannerAssetUrl);
                if (bannerFile.exists()) {
                    Picasso.with(getActivity()).load(bannerFile).fit().centerCrop().into(clusterBanner);
                } else {
                    Picasso.with(getActivity()).load(bannerUrl).fit().centerCrop().into(clusterBanner);
                }
            } else {
                Picasso.with(getActivity()).load(bannerUrl).fit().centerCrop().into(clusterBanner);
            }
        } else {
            clusterBanner.setBackgroundDrawable(getResources().getDrawable(R.color.cluster_blue));
        }

        // Tapping the recipient summary asks listeners to open member selection rather than
        // editing the field here.
        toField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eventBus.post(new SendInvitationsEvent(SendInvitationsEvent.SEND_INVITATIONS_ACTION.INVITE_MORE_MEMBERS));
                // These are plain views in the layout, not AlertDialog buttons, so each listener
                // has to dismiss the dialog itself.
                dismiss();
            }
        });

        postMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eventBus.post(new SendInvitationsEvent(SendInvitationsEvent.SEND_INVITATIONS_ACTION.ADD_MORE_PHOTOS));
                dismiss();
            }
        });

        sendInvitesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message is read when the button is clicked, so the user's edits to the
                // default text are sent.
                eventBus.post(new SendInvitationsEvent(SendInvitationsEvent.SEND_INVITATIONS_ACTION.SEND_INVITATIONS, invitationMessageField.getText().toString()));
                dismiss();
            }
        });

        builder.setView(v);
        AlertDialog dialog = builder.create();
        // Keeps the soft keyboard hidden when the dialog opens, even though it contains an
        // editable field.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Moving focus to the send button keeps it off the message field when the dialog first
        // appears.
        sendInvitesButton.requestFocus();

        return dialog;
    }

    /**
     * Returns an empty list for a null input, so the caller gets no null back.
     */
    private ArrayList<ClusterMember> getPendingMembers(ArrayList<ClusterMember> clusterMembers) {
        ArrayList<ClusterMember> pendingMembers = new ArrayList<>();
        if (clusterMembers != null) {
            for (ClusterMember member : clusterMembers) {
                if (member.isPending()) {
                    pendingMembers.add(member);
                }
            }
        }
        return pendingMembers;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or outside tap cancels the dialog and reports DISMISSED before normal
        // cancel handling runs.
        eventBus.post(new SendInvitationsEvent(SendInvitationsEvent.SEND_INVITATIONS_ACTION.DISMISSED));
        super.onCancel(dialog);
    }

    @Override
    public void onDestroy() {
        // Posts DISMISSED whenever the fragment is destroyed, including after a click listener's
        // dismiss. Listeners can therefore get DISMISSED after another action, and twice after a
        // cancel.
        eventBus.post(new SendInvitationsEvent(SendInvitationsEvent.SEND_INVITATIONS_ACTION.DISMISSED));
        super.onDestroy();
    }

}
