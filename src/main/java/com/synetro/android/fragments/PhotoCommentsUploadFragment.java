/*
 * Shows one comment row for each item in an upload: a set of photos, a single video or a single
 * map location, each row with a thumbnail and a text field. When submit is tapped, it posts the
 * entered comments on the event bus. The factory methods put the upload set id and the item data
 * into the arguments bundle. onActivityCreated reads whichever keys are present and builds rows
 * through the photo, video or map setup method, and each of these ends in inflateCommentRow. Every
 * row's text watcher writes into the shared photoComments map, keyed by the item's unique id, and
 * that map is kept across recreation through the saved-instance state.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.synetro.android.R;
import com.synetro.android.events.LocationPostedEvent;
import com.synetro.android.events.PhotoCommentsCompletedEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.models.VideoInformation;
import com.synetro.android.utils.ImageResizer;
import com.synetro.android.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class PhotoCommentsUploadFragment extends TabletFragment {

    private static final String PHOTO_COMMENTS = "photo_comments";
    private static final String IS_BUTTON_TAPPED = "is_button_tapped";
    private static final String IS_UPLOAD_FINISHED = "is_upload_finished";
    private static final String PHOTOS_TO_UPLOAD = "photos_to_upload";
    private static final String VIDEO_INFORMATION = "video_information";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ACCURACY = "accuracy";
    private static final String ZOOM_LEVEL = "zoom_level";
    private static final String PHOTO_IDS = "photo_ids";
    private static final String UPLOAD_SET_ID = "upload_set_id";
    private static final String UNIQUE_ID = "unique_id";

    /**
     * Passed to Utils.getNumberPxInDp as the thumbnail edge. If the int result is 0, the callers
     * use 200 instead.
     */
    private static final int DEFUALT_THUMBNAIL_DIMENS = 100;

    private LinearLayout photoCommentsContainer;
    private Button submitButton;
    /**
     * Holds comment text keyed by item unique id. An item gets an entry only once its field has
     * been edited, so untouched rows are absent from the map posted on submit.
     */
    private Map<String, String> photoComments = new HashMap<>();
    private TreeSet<PhotoInformation> photosToUpload;
    private View v;
    private String uploadSetId;
    private View loadingSpinner;

    private VideoInformation videoInformation;
    private LatLng latLng;
    private float accuracy;
    private float zoomLevel;

    @Override
    protected View getSubView() {
        // Paired with the TogglePostButtonEvent(false, true) posted in onDestroyView.
        eventBus.post(new TogglePostButtonEvent(true));
        return LayoutInflater.from(context).inflate(R.layout.fragment_photo_comment_upload, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        eventBus.post(new TogglePostButtonEvent(false, true));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasDarkened = true;
        actionbarTitleResource = R.string.add_comments;
    }

    /**
     * The keys are put after setArguments, into the same Bundle instance that was handed over, so
     * the fragment still sees them.
     */
    public static PhotoCommentsUploadFragment newInstance(String uploadSetId, TreeSet<PhotoInformation> photosToUpload) {
        PhotoCommentsUploadFragment photoCommentUploadFragment = new PhotoCommentsUploadFragment();
        Bundle args = new Bundle();
        photoCommentUploadFragment.setArguments(args);
        args.putSerializable(PHOTOS_TO_UPLOAD, photosToUpload);
        args.putString(UPLOAD_SET_ID, uploadSetId);
        return photoCommentUploadFragment;
    }

    /**
     * Only the location's fields are stored, not the event itself: latitude and longitude as two
     * doubles, plus accuracy, zoom level and unique id.
     */
    public static PhotoCommentsUploadFragment newInstance(String uploadSetId, LocationPostedEvent locationPostedEvent) {
        PhotoCommentsUploadFragment photoCommentsUploadFragment = new PhotoCommentsUploadFragment();
        LatLng latLng = locationPostedEvent.getLatLng();
        double lat = latLng.latitude;
        double lng = latLng.longitude;
        float accuracy = locationPostedEvent.getAccuracy();
        float zoomLevel = locationPostedEvent.getZoomLevel();
        String uniqueId = locationPostedEvent.getUniqueId();
        Bundle args = new Bundle();
        args.putDouble(LATITUDE, lat);
        args.putDouble(LONGITUDE, lng);
        args.putFloat(ACCURACY, accuracy);
        args.putFloat(ZOOM_LEVEL, zoomLevel);
        args.putString(UNIQUE_ID, uniqueId);
        args.putString(UPLOAD_SET_ID, uploadSetId);

        photoCommentsUploadFragment.setArguments(args);
        return photoCommentsUploadFragment;
    }

    public static PhotoCommentsUploadFragment newInstance(String uploadSetId, VideoInformation videoInformation) {

        PhotoCommentsUploadFragment photoCommentsUploadFragment = new PhotoCommentsUploadFragment();

        Bundle args = new Bundle();
        photoCommentsUploadFragment.setArguments(args);
        args.putString(UPLOAD_SET_ID, uploadSetId);
        args.putSerializable(VIDEO_INFORMATION, videoInformation);

        return photoCommentsUploadFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must be looked up before any setup method runs, since every row is added to
        // photoCommentsContainer.
        initializeViews();
        setupListeners();
        if (savedInstanceState != null) {
            // Restored before the rows are built so that inflateCommentRow can prefill each field
            // with its saved text. The cast is unchecked.
            photoComments = (Map<String, String>) savedInstanceState.getSerializable(PHOTO_COMMENTS);
        }

        Bundle args = getArguments();
        if (args != null) {

            // Each key is tested independently, so a bundle holding several kinds of data would
            // build rows for each kind. Every branch also reads UPLOAD_SET_ID, and the last branch
            // to match sets uploadSetId.
            if (args.containsKey(PHOTOS_TO_UPLOAD)) {
                photosToUpload = (TreeSet<PhotoInformation>) args.getSerializable(PHOTOS_TO_UPLOAD);
                uploadSetId = args.getString(UPLOAD_SET_ID);
                setupPhotoComments();

            }

            if (args.containsKey(VIDEO_INFORMATION)) {
                videoInformation = (VideoInformation) args.getSerializable(VIDEO_INFORMATION);
                uploadSetId = args.getString(UPLOAD_SET_ID);
                setupVideoComment();
            }

            if (args.containsKey(LATITUDE)) {
                latLng = new LatLng(args.getDouble(LATITUDE), args.getDouble(LONGITUDE));
                accuracy = args.getFloat(ACCURACY);
                zoomLevel = args.getFloat(ZOOM_LEVEL);
                uploadSetId = args.getString(UPLOAD_SET_ID);
                String uniqueId = args.getString(UNIQUE_ID);

                setupMapComment(uniqueId);

            }

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu before the superclass handles it.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because the field is either the initial HashMap or the map restored from
        // a previous save.
        outState.putSerializable(PHOTO_COMMENTS, (Serializable) photoComments);
    }

    private void initializeViews() {
        v = getView();
        // Clears any click listener on the root view.
        v.setOnClickListener(null);
        photoCommentsContainer = (LinearLayout) v.findViewById(R.id.photo_comments_container);
        submitButton = (Button) v.findViewById(R.id.submit_button);
        loadingSpinner = v.findViewById(R.id.loading_spinner);
    }

    private void setupListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAttachingAnother is an inherited field set here before the completion event is
                // posted.
                isAttachingAnother = true;
                hideKeyboard();
                notifyActivity();
            }
        });

    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Any view in the window supplies the token; the container is used because it is always
        // initialised by this point.
        imm.hideSoftInputFromWindow(photoCommentsContainer.getWindowToken(), 0);
    }

    private void notifyActivity() {
        // Posts the live photoComments map together with uploadSetId.
        eventBus.post(new PhotoCommentsCompletedEvent(uploadSetId, photoComments));


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupMapComment(String uniqueId) {
        // Same thumbnail sizing as inflateCommentRow. Here it sets the requested static map size,
        // so the fetched image matches the square it is cropped into.
        int desiredImageWidth = (int) Utils.getNumberPxInDp(context, DEFUALT_THUMBNAIL_DIMENS);
        if (desiredImageWidth == 0) {
            desiredImageWidth = 200;
        }

        // Accuracy is passed along with the coordinates and the square size.
        String staticMapUrl = Utils.generateStaticMapImage(latLng.latitude, latLng.longitude, desiredImageWidth, desiredImageWidth, accuracy);

        // Null assetUrl and bitmap make inflateCommentRow load the row's thumbnail from the map
        // URL.
        inflateCommentRow(uniqueId, null, staticMapUrl, null);
    }

    private void setupVideoComment() {

        String uniqueId = videoInformation.getUniqueId();
        String videoData = videoInformation.getVideoData();

        // May return null if no thumbnail can be made; the row then keeps the layout's default
        // image.
        Bitmap videoBitmap = getBitmapFromVideo(videoData);

        inflateCommentRow(uniqueId, null, null, videoBitmap);

    }

    private void setupPhotoComments() {
        // descendingIterator walks the TreeSet in reverse of its ordering. With 20 photos, the
        // last 15 in set order get rows and the other 5 get none, so they can never receive a
        // comment.
        Iterator<PhotoInformation> iterator = photosToUpload.descendingIterator();
        int i = 0;
        // Clears earlier rows so that a second call does not duplicate them.
        photoCommentsContainer.removeAllViews();
        // At most 15 comment rows are shown, newest first
        while (iterator.hasNext() && i < 15) {
            i++;
            PhotoInformation photoInformation = iterator.next();
            String uniqueId = photoInformation.getUniqueId();
            String assetUrl = photoInformation.getOriginalAssetUrl();

            inflateCommentRow(uniqueId, assetUrl, null, null);
        }

    }

    /**
     * uniqueId is final because the anonymous TextWatcher captures it as the map key for this row.
     */
    private void inflateCommentRow(final String uniqueId, String assetUrl, String mapUrl, Bitmap videoBitmap) {

        // Inflated with attachToRoot false so the container's layout params apply, then attached
        // explicitly by addView at the end.
        View v = LayoutInflater.from(context).inflate(R.layout.photo_comment_upload_row_item, photoCommentsContainer, false);

        EditText photoCommentField = (EditText) v.findViewById(R.id.photo_comment);
        ImageView photoThumbnail = (ImageView) v.findViewById(R.id.photo_thumbnail);

        // A previous or restored comment for this id is shown again; otherwise the field is set to
        // the empty string.
        String currentCommentText = photoComments.get(uniqueId);

        if (currentCommentText != null) {
            photoCommentField.setText(currentCommentText);
        } else {
            photoCommentField.setText("");
        }

        photoCommentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit and stores the trimmed text, so "  nice view " is saved as
                // "nice view". Clearing a field stores an empty string rather than removing the
                // entry.
                photoComments.put(uniqueId, s.toString().trim());
            }
        });

        int desiredImageWidth = (int) Utils.getNumberPxInDp(context, DEFUALT_THUMBNAIL_DIMENS);
        if (desiredImageWidth == 0) {
            desiredImageWidth = 200;
        }

        // Only one image source is used, in order of precedence: the local file path, then the map
        // URL, then the video bitmap. If all three are null, the thumbnail is left untouched.
        if (assetUrl != null) {
            // The asset URL is treated as a file path. Picasso scales the image to a square of
            // desiredImageWidth and center-crops it, so a 400×300 photo becomes, say, 200×200.
            Picasso.with(context).load(new File(assetUrl)).resize(desiredImageWidth,
                    desiredImageWidth).centerCrop().into(photoThumbnail);
        } else if (mapUrl != null) {
            Picasso.with(context).load(mapUrl).resize(desiredImageWidth,
                    desiredImageWidth).centerCrop().into(photoThumbnail);
        } else if (videoBitmap != null) {
            photoThumbnail.setImageBitmap(videoBitmap);
        }

        photoCommentsContainer.addView(v);

    }

    private Bitmap getBitmapFromVideo(String videoData) {
        // The orientation value is compared against the ExifInterface constants below. Any other
        // value leaves matrix null, and the thumbnail is returned unrotated.
        int currentOrientation = ImageResizer.checkRotation(videoData);
        Matrix matrix = null;

        // Rotate the thumbnail upright according to the video's orientation
        if (currentOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix = new Matrix();
            matrix.postRotate(180);
        } else if (currentOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix = new Matrix();
            matrix.postRotate(90);
        } else if (currentOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix = new Matrix();
            // Rotating by -90 degrees is the same as rotating by 270.
            matrix.postRotate(-90);
        }

        // MINI_KIND asks the platform for the smaller of its standard video thumbnail sizes.
        Bitmap bm = ThumbnailUtils.createVideoThumbnail(videoData, MediaStore.Video.Thumbnails.MINI_KIND);

        if (matrix != null) {
            if (bm != null) {
                // Builds a rotated copy of the whole bitmap with filtering on. For a 90 or 270
                // rotation, width and height swap in the result.
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
                        matrix, true);
            }
        }

        return bm;
    }

}
