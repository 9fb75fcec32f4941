package com.synetro.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.activities.WebViewActivity;
import com.synetro.android.api.AcceptInvitationCodeRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterInvitationCodeRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.dialogs.JoinedClusterInvitationCodeDialog;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterInvitationCodeResponse;

/**
 * Lets the user enter an invitation code to join a cluster
 */
public class EnterInvitationCodeFragment extends TabletFragment {

    /**
     * This key is used both as a fragment argument key and as the key in application preferences
     * where saveInvitationCode stores a code for later.
     */
    public static final String INVITATION_TO_ACCEPT = "invitation_to_accept";

    private static final String INVITE_HELP_LINK = "https://cluster.co/ios/faq/finding-code/";
    private static final String SHOULD_ACCEPT_CODE = "should_accept_code";
    // whether we should accept the code right away, or just save it for later.
    private boolean shouldAcceptCode = true;

    private EditText invitationCodeField;
    private Button submitInvitation;
    private Button inviteHelp;
    private ProgressBar progressBar;
    private TextView errorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        hasDarkened = true;
        actionbarTitleResource = R.string.join_space;
    }

    /**
     * Creates a new instance without a prefilled invitation code
     */
    public static EnterInvitationCodeFragment newInstance(boolean shouldAccept) {

        final EnterInvitationCodeFragment enterInvitationCodeFragment = new EnterInvitationCodeFragment();
        final Bundle args = new Bundle();
        enterInvitationCodeFragment.setArguments(args);
        args.putBoolean(SHOULD_ACCEPT_CODE, shouldAccept);
        return enterInvitationCodeFragment;
    }

    /**
     * Creates a new instance with the invitation code field prefilled
     *
     * @param invitationCode the code to put into the field
     */
    public static EnterInvitationCodeFragment newInstance(boolean shouldAccept, final String invitationCode) {

        final EnterInvitationCodeFragment enterInvitationCodeFragment = new EnterInvitationCodeFragment();
        final Bundle args = new Bundle();
        enterInvitationCodeFragment.setArguments(args);
        args.putString(INVITATION_TO_ACCEPT, invitationCode);
        args.putBoolean(SHOULD_ACCEPT_CODE, shouldAccept);
        return enterInvitationCodeFragment;
    }

    @Override
    protected View getSubView() {
        return LayoutInflater.from(context).inflate(R.layout.fragment_enter_invitation_code, null);
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle args = this.getArguments();
        String invitationCodeToAccept = null;
        if (args != null) {
            // If arguments exist but lack this key, the flag becomes false. It stays true only
            // when there are no arguments at all.
            shouldAcceptCode = args.getBoolean(SHOULD_ACCEPT_CODE, false);
            invitationCodeToAccept = args.getString(INVITATION_TO_ACCEPT);
        }

        initializeViews();
        setupListeners();

        // The field reference is only assigned in initializeViews, so prefilling has to come after
        // it.
        if (invitationCodeToAccept != null) {

            invitationCodeField.setText(invitationCodeToAccept);
        }

    }

    /**
     * This sets up the views, i.e. the references to their focused elements
     */
    private void initializeViews() {

        final View v = this.getView();
        // to prevent clicks from going through dialog
        v.setOnClickListener(null);

        invitationCodeField = (EditText) v.findViewById(R.id.invite_code_field);
        submitInvitation = (Button) v.findViewById(R.id.submit_invite);
        inviteHelp = (Button) v.findViewById(R.id.invite_help);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_spinner);
        errorMessage = (TextView) v.findViewById(R.id.error_message);
        invitationCodeField.requestFocus();

        // The keyboard is requested 100 ms after focus so that the field has been laid out and
        // focused. Calling showSoftInput right away may have no effect.
        invitationCodeField.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager keyboard = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(invitationCodeField, 0);
            }
        }, 100);

    }

    /**
     * Hides the submit button and locks the field while the code is checked
     */
    private void setAllFieldsDisabled() {
        // Hiding the submit button while the request runs stops a second submit of the same code.
        submitInvitation.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        invitationCodeField.setEnabled(false);

    }

    private void setAllFieldsEnabled() {

        progressBar.setVisibility(View.GONE);
        submitInvitation.setVisibility(View.VISIBLE);
        invitationCodeField.setEnabled(true);
    }


    private void setupListeners() {

        // submit the entered invitation code
        submitInvitation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                hideKeyboard();
                setAllFieldsDisabled();
                checkInvitationCode(invitationCodeField.getText().toString());
            }
        });

        // launch the invite help page in webview
        inviteHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                launchInviteHelp();
            }
        });
    }

    private void launchInviteHelp() {
        final Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("webview_url", INVITE_HELP_LINK);
        startActivity(intent);
    }

    private void showErrorMessage(final int stringResource) {
        showAcknowledgementDialog(resources.getString(stringResource));
    }

    private void showAcknowledgementDialog(final String errorMessage) {
        // Fields are re-enabled before the dialog is shown, so the user can retry even if showing
        // the dialog throws.
        setAllFieldsEnabled();
        final AcknowledgementDialog acknowledgementDialog = AcknowledgementDialog.newInstance(resources.getString(R.string.invite_code), errorMessage);
        // show can throw, for example when the fragment manager's state is already saved. The
        // error is dropped, and the form has already been re-enabled.
        try {
            acknowledgementDialog.show(getFragmentManager(), "AcknowledgementDialog");
        } catch (final Exception e) {

        }
    }

    private void checkInvitationCode(final String invitationCode) {
        // On failed validation no request is sent, and the error dialog re-enables the form.
        if (isValidInvitationCode(invitationCode)) {
            this.getClusterWithInvitationCode(invitationCode);
        } else {
            // error message
            showErrorMessage(R.string.invalid_invitation_code);
        }
    }

    /**
     * Shows the success dialog from getting the cluster
     *
     */
    private void showNewClusterDialog(final String clusterId, final String clusterName, final String inviterAvatarImage, final String clusterBannerImage) {
        // Only the spinner is hidden on success. The submit button stays gone and the field stays
        // disabled.
        progressBar.setVisibility(View.GONE);
        final JoinedClusterInvitationCodeDialog joinedClusterInvitationCodeDialog = JoinedClusterInvitationCodeDialog.newInstance(clusterId, clusterName, inviterAvatarImage, clusterBannerImage);
        try {
            joinedClusterInvitationCodeDialog.show(getFragmentManager(), "JoinedClusterInvitationCodeDialog");
        } catch (final Exception e) {
            setAllFieldsEnabled();
        }
    }

    /**
     * Enrolls the user to the cluster with the invitation code
     *
     * @param invitationCode
     * @param clusterInvitationCodeResponse the cluster shown in the dialog once the code is accepted
     */
    private void addUserToCluster(final String invitationCode, final ClusterInvitationCodeResponse clusterInvitationCodeResponse) {
        final AcceptInvitationCodeRequest acceptInvitationCodeRequest = new AcceptInvitationCodeRequest(invitationCode);
        // The success dialog is shown only once this request succeeds; a failure shows an error.
        acceptInvitationCodeRequest.post(new ApiRequest.ApiResponseListener() {

            @Override
            public void onSuccess(final ApiResponse result) {

                // void response
                showClusterDialog(clusterInvitationCodeResponse);
            }

            @Override
            public void onFailure(final ApiResponse result) {
                showErrorMessage(R.string.generic_error);
            }
        });
    }

    private void showClusterDialog(final ClusterInvitationCodeResponse clusterInvitationCodeResponse) {
        showNewClusterDialog(clusterInvitationCodeResponse.getCluster().getId(),
                             clusterInvitationCodeResponse.getCluster().getName(),
                             clusterInvitationCodeResponse.getClusterUser().getAvatarUrls().getSmall(),
                             clusterInvitationCodeResponse.getCluster().getBannerImages().getBanner());
    }

    private void saveInvitationCode(String invitationCode) {
        // commit writes synchronously and returns only after the preference is stored.
        ClusterApplication.getInstance().getApplicationPreferences().edit().putString(INVITATION_TO_ACCEPT, invitationCode).commit();
    }

    /**
     * Gets information about the cluster associated with the invitation code
     *
     * @param invitationCode
     */
    private void getClusterWithInvitationCode(final String invitationCode) {
        final GetClusterInvitationCodeRequest getClusterInvitationCodeRequest = new GetClusterInvitationCodeRequest(invitationCode);
        getClusterInvitationCodeRequest.get(new ApiRequest.ApiResponseListener() {

            @Override
            public void onSuccess(final ApiResponse response) {

                final ClusterInvitationCodeResponse clusterInvitationCodeResponse = (ClusterInvitationCodeResponse) response.getDeserializedResult();

                // accept the code now, or keep it for later, then show a dialog with the response
                if (shouldAcceptCode) {
                    addUserToCluster(invitationCode, clusterInvitationCodeResponse);
                } else {
                    saveInvitationCode(invitationCode);
                    showClusterDialog(clusterInvitationCodeResponse);
                }
            }

            @Override
            public void onFailure(final ApiResponse result) {

                // 404 is reported as an invalid code. Any other failure gets the generic error,
                // and both re-enable the form.
                if (result.getResponseCode() == 404) {
                    showErrorMessage(R.string.invalid_invitation_code);
                } else {
                    showErrorMessage(R.string.generic_error);
                }
            }
        });
    }

    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
    }

    /**
     * makes sure that the code has at least 6 characters, all letters or digits
     *
     * @param invitationCode the string representing the invitation code
     * @return true if valid, false otherwise
     */
    private boolean isValidInvitationCode(final String invitationCode) {

        boolean isValid = false;

        // Codes need at least 6 letters or digits. "abc12" fails on length, and "abc-12" fails on
        // the '-'. isLetterOrDigit also accepts non-ASCII letters and digits.
        if (invitationCode.length() >= 6) {

            // invitation codes are alphanumeric, but can't be symbols
            for (final Character character : invitationCode.toCharArray()) {

               if (!Character.isLetterOrDigit(character)) {
                   // Returns false on the first symbol without checking the rest.
                   return isValid;
               }
            }

            isValid = true;
        }

        return isValid;
    }

}
