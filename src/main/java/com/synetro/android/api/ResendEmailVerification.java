package com.synetro.android.api;

/**
 * Asks the server to send the verification mail again for the user's unverified e-mail.
 * Endpoint "user/emails/resend_verification".
 */
public class ResendEmailVerification extends ApiRequest {
    public ResendEmailVerification() {
        super("user/emails/resend_verification");
    }
}
