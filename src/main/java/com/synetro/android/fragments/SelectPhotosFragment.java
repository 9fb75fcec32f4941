/*
 * Base for photo pickers that read the device's image store. onCreate builds the album list, one
 * entry per bucket with its image count plus a leading All entry, for the album picker opened from
 * the options menu. loadDevicePhotos queries one bucket's images newest first into the shared
 * cursor, records the column indices and calls setupClusteredGrid, which subclasses override to
 * read that cursor. The selection set is saved with the instance state; when the fragment is
 * recreated, it is reduced to asset URLs that subclasses use to mark photos as chosen again.
 */
package com.synetro.android.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.synetro.android.R;
import com.synetro.android.dialogs.AlbumPickerDialog;
import com.synetro.android.models.ImageAlbum;
import com.synetro.android.models.PhotoInformation;

import java.util.ArrayList;
import java.util.TreeSet;

public class SelectPhotosFragment extends TabletFragment {

    public static final String BUCKET_NAME = "bucket_name";
    /**
     * Four hours in seconds, 4 × 3600, to match photo times after SelectClusteredPhotosFragment
     * divides the millisecond date taken by 1000.
     */
    protected static final int FOUR_HOURS = 14400;
    private static final String CURRENTLY_SELECTED_PHOTOS = "currently_selected_photos";
    public static final String ARE_TABS = "are_tabs";
    public static final String CLUSTER_TYPE = "cluster_type";

    /**
     * Set by loadDevicePhotos, then read and closed by the subclass's grid setup.
     */
    protected Cursor cursor;

    // Indices
    protected int photoTimeIndex;
    protected int photoModifiedTimeIndex;
    protected int idIndex;
    protected int fileLocationIndex;
    protected int photoMimeTypeIndex;
    protected int photoHeightIndex;
    protected int photoWidthIndex;
    protected int longitudeIndex;
    protected int latitudeIndex;

    // Selected photos
    protected TreeSet<PhotoInformation> currentlySelectedPhotos = new TreeSet<PhotoInformation>();
    protected ArrayList<String> currentlySelectedAssetUrls = new ArrayList<String>();

    private ArrayList<ImageAlbum> imageAlbums;

    // Cluster
    protected String clusterId = null;
    /**
     * Bucket of the current cursor, used to skip repeated queries and to tell the album picker
     * which album is current.
     */
    private String currentBucket = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadDeviceAlbums();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENTLY_SELECTED_PHOTOS)) {
            // Saved selections are not restored as photos; only their asset URLs are kept, for the
            // subclass to match against fresh cursor rows.
            TreeSet<PhotoInformation> previouslySelectedPhotos = (TreeSet<PhotoInformation>) savedInstanceState.get(CURRENTLY_SELECTED_PHOTOS);
            for (PhotoInformation photoInformation : previouslySelectedPhotos) {
                currentlySelectedAssetUrls.add(photoInformation.getOriginalAssetUrl());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // TreeSet is Serializable, so the whole set is stored under one key.
        outState.putSerializable(CURRENTLY_SELECTED_PHOTOS, currentlySelectedPhotos);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_select_photos, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item is matched by its visible title text rather than by id, so its title must
        // be exactly Albums.
        if (item.getTitle().equals("Albums")) {
            showAlbumPicker();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAlbumPicker() {
        // Nothing opens when the list is null or empty; after loadDeviceAlbums it always holds at
        // least the All entry.
        if (imageAlbums != null && imageAlbums.size() > 0) {
            AlbumPickerDialog albumPickerDialog = AlbumPickerDialog.newInstance(imageAlbums, currentBucket);
            albumPickerDialog.show(getFragmentManager(), "AlbumPickerDialog");
        }
    }

    private void loadDeviceAlbums() {


        String countParameter = "COUNT(_id)";
        final String[] projection = new String[] {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                countParameter};
        final Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The selection string closes the parenthesis the provider wraps around the WHERE clause
        // and appends GROUP BY, so each row is one bucket and COUNT(_id) gives its image count.
        final Cursor cur = context.getContentResolver().query(images, projection, MediaStore.Images.Media._ID + " IS NOT NULL) GROUP BY (" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME, null, null);

        imageAlbums = new ArrayList<ImageAlbum>();
        ImageAlbum imageAlbum;

        // Count the total
        int totalPhotosCount = 0;

        if (cur != null && cur.moveToFirst()) {
            int bucketColumn = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int countColumn = cur.getColumnIndex(countParameter);
            // In a grouped row, _ID is one image id from that bucket; it is passed to ImageAlbum
            // as miniThumb.
            int miniThumbColumn = cur.getColumnIndex(MediaStore.Images.Media._ID);

            do {
                // Get the field values
                String bucket = cur.getString(bucketColumn);
                int count = cur.getInt(countColumn);
                int miniThumb = cur.getInt(miniThumbColumn);
                totalPhotosCount += count;

                // Create a new album item and add it to the list
                imageAlbum = new ImageAlbum(bucket, miniThumb, count);
                imageAlbums.add(imageAlbum);

            } while (cur.moveToNext());
        }
        if (cur != null) {
            cur.close();
        }

        // Create the 'All' image album item and add it to the list
        imageAlbum = new ImageAlbum("All", 0, totalPhotosCount);
        imageAlbums.add(0, imageAlbum);
    }

    protected void loadDevicePhotos(String bucketName) {
        // A query runs when no bucket is named, when nothing has been loaded yet, or when the
        // bucket changes; asking again for the current bucket does nothing and leaves the old
        // cursor in place.
        if (bucketName == null || currentBucket == null || !currentBucket.equals(bucketName)) {

            // Load photos from the camera roll
            final String[] projection = new String[] {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.HEIGHT,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.LATITUDE,
                    MediaStore.Images.Media.LONGITUDE,
                    MediaStore.Images.Media.MIME_TYPE};
            String selection = "";
            String[] selectionArgs = null;
            // Null and All both mean no bucket filter; any other name filters on the bucket
            // display name, passed as a bound argument.
            if (bucketName != null && !bucketName.equals("All")) {
                selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
                selectionArgs = new String[] {bucketName};
            }
            currentBucket = bucketName;
            // Newest first by date taken; the subclass's time clustering depends on this order.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, MediaStore.Images.Media.DATE_TAKEN + " DESC");

            // Save indices from cursor
            initializeIndices();

            // Setup the grid and display the photos
            setupClusteredGrid();
        }
    }

    /**
     * Hook called after every new query; this base version does nothing, and subclasses build
     * their display from the cursor here.
     */
    protected void setupClusteredGrid() {

    }

    protected void loadDevicePhotos() {
        loadDevicePhotos(null);
    }

    private void initializeIndices(){
        // Save indices from cursor
        if (cursor != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is not in the
            // projection; a null cursor leaves the previous indices unchanged.
            idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            fileLocationIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            photoMimeTypeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
            photoTimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
            photoModifiedTimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
            photoHeightIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
            photoWidthIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
            longitudeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE);
            latitudeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE);
        }
    }
}
