/*
 * Builds a success dialog announcing that a cluster was joined, with the cluster name in the
 * message and its banner image loaded from the arguments. When the positive button is pressed, the
 * cluster id is passed to the host activity through ShowClusterListener and the dialog is
 * dismissed.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetro.android.R;
import com.squareup.picasso.Picasso;

public class JoinedClusterInvitationCodeDialog extends DialogFragment {

    private static final String CLUSTER_ID = "cluster_id";
    private static final String CLUSTER_NAME = "cluster_name";
    private static final String INVITER_AVATAR = "inviter_avatar_image";
    private static final String BANNER_IMAGE = "cluster_banner_image";

    /**
     * Set in onCreateDialog and cast to ShowClusterListener in showNextSteps, so it holds the
     * hosting activity.
     */
    private Context context;


    public static JoinedClusterInvitationCodeDialog newInstance(String clusterId, String clusterName, String inviterAvatarImage, String clusterBannerImage) {
        JoinedClusterInvitationCodeDialog joinedClusterInvitationCodeDialog = new JoinedClusterInvitationCodeDialog();

        Bundle args = new Bundle();
        joinedClusterInvitationCodeDialog.setArguments(args);

        args.putString(CLUSTER_ID, clusterId);
        args.putString(CLUSTER_NAME, clusterName);
        args.putString(INVITER_AVATAR, inviterAvatarImage);
        args.putString(BANNER_IMAGE, clusterBannerImage);
        return joinedClusterInvitationCodeDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        context = getActivity();
        Resources resources = getResources();
        Bundle args = getArguments();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_joined_cluster_invitation_code, null);
        builder.setView(v);
        builder.setTitle(resources.getString(R.string.success));

        TextView successMessage = (TextView) v.findViewById(R.id.joined_cluster_message);
        ImageView bannerImage = (ImageView) v.findViewById(R.id.banner_image);

        // Arguments are read without a null check, so the dialog must be created through
        // newInstance. The id is final because the click listener captures it.
        final String clusterId = args.getString(CLUSTER_ID);
        String clusterName = args.getString(CLUSTER_NAME);
        String avatarImageUrl = args.getString(INVITER_AVATAR);
        String clusterBannerImage = args.getString(BANNER_IMAGE);

        // The cluster name is formatted into the message resource.
        successMessage.setText(resources.getString(R.string.joined_cluster_invite_code_message, clusterName));

        // Picasso loads the banner in the background and sets it on the view when it arrives.
        Picasso.with(getActivity()).load(clusterBannerImage).into(bannerImage);


        builder.setPositiveButton(resources.getString(R.string.show_me), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                showNextSteps(clusterId);
            }
        });
        return builder.create();
    }

    private void showNextSteps(String clusterId) {
        // The hosting activity must implement ShowClusterListener, or this cast throws
        // ClassCastException on click. The dialog is dismissed only after the callback returns.
        ShowClusterListener showClusterListener = (ShowClusterListener) context;
        showClusterListener.onShowCluster(clusterId);
        dismiss();
    }

    /**
     * Implemented by the host activity to open the cluster whose id is passed in.
     */
    public interface ShowClusterListener {
        void onShowCluster(String clusterId);
    }

}
