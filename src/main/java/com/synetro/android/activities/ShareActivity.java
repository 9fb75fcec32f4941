/*
 * Receives images shared from other apps, lets the user pick one of their clusters, and queues the
 * images for upload to it. onCreate checks for a stored access token, collects image URIs from an
 * ACTION_SEND or ACTION_SEND_MULTIPLE intent, and requests the cluster list. The list fills a
 * picker whose click opens a confirmation dialog. The confirmation answer arrives as a
 * ConfirmationButtonClickedEvent on the EventBus. On the positive answer, handleUri looks the URIs
 * up in MediaStore, builds PhotoInformation records, stores them through DatabaseHelper, starts
 * AssetUploadService and posts a notification before finishing. Every acknowledgement dialog shown
 * here ends the activity through the AcknowledgementClickedEvent handler.
 */
package com.synetro.android.activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterListRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.events.AcknowledgementClickedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.Location;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterListReponse;
import com.synetro.android.services.AssetUploadService;
import com.synetro.android.utils.DatabaseHelper;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class ShareActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

	private static final String IMAGE_TYPE = "image/";	
	/**
	 * All upload notifications share this id, so a new share replaces the previous notification
	 * instead of adding one.
	 */
	public static final int NOTIFICATION_ID = 1;
	private View loadingSpinner;
	private ListView clusterPickerList;
	private TextView shareTitle;
	/**
	 * Set only when the intent carries an image stream; it stays null for any other share, and the
	 * share is then treated as empty.
	 */
	private ArrayList<Uri> urisToUpload;
	private ArrayList<Cluster> clusters;
	/**
	 * Holds the cluster picked in the list between the click and the confirmation answer; the
	 * negative answer clears it.
	 */
	private String selectedId;
	private EventBus eventBus = EventBus.getDefault();
	private static Resources resources;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		// Registration lets the onEvent methods receive dialog results; it is paired with
		// unregister in onDestroy.
		eventBus.register(this);
		// Stored before any dialog or notification method runs, since those read text through this
		// field.
		resources = getResources();
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		String type = intent.getType();
		
		final SharedPreferences sharedPrefs = ClusterApplication.getInstance().getApplicationPreferences();
		String accessToken = sharedPrefs.getString("oauth_access_token", null);
		// Without a token only the dialog is shown: no views are bound and no cluster request is
		// made.
		if (accessToken == null) {
			showNotLoggedInDialog();
		}
		else {
			if (Intent.ACTION_SEND.equals(action)) {
				// A single shared image is wrapped in a list so the rest of the flow handles both
				// actions the same way.
				if (extras.containsKey(Intent.EXTRA_STREAM)) {
					Uri uri = (Uri)extras.getParcelable(Intent.EXTRA_STREAM);
	    	        if (type.startsWith(IMAGE_TYPE)) {
	    	            urisToUpload = new ArrayList<Uri>();
	    	            urisToUpload.add(uri);
	    	        }
	    	    }
			}
			else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
	    	    if (extras.containsKey(Intent.EXTRA_STREAM) && type.startsWith(IMAGE_TYPE)) {
	    	    	urisToUpload = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
	    	    }
			}
			
	    	// Covers a non-image type, a missing stream and an empty multiple share alike, which
	    	// get the error toast.
	    	if (urisToUpload != null && urisToUpload.size() != 0) {
	    		initializeViews();
	    		getClusters();
	    	}
	    	else {
	    		showErrorMessage();
	    	}
		}
	}
	
	@Override
	protected void onDestroy() {
		eventBus.unregister(this);
		super.onDestroy();
	}
	
	private void showErrorMessage() {
		Toast.makeText(this, R.string.share_activity_error, Toast.LENGTH_SHORT).show();
	}
	
	private void showNotLoggedInDialog() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Not Logged In", "1");
		ClusterApplication.getInstance().trackEvent("Shared Photos", params);
		AcknowledgementDialog acknowledgementDialog = AcknowledgementDialog.newInstance(resources.getString(R.string.not_logged_in), resources.getString(R.string.login_before_sharing), 1);
		acknowledgementDialog.show(getSupportFragmentManager(), "AcknowledgementDialog");
	}
	
	private void showNoConnectionDialog() {
		AcknowledgementDialog acknowledgementDialog = AcknowledgementDialog.newInstance("No Connection", "Unable to establish a connection.", 1);
		
    	try {
    		acknowledgementDialog.show(getSupportFragmentManager(), "AcknowledgementDialog");
		} catch (Exception e) {
			// The dialog can't be shown in the current state; ignore.
		}
    }
	
	private void showNoClustersDialog() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("No Clusters", "1");
		ClusterApplication.getInstance().trackEvent("Shared Photos", params);
		AcknowledgementDialog acknowledgementDialog = AcknowledgementDialog.newInstance("No Clusters", resources.getString(R.string.no_clusters_share), 1);
		acknowledgementDialog.show(getSupportFragmentManager(), "AcknowledgementDialog");
	}
	
	private void initializeViews() {
		shareTitle = (TextView) findViewById(R.id.share_title);
		clusterPickerList = (ListView) findViewById(R.id.cluster_picker_list);
		loadingSpinner = findViewById(R.id.loading_spinner);

		// Chooses the plural string with the count as argument, e.g. three URIs give add_x_photos
		// formatted with 3.
		String shareText = urisToUpload.size() > 1 ? getResources().getString(R.string.add_x_photos, urisToUpload.size()) : getResources().getString(R.string.add_one_photo);
    	shareTitle.setText(shareText);
	}
	
	private void showClusterPicker() {
		
		// A null or empty list opens the no-clusters dialog, whose acknowledgement finishes the
		// activity.
		if (clusters != null && clusters.size() > 0) {
			ClusterPickerAdapter clusterPickerAdapter = new ClusterPickerAdapter(this, clusters);
			clusterPickerList.setAdapter(clusterPickerAdapter);
			clusterPickerList.setOnItemClickListener(this);
		}
		else {
			showNoClustersDialog();
		}
		
		// The spinner is hidden in both branches, so it never stays up once the list request has
		// succeeded.
		loadingSpinner.setVisibility(View.GONE);
	}
	
	private void getClusters() {
		GetClusterListRequest request = new GetClusterListRequest();
		request.get(new ApiRequest.ApiResponseListener() {
			
			@Override
			public void onSuccess(ApiResponse result) {
				// The cast relies on GetClusterListRequest deserializing its result into a
				// ClusterListReponse.
				ClusterListReponse response = (ClusterListReponse)result.getDeserializedResult();
		        clusters = response.getClusters();
				showClusterPicker();
			}
			
			@Override
			public void onFailure(ApiResponse result) {
				// On failure the picker stays empty; the dialog reports it and the spinner is
				// hidden here, as showClusterPicker is not reached.
				showNoConnectionDialog();
				loadingSpinner.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Resolves the shared URIs through MediaStore into upload records for the given cluster, then
	 * hands them to uploadPhotos.
	 */
	private void handleUri(String clusterId) {

		ArrayList<String> imageIds = new ArrayList<String>();
		for (Uri uri : urisToUpload) {
			String segment = uri.getLastPathSegment();
			if (segment != null && MediaStore.AUTHORITY.equals(uri.getAuthority())) {
				imageIds.add(segment);
			}
		}
		// Ids are bound as selection arguments, one placeholder each
		String[] placeholders = new String[imageIds.size()];
		Arrays.fill(placeholders, "?");
		// Three ids give "?,?,?", so the selection becomes "_id IN (?,?,?)" with the ids passed as
		// its arguments.
		String pathIdList = TextUtils.join(",", placeholders);
		
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.ImageColumns.HEIGHT, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE, MediaStore.Images.Media.MIME_TYPE };
		StringBuilder sb = new StringBuilder();
		sb.append(MediaStore.Images.Media._ID);
		sb.append(" IN (");
		sb.append(pathIdList);
		sb.append(")");
		Cursor cursor = null;
		
		try {
			// The DATE_TAKEN descending order of rows does not carry over, since the TreeSet below
			// orders its elements by its own comparison.
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, sb.toString(), imageIds.toArray(new String[imageIds.size()]), MediaStore.Images.Media.DATE_TAKEN + " DESC");
		} catch (Exception e) {
			// The exception message and the selection are sent as a tracked event, and the cursor
			// stays null.
			Map<String, String> events = new HashMap<String, String>();
			events.put("exception", e.getMessage());
			events.put("cursor", sb.toString());
			ClusterApplication.getInstance().trackEvent("SQLiteException", events);
			
			showErrorMessage();
		}
		
		if (cursor == null) {
			showErrorMessage();
		}
		else {
			// getColumnIndexOrThrow throws IllegalArgumentException if a column is absent from the
			// result, rather than returning -1.
			final int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			final int fileLocationIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			final int photoMimeTypeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
			final int photoTimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
			final int photoModifiedTimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
			final int photoHeightIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.HEIGHT);
			final int photoWidthIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.WIDTH);
			final int longitudeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LONGITUDE);
			final int latitudeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LATITUDE);
			
			// A TreeSet keeps PhotoInformation in its natural ordering and drops any element that
			// compares equal to one already added.
			TreeSet<PhotoInformation> photosToUpload = new TreeSet<PhotoInformation>();
			while (cursor.moveToNext()) {
				// DATE_TAKEN is stored in milliseconds, so dividing by 1000 gives seconds:
				// 1500000000000 becomes 1500000000.
				long photoTimeTaken = cursor.getLong(photoTimeIndex)/1000;
				long photoModifiedTime = cursor.getLong(photoModifiedTimeIndex)/1000;
				double photoLatitude = cursor.getDouble(latitudeIndex);
				double photoLongitude = cursor.getDouble(longitudeIndex);
				int imageManagerId = cursor.getInt(idIndex);
				int photoHeight = cursor.getInt(photoHeightIndex);
				int photoWidth = cursor.getInt(photoWidthIndex);
				String fileLocation = cursor.getString(fileLocationIndex);
				String mimeType = cursor.getString(photoMimeTypeIndex);
				// A 4000 by 3000 image gives 1.333; a zero or negative side gives 0 instead of a
				// division by zero.
				double aspectRatio = photoWidth > 0 && photoHeight > 0 ? ((double)photoWidth/(double)photoHeight) : 0;
				
				PhotoInformation photoInformation = new PhotoInformation();
				photoInformation.setImageManagerId(imageManagerId);
				photoInformation.setAspectRatio(aspectRatio);
				photoInformation.setOriginalAssetUrl(fileLocation);
				photoInformation.setPhotoTime(photoTimeTaken);
				photoInformation.setPhotoModifiedTime(photoModifiedTime);
				photoInformation.setOriginalWidth(photoWidth);
				photoInformation.setOriginalHeight(photoHeight);
				photoInformation.setMimeType(mimeType);
				photoInformation.setLocation(new Location((float)photoLatitude, (float)photoLongitude));
				photosToUpload.add(photoInformation);
			}
			// The cursor is closed before uploading, so the rows are no longer needed past this
			// point.
			cursor.close();
			uploadPhotos(photosToUpload, clusterId);
		}
	}
	
	/**
	 * Posts the "uploading" notification whose tap opens ClustersActivity on the chosen cluster,
	 * then ends this activity.
	 */
	private void showNotification(String clusterId, int photosCount) {
		NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		

		String title = "Cluster";
		String notificationText;
		if (photosCount == 1) {
			notificationText = resources.getString(R.string.uploading_one_photo);
		}
		else {
			notificationText = resources.getString(R.string.uploading_x_photos, photosCount);
		}
		
		Intent showClusterDetailIntent = new Intent(this, ClustersActivity.class);
		showClusterDetailIntent.putExtra("cluster_id", clusterId);
		showClusterDetailIntent.putExtra("should_start_cluster_detail", true);
		// NEW_TASK is needed to start the activity from a notification outside any task;
		// TASK_ON_HOME sends back navigation from it to the home screen.
		showClusterDetailIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		showClusterDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		// A fresh request code per notification keeps PendingIntent from returning an earlier one.
		// Extras are not part of intent matching, so without it a previous cluster id could be
		// reused.
		int requestId = (int) System.currentTimeMillis();
		PendingIntent contentIntent = PendingIntent.getActivity(this, requestId, showClusterDetailIntent, 0);
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.ic_notification_icon)
		        .setContentTitle(title)
		        .setAutoCancel(true)
		        .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(notificationText))
		        .setContentText(notificationText)
		        .setTicker(notificationText);

		mBuilder.setContentIntent(contentIntent);

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		finish();
	}
	
	private void uploadPhotos(TreeSet<PhotoInformation> photosToUpload, String clusterId) {
		// A null set counts as empty, so the tracked count is 0 and the activity finishes without
		// a notification.
		int size = photosToUpload == null ? 0 : photosToUpload.size();
	
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Count", Integer.toString(size));
		ClusterApplication.getInstance().trackEvent("Add More Photos Finished", params);
		
		if (size > 0) {
			DatabaseHelper databaseHelper = new DatabaseHelper();
			// The photos are stored first and only the returned id travels to the service in the
			// intent.
			String uploadSetId = databaseHelper.insertSharePhotos(clusterId, photosToUpload);

			Intent intent = new Intent(this, AssetUploadService.class);
			intent.putExtra("upload_set_id", uploadSetId);
			startService(intent);
					
			showNotification(clusterId, size);
		}
		else {
			// Nothing matched in MediaStore, so the activity ends without starting the service.
			finish();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id is kept for onEvent, which runs only after the user answers the dialog.
		selectedId = clusters.get(position).getId();
		String clusterName = clusters.get(position).getName();
		
		// The message uses the plural form with the count and cluster name for several images, the
		// singular form for one.
		ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(urisToUpload.size() > 1 ?
				getResources().getString(R.string.add_x_photos_y_cluster, urisToUpload.size(), clusterName) : 
				getResources().getString(R.string.add_one_photo_y_cluster, clusterName), 
				getResources().getString(R.string.add_photos), getResources().getString(R.string.cancel), ConfirmationDialog.REQUEST_CODE_ADD_SHARED_PHOTOS);
		confirmationDialog.show(getSupportFragmentManager(), "ConfirmationDialog");
	}
	
	/**
	 * Handles only REQUEST_CODE_ADD_SHARED_PHOTOS. The positive button tracks the count and starts
	 * the upload for selectedId; the negative button tracks 0 and clears the selection, leaving
	 * the picker open for another choice.
	 */
	public void onEvent(ConfirmationButtonClickedEvent confirmationButtonClickedEvent) {
		int requestCode = confirmationButtonClickedEvent.getRequestCode();
		
		switch (requestCode) {
		case ConfirmationDialog.REQUEST_CODE_ADD_SHARED_PHOTOS:
			ConfirmationButtonClickedEvent.SelectedButton selectedButton = confirmationButtonClickedEvent.getSelectedButton();
			if (selectedButton == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("Count", String.valueOf(urisToUpload.size()));
				ClusterApplication.getInstance().trackEvent("Shared Photos", params);
				handleUri(selectedId);
			}
			else if (selectedButton == ConfirmationButtonClickedEvent.SelectedButton.NEGATIVE_BUTTON) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("Count", "0");
				ClusterApplication.getInstance().trackEvent("Shared Photos", params);
				selectedId = null;
			}
			break;

		default:
			break;
		}
	}
	
	@SuppressWarnings("unused")
	public void onEvent(AcknowledgementClickedEvent acknowledgementClickedEvent) {
		finish();
	}

	/**
	 * Lists the clusters given to it as picker rows; it keeps that same list rather than a copy,
	 * and positions map directly to onItemClick's index.
	 */
	public class ClusterPickerAdapter extends BaseAdapter {

		private ArrayList<Cluster> clusters;
		private Context context;
		
		public ClusterPickerAdapter(Context context, ArrayList<Cluster> clusters) {
			this.context = context;
			this.clusters = clusters; 
		}
		
		@Override
		public int getCount() {
			return clusters.size();
		}

		@Override
		public Cluster getItem(int position) {
			return clusters.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View row = convertView;
			RowHolder rowHolder;
			// A new row is inflated only when no recycled view is passed; otherwise the RowHolder
			// stored as its tag saves the findViewById lookups.
			if (row == null) {
				row = LayoutInflater.from(context).inflate(R.layout.cluster_picker_row_item, parent, false);
				rowHolder = new RowHolder();
				rowHolder.clusterName = (TextView) row.findViewById(R.id.cluster_name);
				rowHolder.photosCount = (TextView) row.findViewById(R.id.photos_count);
				rowHolder.clusterThumbnail = (ImageView) row.findViewById(R.id.cluster_thumbnail);
				row.setTag(rowHolder);
			}
			else {
				rowHolder = (RowHolder) row.getTag();
			}
			
			rowHolder.clusterName.setText(getItem(position).getName());
			rowHolder.photosCount.setText(String.valueOf(getItem(position).getPhotosCount()));
			// Picasso loads the banner into the thumbnail asynchronously; a recycled row's earlier
			// load into the same ImageView is replaced by this one.
			Picasso.with(context).load(getItem(position).getBannerImages().getBanner()).into(rowHolder.clusterThumbnail);
			return row;
		}
	}
	
    /**
     * Caches a row's child views, attached to the row as its tag.
     */
    static class RowHolder {
    	ImageView clusterThumbnail;
    	TextView clusterName;
    	TextView photosCount;
    }
	
	
}
