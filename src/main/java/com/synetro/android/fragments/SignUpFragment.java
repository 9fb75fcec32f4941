/*
 * Runs the email sign-up screen: validateSubmit disables the form and checks the input, then
 * beginSignup asks through a ConfirmationDialog whether to add a profile photo. The dialog's
 * answer comes back through EventBus to onEvent, which either opens a gallery/camera chooser or
 * signs up straight away. A picked photo returns in onActivityResult, is resized on a worker
 * thread, and its path is kept in profilePhotoPath. signupUser then posts the account, loginUser
 * logs it in and hands the access token to the host activity, and only after that login is the
 * kept photo queued for upload. Any error dialog re-enables the form so the user can retry.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.synetro.android.R;
import com.synetro.android.activities.LoginActivity;
import com.synetro.android.api.ApiLoginRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.SignUpUserRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.AuthenticatedUserResponse;
import com.synetro.android.responses.LoginResponse;
import com.synetro.android.services.AssetUploadService;
import com.synetro.android.utils.DatabaseHelper;
import com.synetro.android.utils.ImageResizer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SignUpFragment extends Fragment {

    private EditText firstLastNameField, emailField, passwordField;

    private static final String AVATAR_POSTFIX = "-avatar";
    /**
     * Path of the file the camera was told to write, set in beginUploadPhoto and read and cleared
     * in onActivityResult; null when no camera capture is pending.
     */
    private String cameraPath;
    // The photo picked at signup, uploaded once the new account is logged in.
    private String profilePhotoPath;

    private static final String IMAGE_INTENT_TYPE = "image/*";
    private static final String FRONT_CAMERA_EXTRA = "android.intent.extras.CAMERA_FACING";
    private static final String PNG_EXTENSION = ".png";

    private ProgressBar loadingSpinner;
    private Button signupButton;
    private View loginText;

    private Context context;
    private EventBus eventBus;

    public static final int SELECT_PHOTO = 7;

    private static final String EMAIL = "email";
    private String email;

    /**
     * Static, so it is shared by every instance; it is reassigned in each onCreate and used by the
     * dialog and error helpers.
     */
    private static Resources resources;



    /**
     * Takes the default bus here, but registration waits for onCreate, so
     * ConfirmationButtonClickedEvent reaches onEvent only between onCreate and onDestroy.
     */
    public SignUpFragment() {
        eventBus = EventBus.getDefault();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus.register(this);
        resources = getResources();
        cameraPath = null;
        context = getActivity();
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_up, container, false);
    }

    /**
     * Puts the given email into the arguments bundle under the EMAIL key.
     */
    public static SignUpFragment newInstance(String email) {
        SignUpFragment signUpFragment = new SignUpFragment();

        Bundle bundle = new Bundle();
        bundle.putString(EMAIL, email);

        signUpFragment.setArguments(bundle);

        return signUpFragment;
    }

    /**
     * Views are looked up here rather than in onCreateView because initializeViews reads them
     * through getView(), which is set only once onCreateView has returned.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initializeViews();
        setupListeners();
    }

    private void initializeViews() {
        View v = getView();

        firstLastNameField = (EditText) v.findViewById(R.id.first_last_name_field);
        emailField = (EditText) v.findViewById(R.id.email_field);
        passwordField = (EditText) v.findViewById(R.id.password_field);

        signupButton = (Button) v.findViewById(R.id.signup_button);
        loadingSpinner = (ProgressBar) v.findViewById(R.id.spinner_progress);
        loginText = v.findViewById(R.id.login_text);

    }

    private void setupListeners() {
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignUpFragment.this.validateSubmit();
            }
        });

        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignUpFragment.this.swapLoginSignup();
            }
        });
    }

    /**
     * The host must be a LoginActivity, or this cast throws ClassCastException.
     */
    private void swapLoginSignup() {
        ((LoginActivity) context).attachLoginFragment();
    }

    /**
     * Re-enables the form first so the user can correct the input after any failure. Exceptions
     * thrown by show are caught and ignored, so if the dialog cannot be shown the user is left
     * with only the re-enabled form.
     */
    private void showErrorDialog(String errorMessage) {
        setAllFieldsEnabled();
        AcknowledgementDialog acknowledgementDialog = AcknowledgementDialog.newInstance(resources.getString(R.string.sign_up), errorMessage);
        try {
            acknowledgementDialog.show(getFragmentManager(), "AcknowledgementDialog");
        } catch (Exception e) {

        }
    }

    private void showErrorDialog(int errorMessage) {
        showErrorDialog(resources.getString(errorMessage));
    }


    /**
     * The host activity must implement LoginFragment.LoginListener; it receives the token from a
     * successful login.
     */
    private void notifyLoginSuccess(String accessToken) {
        LoginFragment.LoginListener loginListener = (LoginFragment.LoginListener) context;
        loginListener.onLoginSuccess(accessToken);
    }

    /**
     * The request code lets onEvent pick out this dialog's button events from those of other
     * ConfirmationDialogs.
     */
    private void beginSignup() {
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(
                resources.getString(R.string.set_profile_photo),
                resources.getString(R.string.profile_photo_explanation),
                resources.getString(R.string.set_photo),
                resources.getString(R.string.skip),
                ConfirmationDialog.REQUEST_CODE_SET_PHOTO_FROM_SIGNUP
        );
        confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
    }

    /**
     * Splits the name at its first space; for "Ada Lovelace" spaceIndex is 3, firstName is "Ada"
     * and lastName is " Lovelace", keeping the leading space. A name with no space shows the
     * last-name error and sends nothing.
     */
    private void signupUser(String profilePhotoUrl) {
        final String email = emailField.getText().toString();
        final String name = firstLastNameField.getText().toString();

        final int spaceIndex;
        String firstName, lastName, password;

        if (name.contains(" ")) {
            spaceIndex = name.indexOf(" ");
            firstName = name.substring(0, spaceIndex);
            lastName = name.substring(spaceIndex);
            password = passwordField.getText().toString();
            signupUser(email, firstName, lastName, password, profilePhotoUrl);
        } else {
            showErrorDialog(R.string.enter_last_name_error);
        }
    }

    /**
     * On success it records the signup for analytics and logs in with the same email and password,
     * which leads to the token hand-off and photo upload in loginUser.
     */
    private void signupUser(final String email, String firstName, String lastName, final String password, String profilePhotoUrl) {
        SignUpUserRequest signUpUserRequest = new SignUpUserRequest(firstName, lastName, email, password, profilePhotoUrl);
        signUpUserRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                HashMap<String, String> params = new HashMap<>();
                params.put("Kind", "Email");
                params.put("Outcome", "Success");
                ClusterApplication.getInstance().trackEvent("Signup Result", params);

                //track mat
                ClusterApplication.getInstance().getMobileAppTracker().measureAction("Registration Normal");

                loginUser(email, password);
            }

            @Override
            public void onFailure(ApiResponse result) {


                // Stays "Unknown" for analytics unless the server returns at least one field
                // error.
                String errorField = "Unknown";

                if (result != null && result.getDeserializedResult() != null) {
                    AuthenticatedUserResponse errorResponse = (AuthenticatedUserResponse) result.getDeserializedResult();
                    Map<String, ArrayList<String>> errorsMap = errorResponse.getErrorsMap();
                    Set<Map.Entry<String, ArrayList<String>>> errorMapEntries = errorsMap.entrySet();
                    Iterator<Map.Entry<String, ArrayList<String>>> it = errorMapEntries.iterator();
                    // Only the first map entry is used: its first message is shown and its key is
                    // reported as the failing field. An empty map or an empty result falls back to
                    // the generic error.
                    if (it.hasNext()) {
                        Map.Entry<String, ArrayList<String>> mapEntry = it.next();
                        ArrayList<String> errorsList = mapEntry.getValue();
                        showErrorDialog(errorsList.get(0));
                        errorField = mapEntry.getKey();
                    } else {
                        showErrorDialog(R.string.generic_error);
                    }
                } else {
                    showErrorDialog(R.string.generic_error);
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("Kind", "Email");
                params.put("Outcome", "Server Side Error");
                params.put("Error Field", errorField);
                ClusterApplication.getInstance().trackEvent("Signup Result", params);
            }
        });
    }



    private void loginUser(String email, String password) {
        ApiLoginRequest apiLoginRequest = new ApiLoginRequest(email, password);
        apiLoginRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                // The result is cast to LoginResponse, so this request is expected to deserialize
                // into that type.
                LoginResponse loginResponse = (LoginResponse) response.getDeserializedResult();

                loadingSpinner.setVisibility(View.GONE);
                notifyLoginSuccess(loginResponse.getAccessToken());
                // Set only when a photo was picked and resized in uploadNewPhoto, so skipping the
                // photo skips the upload.
                if (profilePhotoPath != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds, decodeFile reads only the image header, which fills
                    // outMimeType without loading the pixels into memory.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(profilePhotoPath, options);
                    PhotoInformation photoInformation = new PhotoInformation();
                    photoInformation.setOriginalAssetUrl(profilePhotoPath);
                    photoInformation.setMimeType(options.outMimeType);
                    // Photo time is stored in seconds, e.g. 1500 ms becomes 1.
                    photoInformation.setPhotoTime(System.currentTimeMillis() / 1000);
                    photoInformation.setCameraPhoto(true);
                    // The record returned by insertProfilePhoto is passed to the upload service.
                    AssetUploadService.startUpload(context, new DatabaseHelper().insertProfilePhoto(photoInformation));
                }
            }

            @Override
            public void onFailure(ApiResponse result) {
                showErrorDialog(R.string.generic_error);
            }
        });
    }

    /**
     * Swaps the spinner back for the button; setAllFieldsDisabled below does the reverse, and the
     * two are meant to be used in pairs around each request.
     */
    public void setAllFieldsEnabled() {
        loadingSpinner.setVisibility(View.GONE);
        signupButton.setVisibility(View.VISIBLE);
        emailField.setEnabled(true);
        firstLastNameField.setEnabled(true);
        passwordField.setEnabled(true);
    }

    public void setAllFieldsDisabled() {
        signupButton.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);

        emailField.setEnabled(false);
        firstLastNameField.setEnabled(false);
        passwordField.setEnabled(false);

    }

    private void validateSubmit() {
        // The form is locked before validation; every failure path then goes through
        // showErrorDialog, which unlocks it again.
        setAllFieldsDisabled();
        String email = emailField.getText().toString();
        String name = firstLastNameField.getText().toString();
        String password = passwordField.getText().toString();
        String lastName = null;
        // -1 means no error was found; any other value is a string resource id for the dialog.
        int errorMessage = -1;
        String trackingError = null;


        // Checks run in order and only the first failure is reported: email, then name, then
        // password length (five characters fails, six passes), then last name.
        if (email.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errorMessage = R.string.email_error;
            trackingError = "email";
        } else if (name.trim().length() == 0) {
            errorMessage = R.string.first_name_error;
            trackingError = "first_name";
        } else if (password.length() < 6) {
            errorMessage = R.string.password_error;
            trackingError = "password";
        } else if (name.contains(" ")) {
            int spaceIndex = name.indexOf(" ");
            // For "Ada " the substring is " ", which trims to empty, so the last-name error is
            // chosen even though the name contains a space.
            lastName = name.substring(spaceIndex);
            if (lastName == null || lastName.trim().length() == 0) {
                errorMessage = R.string.enter_last_name_error;
                trackingError = "last_name";
            }
        } else {
            errorMessage = R.string.enter_last_name_error;
            trackingError = "last_name";
        }

        // A valid form does not post yet; it first asks about a profile photo, and the signup
        // request follows from onEvent or onActivityResult.
        if (errorMessage == -1) {
            beginSignup();
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("Kind", "Email");
            params.put("Outcome", "Client-Side Validation Failure");
            params.put("Error Field", trackingError);
            ClusterApplication.getInstance().trackEvent("Signup Result", params);

            showErrorDialog(errorMessage);
        }
    }

    private void uploadNewPhoto(final String newPhoto) {
        // With no image path the signup goes ahead with no profile photo URL. With a path, the
        // image is resized to 640 by 640 on a background thread so the UI thread is not blocked;
        // the signup then goes ahead on the UI thread, and the photo is uploaded as the profile
        // photo once the new account is logged in.
        if(newPhoto != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    ImageResizer.resizeUrlFullsize(newPhoto, 640, 640);
                    loadingSpinner.post(new Runnable() {
                        @Override
                        public void run() {
                            // Set on the UI thread before signing up, so loginUser's success
                            // handler sees the path.
                            profilePhotoPath = newPhoto;
                            signupUser(null);
                        }
                    });
                }
            };
            new Thread(r).start();
        } else {
            signupUser(null);
        }

    }

    /**
     * Fields are disabled at once because every branch below goes on to either a signup request or
     * the photo dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //show the loading spinner while waiting for pic upload!
        setAllFieldsDisabled();

        //get path to photo for upload
        String imagePath = null;
        String fileManagerImagePath = null;
        String selectedImagePath = null;

        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SELECT_PHOTO:
                    // A gallery pick returns a content Uri in the data. A camera capture given
                    // EXTRA_OUTPUT may return no Uri, so the path saved in cameraPath is used and
                    // cleared so a later result does not reuse it.
                    if(data != null && data.getData() != null) {
                        Uri selectedImageUri = null;
                        selectedImageUri = data.getData();
                        if (selectedImageUri != null) {
                            fileManagerImagePath = selectedImageUri.getPath();
                            selectedImagePath = getPath(selectedImageUri);
                        }
                    } else if(cameraPath != null) {
                        fileManagerImagePath = cameraPath;
                        cameraPath = null;
                    }
                    break;
            }

            // The MediaStore file path from getPath is preferred; if it cannot be resolved, the
            // Uri's own path or the camera path is used. A null result, for example from an
            // unmatched request code, signs up with no photo.
            imagePath = (selectedImagePath  == null) ? fileManagerImagePath : selectedImagePath;
            uploadNewPhoto(imagePath);

        } else {
            // A cancelled or failed pick shows the photo question again instead of signing up.
            beginSignup();
        }
    }

    /**
     * Looks up the DATA column for the Uri. It returns null when the resolver gives no cursor, the
     * cursor has no rows, or the column is absent, and the cursor is closed in every case.
     */
    private String getPath(Uri uri) {
        String result = null;
        String[] projection = { MediaStore.Images.Media.DATA };

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (idx >= 0) {
                        result = cursor.getString(idx);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * The chooser wraps the gallery pick intent, and the camera intent is added through
     * EXTRA_INITIAL_INTENTS so both sources appear in one list. Both return to onActivityResult
     * with SELECT_PHOTO.
     */
    private void beginUploadPhoto() {
        //plain galery photo selection
        Intent galleryIntent = new Intent();

        galleryIntent.setType(IMAGE_INTENT_TYPE);
        galleryIntent.setAction(Intent.ACTION_PICK);

        //camera photo selection
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Sets the camera-facing extra to 1 on the capture intent.
        cameraIntent.putExtra(FRONT_CAMERA_EXTRA, 1);

        String chooserTitle = resources.getString(R.string.select_take_picture);
        Intent chooserIntent = Intent.createChooser(galleryIntent, chooserTitle);

        // The camera writes to DCIM under a name made from the current milliseconds plus ".png",
        // for example "123456.png". The absolute path is kept in cameraPath because the result may
        // not carry it back.
        String fileNameStamp = String.valueOf(System.currentTimeMillis()) + PNG_EXTENSION;
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File path = new File(dcim, fileNameStamp);

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(path));
        cameraPath = path.getAbsolutePath();

        //possible photo sources
        Intent[] possibleIntents = {
                cameraIntent
        };
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, possibleIntents);

        startActivityForResult(chooserIntent, SELECT_PHOTO);
    }

    /**
     * Called by EventBus by method name for each posted ConfirmationButtonClickedEvent. Only the
     * signup photo request code is handled; other codes, and buttons other than positive and
     * negative, do nothing.
     */
    public void onEvent(ConfirmationButtonClickedEvent confirmationButtonClickedEvent) {
        ConfirmationButtonClickedEvent.SelectedButton selectedButton;

        switch (confirmationButtonClickedEvent.getRequestCode()) {
            case ConfirmationDialog.REQUEST_CODE_SET_PHOTO_FROM_SIGNUP:
                selectedButton = confirmationButtonClickedEvent.getSelectedButton();

                if(selectedButton == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Set Photo", "Yes");
                    ClusterApplication.getInstance().trackEvent("Email Signup - Set Photo?", params);
                    // Choosing to set a photo opens the picker; the signup then continues from
                    // onActivityResult.
                    beginUploadPhoto();
                } else if(selectedButton == ConfirmationButtonClickedEvent.SelectedButton.NEGATIVE_BUTTON) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Set Photo", "No");
                    ClusterApplication.getInstance().trackEvent("Email Signup - Set Photo?", params);
                    // Skipping the photo signs up straight away, leaving profilePhotoPath null so
                    // no upload follows login.
                    signupUser(null);
                }
                break;
        }
    }
}
