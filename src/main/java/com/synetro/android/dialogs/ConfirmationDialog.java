/*
 * Shows a confirmation dialog and reports the choice as a ConfirmationButtonClickedEvent on the
 * default EventBus instead of calling a listener. Callers pass text, button labels and a request
 * code through newInstance; onCreateDialog reads them from the arguments, and each button posts
 * which button was pressed together with that code, so subscribers filter events by code to find
 * their own confirmations.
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
import com.synetro.android.events.ConfirmationButtonClickedEvent;

import de.greenrobot.event.EventBus;

public class ConfirmationDialog extends DialogFragment {
	/**
	 * Argument keys written by both newInstance forms and read in onCreateDialog.
	 */
	private static final String CONFIRMATION_TEXT = "confirmation_text";
	private static final String CONFIRMATION_TITLE = "confirmation_title";
	private static final String POSITIVE_TEXT = "positive_text";
	private static final String NEGATIVE_TEXT = "negative_text";
	private static final String REQUEST_CODE = "request_code";
	private EventBus eventBus = EventBus.getDefault();
	
	/**
	 * Codes tell subscribers which confirmation an event answers; each subscriber compares against
	 * its own constant, so the values must stay distinct.
	 */
	public static final int REQUEST_CODE_DELETE_EMAIL = 19;
	public static final int REQUEST_CODE_VERIFY_EMAIL = 20;
	public static final int REQUEST_CODE_PASSWORD_RESET = 21;
	public static final int REQUEST_CODE_ADD_SHARED_PHOTOS = 22;
	public static final int REQUEST_CODE_DELETE_COMMENT_FROM_CARD = 23;
	public static final int REQUEST_CODE_LEAVE_CLUSTER = 24;
	public static final int REQUEST_CODE_REMOVE_PHOTOS = 25;
	public static final int REQUEST_CODE_BACKUP_MEDIA = 26;
	public static final int REQUEST_CODE_REMOVE_MEMBER = 27;
	public static final int REQUEST_CODE_REMOVE_MEMBERSHIP_REQUEST = 28;
	public static final int REQUEST_CODE_ALLOW_MEMBERSHIP = 29;
	public static final int REQUEST_CODE_NUDGE = 30;
	public static final int REQUEST_CODE_DELETE_COMMENT = 31;
	public static final int REQUEST_CODE_DELETE_PHOTO_FROM_FEED = 32;
	public static final int REQUEST_CODE_FLAG_PHOTO_FROM_FEED = 33;
	public static final int REQUEST_CODE_DELETE_PHOTO = 34;
	public static final int REQUEST_CODE_FLAG_PHOTO = 35;
	public static final int REQUEST_CODE_SET_PHOTO_FROM_SIGNUP = 36;
	public static final int REQUEST_CODE_SET_PRIMARY_EMAIL = 37;
	public static final int REQUEST_CODE_DELETE_PHONE = 38;
	public static final int REQUEST_CODE_SET_PRIMARY_PHONE = 39;

	/**
	 * Form without a title; onCreateDialog then falls back to the confirmation string resource.
	 */
	public static ConfirmationDialog newInstance(String confirmationText, String positiveText, String negativeText, int requestCode) {
		ConfirmationDialog confirmationDialog = new ConfirmationDialog();
		Bundle args = new Bundle();
     	confirmationDialog.setArguments(args);
     	args.putString(CONFIRMATION_TEXT, confirmationText);
     	args.putString(POSITIVE_TEXT, positiveText);
     	args.putString(NEGATIVE_TEXT, negativeText);
     	args.putInt(REQUEST_CODE, requestCode);
     	return confirmationDialog;
    }
	
	public static ConfirmationDialog newInstance(String confirmationTitle, String confirmationText, String positiveText, String negativeText, int requestCode) {
		ConfirmationDialog confirmationDialog = new ConfirmationDialog();
		Bundle args = new Bundle();
     	confirmationDialog.setArguments(args);
     	args.putString(CONFIRMATION_TITLE, confirmationTitle);
     	args.putString(CONFIRMATION_TEXT, confirmationText);
     	args.putString(POSITIVE_TEXT, positiveText);
     	args.putString(NEGATIVE_TEXT, negativeText);
     	args.putInt(REQUEST_CODE, requestCode);
     	return confirmationDialog;
    }
	 
	@Override 
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String confirmationTitle;
		// containsKey, not a null check, picks the title: a null title passed to the five-argument
		// form still stores the key and yields a null title.
		if (getArguments().containsKey(CONFIRMATION_TITLE)) {
			confirmationTitle = getArguments().getString(CONFIRMATION_TITLE);
		} else {
			confirmationTitle = getResources().getString(R.string.confirmation);
		}
        String confirmationText = getArguments().getString(CONFIRMATION_TEXT);
        String positiveText = getArguments().getString(POSITIVE_TEXT);
        String negativeText = getArguments().getString(NEGATIVE_TEXT);
        // Final so both button listeners can capture it and stamp it on their events.
        final int requestCode = getArguments().getInt(REQUEST_CODE);
	
        builder.setTitle(confirmationTitle);
    	
		// The message is shown in a TextView inflated from font_textview and set as the dialog's
		// view instead of through setMessage.
		TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.font_textview, null);
		textView.setText(confirmationText);
		
		builder.setView(textView);
		
        // Each button only posts its event and lets the AlertDialog dismiss itself; closing by
        // back press or an outside touch posts nothing, since no cancel listener is set.
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	eventBus.post(new ConfirmationButtonClickedEvent(ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON, requestCode));
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	eventBus.post(new ConfirmationButtonClickedEvent(ConfirmationButtonClickedEvent.SelectedButton.NEGATIVE_BUTTON, requestCode));
            }
        });
        
        return builder.create();
	}
}
