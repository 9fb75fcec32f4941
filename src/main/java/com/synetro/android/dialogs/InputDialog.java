/*
 * Shows a single-field text dialog whose request code picks the keyboard type, live phone
 * formatting and the check run when the positive button is pressed. onCreateDialog reads the
 * arguments set by newInstance, stores the request code and phone number in fields, and wires the
 * buttons to the notify methods. Those methods then report the outcome as an InputEnteredEvent on
 * the default EventBus. Listeners tell the result apart by the request code carried in each event.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.synetro.android.R;
import com.synetro.android.events.InputEnteredEvent;
import com.synetro.android.utils.Utils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import de.greenrobot.event.EventBus;

public class InputDialog extends DialogFragment {

    /**
     * Argument keys. The values live in the fragment arguments, so onCreateDialog can read them
     * again when the system recreates the dialog.
     */
    private static final String TITLE = "title";
    private static final String TEXT = "text";
    private static final String HINT = "hint";
    private static final String POSITIVE_BUTTON = "positive_button";
    private static final String NEUTRAL_BUTTON = "neutral_button";
    private static final String REQUEST_CODE = "request_code";
    private static final String PHONE_NUMBER = "phone_number";

    /**
     * Request codes decide the input type, live formatting and positive-button validation, and are
     * echoed in every posted event; codes outside these four post nothing on the positive button.
     */
    public static final int REQUEST_CODE_ADD_PHONE = 15;
    public static final int REQUEST_CODE_ADD_FACEBOOK_EMAIL = 13;
    public static final int REQUEST_CODE_ADD_EMAIL = 14;
    public static final int REQUEST_CODE_VERIFY_PHONE = 16;

    private int requestCode;
    private EventBus eventBus = EventBus.getDefault();
    /**
     * Holds the number from the arguments, reformatted in onCreateDialog, and is attached to
     * verify and neutral events.
     */
    private String phoneNumber = null;
    /**
     * Shared by the text watcher to stop its own setText call from formatting the field a second
     * time.
     */
    private boolean isInAfterTextChanged = false;

    /**
     * Sets neither the neutral-button nor the phone-number key, so onCreateDialog skips both of
     * those branches for dialogs made here.
     */
    public static InputDialog newInstance(String title, String text,
                                          String hint, String positiveButton, int requestCode) {
        InputDialog inputDialog = new InputDialog();

        Bundle args = new Bundle();
        inputDialog.setArguments(args);

        args.putString(TITLE, title);
        args.putString(TEXT, text);
        args.putString(HINT, hint);
        args.putString(POSITIVE_BUTTON, positiveButton);
        args.putInt(REQUEST_CODE, requestCode);
        return inputDialog;
    }

    /**
     * Sets the neutral button and phone number as well; onCreateDialog appends the number to the
     * description text.
     */
    public static InputDialog newInstance(String title, String text,
                                          String hint, String positiveButton, String neutralButton, String phoneNumber, int requestCode) {
        InputDialog inputDialog = new InputDialog();

        Bundle args = new Bundle();
        inputDialog.setArguments(args);

        args.putString(TITLE, title);
        args.putString(TEXT, text);
        args.putString(HINT, hint);
        args.putString(POSITIVE_BUTTON, positiveButton);
        args.putString(NEUTRAL_BUTTON, neutralButton);
        args.putString(PHONE_NUMBER, phoneNumber);
        args.putInt(REQUEST_CODE, requestCode);
        return inputDialog;
    }


    /**
     * The request code is read here, not in a constructor, so the notify methods only see it once
     * the dialog has been built. With no arguments it stays 0, which matches no case.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = null;
        String descriptionText = null;
        String hint = null;
        String positiveButton = null;
        String neutralButton = null;

        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(TITLE);
            descriptionText = args.getString(TEXT);
            hint = args.getString(HINT);
            positiveButton = args.getString(POSITIVE_BUTTON);
            requestCode = args.getInt(REQUEST_CODE);
            if (args.containsKey(NEUTRAL_BUTTON)) {
                neutralButton = args.getString(NEUTRAL_BUTTON);
            }
            if (args.containsKey(PHONE_NUMBER)) {
                phoneNumber = args.getString(PHONE_NUMBER);
                // Falls back to the raw number when validation returns null, so an unparseable
                // number is still shown.
                String formattedPhoneNumber = Utils.validatePhoneNumber(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                phoneNumber = formattedPhoneNumber != null ? formattedPhoneNumber : phoneNumber;
                descriptionText = descriptionText.concat(phoneNumber);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input, null);

        builder.setView(v);

        final TextView description = (TextView) v.findViewById(R.id.description);
        final EditText inputField = (EditText) v.findViewById(R.id.input_field);
        // Verify input gets a phone keyboard but no live formatting; only add-phone input is
        // reformatted while typing.
        if (requestCode == REQUEST_CODE_VERIFY_PHONE) {
            inputField.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        if (requestCode == REQUEST_CODE_ADD_PHONE) {
            inputField.setInputType(InputType.TYPE_CLASS_PHONE);
            inputField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Guard against re-entry, since setText triggers this callback again
                    if (!isInAfterTextChanged) {
                        isInAfterTextChanged = true;
                        // A number that validates is shown in international format. Otherwise the
                        // partial formatter is tried, and if that also returns null the text is
                        // left as typed.
                        String formattedPhoneNumber = Utils.validatePhoneNumber(s.toString(), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        if (formattedPhoneNumber == null) {
                            formattedPhoneNumber = Utils.formatPartialPhoneNumber(s.toString());
                            formattedPhoneNumber = formattedPhoneNumber != null ? formattedPhoneNumber : s.toString();
                        }
                        inputField.setText(formattedPhoneNumber);
                        // setText moves the cursor, so it is put back at the end to let typing
                        // continue after the formatted text.
                        inputField.setSelection(inputField.getText().length());
                        isInAfterTextChanged = false;
                    }
                }
            });
        }
        builder.setTitle(title);
        description.setText(descriptionText);
        inputField.setHint(hint);

        // The field is read when the button is clicked, so the posted value includes any
        // formatting the watcher applied.
        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                notifyPositive(inputField.getText().toString());
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                notifyNegative();
            }
        });

        // Only a non-null, non-empty label adds a neutral button, so dialogs from the first
        // factory show just two buttons.
        if (neutralButton != null && !neutralButton.isEmpty()) {
            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    notifyNeutral();
                }
            });
        }

        return builder.create();
    }

    private void notifyPositive(String input) {
        // The AlertDialog closes after any button click, so invalid input ends with a toast and no
        // event posted.
        switch (requestCode) {
            case REQUEST_CODE_ADD_PHONE:
                // The value returned by the validator is posted, not the raw field text.
                String validPhoneNumber = Utils.validatePhoneNumber(input);
                if (validPhoneNumber != null) {
                    eventBus.post(new InputEnteredEvent(InputEnteredEvent.InputEnteredAction.POSITIVE_BUTTON, validPhoneNumber, requestCode));
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.email_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CODE_ADD_FACEBOOK_EMAIL:
                if (Patterns.EMAIL_ADDRESS.matcher(input).matches()) {
                    eventBus.post(new InputEnteredEvent(InputEnteredEvent.InputEnteredAction.POSITIVE_BUTTON, input, requestCode));
                } else {
                    // A rejected address also closes the active Facebook session and clears its
                    // token before the toast is shown.
                    Session session = Session.getActiveSession();
                    if (session != null) {
                        Session.getActiveSession().closeAndClearTokenInformation();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.email_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CODE_ADD_EMAIL:
                if (Patterns.EMAIL_ADDRESS.matcher(input).matches()) {
                    eventBus.post(new InputEnteredEvent(InputEnteredEvent.InputEnteredAction.POSITIVE_BUTTON, input, requestCode));
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.email_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CODE_VERIFY_PHONE:
                // The entered text is posted without checking, together with the number from the
                // arguments so a listener can match the two.
                InputEnteredEvent inputEnteredEvent = new InputEnteredEvent(InputEnteredEvent.InputEnteredAction.POSITIVE_BUTTON, input, requestCode);
                inputEnteredEvent.setPhoneNumber(phoneNumber);
                eventBus.post(inputEnteredEvent);
                break;
        }
    }

    private void notifyNegative() {
        // Cancel posts a null input with the request code, so listeners can tell which dialog was
        // dismissed.
        eventBus.post(new InputEnteredEvent(InputEnteredEvent.InputEnteredAction.NEGATIVE_BUTTON, null, requestCode));
    }

    private void notifyNeutral() {
        // Carries the stored phone number, which is null when the arguments held none.
        InputEnteredEvent inputEnteredEvent = new InputEnteredEvent(InputEnteredEvent.InputEnteredAction.NEUTRAL_BUTTON, null, requestCode);
        inputEnteredEvent.setPhoneNumber(phoneNumber);
        eventBus.post(inputEnteredEvent);
    }
}
