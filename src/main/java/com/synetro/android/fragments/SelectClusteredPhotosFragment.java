/*
 * Lists the device's photos grouped into clusters by time and place, three thumbnails per row, and
 * lets the user pick photos to upload. After the activity is created, a Runnable posted 300 ms
 * later loads the bucket named in the arguments through the inherited loadDevicePhotos. That call
 * queries the cursor and calls setupClusteredGrid, which turns the cursor into displayList and
 * binds it through ClusteredPhotosAdapter. Taps add photos to or remove them from the inherited
 * selection set and refresh the upload button, whose click posts that set in a
 * PhotosSelectedEvent. AlbumSelectedEvent arrives through the event bus registration made in
 * onCreate.
 */
package com.synetro.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ListView;

import com.synetro.android.R;
import com.synetro.android.adapters.ClusteredPhotosAdapter;
import com.synetro.android.events.AlbumSelectedEvent;
import com.synetro.android.events.PhotosSelectedEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.Location;
import com.synetro.android.models.PhotoInformation;

import java.util.ArrayList;

public class SelectClusteredPhotosFragment extends SelectPhotosFragment {

    private ListView photosList;
    private Button uploadPhotosButton;
    private View buttonContainer;
    /**
     * Holds the Handler that delays loadPhotosTask, kept so onDestroyView can cancel it.
     */
    private Handler handler;

    // Bucket name
    private String bucketName;
    /**
     * Flat list read by the adapter: a null entry before each cluster, then PhotoGroup rows of
     * exactly three photos each. It starts empty so the adapter gets a list even when no cursor
     * was processed.
     */
    private ArrayList<PhotoGroup> displayList = new ArrayList<PhotoGroup>();

    /**
     * Passed to ClusteredPhotosAdapter so taps on photos can update the selection kept in this
     * fragment.
     */
    public interface PhotoItemClickListener {
        public void onPhotoItemSelected(PhotoInformation photoInformation);
        public void onPhotoItemDeselected(PhotoInformation photoInformation);
    }

    public SelectClusteredPhotosFragment() {
        // Required empty public constructor
    }

