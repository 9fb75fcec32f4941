/*
 * Builds a note to post, optionally written over a photo that is picked from the gallery or taken
 * with the camera. onActivityCreated reads the arguments, finds the views, sizes the note area to
 * 4:3 and can show an introductory overlay that pre-fills an invite message. A chosen photo is
 * drawn over white through a translucent paint into the background view. On post, a plain note
 * goes out as a NotePostedEvent; a note with a photo has the masked bitmap written to a file and
 * is sent as a PhotosSelectedEvent. cameraPath and the overlay-dismissed flag are saved and
 * restored across recreation.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.NotePostedEvent;
import com.synetro.android.events.PhotosSelectedEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.utils.Utils;

import java.io.File;
import java.util.TreeSet;

public class PostNoteFragment extends TabletFragment {

    View noteContainer;
    private ImageView backgroundPhoto;
    RelativeLayout overlayContainer;

    EditText noteField;
    private TextView currentDate;

    private View attachPhoto;

    private static final String CLUSTER_NAME = "cluster_name";
    private static final String PHOTO_ADDITION_ENABLED = "photo_addition_enabled";
    private static final String PRODUCT_FLAVOR = "product_flavor";
    private static final String HAS_DISMISSED_OVERLAY = "hasDismissedOverlay";
    private static final String CAMERA_PATH = "cameraPath";
    /**
     * Fraction of the container height used as the note's text size, and also sent with the posted
     * note or photo. For example, a height of 810 gives 810 × 0.107 ≈ 86.7.
     */
    private static final float FONT_ASPECT_RATIO = .107f;

    private static final String IMAGE_INTENT_TYPE = "image/*";
    private static final String PNG_EXTENSION = ".png";

    /**
     * Matches the chooser's result in onActivityResult.
     */
    private static final int RESULT_CODE_ATTACH_PHOTO_TO_NOTE = 12;

    private static final int NOTE_FIELD_SP = 29;

    private String currentPhotoPath;
    /**
     * File the camera was asked to write to. It is saved in onSaveInstanceState and restored in
     * onCreate so it survives recreation while the camera runs, and it is cleared once used as a
     * fallback.
     */
    private String cameraPath;

    /**
     * Set only when the arguments contain PRODUCT_FLAVOR, that is, through the first newInstance.
     */
    private boolean shouldShowOverlay = false;
    private boolean hasDismissedOverlay;
    /**
     * Set only after a photo decodes, and decides in postNote whether a photo or a plain note is
     * posted.
     */
    private boolean hasAddedBackgroundImage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionbarTitleResource = R.string.add_note;
        shouldDarkenBackground = true;
        if (savedInstanceState != null) {
            cameraPath = savedInstanceState.getString(CAMERA_PATH);
        }
    }

    /**
     * Only this factory triggers the overlay. It never sets PHOTO_ADDITION_ENABLED, so photo
     * attachment stays disabled.
     */
    public static PostNoteFragment newInstance(String clusterName, ClusterApplication.PRODUCT_FLAVOR product_flavor) {
        PostNoteFragment postNoteFragment = new PostNoteFragment();
        Bundle args = new Bundle();
        postNoteFragment.setArguments(args);
        args.putString(CLUSTER_NAME, clusterName);
        args.putSerializable(PRODUCT_FLAVOR, product_flavor);
        return postNoteFragment;
    }

    /**
     * This factory never shows the overlay, and its flag decides whether the attach-photo control
     * and date appear.
     */
    public static PostNoteFragment newInstance(String clusterName, boolean photoAdditionEnabled) {
        PostNoteFragment postNoteFragment = new PostNoteFragment();
        Bundle args = new Bundle();
        postNoteFragment.setArguments(args);
        args.putString(CLUSTER_NAME, clusterName);
        args.putBoolean(PHOTO_ADDITION_ENABLED, photoAdditionEnabled);
        return postNoteFragment;
    }

    @Override
    protected View getSubView() {
        eventBus.post(new TogglePostButtonEvent(true));
        return LayoutInflater.from(context).inflate(R.layout.fragment_post_note, null);
    }

    @Override
    public void onDestroyView() {
        eventBus.post(new TogglePostButtonEvent(false, true));
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        boolean photoAdditionEnabled = false;

        Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey(PRODUCT_FLAVOR)) {
                shouldShowOverlay = true;
            }

            if (args.containsKey(PHOTO_ADDITION_ENABLED)) {
                photoAdditionEnabled = args.getBoolean(PHOTO_ADDITION_ENABLED);
            }
        }

        if (savedInstanceState != null) {
            hasDismissedOverlay = savedInstanceState.getBoolean(HAS_DISMISSED_OVERLAY);
        }

        // The arguments are parsed first because initializeViews reads shouldShowOverlay. The
        // views must exist before setContainerSize and the overlay branch use them.
        initializeViews();
        setContainerSize();

        final int abheight;

        // The overlay appears on the first creation only; once dismissed, the saved flag keeps it
        // hidden after recreation.
        if (shouldShowOverlay && !hasDismissedOverlay) {
            String clusterName = "Trip";

            if (args.containsKey(CLUSTER_NAME)) {
                clusterName = args.getString(CLUSTER_NAME);
            }

            hideKeyboard();

            // The action bar height is captured before hiding, so that dismissing the overlay can
            // restore it as top padding on the child container.
            abheight = getActivity().getActionBar().getHeight();
            getActivity().getActionBar().hide();


            // With attachToRoot true, inflate returns overlayContainer itself, so the later
            // lookups search the whole container.
            RelativeLayout tripNameOverlay = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.create_tripoverlay, overlayContainer, true);
            getView().findViewById(R.id.child_fragment_container).setPadding(0, 0, 0, 0);
            ImageView photoOverlay = (ImageView) tripNameOverlay.findViewById(R.id.overlay_photo);
            photoOverlay.setImageDrawable(resources.getDrawable(R.drawable.create_cluster_overlay_3));

            View dismissButton = tripNameOverlay.findViewById(R.id.dismiss_overlay);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hasDismissedOverlay = true;
                    getActivity().getActionBar().show();
                    getView().findViewById(R.id.child_fragment_container).setPadding(0, abheight, 0, 0);
                    getView().findViewById(R.id.create_trip_overlay_container).setVisibility(View.GONE);
                }
            });

            // Pre-fills the note with the invite message formatted with the cluster name, or with
            // "Trip" if no name was given.
            noteField.setText(resources.getString(R.string.default_invite_message, clusterName));
        }

        if (photoAdditionEnabled) {
            enablePhotoAddition();
        } else {
            disablePhotoAddition();
        }
    }

    private void disablePhotoAddition() {
        attachPhoto.setVisibility(View.GONE);
        currentDate.setVisibility(View.GONE);
    }

    private void enablePhotoAddition() {
        attachPhoto.setVisibility(View.VISIBLE);
        currentDate.setVisibility(View.VISIBLE);

        setCurrentDate();

        attachPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beginAttachPhoto();
            }
        });
    }

    private void setCurrentDate() {
        Time time = new Time();
        time.setToNow();
        // Full month name, two-digit day and four-digit year, in the device's local time.
        String todaysDate = time.format("%B %d, %Y");

        currentDate.setText(todaysDate);
    }

    /**
     * Opens a chooser for picking an image, with camera capture added as an extra option. The
     * capture target is a DCIM file named by the current milliseconds plus .png. cameraPath is
     * recorded before launching so onActivityResult can fall back to it when the camera returns no
     * data Uri.
     */
    private void beginAttachPhoto() {
        Intent pickIntent = new Intent();
        pickIntent.setType(IMAGE_INTENT_TYPE);
        pickIntent.setAction(Intent.ACTION_PICK);

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String pickTitle = resources.getString(R.string.select_take_picture);

        Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String fileNameStamp = String.valueOf(System.currentTimeMillis()).concat(PNG_EXTENSION);

        File output = new File(dir, fileNameStamp);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        cameraPath = output.getAbsolutePath();

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });
        startActivityForResult(chooserIntent, RESULT_CODE_ATTACH_PHOTO_TO_NOTE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(HAS_DISMISSED_OVERLAY, hasDismissedOverlay);
        outState.putString(CAMERA_PATH, cameraPath);
    }

    protected void setupTabletUI() {
        super.setupTabletUI();
        View v = dialogActionbarContainer.findViewById(R.id.dialog_actionbar_icon);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postNote();
            }
        });
    }

    protected void setupActionbar() {
        super.setupActionbar();
        getActivity().getActionBar().show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_add_note, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_post_note) {
            postNote();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeViews() {
        View v = getView();
        v.setOnClickListener(null);
        overlayContainer = (RelativeLayout) v.findViewById(R.id.overlay_container);

        noteContainer = v.findViewById(R.id.note_container);
        noteField = (EditText) v.findViewById(R.id.note_field);
        currentDate = (TextView) v.findViewById(R.id.current_date);
        attachPhoto = v.findViewById(R.id.attach_photo);
        backgroundPhoto = (ImageView) v.findViewById(R.id.background_photo);

        // With the overlay showing, the field gets no focus or keyboard; onActivityCreated hides
        // the keyboard instead.
        if (!shouldShowOverlay) {
            noteField.requestFocus();
            noteField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(noteField, 0);
                }
            }, 300);
        }
    }

    /**
     * Width is 540dp on big tablets, otherwise the full screen width, and height is width / 1.3333
     * (4:3). For example, width 1080 gives height 810, 54px side padding and a font value of about
     * 86.7 before Utils.getNumberSpInPx converts it.
     */
    private void setContainerSize() {
        int screenWidth;

        if (resources.getBoolean(R.bool.isBigTablet)) {
            screenWidth = (int) (540 * Utils.getNumberPxInDp(context));
        } else {
            screenWidth = Utils.getScreenWidth(context);
        }

        int containerHeight = (int) (screenWidth / 1.3333333333);

        ViewGroup.LayoutParams lp = noteContainer.getLayoutParams();
        lp.width = screenWidth;
        lp.height = containerHeight;
        noteContainer.setLayoutParams(lp);

        ViewGroup.LayoutParams imageLp = backgroundPhoto.getLayoutParams();
        imageLp.width = screenWidth;
        imageLp.height = containerHeight;
        backgroundPhoto.setLayoutParams(imageLp);

        int sidePadding = (int) (screenWidth * .05);
        noteContainer.setPadding(sidePadding, 0, sidePadding, 0);

        float fontSize = containerHeight * FONT_ASPECT_RATIO;
        Typeface type = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        int pxFontSize = (int) Utils.getNumberSpInPx(context, fontSize);

        noteField.setMaxHeight(containerHeight);
        noteField.setTextSize(TypedValue.COMPLEX_UNIT_PX, pxFontSize);
        noteField.setTypeface(type);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results leave the note unchanged and keep cameraPath.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RESULT_CODE_ATTACH_PHOTO_TO_NOTE) {
                String fileManagerString = null;
                String selectedImagePath = null;

                if (data != null) {
                    Uri selectedImageUri = data.getData();

                    if (selectedImageUri != null) {
                        fileManagerString = selectedImageUri.getPath();
                        selectedImagePath = getPath(selectedImageUri);
                    }
                }
                if (fileManagerString == null) {
                    if (cameraPath != null) {
                        fileManagerString = cameraPath;
                        cameraPath = null;
                    }
                }

                // Path priority is the MediaStore DATA path, then the Uri's own path, then
                // cameraPath. A camera result with no data Uri falls through to cameraPath; if all
                // three are null, null is passed on.
                attachBackgroundPhoto(selectedImagePath != null ? selectedImagePath : fileManagerString);
            }
        }
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor or no rows.
     * The finally block closes the cursor on every return, and a missing column throws from
     * getColumnIndexOrThrow.
     */
    private String getPath(Uri imageUri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(imageUri, projection, null, null, null);

        if (cursor != null) {
            try {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // An empty cursor yields no path.
                if (!cursor.moveToFirst()) {
                    return null;
                }
                return cursor.getString(column_index);
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    private void attachBackgroundPhoto(String newPhoto) {
        currentPhotoPath = newPhoto;

        // The container turns transparent even if the decode below fails or the path is null, in
        // which case the background image stays unchanged.
        noteContainer.setBackgroundColor(resources.getColor(android.R.color.transparent));
        loadMaskedBitmapIntoView();
    }

    /**
     * Decodes the file at full size, then paints a same-sized ARGB_8888 bitmap white and draws the
     * photo on top with a paint whose colour alpha sets how strongly the photo shows through the
     * white.
     */
    private void loadMaskedBitmapIntoView() {
        Bitmap bitmap = currentPhotoPath != null ? BitmapFactory.decodeFile(currentPhotoPath) : null;
        if (bitmap == null) {
            return;
        }
        Bitmap canvasBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        Paint whitePaint = new Paint();
        whitePaint.setColor(resources.getColor(R.color.White));
        Paint paint = new Paint();
        paint.setColor(resources.getColor(R.color.transparent_note_photo_white));
        Rect rect = new Rect();
        rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRect(rect, whitePaint);
        canvas.drawBitmap(bitmap, null, rect, paint);
        backgroundPhoto.setImageBitmap(canvasBitmap);

        hasAddedBackgroundImage = true;
    }

    private String saveMaskedBitmapToFile() {
        // Expects the BitmapDrawable set by setImageBitmap, which is why this is reached only when
        // hasAddedBackgroundImage is true.
        Bitmap bitmap = ((BitmapDrawable)backgroundPhoto.getDrawable()).getBitmap();
        // The extension is compared case-sensitively with ".png"; a path with no '.' is not PNG.
        boolean isPng = currentPhotoPath.endsWith(PNG_EXTENSION);

        return Utils.writeBitmapToFile(context, bitmap, isPng, 80F);
    }

    /**
     * Writes the masked bitmap, then decodes only the bounds of the written file to fill in width,
     * height and MIME type without loading pixels. It sends a single-photo set carrying the note
     * as overlay text.
     */
    private void savePhoto(String note) {
        String maskedFilePath = saveMaskedBitmapToFile();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(maskedFilePath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        String outMimeType = options.outMimeType;

        PhotoInformation photoInformation = new PhotoInformation();
        photoInformation.setOriginalAssetUrl(maskedFilePath);
        photoInformation.setOriginalWidth(width);
        photoInformation.setOriginalHeight(height);
        photoInformation.setMimeType(outMimeType);
        // Time in whole seconds, for example 1500 ms becomes 1.
        photoInformation.setPhotoTime((System.currentTimeMillis() / 1000));
        photoInformation.setOverlayText(note);
        photoInformation.setOverlayFontSize(FONT_ASPECT_RATIO);
        photoInformation.setCameraPhoto(true);

        TreeSet<PhotoInformation> photosToUpload = new TreeSet<PhotoInformation>();
        photosToUpload.add(photoInformation);

        eventBus.post(new PhotosSelectedEvent(photosToUpload));
    }

    private void postNote() {
        String note = noteField.getText().toString();

        // getText().toString() returns text here, and a note of only spaces counts as non-empty,
        // so it passes.
        if (note == null || note.isEmpty()) {
            Toast.makeText(context, "Please enter a note to post.", Toast.LENGTH_SHORT).show();
        } else {
            if (hasAddedBackgroundImage) {
                savePhoto(note);
            } else {
                eventBus.post(new NotePostedEvent(note, FONT_ASPECT_RATIO));
            }

            // The keyboard is hidden only after a successful post; an empty note leaves it open.
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses noteField's window token, so initializeViews must already have run.
        imm.hideSoftInputFromWindow(noteField.getWindowToken(), 0);
    }


}
