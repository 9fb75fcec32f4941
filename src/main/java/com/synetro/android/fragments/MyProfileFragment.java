/*
 * Lets the signed-in user edit a profile screen: first and last name, an avatar photo, the email
 * addresses and phone numbers on the account, and a password reset. On activity creation it
 * registers on the default EventBus, binds views, fills the names and avatar from the
 * application's current user, and fetches the email and phone lists from the server, building one
 * row per entry. Row and button taps open ListDialog, ConfirmationDialog and InputDialog instances
 * whose results come back as bus events. The onEvent handlers route those events by caller id or
 * request code to network requests, which read the entry stored in currentSelectedEmailAddress or
 * currentSelectedPhoneNumber. Name and avatar edits stay on screen until the action bar Done
 * button posts the names, queues any new photo in the database and starts AssetUploadService.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.AddEmailToUserRequest;
import com.synetro.android.api.AddPhoneToUserRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.DeleteEmailRequest;
import com.synetro.android.api.DeletePhoneRequest;
import com.synetro.android.api.GetUserDetailsRequest;
import com.synetro.android.api.PhoneVerificationCodeRequest;
import com.synetro.android.api.ResendEmailVerification;
import com.synetro.android.api.ResetPasswordRequest;
import com.synetro.android.api.SetPrimaryEmailRequest;
import com.synetro.android.api.SetPrimaryPhoneRequest;
import com.synetro.android.api.SetUserDetailsRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.dialogs.InputDialog;
import com.synetro.android.dialogs.ListDialog;
import com.synetro.android.events.ActionSelectedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.InputEnteredEvent;
import com.synetro.android.events.RefreshProfileEvent;
import com.synetro.android.models.ClusterEmail;
import com.synetro.android.models.ClusterPhone;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.responses.AddEmailResponse;
import com.synetro.android.responses.AddPhoneResponse;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.EditEmailResponse;
import com.synetro.android.responses.EditPhoneResponse;
import com.synetro.android.responses.UserDetailsResponse;
import com.synetro.android.services.AssetUploadService;
import com.synetro.android.utils.CropCircleTransformation;
import com.synetro.android.utils.DatabaseHelper;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MyProfileFragment extends SettingsBaseFragment {

    /**
     * Tags every ListDialog this fragment opens, so onEvent(ActionSelectedEvent) can ignore
     * selections that belong to other screens.
     */
    private static final String CALLER_ID = MyProfileFragment.class.getSimpleName();
    private static final String IMAGE_INTENT_TYPE = "image/*";
    /**
     * Extra put on the camera capture intent with value 1 to ask the camera app for the
     * front-facing camera.
     */
    private static final String FRONT_CAMERA_EXTRA = "android.intent.extras.CAMERA_FACING";
    /**
     * Suffix for the camera output file, whose name is the current time in milliseconds, as in
     * "<millis>.png".
     */
    private static final String PNG_EXTENSION = ".png";

    private View addEmailAddress;
    private View addPhoneNumber;
    private View changePassword;

    private EditText firstNameField;
    private EditText lastNameField;

    private ImageView avatar;
    /**
     * Local file path of a newly picked or captured avatar; it stays null until a photo result
     * arrives, and a non-empty value makes startProfileUploadService queue an upload.
     */
    private String newPhoto;
    private TextView profileInitials;

    // Selected avatar photo data
    private String selectedImagePath;
    /**
     * Path of the file the camera was told to write to; it is set before the chooser opens, so a
     * capture that returns no data URI can still be found.
     */
    private String cameraPath;
    /**
     * Raw path of the returned URI, or the camera path; setNewAvatarPhoto uses it when the
     * MediaStore lookup gives no path.
     */
    private String fileManagerString;
    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult.
     */
    private static final int SELECT_PHOTO = 1;

    private LinearLayout emailContainer;
    private LinearLayout phoneContainer;

    /**
     * Application's current user at activity creation; a null value skips the name fill and every
     * click listener.
     */
    private ClusterUser user;

    private EventBus eventBus = EventBus.getDefault();

    /**
     * Server-side email list, replaced whole by fetch, set-primary and delete responses and
     * appended to on add; it may become null if a response carries no list.
     */
    private ArrayList<ClusterEmail> clusterEmails = new ArrayList<ClusterEmail>();
    private ArrayList<ClusterPhone> clusterPhones = new ArrayList<ClusterPhone>();

    /**
     * Entry chosen through a row's info icon, held across the list dialog, the confirmation dialog
     * and the request; it is cleared only after a successful set-primary or delete.
     */
    private String currentSelectedEmailAddress;
    private String currentSelectedPhoneNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both fields belong to the base class and are set before its own view setup reads them.
        hasDarkened = true;
        actionbarTitleResource = R.string.profile;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration happens here and unregistration in onDestroy, so dialog events reach this
        // fragment while it exists, even after it has left the screen.
        eventBus.register(this);

        initializeViews();

        // Names and avatar come from the cached user at once, while the email and phone rows wait
        // for getUserDetails to return.
        user = ClusterApplication.getInstance().getCurrentUser();
        if (user != null) {
            setupProfileInformation();
            setupListeners();
        }

        // Runs even when user is null, so the contact rows can still fill; the names and listeners
        // stay unset in that case.
        getUserDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is consumed with no action, so the base class handler never sees it.
        if (item.getItemId() == android.R.id.home) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected View getSubView() {
        // Inflated with no parent; the base class places the returned view.
        return LayoutInflater.from(context).inflate(R.layout.fragment_my_profile, null);
    }

    @Override
    public void onDestroy() {
        // The watcher is detached from both fields before the base cleanup runs; the null checks
        // cover a fragment destroyed before its views were bound.
        eventBus.unregister(this);

        if (nameWatcher != null) {
            if (firstNameField != null)
                firstNameField.removeTextChangedListener(nameWatcher);
            if (lastNameField != null)
                lastNameField.removeTextChangedListener(nameWatcher);
        }

        super.onDestroy();
    }

    /**
     * Initialise the views for the fragment
     */
    private void initializeViews() {
        // getView() is non-null here only because this runs from onActivityCreated, after the view
        // has been created.
        View v = getView();

        // Avoid clicks falling through the other partially transparent views
        v.setOnClickListener(null);

        // Reset avatar photo
        newPhoto = null;

        avatar = (ImageView) v.findViewById(R.id.profile_photo);
        profileInitials = (TextView) v.findViewById(R.id.profile_initials);

        firstNameField = (EditText) v.findViewById(R.id.profile_first_name);
        lastNameField = (EditText) v.findViewById(R.id.profile_last_name);

        changePassword = v.findViewById(R.id.change_password);

        addEmailAddress = v.findViewById(R.id.add_email);
        addPhoneNumber = v.findViewById(R.id.add_phone_number);

        emailContainer = (LinearLayout) v.findViewById(R.id.email_container);
        phoneContainer = (LinearLayout) v.findViewById(R.id.phone_container);
    }

    /**
     * Setup the listeners to be used throughout the fragment
     */
    private void setupListeners() {
        // The watcher is attached after setupProfileInformation has already filled the fields, so
        // that initial setText does not call showDoneCancel; only later edits do.
        firstNameField.addTextChangedListener(nameWatcher);
        lastNameField.addTextChangedListener(nameWatcher);

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhotoPicker();
            }
        });

        addEmailAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddEmailDialog();
            }
        });

        addPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddPhoneNumberDialog();
            }
        });

        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset is sent for the user's stored email, not for the row that was tapped.
                sendResetPasswordRequest(user.getEmail());
            }
        });
    }

    @Override
    protected void onActionBarDoneClicked() {
        // Runs before the fragment leaves; the requests it starts finish in the background, and
        // their toasts use context after the screen has closed.
        updateProfileInformation();
        removeSelf();
    }

    @Override
    protected void onActionBarCancelClicked() {
        removeSelf();
    }

    /**
     * If we currently have the keyboard shown, hide it before removing from the hierarchy.
     */
    private void removeSelf() {
        // Must run while getView() still returns the view, because hideKeyboard takes its window
        // token.
        hideKeyboard();
        ((Activity) context).onBackPressed();
    }

    private void getUserDetails() {
        new GetUserDetailsRequest().get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                // The result is cast straight to UserDetailsResponse; both lists are replaced, and
                // the rows are rebuilt from them.
                UserDetailsResponse userDetailsResponse = (UserDetailsResponse) result.getDeserializedResult();
                clusterEmails = userDetailsResponse.getClusterEmails();
                clusterPhones = userDetailsResponse.getClusterPhones();
                setupEmails();
                setupPhones();
            }

            @Override
            public void onFailure(ApiResponse result) {
            }
        });
    }

    /**
     * Setup all the profile information views with the current user.
     */
    private void setupProfileInformation() {
        // The presence check looks at the small avatar URL, but the image loaded in the else
        // branch is the large one; when no small URL exists, a placeholder plus the user's
        // initials is shown.
        if (user.getAvatarUrls() == null || user.getAvatarUrls().getSmall() == null) {
            Picasso.with(context)
                    .load(R.drawable.ic_no_avatar)
                    .transform(new CropCircleTransformation())
                    .resize(260, 260)
                    .into(avatar);

            profileInitials.setVisibility(View.VISIBLE);
            profileInitials.setText(user.getNames().getInitials());
        }
        else {
            Picasso.with(context)
                    .load(user.getAvatarUrls().getLarge())
                    .transform(new CropCircleTransformation())
                    .resize(260, 260)
                    .into(avatar);

            // INVISIBLE rather than GONE keeps the initials' space in the layout while the photo
            // covers it.
            profileInitials.setVisibility(View.INVISIBLE);
        }

        // Null names leave the field with whatever text the layout gave it.
        if (user.getNames().getFirstName() != null)
            firstNameField.setText(user.getNames().getFirstName());

        if (user.getNames().getLastName() != null)
            lastNameField.setText(user.getNames().getLastName());
    }

    private void setupEmails() {
        if (clusterEmails != null) {
            // Insertion position for the next row; each added row moves it forward by one, except
            // a primary row, which resets it to 0.
            int viewIndex = 0;

            // Remove previously added emails, keeping the last child view.
            final int totalChildren = emailContainer.getChildCount() - 1;
            if (totalChildren > 0) {
                emailContainer.removeViews(0, totalChildren);
            }

            // Order example for emails A, B (verified primary) and C: A goes in at 0, B resets the
            // index and goes in at 0, giving B, A, and C goes in at 1, giving B, C, A, followed by
            // the kept last child.
            for (final ClusterEmail clusterEmail : clusterEmails) {
                View v = LayoutInflater.from(context).inflate(R.layout.profile_contact_item, emailContainer, false);
                TextView emailField = (TextView) v.findViewById(R.id.contact_method);
                TextView emailDescription = (TextView) v.findViewById(R.id.contact_description);
                View aboutIcon = v.findViewById(R.id.about_icon);
                emailField.setText(clusterEmail.getEmail());
                // An unverified email gets the verification text and never the primary treatment,
                // because the primary check sits in the else branch.
                if (!clusterEmail.isVerified()) {
                    emailDescription.setText("Needs verification. Tap to verify.");
                }
                else if (clusterEmail.isPrimary()) {
                    emailDescription.setText("Primary Email");
                    // Add the primary email to the top of the list.
                    viewIndex = 0;
                }

                // The listener captures the email, so a later refresh that rebuilds the rows also
                // replaces these listeners with ones bound to the new list.
                aboutIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentSelectedEmailAddress = clusterEmail.getEmail();
                        showEmailOptions(clusterEmail.isPrimary(), clusterEmail.isVerified());
                    }
                });

                if (!clusterEmail.isVerified()) {
                    // Only unverified rows respond to a tap on the whole row; verified rows react
                    // only through the info icon.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            currentSelectedEmailAddress = clusterEmail.getEmail();
                            sendVerifyEmailRequest();
                        }
                    });
                }

                emailContainer.addView(v, viewIndex);

                viewIndex++;
            }
        }
    }

    private void setupPhones() {
        if (clusterPhones != null) {
            int viewIndex = 0;

            // Remove previously added phones, keeping the last child view.
            final int totalChildren = phoneContainer.getChildCount() - 1;
            if (totalChildren > 0) {
                phoneContainer.removeViews(0, totalChildren);
            }

            for (final ClusterPhone clusterPhone : clusterPhones) {
                View v = LayoutInflater.from(context).inflate(R.layout.profile_contact_item, phoneContainer, false);
                TextView phoneField = (TextView) v.findViewById(R.id.contact_method);
                TextView phoneDescription = (TextView) v.findViewById(R.id.contact_description);
                View aboutIcon = v.findViewById(R.id.about_icon);
                // The formatted number is shown, but the info icon stores the raw number from
                // getPhoneNumber, and the phone requests send that raw number.
                phoneField.setText(clusterPhone.getPrettyPhoneNumber());
                // Phones have no verified state here, so any primary phone moves to the top, with
                // the same index reset shown for emails.
                if (clusterPhone.isPrimary()) {
                    phoneDescription.setText("Primary Phone");
                    // Add the primary phone to the top of the list.
                    viewIndex = 0;
                }

                aboutIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentSelectedPhoneNumber = clusterPhone.getPhoneNumber();
                        showPhoneOptions(clusterPhone.isPrimary());
                    }
                });

                phoneContainer.addView(v, viewIndex);

                viewIndex++;
            }
        }
    }

    private void showEmailOptions(boolean isPrimary, boolean isVerified) {
        // A LinkedHashMap keeps the labels in insertion order, which is the order the dialog lists
        // them; a verified, non-primary email shows "Make Primary Email", "Remove Email" and
        // "Cancel".
        Map<String, Enum<?>> emailOptions = new LinkedHashMap<String, Enum<?>>();
        if (!isVerified) {
            emailOptions.put("Resend Verification Email", EmailOptions.SEND_VERIFICATION);
        }
        if (!isPrimary) {
            emailOptions.put("Make Primary Email", EmailOptions.SET_PRIMARY);
        }
        emailOptions.put("Remove Email", EmailOptions.DELETE_EMAIL);
        emailOptions.put("Cancel", EmailOptions.CANCEL);

        // The chosen enum comes back as an ActionSelectedEvent tagged with CALLER_ID, not as a
        // return value.
        ListDialog emailOptionsDialog = ListDialog.newInstance(emailOptions, CALLER_ID, 0);
        emailOptionsDialog.show(getFragmentManager(), "EmailOptions");
    }

    private void showPhoneOptions(boolean isPrimary) {
        // A primary phone gets only "Remove Phone" and "Cancel"; any other phone also gets "Make
        // Primary Phone" first.
        Map<String, Enum<?>> phoneOptions = new LinkedHashMap<String, Enum<?>>();
        if (!isPrimary) {
            phoneOptions.put("Make Primary Phone", PhoneOptions.SET_PRIMARY);
        }
        phoneOptions.put("Remove Phone", PhoneOptions.DELETE_PHONE);
        phoneOptions.put("Cancel", PhoneOptions.CANCEL);

        ListDialog phoneOptionsDialog = ListDialog.newInstance(phoneOptions, CALLER_ID, 0);
        phoneOptionsDialog.show(getFragmentManager(), "PhoneOptions");
    }

    /**
     * Updates the user's first and last name, and uploads a new avatar if one was picked.
     * Both names are required.
     */
    private void updateProfileInformation() {
        // An empty field becomes null, while text of spaces alone counts as a name because nothing
        // is trimmed.
        String firstName = (firstNameField.getText().toString().length() == 0) ? null : firstNameField.getText().toString();
        String lastName = (lastNameField.getText().toString().length() == 0) ? null : lastNameField.getText().toString();

        // Example: first name "Ann" with an empty last name gives lastName null, so only the
        // warning toast appears and no request or upload starts; the caller still closes the
        // fragment.
        if (firstName != null && lastName != null) {
            Toast.makeText(context, resources.getString(R.string.updating_profile), Toast.LENGTH_SHORT).show();
            startProfileUploadService(firstName, lastName);
        }
        else {
            Toast.makeText(context, "Please enter a first and last name", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Always called in a situation where we're wanting to dismiss the keyboard.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the fragment view's window token, so the view must still be attached.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void startProfileUploadService(String firstName, String lastName) {
        // The name request is always sent; the photo part below runs only when a new photo was
        // chosen.
        setUserDetails(firstName, lastName);

        if (newPhoto != null && !newPhoto.isEmpty()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile only fills the size and MIME type fields and
            // returns no bitmap, so the image pixels are not loaded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(newPhoto, options);

            int width = options.outWidth;
            int height = options.outHeight;
            String outMimeType = options.outMimeType;

            PhotoInformation photoInformation = new PhotoInformation();
            photoInformation.setOriginalAssetUrl(newPhoto);
            photoInformation.setOriginalWidth(width);
            photoInformation.setOriginalHeight(height);
            photoInformation.setMimeType(outMimeType);
            // The time is stored in whole seconds: milliseconds divided by 1000.
            photoInformation.setPhotoTime(System.currentTimeMillis() / 1000);
            // The photo is marked as a camera photo whether it came from the camera or from the
            // picker.
            photoInformation.setCameraPhoto(true);

            // The returned id is the handle AssetUploadService uses to find this queued photo,
            // passed through the intent extra below.
            String uploadSetId = new DatabaseHelper().insertProfilePhoto(photoInformation);

            startUploadService(uploadSetId);
        }
    }

    private void setUserDetails(String firstName, String lastName) {
        // Only the names are sent; the two null arguments leave the other details out of this
        // request.
        new SetUserDetailsRequest(firstName, lastName, null, null).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                UserDetailsResponse userDetailsResponse = (UserDetailsResponse) result.getDeserializedResult();
                // On success the server's user replaces the application's cached user, and
                // RefreshProfileEvent tells other subscribers to redraw.
                ClusterApplication.getInstance().setUser(userDetailsResponse.getUser());
                eventBus.post(new RefreshProfileEvent());
            }

            @Override
            public void onFailure(ApiResponse result) {
                Toast.makeText(context, "Unable to update profile. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startUploadService(String uploadSetId) {
        Intent intent = new Intent(context, AssetUploadService.class);
        // The key "upload_set_id" must match the key the service reads.
        intent.putExtra("upload_set_id", uploadSetId);
        context.startService(intent);
    }

    /**
     * Allow them to create photo through a file picker and the camera app
     */
    private void startPhotoPicker() {
        Intent getPhotoIntent = new Intent();
        getPhotoIntent.setType(IMAGE_INTENT_TYPE);
        getPhotoIntent.setAction(Intent.ACTION_PICK);

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture intent is offered beside the gallery picker in a single chooser.
        takePhotoIntent.putExtra(FRONT_CAMERA_EXTRA, 1);

        String chooserString = resources.getString(R.string.select_take_picture);
        Intent chooserIntent = Intent.createChooser(getPhotoIntent, chooserString);

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String fileNameStamp = String.valueOf(System.currentTimeMillis()).concat(PNG_EXTENSION);
        File output = new File(dir, fileNameStamp);
        // The camera writes its full-size image to this file instead of returning it in the
        // result, which is why cameraPath is recorded before launch.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        cameraPath = output.getAbsolutePath();

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });

        // The result arrives in onActivityResult with SELECT_PHOTO as the request code.
        startActivityForResult(chooserIntent, SELECT_PHOTO);
    }

    /**
     * Here we set the photo to be used as our avatar.
     */
    private void setNewAvatarPhoto() {
        // The MediaStore path wins. The raw URI path or camera file path is used only when the
        // lookup returned null, or for camera results, which clear selectedImagePath.
        newPhoto = (selectedImagePath == null) ? fileManagerString : selectedImagePath;

        // The new photo is only shown here; it is uploaded when Done calls
        // startProfileUploadService.
        Picasso.with(context)
                .load(new File(newPhoto))
                .transform(new CropCircleTransformation())
                .resize(260, 260)
                .centerCrop()
                .into(avatar);
        profileInitials.setVisibility(View.INVISIBLE);
        // Showing Done and Cancel is what lets the user save the new avatar.
        showDoneCancel();
    }

    /**
     * Get's our start activity for a result when the user picks an image
     * using the {@link #startPhotoPicker()} method.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no data Intent or no data URI is treated as a camera capture, because the camera intent
        // writes to EXTRA_OUTPUT and can return no data. Any other null data with no pending
        // camera path is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_PHOTO) {
            if (data != null && data.getData() != null) {
                Uri selectedImageUri = data.getData();

                // For the picker, the raw URI path is stored as a fallback before the MediaStore
                // path lookup.
                if (selectedImageUri != null) {
                    fileManagerString = selectedImageUri.getPath();
                    selectedImagePath = getPath(selectedImageUri);

                    setNewAvatarPhoto();
                }
            }
            else if (cameraPath != null) {
                fileManagerString = cameraPath;
                selectedImagePath = null;

                setNewAvatarPhoto();

                // Clearing the path stops a later result with no data from reusing a capture that
                // was already handled.
                cameraPath = null;
            }
        }
    }

    /**
     * Helper method in getting the image path from our intent.
     */
    private String getPath(Uri uri) {
        String path = null;

        // Asks the content resolver for the MediaStore DATA column, which holds the file path
        // behind a media URI.
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        // A null cursor leaves the path null, and the caller then falls back to fileManagerString.
        // Only the first row is read, and the cursor is closed afterwards.
        if(cursor != null){
            try {
                int column_index = cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex returns -1 when the column is absent, and moveToFirst fails on an
                // empty cursor; both cases leave the path null.
                if (column_index >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(column_index);
                }
            } finally {
                cursor.close();
            }
        }

        return path;
    }

    private void showAddEmailDialog() {
        // The entered text comes back as an InputEnteredEvent with REQUEST_CODE_ADD_EMAIL, handled
        // in onEvent(InputEnteredEvent).
        InputDialog inputDialog = InputDialog.newInstance("Add Email Address", "Add an email address to your account.", "example@gmail.com", "Add", InputDialog.REQUEST_CODE_ADD_EMAIL);
        inputDialog.show(getChildFragmentManager(), "InputDialog");
    }

    private void showAddPhoneNumberDialog() {
        // The number typed here is not added yet; it first goes to requestPhoneVerificationCode.
        InputDialog inputDialog = InputDialog.newInstance("Add Phone Number", "We will send you an SMS to verify your phone number to prove it's yours. Carrier charges may apply.", "(555) 555-0100", "Add", InputDialog.REQUEST_CODE_ADD_PHONE);
        inputDialog.show(getChildFragmentManager(), "InputDialog");
    }

    private void showConfirmationDialog() {
        AcknowledgementDialog confirmationDialogFragment = AcknowledgementDialog.newInstance(resources.getString(R.string.password_change), resources.getString(R.string.password_change_instructions));
        // This runs from a network callback, so any exception from show, such as one thrown after
        // the fragment's state is saved, is dropped so the toast-free path does not crash.
        try {
            confirmationDialogFragment.show(getFragmentManager(), "ConfirmationDialogFragment");
        } catch (Exception ignored) {}
    }

    private void showPhoneVerificationDialog(String phoneNumber) {
        // The phone number is passed in so the dialog can return it with the code in
        // InputEnteredEvent, and "Send Again" comes back as the neutral button.
        InputDialog inputDialog = InputDialog.newInstance("Verify Phone", "We've texted a code to ", "", "Verify", "Send Again", phoneNumber, InputDialog.REQUEST_CODE_VERIFY_PHONE);
        inputDialog.show(getFragmentManager(), "InputDialog");
    }

    //region Confirmation Dialog Methods
    private void showConfirmDeleteEmailDialog() {
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance("Confirm Delete", "Are you sure you want to delete this email address?", "Delete", "Cancel", ConfirmationDialog.REQUEST_CODE_DELETE_EMAIL);
        confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
    }

    private void showConfirmSetPrimaryEmailDialog() {
        // Uses currentSelectedEmailAddress, which the row's info icon sets before the options
        // dialog opens.
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance("Make Primary Email", "Any email invitations or other notifications will be sent to ".concat(currentSelectedEmailAddress), "Make Primary", "Cancel", ConfirmationDialog.REQUEST_CODE_SET_PRIMARY_EMAIL);
        confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
    }

    private void showConfirmDeletePhoneDialog() {
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance("Confirm Delete", "Are you sure you want to delete this phone number?", "Delete", "Cancel", ConfirmationDialog.REQUEST_CODE_DELETE_PHONE);
        confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
    }

    private void showConfirmSetPrimaryPhoneDialog() {
        // The message shows the raw stored number rather than the formatted one from the row.
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance("Make Primary Phone", "Any phone invitations or other notifications will be sent to ".concat(currentSelectedPhoneNumber), "Make Primary", "Cancel", ConfirmationDialog.REQUEST_CODE_SET_PRIMARY_PHONE);
        confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
    }
    //endregion

    /**
     * When we successfully edit the user's information we let the user know via a Toast
     * notification.
     */
    public void onEvent(ClusterUser user) {
        // Fires for any ClusterUser posted on the bus, whatever posted it.
        Toast.makeText(context, getResources().getString(R.string.updated_profile), Toast.LENGTH_SHORT).show();
    }

    public void onEvent(InputEnteredEvent inputEnteredEvent) {
        int requestCode = inputEnteredEvent.getRequestCode();
        InputEnteredEvent.InputEnteredAction inputEnteredAction = inputEnteredEvent.getInputEnteredAction();
        // Events are told apart only by request code; no caller check is made, so any InputDialog
        // using these codes reaches this handler.
        switch (requestCode) {
            case InputDialog.REQUEST_CODE_ADD_EMAIL: // add email
                if (inputEnteredAction == InputEnteredEvent.InputEnteredAction.POSITIVE_BUTTON)
                    addEmailAddressToUser(inputEnteredEvent.getInput());
                break;
            case InputDialog.REQUEST_CODE_ADD_PHONE: // add phone
                if (inputEnteredAction == InputEnteredEvent.InputEnteredAction.POSITIVE_BUTTON) {
                    String phoneNumber = inputEnteredEvent.getInput();
                    // Adding a phone takes two steps: this requests an SMS code, and its success
                    // callback opens the verification dialog.
                    requestPhoneVerificationCode(phoneNumber);
                }
                break;
            case InputDialog.REQUEST_CODE_VERIFY_PHONE: // verify phone
                if (inputEnteredAction == InputEnteredEvent.InputEnteredAction.POSITIVE_BUTTON) {
                    String verificationCode = inputEnteredEvent.getInput();
                    String phoneNumber = inputEnteredEvent.getPhoneNumber();
                    addPhoneNumberToUser(phoneNumber, verificationCode);
                }
                else if (inputEnteredAction == InputEnteredEvent.InputEnteredAction.NEUTRAL_BUTTON) {
                    String phoneNumber = inputEnteredEvent.getPhoneNumber();
                    requestPhoneVerificationCode(phoneNumber);
                }
                break;
            default:
                break;
        }
    }

    public void onEvent(ActionSelectedEvent actionSelectedEvent) {
        // Only events from this fragment's own ListDialogs pass; CANCEL falls through to the
        // default branches and does nothing.
        if (actionSelectedEvent.getCallerId().equals(CALLER_ID)) {
            Enum action = actionSelectedEvent.getGenericAction();
            // Both enums have a SET_PRIMARY value, so the instanceof checks decide whether it
            // means an email or a phone.
            if (action instanceof EmailOptions) {
                EmailOptions emailOption = (EmailOptions) action;
                switch (emailOption) {
                    case SET_PRIMARY:
                        showConfirmSetPrimaryEmailDialog();
                        break;
                    case SEND_VERIFICATION:
                        // Sends at once with no confirmation step, as the unverified row tap does.
                        sendVerifyEmailRequest();
                        break;
                    case DELETE_EMAIL:
                        showConfirmDeleteEmailDialog();
                        break;
                    default:
                        break;
                }
            }
            else if (action instanceof PhoneOptions) {
                PhoneOptions phoneOption = (PhoneOptions) action;
                switch (phoneOption) {
                    case SET_PRIMARY:
                        showConfirmSetPrimaryPhoneDialog();
                        break;
                    case DELETE_PHONE:
                        showConfirmDeletePhoneDialog();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void onEvent(ConfirmationButtonClickedEvent confirmationButtonClickedEvent) {
        ConfirmationButtonClickedEvent.SelectedButton selectedButton = confirmationButtonClickedEvent.getSelectedButton();
        // Every other button is ignored, so cancelling leaves the stored selection as it is.
        if (selectedButton == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON) {
            int requestCode = confirmationButtonClickedEvent.getRequestCode();
            // The request codes set in the show...Dialog methods above pick the matching network
            // call below.
            switch (requestCode) {
                case ConfirmationDialog.REQUEST_CODE_DELETE_EMAIL: // delete email
                    deleteEmail();
                    break;
                case ConfirmationDialog.REQUEST_CODE_SET_PRIMARY_EMAIL: // set primary email
                    setPrimaryEmail();
                    break;
                case ConfirmationDialog.REQUEST_CODE_DELETE_PHONE: // delete phone
                    deletePhone();
                    break;
                case ConfirmationDialog.REQUEST_CODE_SET_PRIMARY_PHONE: // set primary phone
                    setPrimaryPhone();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Modes for each item, this enum is used as to be able to switch() non-constant values.
     */
    public static enum EmailOptions {
        DELETE_EMAIL, SET_PRIMARY, SEND_VERIFICATION, CANCEL
    }

    /**
     * Modes for each item, this enum is used as to be able to switch() non-constant values.
     */
    public static enum PhoneOptions {
        DELETE_PHONE, SET_PRIMARY, CANCEL
    }

    /**
     * TextWatcher that let's us know when we've edited any of a user's information.
     */
    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // Any text change, including a programmatic setText after attachment, shows the Done
            // and Cancel buttons.
            showDoneCancel();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    };

    //region Networking Methods
    private void sendVerifyEmailRequest() {
        // No address is given to the request; the success or failure is reported only by a toast.
        new ResendEmailVerification().post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                Toast.makeText(context, "Verification email sent!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(ApiResponse result) {
                Toast.makeText(context, "Unable to send verification email. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setPrimaryEmail() {
        // A null selection sends nothing, so a second confirmation after a success, which cleared
        // the field, does nothing.
        if (currentSelectedEmailAddress != null) {
            new SetPrimaryEmailRequest(currentSelectedEmailAddress).post(new ApiRequest.ApiResponseListener() {
                @Override
                public void onSuccess(ApiResponse result) {
                    currentSelectedEmailAddress = null;
                    EditEmailResponse editEmailResponse = (EditEmailResponse) result.getDeserializedResult();
                    // The response's full list replaces the local one, so the new primary moves to
                    // the top when setupEmails rebuilds the rows.
                    clusterEmails = editEmailResponse.getClusterEmails();
                    setupEmails();
                    Toast.makeText(context, "Primary email set.", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(ApiResponse result) {
                    Toast.makeText(context, "Unable to set primary email. Please try again.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void deleteEmail() {
        if (currentSelectedEmailAddress != null) {
            new DeleteEmailRequest(currentSelectedEmailAddress).post(new ApiRequest.ApiResponseListener() {
                @Override
                public void onSuccess(ApiResponse result) {
                    currentSelectedEmailAddress = null;
                    EditEmailResponse editEmailResponse = (EditEmailResponse) result.getDeserializedResult();
                    // The server's list after the deletion replaces the local list instead of
                    // removing the entry locally.
                    clusterEmails = editEmailResponse.getClusterEmails();
                    setupEmails();
                    Toast.makeText(context, "Email removed.", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(ApiResponse result) {
                    Toast.makeText(context, "Unable to remove email. Please try again.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void setPrimaryPhone() {
        if (currentSelectedPhoneNumber != null) {
            new SetPrimaryPhoneRequest(currentSelectedPhoneNumber).post(new ApiRequest.ApiResponseListener() {
                @Override
                public void onSuccess(ApiResponse result) {
                    currentSelectedPhoneNumber = null;
                    EditPhoneResponse editPhoneResponse = (EditPhoneResponse) result.getDeserializedResult();
                    // Same pattern as setPrimaryEmail: the returned list replaces the local one
                    // and the rows are rebuilt with the new primary first.
                    clusterPhones = editPhoneResponse.getClusterPhones();
                    setupPhones();
                    Toast.makeText(context, "Primary phone set.", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(ApiResponse result) {
                    Toast.makeText(context, "Unable to set primary phone. Please try again.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void deletePhone() {
        if (currentSelectedPhoneNumber != null) {
            new DeletePhoneRequest(currentSelectedPhoneNumber).post(new ApiRequest.ApiResponseListener() {
                @Override
                public void onSuccess(ApiResponse result) {
                    currentSelectedPhoneNumber = null;
                    EditPhoneResponse editPhoneResponse = (EditPhoneResponse) result.getDeserializedResult();
                    // The server's remaining phones replace the local list before the rows are
                    // rebuilt.
                    clusterPhones = editPhoneResponse.getClusterPhones();
                    setupPhones();
                    Toast.makeText(context, "Phone removed.", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(ApiResponse result) {
                    Toast.makeText(context, "Unable to remove phone. Please try again.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void requestPhoneVerificationCode(final String phoneNumber) {
        new PhoneVerificationCodeRequest(phoneNumber).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                // The verification dialog opens only after the server has accepted the code
                // request, so a failed send shows a toast instead.
                showPhoneVerificationDialog(phoneNumber);
            }

            @Override
            public void onFailure(ApiResponse result) {
                Toast.makeText(context, "Unable to add phone number. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendResetPasswordRequest(String email) {
        new ResetPasswordRequest(email).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                // A success shows the acknowledgement dialog; failures only show a toast.
                showConfirmationDialog();
            }

            @Override
            public void onFailure(ApiResponse result) {
                Toast.makeText(context, "Unable to reset password. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void addPhoneNumberToUser(String phoneNumber, String verificationCode) {
        // The server checks the code; only a success adds the phone, so a wrong code leaves the
        // list unchanged.
        new AddPhoneToUserRequest(phoneNumber, verificationCode).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                Toast.makeText(context, "Verified phone number!", Toast.LENGTH_SHORT).show();
                AddPhoneResponse addPhoneResponse = (AddPhoneResponse) result.getDeserializedResult();
                ClusterPhone clusterPhone = addPhoneResponse.getClusterPhone();
                // A null list, possible after a response with no phones, is replaced by a new one
                // so the returned phone can be appended.
                if (clusterPhones == null) {
                    clusterPhones = new ArrayList<ClusterPhone>();
                    clusterPhones.add(clusterPhone);
                }
                else {
                    clusterPhones.add(clusterPhone);
                }
                // The new phone is appended locally instead of fetched again; rebuilding rows
                // still places a primary phone at the top.
                setupPhones();
            }

            @Override
            public void onFailure(ApiResponse result) {
                Toast.makeText(context, "Unable to verify phone number. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void addEmailAddressToUser(String emailAddress) {
        new AddEmailToUserRequest(emailAddress).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                AddEmailResponse addEmailResponse = (AddEmailResponse) result.getDeserializedResult();
                ClusterEmail clusterEmail = addEmailResponse.getClusterEmail();
                // Same append pattern as for phones: a null list is created first, then the
                // returned email is added and the rows are rebuilt.
                if (clusterEmails == null) {
                    clusterEmails = new ArrayList<ClusterEmail>();
                    clusterEmails.add(clusterEmail);
                }
                else {
                    clusterEmails.add(clusterEmail);
                }
                setupEmails();
                Toast.makeText(context, "Added email address!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(ApiResponse result) {
                Toast.makeText(context, "Unable to add email address. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }
    //endregion
}
