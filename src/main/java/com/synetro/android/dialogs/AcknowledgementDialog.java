/*
 * Shows a one-button message dialog built from fragment arguments: a title, a text shown in an
 * inflated font_textview layout, and a button label that defaults to the okay string. A positive
 * request code makes the dialog non-cancelable. It also makes the button post an
 * AcknowledgementClickedEvent with that code on the default EventBus, so a caller can tell which
 * acknowledgement finished.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.events.AcknowledgementClickedEvent;

import de.greenrobot.event.EventBus;

public class AcknowledgementDialog extends DialogFragment {
	
	/**
	 * Bundle keys shared by the factory methods and onCreateDialog.
	 */
	private static final String CONFIRMATION_TITLE = "confirmation_title";
	private static final String CONFIRMATION_TEXT = "confirmation_text";
	private static final String CONFIRMATION_BUTTON = "confirmation_button";
	private static final String REQUEST_CODE = "request_code";
	
	/**
	 * The four overloads differ only in which optional keys they add. An omitted button label or
	 * request code is absent from the Bundle and takes its default in onCreateDialog.
	 */
	public static AcknowledgementDialog newInstance(String title, String text) {
        AcknowledgementDialog confirmationDialogFragment = new AcknowledgementDialog();
        Bundle args = new Bundle();
        confirmationDialogFragment.setArguments(args);
        args.putString(CONFIRMATION_TITLE, title);
        args.putString(CONFIRMATION_TEXT, text);
        return confirmationDialogFragment;
    }
	
	public static AcknowledgementDialog newInstance(String title, String text, int requestCode) {
        AcknowledgementDialog confirmationDialogFragment = new AcknowledgementDialog();
        Bundle args = new Bundle();
        confirmationDialogFragment.setArguments(args);
        args.putString(CONFIRMATION_TITLE, title);
        args.putString(CONFIRMATION_TEXT, text);
        args.putInt(REQUEST_CODE, requestCode);
        return confirmationDialogFragment;
    }
	
	public static AcknowledgementDialog newInstance(String title, String text, String confirmationButton) {
        AcknowledgementDialog confirmationDialogFragment = new AcknowledgementDialog();
        Bundle args = new Bundle();
        confirmationDialogFragment.setArguments(args);
        args.putString(CONFIRMATION_TITLE, title);
        args.putString(CONFIRMATION_TEXT, text);
        args.putString(CONFIRMATION_BUTTON, confirmationButton);
        return confirmationDialogFragment;
    }
	
	public static AcknowledgementDialog newInstance(String title, String text, String confirmationButton, int requestCode) {
        AcknowledgementDialog confirmationDialogFragment = new AcknowledgementDialog();
        Bundle args = new Bundle();
        confirmationDialogFragment.setArguments(args);
        args.putString(CONFIRMATION_TITLE, title);
        args.putString(CONFIRMATION_TEXT, text);
        args.putString(CONFIRMATION_BUTTON, confirmationButton);
        args.putInt(REQUEST_CODE, requestCode);
        return confirmationDialogFragment;
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        String title = getArguments().getString(CONFIRMATION_TITLE);
        String text = getArguments().getString(CONFIRMATION_TEXT);
        String confirmation = getArguments().getString(CONFIRMATION_BUTTON);
        // A missing REQUEST_CODE reads as 0, which means no event will be posted.
        final int requestCode = getArguments().getInt(REQUEST_CODE, 0);
        
        builder.setTitle(title);
        
        TextView message = (TextView)LayoutInflater.from(getActivity()).inflate(R.layout.font_textview, null);
        message.setText(text);
        builder.setView(message);
        
        // Both the builder and the fragment are made non-cancelable, so the button becomes the
        // only way to close the dialog, and it is also the only path that posts the event. For
        // example, requestCode 3 blocks cancelling, while 0 or a negative value leaves the dialog
        // cancelable and silent.
        if (requestCode > 0) {
        	builder.setCancelable(false);
        	setCancelable(false);
        }
        
        if (confirmation == null) {
        	confirmation = getResources().getString(R.string.okay);
        }
        
        // The neutral button closes the dialog through AlertDialog's own handling. The listener
        // only adds the event post when a positive request code was given.
        builder.setNeutralButton(confirmation, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	if (requestCode > 0) {
                    notifyCaller(requestCode);
                }
            }
        });
        
        return builder.create();
    }
	
	private void notifyCaller(int requestCode) {
        EventBus.getDefault().post(new AcknowledgementClickedEvent(requestCode));
    }

}
