/*
 * Shows one comment row per attached photo or video of an upload set and posts the collected
 * comments when submit is pressed. Static factories put photos, a video, the upload set id and a
 * share flag into the arguments bundle; onActivityCreated reads them back, picks the
 * photo-and-video, photo-only or video-only setup, and builds rows into assetCommentsContainer.
 * Each row's text watcher writes its trimmed text into photoComments at the row's position, so
 * list indices must match row order. photoComments survives recreation through
 * onSaveInstanceState, and the submit button posts it with the upload set id in a
 * PhotoCommentsCompletedEvent.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.synetro.android.R;
import com.synetro.android.events.ChangeTabsVisibilityEvent;
import com.synetro.android.events.LocationPostedEvent;
import com.synetro.android.events.PhotoCommentsCompletedEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.models.VideoInformation;
import com.synetro.android.utils.GlideApp;
import com.synetro.android.utils.ImageResizer;
import com.synetro.android.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class AssetFileCommentsFragment extends TabletFragment {
	
	/**
	 * Thumbnail edge in dp, converted to pixels in inflateCommentRow.
	 */
	private static final int DEFUALT_THUMBNAIL_DIMENS = 100;	
	/**
	 * Argument key for the share flag; onCreateView also checks it to choose the layout path.
	 */
	public static final String SHARE = "share";
	
	private View v; 
	private Button submitButton;
	private LinearLayout assetCommentsContainer;
	/**
	 * Rows are built from the descending iterator, so row 0 shows the last element in the set's
	 * ordering.
	 */
	private TreeSet<PhotoInformation> photosToUpload;
	/**
	 * One comment per row, indexed by row position; setup methods append blanks and each row's
	 * watcher overwrites its own index.
	 */
	private List<String> photoComments = new ArrayList<String>();
	private String uploadSetId;
	private boolean share;
	
	/**
	 * At most this many photo rows are built; photos beyond it get no row and no comment.
	 */
	private static final int PHOTOS_COUNT_LIMIT = 15; 

	/**
	 * Bundle key under which photoComments is saved across recreation.
	 */
	private static final String PHOTO_COMMENTS = "photo_comments";
	
	/**
	 * Argument keys written by newInstance for a posted location.
	 */
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String ACCURACY = "accuracy";
	private static final String ZOOM_LEVEL = "zoom_level";
	private static final String UNIQUE_ID = "unique_id";
	private static final String PHOTOS_TO_UPLOAD = "photos_to_upload";
	private static final String VIDEO_INFORMATION = "video_information";
	private static final String UPLOAD_SET_ID = "upload_set_id";

	/**
	 * Set only when the arguments contain VIDEO_INFORMATION.
	 */
	private VideoInformation videoInformation;

	@Override
	protected View getSubView() {
		// Posted each time the sub view is built; onDestroyView posts the two-argument form.
		eventBus.post(new TogglePostButtonEvent(true));
		// With a null parent the layout root's own layout params are not applied at inflation.
		View v = LayoutInflater.from(context).inflate(R.layout.fragment_photo_comment_upload, null);
		return v;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// In share mode the layout is inflated directly instead of going through the superclass;
		// every factory sets arguments, so getArguments() is non-null when created through them.
		if (getArguments().getBoolean(SHARE, false)) {
			return LayoutInflater.from(context).inflate(R.layout.fragment_photo_comment_upload, container, false);
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		eventBus.post(new TogglePostButtonEvent(false, true));
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Superclass fields, set before any view is created.
		hasDarkened = true;
		actionbarTitleResource = R.string.add_comments;
	}
	
	/**
	 * Create an instance of an AssetFileCommentsFragment for photos
	 * @param uploadSetId
	 * @param photosToUpload
	 * @return an AssetFileCommentsFragment with the information passed through
	 */
	public static AssetFileCommentsFragment createAssetFileCommentsFragmentForPhoto(String uploadSetId, TreeSet<PhotoInformation> photosToUpload)
	{
		AssetFileCommentsFragment fragment = new AssetFileCommentsFragment();
		Bundle b = new Bundle();
		// Filling the bundle after setArguments still works because the fragment keeps this same
		// Bundle instance.
		fragment.setArguments(b);
		b.putSerializable(PHOTOS_TO_UPLOAD, photosToUpload);
		b.putString(UPLOAD_SET_ID, uploadSetId);
		
		return fragment;
	}
	/**
	 * Create an instance of an AssetFileCommentsFragment for a video
	 * @param uploadSetId
	 * @param videoInformation
	 * @return an AssetFileCommentsFragment with the information passed through
	 */
	public static AssetFileCommentsFragment createAssetFileCommentsFragmentForVideo(String uploadSetId, VideoInformation videoInformation)
	{
		AssetFileCommentsFragment fragment = new AssetFileCommentsFragment();
		Bundle b = new Bundle();
		fragment.setArguments(b);
		b.putString(UPLOAD_SET_ID, uploadSetId);
		b.putSerializable(VIDEO_INFORMATION, videoInformation);
		
		return fragment;
	}
	/**
	 * Create an instance of an AssetFileCommentsFragment for photos
	 * @param uploadSetId
	 * @param photosToUpload
	 * @return an AssetFileCommentsFragment with the information passed through
	 */
	public static AssetFileCommentsFragment createAssetFileCommentsFragmentForPhotoSharing(String uploadSetId, TreeSet<PhotoInformation> photosToUpload, boolean share)
	{
		AssetFileCommentsFragment fragment = new AssetFileCommentsFragment();
		Bundle b = new Bundle();
		fragment.setArguments(b);
		b.putSerializable(PHOTOS_TO_UPLOAD, photosToUpload);
		b.putString(UPLOAD_SET_ID, uploadSetId);
		b.putBoolean(SHARE, share);
		
		return fragment;
	}
	/**
	 * Create an instance of an AssetFileCommentsFragment for a video
	 * @param uploadSetId
	 * @param videoInformation
	 * @return an AssetFileCommentsFragment with the information passed through
	 */
	public static AssetFileCommentsFragment createAssetFileCommentsFragmentForVideoSharing(String uploadSetId, VideoInformation videoInformation, boolean share)
	{
		AssetFileCommentsFragment fragment = new AssetFileCommentsFragment();
		Bundle b = new Bundle();
		fragment.setArguments(b);
		b.putSerializable(VIDEO_INFORMATION, videoInformation);
		b.putString(UPLOAD_SET_ID, uploadSetId);
		b.putBoolean(SHARE, share);
		
		return fragment;
	}
	/**
	 * With both photos and video in the arguments, onActivityCreated takes the combined branch:
	 * photo rows first, then one video row.
	 */
	public static AssetFileCommentsFragment createAssetFileCommentsFragmentForPhotoVideoSharing(String uploadSetId, TreeSet<PhotoInformation> photosToUpload, VideoInformation videoInformation, boolean share)
	{
		AssetFileCommentsFragment fragment = new AssetFileCommentsFragment();
		Bundle b = new Bundle();
		fragment.setArguments(b);
		b.putSerializable(PHOTOS_TO_UPLOAD, photosToUpload);
		b.putSerializable(VIDEO_INFORMATION, videoInformation);
		b.putString(UPLOAD_SET_ID, uploadSetId);
		b.putBoolean(SHARE, share);
		
		return fragment;
	}

	/**
	 * Stores latitude and longitude from the event's LatLng plus accuracy, zoom level and unique
	 * id; with no photo or video keys, onActivityCreated builds no rows for such an instance.
	 */
	public static AssetFileCommentsFragment newInstance(String uploadSetId, LocationPostedEvent locationInformation) {
		AssetFileCommentsFragment fragment = new AssetFileCommentsFragment();

		LatLng pos = locationInformation.getLatLng();
		double latitude = pos.latitude;
		double longitude = pos.longitude;
		float accuracy = locationInformation.getAccuracy();
		float zoomLevel = locationInformation.getZoomLevel();

		Bundle args = new Bundle();
		args.putDouble(LATITUDE, latitude);
		args.putDouble(LONGITUDE, longitude);
		args.putFloat(ACCURACY, accuracy);
		args.putFloat(ZOOM_LEVEL, zoomLevel);
		args.putString(UNIQUE_ID, locationInformation.getUniqueId());
		args.putString(UPLOAD_SET_ID, uploadSetId);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Must run before the setup methods, which all add rows to assetCommentsContainer; it
		// relies on getView(), so the view must already exist.
		initializeViews();

		if (savedInstanceState != null) {
			// Restored comments are reused by the setup methods, which add entries only for
			// positions not yet present, so earlier entries keep their positions.
			photoComments = (List<String>) savedInstanceState.getSerializable(PHOTO_COMMENTS);
		}

		Bundle args = getArguments();
		if (args != null) {
			
			//If both photos and video are attached
			if(args.containsKey(PHOTOS_TO_UPLOAD) && args.containsKey(VIDEO_INFORMATION)) {
				photosToUpload = (TreeSet<PhotoInformation>) args.getSerializable(PHOTOS_TO_UPLOAD);
				videoInformation = (VideoInformation) args.getSerializable(VIDEO_INFORMATION);
				uploadSetId = args.getString(UPLOAD_SET_ID);
				//Set up rows in assetCommentsContainer for the photos and the video
				setupPhotoAndVideoComments();
			}
			else if(args.containsKey(PHOTOS_TO_UPLOAD)){
				photosToUpload = (TreeSet<PhotoInformation>) args.getSerializable(PHOTOS_TO_UPLOAD);
				uploadSetId = args.getString(UPLOAD_SET_ID);
				setupPhotoComments();
			}
			else if(args.containsKey(VIDEO_INFORMATION)) {
				videoInformation = (VideoInformation) args.getSerializable(VIDEO_INFORMATION);
				uploadSetId = args.getString(UPLOAD_SET_ID);
				setupVideoComment();
			}
			// Read regardless of which setup branch ran.
			if (args.containsKey(SHARE)) {
				share = args.getBoolean(SHARE);
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Drops any items already in the menu before the superclass adds its own.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The cast holds because the field is an ArrayList, which is Serializable;
		// onActivityCreated casts the restored value back.
		outState.putSerializable(PHOTO_COMMENTS, (Serializable)photoComments);
	}

	private void initializeViews() {
		v = getView();
		// View.setOnClickListener marks the view clickable even with a null listener, so the root
		// absorbs taps rather than passing them to views beneath it.
		v.setOnClickListener(null);
		assetCommentsContainer = (LinearLayout) v.findViewById(R.id.photo_comments_container);

		submitButton = (Button) v.findViewById(R.id.submit_button);
		// Submit order: set the superclass flag isAttachingAnother, close the keyboard, post the
		// comments, then post ChangeTabsVisibilityEvent(false).
		submitButton.setOnClickListener(v -> {
            isAttachingAnother = true;
            hideKeyboard();
            notifyActivity();
            eventBus.post(new ChangeTabsVisibilityEvent(false));
        });
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the container's window token, which exists only while the view is attached to a
		// window.
		imm.hideSoftInputFromWindow(assetCommentsContainer.getWindowToken(), 0);
	}

	private void notifyActivity() {
		// Posts the live photoComments list itself along with uploadSetId.
		eventBus.post(new PhotoCommentsCompletedEvent(uploadSetId, photoComments));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void setupVideoComment()
	{
		Bitmap thumbnail = getBitmapFromVideo(videoInformation.getVideoData());
		// A video-only screen has a single row at position 0; a blank entry is added only if none
		// was restored, so a restored comment is kept.
		if (photoComments.isEmpty()) photoComments.add("");
		inflateCommentRow(0, null, null, thumbnail);
		setLastFocusableAssetCommentField();
	}
	private Bitmap getBitmapFromVideo(String videoData)
	{
		// Maps the value from ImageResizer.checkRotation to a turn: 3 gives 180 degrees, 6 gives
		// 90, 8 gives -90; any other value leaves the thumbnail as produced.
		int rotation = ImageResizer.checkRotation(videoData);
		Matrix rotationMatrix = null;
		if(rotation == 3)
		{
			rotationMatrix = new Matrix();
			rotationMatrix.postRotate(180);
		}
		else if(rotation == 6)
		{
			rotationMatrix = new Matrix();
			rotationMatrix.postRotate(90);
		}
		else if(rotation == 8)
		{
			rotationMatrix = new Matrix();
			rotationMatrix.postRotate(-90);
		}

		// createVideoThumbnail may return null, in which case null is returned and the row shows
		// no image.
		Bitmap preview = ThumbnailUtils.createVideoThumbnail(videoData, MediaStore.Video.Thumbnails.MINI_KIND);
		if(rotationMatrix != null && preview != null) {
			// Produces a new bitmap with the matrix applied to the whole frame, with filtering on.
			preview = Bitmap.createBitmap(preview, 0, 0, preview.getWidth(), preview.getHeight(), rotationMatrix, true);
		}
		return preview;
	}
	/**
	 * Uses one image source in priority order: local file path asset, then assetUrl, then
	 * thumbnail; with all three null the ImageView stays empty. photoComments must already hold an
	 * entry at position.
	 */
	private void inflateCommentRow(int position, String asset, String assetUrl, Bitmap thumbnail) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View commentRow = inflater.inflate(R.layout.photo_comment_upload_row_item, assetCommentsContainer, false);

		EditText et = (EditText) commentRow.findViewById(R.id.photo_comment);
		ImageView thumbnailView = (ImageView) commentRow.findViewById(R.id.photo_thumbnail);

		String comment = photoComments.get(position);
		// A null entry shows as empty text.
		if (comment != null) {
			et.setText(comment);
		} else {
			et.setText("");
		}

		// Added after setText, so prefilling does not trigger it; the captured position ties each
		// row to its own index, and trimming means typing "  hi " stores "hi".
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				photoComments.set(position, s.toString().trim());
				Log.d("TestComments", "set comments: " + s.toString() + " " + position);
			}
		});
		// Converts the 100 dp edge to pixels; if that truncates to 0, a 200-pixel edge is used
		// instead.
		int dimen = (int)Utils.getNumberPxInDp(context, DEFUALT_THUMBNAIL_DIMENS);
		if (dimen == 0) {
			dimen = 200;
		}
		if(asset != null) {
			// Both Glide paths scale to a dimen-by-dimen square and center-crop into it.
			GlideApp.with(context).load(new File(asset)).override(dimen, dimen).centerCrop().into(thumbnailView);
		} else if(assetUrl != null){
			GlideApp.with(context).load(assetUrl).override(dimen, dimen).centerCrop().into(thumbnailView);
		} else if(thumbnail != null){
			thumbnailView.setImageBitmap(thumbnail);
		}


		assetCommentsContainer.addView(commentRow);
	}

	/**
	 * Precondition: the container holds at least one row, otherwise getChildAt returns null and
	 * the lookup below fails.
	 */
	private void setLastFocusableAssetCommentField() {
		int numViews = assetCommentsContainer.getChildCount();
		View photoComment = assetCommentsContainer.getChildAt(numViews-1);
        EditText et = (EditText) photoComment.findViewById(R.id.photo_comment);
		// Only the last row gets the Done action; earlier rows keep the action set by the layout.
		et.setImeOptions(EditorInfo.IME_ACTION_DONE);
	}

	private void setupPhotoComments() {
		Iterator<PhotoInformation> iterator = photosToUpload.descendingIterator();
		// Clearing first keeps rows from duplicating if setup runs again on the same container.
		assetCommentsContainer.removeAllViews();
		for (int i = 0; iterator.hasNext() && i < PHOTOS_COUNT_LIMIT; i++) {
			String originalUrl = iterator.next().getOriginalAssetUrl();
			// Appends blanks only past the restored list: with 2 restored comments and 4 photos,
			// entries are added for positions 2 and 3.
			if (photoComments.size() <= i) photoComments.add("");
			inflateCommentRow(i, originalUrl, null, null);
		}
		setLastFocusableAssetCommentField();
	}
	//Used to setup both an image and a video to a post
	public void setupPhotoAndVideoComments()
	{
		Iterator<PhotoInformation> iterator = photosToUpload.descendingIterator();
		int i = 0;
		// i outlives the loop so the video row takes the next index: 3 photos give rows 0 to 2 and
		// a video row at 3, while 20 photos stop at 15 and put the video at 15.
		for (; iterator.hasNext() && i < PHOTOS_COUNT_LIMIT; i++) {
			String originalUrl = iterator.next().getOriginalAssetUrl();
			if (photoComments.size() <= i) photoComments.add("");
			inflateCommentRow(i,originalUrl, null, null);
			Log.d("TestComments", originalUrl + ": " + i);
		}
		Bitmap preview = getBitmapFromVideo(videoInformation.getVideoData());
		// Same rule as for photos, so a restored video comment at this index is kept.
		if (photoComments.size() <= i) photoComments.add("");
		inflateCommentRow(i, null, null, preview);
	}
}
