/*
 * Shows a cluster's invite link and lets the user copy or share it. When the activity is created,
 * the fragment reads the code id, cluster name and skip flag from its arguments, wires the link
 * text and share button, and asks the server for the code. On success the code is stored in
 * invitationCodeValue and the link text becomes the invite base plus that code; copy and share are
 * ignored until then. When the skip flag is set, the options menu is rebuilt with a skip item, and
 * choosing it posts InvitationLinkSkippedEvent. A TogglePostButtonEvent is posted when the view is
 * built and another when it is destroyed.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetInvitationCodeRequest;
import com.synetro.android.events.InvitationLinkSkippedEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.InvitationCodeResponse;

public class InvitationLinkFragment extends TabletFragment {

    /**
     * Argument keys written by the newInstance factories and read back in onActivityCreated.
     */
    private static final String INVITATION_CODE_ID = "invitation_code_id";
    private static final String CLUSTER_NAME = "cluster_name";
    private static final String SHOULD_SHOW_SKIP_BUTTON = "should_show_skip_button";

    private static final String SHARE_TYPE = "text/plain";

    /**
     * Base to which the fetched code is appended in setInvitationCodeText, so a code "abc123" is
     * shown as this base followed directly by "abc123", with no separator added.
     */
    private static final String INVITE_URL = "https://links.app.example/i/";

    private TextView invitationCodeLink;
    private Button shareLinkButton;

    /**
     * Stays null until getInvitationCodeFromId succeeds; both copyLinkToClipboard and the share
     * listener test it before acting.
     */
    private String invitationCodeValue;
    private String clusterName;

    /* a value indicating whether we should show the skip button. we use this to know when to call invalidate options menu */
    private boolean shouldShowSkipButton;

    /* Resources object from which we store our text */
    private static Resources resources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked for this fragment, so the skip item
        // could never appear.
        setHasOptionsMenu(true);
        actionbarTitleResource = R.string.invitation_link;
        hasDarkened = true;
    }

    @Override
    protected View getSubView(){
        // Posted each time the subview is built; onDestroyView posts the counterpart
        // TogglePostButtonEvent(false, true).
        eventBus.post(new TogglePostButtonEvent(true));
        return LayoutInflater.from(context).inflate(R.layout.fragment_invitation_link, null);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        eventBus.post(new TogglePostButtonEvent(false, true));
    }

    /**
     * Leaves SHOULD_SHOW_SKIP_BUTTON unset, so onActivityCreated reads its default of false and no
     * skip item is shown.
     */
    public static InvitationLinkFragment newInstance(final String invitationCodeId, final String clusterName) {

        final InvitationLinkFragment invitationLinkFragment = new InvitationLinkFragment();
        final Bundle args = new Bundle();
        invitationLinkFragment.setArguments(args);
        args.putString(INVITATION_CODE_ID, invitationCodeId);
        args.putString(CLUSTER_NAME, clusterName);
        return invitationLinkFragment;
    }

    public static InvitationLinkFragment newInstance(final String invitationCodeId, final String clusterName, final boolean shouldShowSkipButton) {

        final InvitationLinkFragment invitationLinkFragment = new InvitationLinkFragment();
        final Bundle args = new Bundle();
        invitationLinkFragment.setArguments(args);
        args.putString(INVITATION_CODE_ID, invitationCodeId);
        args.putString(CLUSTER_NAME, clusterName);
        args.putBoolean(SHOULD_SHOW_SKIP_BUTTON, shouldShowSkipButton);
        return invitationLinkFragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assigns the static resources field that shareCode reads, so sharing relies on this
        // method having run first.
        resources = getResources();

        final Bundle args = this.getArguments();
        String invitationCodeId = null;

        // Views and listeners are set up before the arguments are read; the listeners only look at
        // fields when clicked, so this order is harmless.
        initializeViews();
        setupListeners();

        if (args != null) {

            invitationCodeId = args.getString(INVITATION_CODE_ID);
            clusterName = args.getString(CLUSTER_NAME);
            shouldShowSkipButton = args.getBoolean(SHOULD_SHOW_SKIP_BUTTON, false);

            // Rebuilds the menu now that the flag is known, because onCreateOptionsMenu may
            // already have run with shouldShowSkipButton still false; context must be an Activity
            // for this cast.
            if (shouldShowSkipButton) {
                ((Activity) context).invalidateOptionsMenu();
            }
        }

        // With no arguments invitationCodeId is still null here, and that null is passed to the
        // request unchanged.
        getInvitationCodeFromId(invitationCodeId);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        // Clearing first removes items added elsewhere, so the menu holds either only the skip
        // menu or whatever the superclass adds.
        menu.clear();

        // cheap hack to show the skip button from this view... need to invalidate options menu in onactivitycreated, though
        if (shouldShowSkipButton) {

            inflater.inflate(R.menu.menu_invitation_link, menu);
            // This branch runs only when the flag is true, so the skip item is always made visible
            // here.
            menu.findItem(R.id.action_skip).setVisible(shouldShowSkipButton);

        } else {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {


        if (item.getItemId() == R.id.action_skip) {
            // After posting the event the item still falls through to the superclass, whose return
            // value is what the caller receives.
            notifyInviteLinkSkipped();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This sets up the views, i.e. the references to their focused elements
     */
    private void initializeViews() {

        final View v = this.getView();
        // to prevent clicks from going through dialog
        v.setOnClickListener(null);

        invitationCodeLink = (TextView) v.findViewById(R.id.invitation_link);
        shareLinkButton = (Button) v.findViewById(R.id.share_link_button);
    }

    /**
     * Sets up the listeners, i.e. copying the link and the share button
     */
    private void setupListeners() {

        invitationCodeLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                copyLinkToClipboard();
            }
        });

        shareLinkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Sharing does nothing until the code has been fetched. Copying likewise does
                // nothing until then.
                if (invitationCodeValue != null) {
                    shareCode();
                }
            }
        });
    }

    /**
     * Copies the invitation link to the clipboard
     */
    private void copyLinkToClipboard() {

        if (invitationCodeValue == null) {
            return;
        }

        // Copy invitation link to clipboard
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the displayed text, i.e. the full link built by setInvitationCodeText, not the
        // bare code.
        final ClipData clip = ClipData.newPlainText("Invitation Link", invitationCodeLink.getText().toString());
        clipboard.setPrimaryClip(clip);

        final Toast toast = Toast.makeText(context, "Link copied to clipboard", Toast.LENGTH_SHORT);
        toast.show();

    }


    /**
     * Launches an intent to share the join code through a different app (i.e. messaging, text, email...)
     */
    private void shareCode() {

        final String subject = resources.getString(R.string.join_my_space);
        final String message = resources.getString(R.string.join_my_x_space, clusterName);
        // Takes the full displayed link rather than invitationCodeValue; the text becomes the
        // cluster message and this link on separate lines.
        final String code = invitationCodeLink.getText().toString();

        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message + "\n" + code);
        sendIntent.setType(SHARE_TYPE);
        startActivity(sendIntent);
    }


    /**
     * Fetches the invitation code for the given id
     *
     * @param invitationCodeId
     */
    private void getInvitationCodeFromId(final String invitationCodeId) {
        final GetInvitationCodeRequest getClusterInvitationCodeRequest = new GetInvitationCodeRequest(invitationCodeId);
        getClusterInvitationCodeRequest.get(new ApiRequest.ApiResponseListener() {

            @Override
            public void onSuccess(final ApiResponse response) {

                final InvitationCodeResponse invitationCodeResponse = (InvitationCodeResponse) response.getDeserializedResult();
                // The field is set before the text so copy and share become active only once the
                // link is displayed.
                invitationCodeValue = invitationCodeResponse.getInvitationCode().getCode();
                setInvitationCodeText();

            }

            @Override
            public void onFailure(final ApiResponse result) {
                // On failure invitationCodeValue stays null, leaving copy and share inert for the
                // life of the view.
                Toast.makeText(context, "Could not load invitation link", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets the invitation link text to the invite URL for the code
     */
    private void setInvitationCodeText() {

        final String obscuredCode = INVITE_URL.concat(invitationCodeValue);
        invitationCodeLink.setText(obscuredCode);
    }


    private void notifyInviteLinkSkipped() {
        eventBus.post(new InvitationLinkSkippedEvent());
    }
}
