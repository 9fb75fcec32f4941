/*
 * Runs an email-and-password login screen with a password-reset path. The login button disables
 * the inputs, checks the email pattern and a minimum password length of 6, and posts an
 * ApiLoginRequest; on success the access token goes to the hosting activity through LoginListener,
 * while every error path re-enables the inputs via an error dialog. Each outcome is tracked as a
 * "Login Result" event. Forgot password opens a ConfirmationDialog tagged with the reset request
 * code; the fragment is registered on the default EventBus from onCreate to onDestroy, and onEvent
 * sends the reset email when that dialog's positive button is chosen.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.activities.LoginActivity;
import com.synetro.android.api.ApiLoginRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.ResetPasswordRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.LoginResponse;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class LoginFragment extends Fragment {

    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private ProgressBar loadingSpinner;
    private View forgotPassword;
    private View signupText;
    private Context context;
    /**
     * Static field assigned in onActivityCreated; showErrorDialog reads it for both the title and
     * resource-based messages.
     */
    private static Resources resources;

    /**
     * Registration in onCreate and removal in onDestroy bound the period during which onEvent can
     * receive confirmation events.
     */
    private EventBus eventBus = EventBus.getDefault();

    /**
     * The hosting activity must implement this; notifyLoginSuccess casts context to it directly.
     */
    public interface LoginListener {
        public void onLoginSuccess(String accessToken);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        resources = getResources();

        initializeViews();
        setupListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus.register(this);
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        return v;
    }

    private void initializeViews() {
        View v = getView();
        // Context is captured here, and the listeners and callbacks all use it, so initializeViews
        // must run before setupListeners.
        context = getActivity();

        emailField = (EditText) v.findViewById(R.id.email);
        passwordField = (EditText) v.findViewById(R.id.password);
        loginButton = (Button) v.findViewById(R.id.login);
        loadingSpinner = (ProgressBar) v.findViewById(R.id.spinner_progress);

        forgotPassword = v.findViewById(R.id.forgot_password);
        signupText = v.findViewById(R.id.signup_text);
    }

    private void setupListeners() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateSubmit();
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Make sure the email address is valid
                final String email = emailField.getText().toString();

                // The trim check rejects whitespace-only input such as "   " before the pattern is
                // tried; failures show a toast instead of the dialog.
                if (email.trim().length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    showConfirmationDialog(emailField.getText().toString());
                } else {
                    Toast.makeText(context, context.getString(R.string.email_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        signupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapLoginSignup();
            }
        });
    }

    /**
     * Works only when the hosting activity is a LoginActivity, since context is cast to it.
     */
    private void swapLoginSignup() {
        ((LoginActivity) context).attachSignupFragment();
    }

    private void showConfirmationDialog(String email) {
        String message = context.getString(R.string.reset_password_confirmation,
                emailField.getText().toString());
        // 21 is the request code for the password reset confirmation
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(message,
                context.getString(R.string.send_email), context.getString(R.string.cancel),
                ConfirmationDialog.REQUEST_CODE_PASSWORD_RESET);
        confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
    }

    private void showErrorDialog(final int errorMessageId) {
        showErrorDialog(resources.getString(errorMessageId));
    }

    /**
     * Hides the login button during a request, so a second submit cannot start until
     * setAllFieldsEnabled brings it back.
     */
    public void setAllFieldsDisabled() {
        loginButton.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);
        emailField.setEnabled(false);
        passwordField.setEnabled(false);
    }

    public void setAllFieldsEnabled() {
        loadingSpinner.setVisibility(View.GONE);
        loginButton.setVisibility(View.VISIBLE);
        emailField.setEnabled(true);
        passwordField.setEnabled(true);
    }

    private void showErrorDialog(final String errorMessage) {
        // Re-enabling here means every path that shows an error also restores the inputs, even if
        // showing the dialog then fails.
        setAllFieldsEnabled();
        final AcknowledgementDialog acknowledgementDialog = AcknowledgementDialog.newInstance(resources.getString(R.string.login), errorMessage);
        // Any exception from show is swallowed, so the error is silently dropped while the fields
        // stay enabled.
        try {
            acknowledgementDialog.show(getFragmentManager(), "AcknowledgementDialog");
        } catch (final Exception e) {

        }
    }

    private void validateSubmit() {
        // Disabled before validation; each local error re-enables through showErrorDialog, while a
        // valid input keeps them disabled until the request finishes.
        setAllFieldsDisabled();
        final String email = emailField.getText().toString();
        final String password = passwordField.getText().toString();

        String errorField = null;

        if (email.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // The length check counts raw characters: "abc12" (5) is rejected and "abc123" (6) is
            // sent.
            if (password.length() >= 6) {
                apiLogin(email, password);
            } else {
                errorField = "password";
                showErrorDialog(R.string.password_error);
            }
        } else {
            errorField = "email";
            showErrorDialog(R.string.email_error);
        }

        // Only client-side validation failures are tracked here; server outcomes are tracked
        // inside the apiLogin callbacks.
        if (errorField != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("Kind", "Email");
            params.put("Outcome", "Client-Side Failure");
            params.put("Error Field", errorField);
            ClusterApplication.getInstance().trackEvent("Login Result", params);
        }
    }

    private void notifyLoginSuccess(final String accessToken) {
        final LoginListener loginListener = (LoginListener) context;
        loginListener.onLoginSuccess(accessToken);
    }

    private void apiLogin(final String username, final String password) {
        final ApiLoginRequest apiLoginRequest = new ApiLoginRequest(username, password);
        apiLoginRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(final ApiResponse result) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Kind", "Email");
                params.put("Outcome", "Success");
                ClusterApplication.getInstance().trackEvent("Login Result", params);

                final LoginResponse response = (LoginResponse) result.getDeserializedResult();
                // Only the spinner is hidden on success; the fields stay disabled and the login
                // button stays gone.
                loadingSpinner.setVisibility(View.GONE);
                notifyLoginSuccess(response.getAccessToken());
            }

            @Override
            public void onFailure(final ApiResponse result) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Kind", "Email");
                params.put("Outcome", "Server-Side Failure");
                ClusterApplication.getInstance().trackEvent("Login Result", params);

                // The deserialized body may be null on failure, so it is checked before use, and a
                // missing description falls back to the generic error.
                final LoginResponse response = (LoginResponse) result.getDeserializedResult();
                if (response != null && response.getErrorDescription() != null) {
                    showErrorDialog(response.getErrorDescription());
                } else {
                    showErrorDialog(R.string.generic_error);
                }
            }
        });
    }

    private void sendResetEmailRequest() {
        final ResetPasswordRequest resetPasswordRequest = new ResetPasswordRequest(
                emailField.getText().toString());
        resetPasswordRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(final ApiResponse response) {
                Toast.makeText(context, context.getString(R.string.sent), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(final ApiResponse result) {
                Toast.makeText(context, context.getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * EventBus calls this for each ConfirmationButtonClickedEvent while registered; the
     * request-code check ignores confirmations meant for other dialogs, and only the positive
     * button sends the email.
     */
    public void onEvent(final ConfirmationButtonClickedEvent confirmationButtonClickedEvent) {
        final ConfirmationButtonClickedEvent.SelectedButton selectedButton = confirmationButtonClickedEvent.getSelectedButton();

        if (selectedButton == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON && confirmationButtonClickedEvent.getRequestCode() == ConfirmationDialog.REQUEST_CODE_PASSWORD_RESET) {
            this.sendResetEmailRequest();
        }
    }

}