    public static SelectClusteredPhotosFragment newInstance(String bucketName, boolean areTabs) {
        SelectClusteredPhotosFragment selectClusteredPhotosFragment = new SelectClusteredPhotosFragment();
        Bundle args = new Bundle();
        selectClusteredPhotosFragment.setArguments(args);
        args.putString(BUCKET_NAME, bucketName);
        args.putBoolean(ARE_TABS, areTabs);
        return selectClusteredPhotosFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so onEvent receives album events only between
        // onCreate and onDestroy.
        eventBus.register(this);
        actionbarTitleResource = R.string.add_photos;
        shouldDarkenBackground = true;
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            // If the view goes away within the 300 ms delay, the pending load is dropped;
            // otherwise it would call setupClusteredGrid on views of a destroyed layout.
            handler.removeCallbacks(loadPhotosTask);
        }
        super.onDestroyView();
    }

    @Override
    protected View getSubView() {
        this.eventBus.post(new TogglePostButtonEvent(true));
        return LayoutInflater.from(context).inflate(R.layout.fragment_select_clustered_photos, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initializeViews();
        setupListeners();

        // Retrieve arguments
        Bundle args = getArguments();
        if (args != null) {
            bucketName = args.getString(BUCKET_NAME);
        }

        // Load photos after a short delay
        handler = new Handler();
        // A Handler built here uses the main thread's looper, so the query and grid build run on
        // the main thread 300 ms later.
        handler.postDelayed(loadPhotosTask, 300);
    }

    @Override
    protected void setupActionbar() {
        super.setupActionbar();
        getActivity().getActionBar().show();
    }

    private void initializeViews() {
        View v = getView();

        // Prevent clicking through to layouts behind
        v.setOnClickListener(null);

        photosList = (ListView) v.findViewById(R.id.photos_list);

        buttonContainer = v.findViewById(R.id.button_container);
        uploadPhotosButton = (Button) v.findViewById(R.id.upload_button);

    }

    private void setupListeners() {

        // Upload photos
        uploadPhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the inherited isAttachingAnother flag before the selection set is posted.
                isAttachingAnother = true;
                eventBus.post(new PhotosSelectedEvent(currentlySelectedPhotos));

            }
        });

        // Hack to prevent this from letting click events get through to lower views
        buttonContainer.setOnClickListener(null);
    }

    @Override
    protected void setupClusteredGrid() {

        ClusteredPhotosAdapter clusteredPhotosAdapter;
        // Process cursor
        if (cursor != null && !cursor.isClosed()) {
            buildClusteredPhotos();
        }

        // Animate views
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        LayoutAnimationController controller = new LayoutAnimationController(animation);
        photosList.setLayoutAnimation(controller);

        // Setup adapter
        clusteredPhotosAdapter = new ClusteredPhotosAdapter(context, idIndex, displayList, new PhotoItemClickListener() {
            @Override
            public void onPhotoItemSelected(PhotoInformation photoInformation) {
                currentlySelectedPhotos.add(photoInformation);
                setUploadButtonText();
            }
            @Override
            public void onPhotoItemDeselected(PhotoInformation photoInformation) {
                currentlySelectedPhotos.remove(photoInformation);
                setUploadButtonText();
            }
        });
        photosList.setAdapter(clusteredPhotosAdapter);
    }

    private void setUploadButtonText() {

        // A size of 1 uses upload_one_photo and a size of 4 formats upload_x_photos with 4. A size
        // of 0 makes the container INVISIBLE, which keeps its space in the layout, unlike GONE.
        int totalPhotosSize = currentlySelectedPhotos.size();
        String postButtonText;

        if (totalPhotosSize > 0) {

            if (totalPhotosSize == 1) {
                postButtonText = resources.getString(R.string.upload_one_photo);
            } else {
                postButtonText = resources.getString(R.string.upload_x_photos, totalPhotosSize);
            }
            uploadPhotosButton.setText(postButtonText);
            buttonContainer.setVisibility(View.VISIBLE);
        } else {
            buttonContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void buildClusteredPhotos() {
        ArrayList<ArrayList<PhotoInformation>> clusteredPhotos = new ArrayList<ArrayList<PhotoInformation>>();

        // Create the first list
        ArrayList<PhotoInformation> photoGroup = new ArrayList<PhotoInformation>();

        // Times as longs
        long photoTime;
        long photoModifiedTime;
        long previousTimeTaken = 0;

        // Locations as doubles
        double latitude;
        double longitude;
        double previousLatitude = 0;
        double previousLongitude = 0;

        int id;
        int height;
        int width;
        double aspectRatio;
        String fileLocation;
        String mimeType;


        // Load all photos, cluster by time
        while (cursor.moveToNext()) {

            // Load fields from cursor (converting time to seconds since epoch)
            photoTime = cursor.getLong(photoTimeIndex)/1000L;
            photoModifiedTime = cursor.getLong(photoModifiedTimeIndex)/1000L;
            latitude = cursor.getDouble(latitudeIndex);
            longitude = cursor.getDouble(longitudeIndex);
            id = cursor.getInt(idIndex);
            height = cursor.getInt(photoHeightIndex);
            width = cursor.getInt(photoWidthIndex);
            fileLocation = cursor.getString(fileLocationIndex);
            mimeType = cursor.getString(photoMimeTypeIndex);
            aspectRatio = 0.0;
            // The aspect ratio stays 0.0 when either dimension is zero or missing; 4000 by 3000,
            // for example, gives 1.333.
            if (width > 0 && height > 0) {
                aspectRatio = ((double)width)/((double)height);
            }

            // Create the photo information object
            PhotoInformation photoInformation = new PhotoInformation();
            photoInformation.setImageManagerId(id);
            photoInformation.setAspectRatio(aspectRatio);
            photoInformation.setOriginalAssetUrl(fileLocation);
            photoInformation.setPhotoTime(photoTime);
            photoInformation.setMimeType(mimeType);
            photoInformation.setLocation(new Location(latitude, longitude));
            photoInformation.setOriginalWidth(width);
            photoInformation.setOriginalHeight(height);
            photoInformation.setPhotoModifiedTime(photoModifiedTime);

            // Check to see if the asset has been selected already
            if (currentlySelectedAssetUrls.contains(fileLocation)) {
                photoInformation.setSelected(true);
                currentlySelectedPhotos.add(photoInformation);
            }

            // Handle photographs
            if (cursor.isFirst()) { // Handle first photo
                photoGroup.add(photoInformation);
                clusteredPhotos.add(photoGroup);
            } else {
                // Check for four hour discrepancy and proximity
                if ((previousTimeTaken - photoTime) < FOUR_HOURS &&
                        arePhotosWithinProximity(previousLatitude, previousLongitude, latitude, longitude)) {
                    photoGroup.add(photoInformation);
                } else { // Create new group
                    // The new group is added to clusteredPhotos before it is filled; later adds
                    // still land there because the same list object is held in both places.
                    photoGroup = new ArrayList<PhotoInformation>();
                    clusteredPhotos.add(photoGroup);
                    photoGroup.add(photoInformation); // Add current photo to new photo group
                }
            }

            previousTimeTaken = photoTime;
            previousLatitude = latitude;
            previousLongitude = longitude;
        }

        // Closing here is what setupClusteredGrid checks to tell that this cursor has already been
        // turned into displayList.
        cursor.close();

        // Process the list of lists
        displayList = new ArrayList<PhotoGroup>();
        for (ArrayList<PhotoInformation> photoInfoGroup : clusteredPhotos) {
            // Add date header
            displayList.add(null);
            // Each group is cut into rows of three: 7 photos give two full rows, indices 0 to 5,
            // and a remainder of 1.
            int numberRows = photoInfoGroup.size() / 3;
            int remainderPhotos = photoInfoGroup.size() % 3;
            int photoCount = 0;

            for (int i = 0; i < numberRows; i++) {
                ArrayList<PhotoInformation> subList = new ArrayList<PhotoInformation>();
                displayList.add(new PhotoGroup(subList));
                for (int n = 0; n < 3; n++) {
                    photoCount = i * 3 + n;
                    subList.add(photoInfoGroup.get(photoCount));
                }
            }

            // After the full rows, photoCount holds the last index used, numberRows * 3 - 1, so
            // photoCount + 1 is the first leftover photo. With no full rows it is set to -1 so the
            // leftovers start at 0. For 5 photos it is 2, and the last row takes indices 3 and 4
            // plus one blank.
            if (remainderPhotos > 0) {
                if (numberRows == 0) {
                    photoCount = -1;
                }
                ArrayList<PhotoInformation> subList = new ArrayList<PhotoInformation>();
                displayList.add(new PhotoGroup(subList));

                switch (remainderPhotos) {
                    case 1:
                        subList.add(photoInfoGroup.get(photoCount + 1));
                        // Blank PhotoInformation objects pad the last row to three entries.
                        subList.add(new PhotoInformation());
                        subList.add(new PhotoInformation());
                        break;
                    case 2:
                        subList.add(photoInfoGroup.get(photoCount + 1));
                        subList.add(photoInfoGroup.get(photoCount + 2));
                        subList.add(new PhotoInformation());
                        break;
                }
            }
        }
    }

    /**
     * Runs the delayed first load for the argument's bucket, then builds the grid again;
     * setupClusteredGrid explains what the second call does.
     */
    Runnable loadPhotosTask = new Runnable() {
        @Override
        public void run() {
            loadDevicePhotos(bucketName);
            setupClusteredGrid();
        }
    };

    /**
     * loadDevicePhotos queries again only when the named bucket differs from the current one, and
     * in that case it rebuilds the grid itself.
     */
    public void onEvent(AlbumSelectedEvent albumSelectedEvent) {
        loadDevicePhotos(albumSelectedEvent.getBucketName());
    }
    private boolean arePhotosWithinProximity(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        float[] results = new float[1];
        // distanceBetween writes the distance in meters into results[0]; 300 m keeps two photos in
        // one group, while 800 m splits them.
        android.location.Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
        return results[0] < 500; // Should be within 500 meters
    }

    /**
     * One grid row: the three photos shown side by side. The group-selected flag starts false and
     * changes only through setGroupSelected.
     */
    public class PhotoGroup {
        private ArrayList<PhotoInformation> photoGroupList;
        private boolean isGroupSelected = false;

        public PhotoGroup(ArrayList<PhotoInformation> photoGroup) {
            this.setPhotoGroup(photoGroup);
        }

        public ArrayList<PhotoInformation> getPhotoGroup() {
            return photoGroupList;
        }

        public void setPhotoGroup(ArrayList<PhotoInformation> photoGroup) {
            this.photoGroupList = photoGroup;
        }

        public boolean isGroupSelected() {
            return isGroupSelected;
        }

        public void setGroupSelected(boolean isGroupSelected) {
            this.isGroupSelected = isGroupSelected;
        }

    }
}
