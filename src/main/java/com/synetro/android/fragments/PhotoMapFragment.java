/*
 * Shows a cluster's located posts as thumbnail markers on a Google map and opens the photo slider
 * or video player when one is tapped. Creation inflates the layout, then onActivityCreated reads
 * the arguments, adds PrimaryMapFragment as a child and requests up to 1000 posts for the map. On
 * success the posts go to loadPhotosIntoMap, which sizes and loads each thumbnail through Picasso;
 * each MapMarkerTarget adds its item to the ClusterManager once the bitmap arrives. PhotoRenderer
 * then frames single photos and cluster covers on background drawables. googleMap and isMapReady
 * are static, written by the child map fragment and read by this one.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.activities.VideoPlayerActivity;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusteredPhotoItem;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterPostsResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PhotoMapFragment extends TabletFragment {

    public PhotoMapFragment() {
    }

    /**
     * Argument keys shared by newInstance and onActivityCreated; both must use the same strings.
     */
    private static final String CLUSTER_ID = "cluster_id";
    private static final String CLUSTER_OWNER_ID = "cluster_owner_id";
    private static final String CLUSTER_PHOTOS_COUNT = "cluster_photos_count";

    /**
     * Longest side, in pixels, that a marker thumbnail is resized to before Picasso delivers it.
     */
    private static final int DEFAULT_PHOTO_WIDTH = 200;

    protected static GoogleMap googleMap;

    private static Resources resources;

    private ClusterManager<ClusteredPhotoItem> clusterManager;

    private ArrayList<ClusteredPhotoItem> clusteredPhotoItems = new ArrayList<>();

    /**
     * Holds every Picasso target in a map so it stays reachable while its image loads, because
     * Picasso keeps only a weak reference to a Target.
     */
    private Map<ClusterPost, MapMarkerTarget> targetMap = new HashMap<>();

    private PhotoRenderer photoRenderer;

    /**
     * Set by PrimaryMapFragment once getMap returns a map; loadPhotosIntoMap does nothing while it
     * is false.
     */
    private static boolean isMapReady;

    private String clusterId;
    private String clusterOwnerId;
    private int clusterPhotosCount;

    /**
     * Set when fewer posts come back than the cluster holds; onCreateOptionsMenu reads it to show
     * the about item.
     */
    private boolean shouldDisplayNoLocationPostsMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets onEvent receive RefreshClusterPhotosEvent; onDestroy removes it.
        eventBus.register(this);
        actionbarTitleResource = R.string.photos_map;
        shouldDarkenBackground = true;
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        if (googleMap != null) {
            googleMap.setOnCameraChangeListener(null);
            googleMap.setOnMarkerClickListener(null);
            googleMap.setOnMapLoadedCallback(null);
        }
        googleMap = null;
        isMapReady = false;
        super.onDestroy();
    }

    @Override
    protected View getSubView() {
        return LayoutInflater.from(context).inflate(R.layout.fragment_photo_map, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items other fragments added before inflating this fragment's own menu.
        menu.clear();
        inflater.inflate(R.menu.menu_photo_map, menu);
        // The about item is only made visible after showNoLocationPhotosAlert has set the flag and
        // invalidated the menu.
        if (shouldDisplayNoLocationPostsMessage) {
            MenuItem aboutItem = menu.findItem(R.id.action_about);
            aboutItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_about:
                String aboutMessage = "Some posts don't include location information so they won't appear on the map.";
                Toast.makeText(context, aboutMessage, Toast.LENGTH_LONG).show();
        }
        return super.onOptionsItemSelected(item);
    }

    public static PhotoMapFragment newInstance(String clusterId, int clusterPhotosCount, String clusterOwnerId) {
        PhotoMapFragment photoMapFragment = new PhotoMapFragment();
        Bundle args = new Bundle();
        // The Bundle is attached before it is filled; this works because the fragment keeps the
        // same Bundle object, so the later puts are still seen.
        photoMapFragment.setArguments(args);
        args.putString(CLUSTER_ID, clusterId);
        args.putInt(CLUSTER_PHOTOS_COUNT, clusterPhotosCount);
        args.putString(CLUSTER_OWNER_ID, clusterOwnerId);
        return photoMapFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // context and resources are captured here because PhotoRenderer later decodes drawables
        // through the static resources field.
        context = getActivity();
        resources = getResources();
        Bundle args = getArguments();
        if (args != null) {
            clusterId = args.getString(CLUSTER_ID);
            clusterPhotosCount = args.getInt(CLUSTER_PHOTOS_COUNT);
            clusterOwnerId = args.getString(CLUSTER_OWNER_ID);
        }

        // The map fragment is added before the request so that, in the usual case, it has set
        // isMapReady by the time the response arrives.
        setupMap();

        fetchPhotos();

    }

    private void fetchPhotos() {
        // Asks for up to 1000 posts sorted by favorites with the map request type, so one response
        // covers the whole map.
        GetClusterPostsRequest apiRequest = new GetClusterPostsRequest(clusterId, GetClusterPostsRequest.SortAction
                .FAVORITES, null, 1000, GetClusterPostsRequest.REQUEST_TYPE.MAP_REQUEST);
        apiRequest.get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                ClusterPostsResponse clusterPostsResponse =
                        (ClusterPostsResponse) response.getDeserializedResult();
                // Posts are drawn first; the count check only changes the menu.
                loadPhotosIntoMap(clusterPostsResponse.getPosts());
                showNoLocationPhotosAlert(clusterPostsResponse.getPosts().size());
            }

            @Override
            public void onFailure(ApiResponse result) {

            }
        });
    }

    /**
     * Runs the map as a child fragment in the R.id.map container, so its lifecycle follows this
     * fragment's.
     */
    private void setupMap() {
        FragmentManager fm = getChildFragmentManager();
        PrimaryMapFragment primaryMapFragment = new PrimaryMapFragment();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.map, primaryMapFragment).commit();
    }

    private void showNoLocationPhotosAlert(int photosCount) {
        // Compares the returned count with the count passed in newInstance; for example, 42 posts
        // returned for a cluster of 50 turns the about item on.
        if (photosCount < clusterPhotosCount) {
            shouldDisplayNoLocationPostsMessage = true;
            ((Activity)context).invalidateOptionsMenu();
        }
    }

    private void loadPhotosIntoMap(ArrayList<ClusterPost> photos) {

        // Requires the map to be ready and at least one post; otherwise the response is dropped
        // and nothing is drawn until a later refresh.
        if (isMapReady && photos != null && photos.size() != 0) {
            // A new ClusterManager and renderer are built on every load, and the old item list is
            // cleared, so a refresh replaces the earlier clustering setup.
            if (clusterManager != null) {
                googleMap.clear();
            }
            clusterManager = new ClusterManager<>(context, googleMap);
            photoRenderer = new PhotoRenderer(context, googleMap, clusterManager);
            clusterManager.setRenderer(photoRenderer);

            // The ClusterManager becomes the camera and marker listener, so it re-clusters on zoom
            // and routes taps to the listeners set below.
            googleMap.setOnCameraChangeListener(clusterManager);
            googleMap.setOnMarkerClickListener(clusterManager);

            clusteredPhotoItems.clear();

            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Every post id is collected, including posts without a location, so the slider index
            // and page list match the full list of returned posts.
            final ArrayList<String> clusterPhotoIds = new ArrayList<>();

            boolean hasAtLeastOneLocation = false;
            for (ClusterPost clusterPost : photos) {
                clusterPhotoIds.add(clusterPost.getId());
                if (clusterPost.getLocation() != null) {
                    int photoWidth;
                    int photoHeight;
                    double aspectRatio = clusterPost.getAspectRatio();

                    // Fits the thumbnail inside a 200 pixel box while keeping the aspect ratio: a
                    // ratio of 2.0 gives 200x100, and 0.5 gives 100x200.
                    if (aspectRatio > 1) {
                        photoHeight = (int) (((double) (1 / aspectRatio)) * (double) DEFAULT_PHOTO_WIDTH);
                        photoWidth = DEFAULT_PHOTO_WIDTH;
                        if (photoHeight > DEFAULT_PHOTO_WIDTH) {
                            photoHeight = DEFAULT_PHOTO_WIDTH;
                            photoWidth = (int) (((double) photoHeight) * aspectRatio);
                        }
                    } else {
                        photoWidth = (int) (((double) DEFAULT_PHOTO_WIDTH) * aspectRatio);
                        photoHeight = DEFAULT_PHOTO_WIDTH;
                        if (photoWidth > DEFAULT_PHOTO_WIDTH) {
                            photoWidth = DEFAULT_PHOTO_WIDTH;
                            photoHeight = (int) (((double) photoWidth) / aspectRatio);
                        }
                    }


                    double lat = clusterPost.getLocation().getLatitude();
                    double lng = clusterPost.getLocation().getLongitude();

                    // Only located posts extend the bounds that the camera later fits.
                    builder.include(new LatLng(lat, lng));
                    hasAtLeastOneLocation = true;

                    // Each located post gets its own target; the item reaches the map only when
                    // onBitmapLoaded fires.
                    MapMarkerTarget mapMarkerTarget = new MapMarkerTarget(new ClusteredPhotoItem(clusterPost));
                    targetMap.put(clusterPost, mapMarkerTarget);

                    clusterPost.getLocation().getLongitude();

                    Picasso.with(context)
                            .load(clusterPost.getImageUrls().getThumbnail())
                            .resize(photoWidth, photoHeight)
                            .into(mapMarkerTarget);
                }
            }

            // Add a listener for when the user clicks on a photo.
            clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ClusteredPhotoItem>() {
                @Override
                public boolean onClusterItemClick(ClusteredPhotoItem clusteredPhotoItem) {
                    // Returning true stops the map's default marker handling, so tapping a single
                    // photo opens it instead.
                    ClusterPost photo = clusteredPhotoItem.getClusterPost();
                    onMapItemClicked(photo, clusterPhotoIds);
                    return true;
                }
            });

            // Add a listener for when the user clicks on a cluster.
            clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<ClusteredPhotoItem>() {
                @Override
                public boolean onClusterClick(Cluster<ClusteredPhotoItem> clusteredPhotoItemCluster) {
                    // A tapped cluster opens its first item in iteration order, the same item
                    // whose image PhotoRenderer uses as the cluster cover.
                    ClusteredPhotoItem clusteredPhotoItem = clusteredPhotoItemCluster.getItems().iterator().next();
                    ClusterPost photo = clusteredPhotoItem.getClusterPost();
                    onMapItemClicked(photo, clusterPhotoIds);

                    return true;
                }
            });

            // The camera is only moved when at least one location was added, since the bounds
            // builder needs a point to build.
            if (hasAtLeastOneLocation) {
                // Animate the camera once the map has finished loading.
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // Waits for the map to load because newLatLngBounds needs the map's size;
                        // 100 is the padding in pixels around the bounds.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
                    }
                });
            }
        }

    }

    private void onMapItemClicked(ClusterPost photo, ArrayList<String> clusterPhotoIds) {
        if (photo != null) {

            // Posts of kind "v" open the video player with their full-size video URL; every other
            // kind opens the photo slider.
            if (!photo.getKind().equals("v")) {
                String photoId = photo.getId();
                // indexOf searches every returned id, so the slider starts on the tapped post
                // within the full list; it returns -1 if the id is absent.
                int photoIndex = clusterPhotoIds.indexOf(photoId);

                // Passes the tapped post itself so the slider can show it without fetching it
                // again.
                HashMap<String, ClusterPost> cachedPhotos = new HashMap<>();
                cachedPhotos.put(photoId, photo);

                Intent i = new Intent(context, PhotoSliderActivity.class);

                i.putExtra("cluster_id", clusterId);
                i.putExtra("photo_index", photoIndex);
                i.putExtra("cluster_owner_id", clusterOwnerId);
                i.putExtra("cluster_photo_ids", clusterPhotoIds);
                i.putExtra("cached_photos", cachedPhotos);

                startActivity(i);
            } else {
                Intent i = new Intent(context, VideoPlayerActivity.class);
                i.putExtra("video_path", photo.getVideoUrls().getFullsize());
                startActivity(i);
            }
        }
    }

    /**
     * A Fragment that opens a {@link com.google.android.gms.maps.GoogleMap}
     */
    public static class PrimaryMapFragment extends SupportMapFragment {
        public PrimaryMapFragment() {
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Publishes the map through the outer class's static field; isMapReady is only set
            // when getMap returns a map.
            googleMap = getMap();
            if (googleMap != null) {
                isMapReady = true;
            }
        }
    }

    private void attachFragment(ClustersActivity.FRAGMENT_NAME fragmentName) {
        // Posts the fragment name on the event bus, where any subscriber for that enum type
        // receives it.
        eventBus.post(fragmentName);
    }

    public void onEvent(RefreshClusterPhotosEvent refreshClusterPhotosEvent) {
        // Refetches and redraws the map when any component posts RefreshClusterPhotosEvent.
        fetchPhotos();
    }

    class MapMarkerTarget implements Target {

        private ClusteredPhotoItem photoItem;

        public MapMarkerTarget(ClusteredPhotoItem photoItem) {
            this.photoItem = photoItem;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The bitmap is stored on the item before adding it, so PhotoRenderer has an image
            // when it builds the marker; then cluster() redraws.
            photoItem.setMarkerBitmap(bitmap);
            clusteredPhotoItems.add(photoItem);
            clusterManager.addItem(photoItem);
            clusterManager.cluster();
        }

        /**
         * A failed or never-finished load never adds the item, so that post gets no marker.
         */
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

    private class PhotoRenderer extends DefaultClusterRenderer<ClusteredPhotoItem> {
        public PhotoRenderer(Context context, GoogleMap map, ClusterManager<ClusteredPhotoItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(ClusteredPhotoItem item, MarkerOptions markerOptions) {
            // The default options are applied first; they stay as they are for items without a
            // bitmap or of kind "l".
            super.onBeforeClusterItemRendered(item, markerOptions);

            if (item.getMarkerBitmap() != null && !item.getClusterPost().getKind().equals("l")) {
                // Modify the photo image before it gets displayed as a marker on the map.

                Bitmap photoBitmap = Bitmap.createBitmap(item.getMarkerBitmap());
                int bitmapHeight = photoBitmap.getHeight();
                int bitmapWidth = photoBitmap.getWidth();

                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The background must be decoded mutable because a Canvas can only draw into a
                // mutable bitmap.
                opts.inMutable = true;
                opts.outHeight = bitmapHeight;
                opts.outWidth = bitmapWidth;

                // Sets the plain thumbnail as the icon; the framed bitmap replaces it at the end
                // of this block.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(item.getMarkerBitmap()));
                Bitmap drawableBitmap = BitmapFactory.decodeResource(resources, R.drawable
                        .non_clustered_photo_background, opts);

                // Draw onto the background bitmap
                Canvas canvas = new Canvas(drawableBitmap);
                // create a new paint object used to describe colors and styles for drawing
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                // Get the current canvas width & height
                int mWidth = drawableBitmap.getWidth();
                int mHeight = drawableBitmap.getHeight();

                Rect photoRect = new Rect();
                photoRect.set(
                        0,
                        0,
                        bitmapWidth,
                        bitmapHeight
                );

                Rect containerRect = new Rect();
                // Scales the whole thumbnail (photoRect) into the background, inset 5 pixels at
                // the top and left and 10 at the right and bottom.
                containerRect.set(5,
                        5,
                        mWidth - 10,
                        mHeight - 10);

                canvas.drawBitmap(photoBitmap, photoRect, containerRect, paint);

                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawableBitmap));
            }
        }

        @Override
        public void onClustersChanged(Set<? extends Cluster<ClusteredPhotoItem>> clusters) {
            super.onClustersChanged(clusters);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<ClusteredPhotoItem> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);

            // A cluster is drawn with the image of its first item on the clustered background and
            // the item count written on top.
            if (cluster != null && cluster.getItems() != null) {
                ClusteredPhotoItem photoItem = cluster.getItems().iterator().next();
                if (photoItem != null &&
                        photoItem.getMarkerBitmap() != null &&
                        !photoItem.getClusterPost().getKind().equals("l")) {

                    Bitmap tempBitmap = Bitmap.createBitmap(photoItem.getMarkerBitmap());
                    int bitmapHeight = tempBitmap.getHeight();
                    int bitmapWidth = tempBitmap.getWidth();

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inMutable = true;
                    opts.outHeight = bitmapHeight;
                    opts.outWidth = bitmapWidth;

                    Bitmap drawableBitmap = BitmapFactory.decodeResource(resources, R.drawable
                            .clustered_photo_background, opts);

                    // Draw onto the background bitmap
                    Canvas canvas = new Canvas(drawableBitmap);
                    // create a new paint object used to describe colors and styles for drawing
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                    // Get the current canvas width & height
                    int mWidth = drawableBitmap.getWidth();
                    int mHeight = drawableBitmap.getHeight();

                    Rect photoRect = new Rect();
                    photoRect.set(
                            0,
                            0,
                            bitmapWidth,
                            bitmapHeight
                    );

                    Rect containerRect = new Rect();
                    // The cover photo is inset 25 pixels on every side of the clustered
                    // background.
                    containerRect.set(25,
                            25,
                            mWidth - 25,
                            mHeight - 25);

                    canvas.drawBitmap(tempBitmap, photoRect, containerRect, paint);

                    // Draw the number of items in the cluster
                    paint.setColor(Color.rgb(255, 255, 255));
                    paint.setTextSize(60); // size in px
                    paint.setShadowLayer(1f, 0f, 1f, Color.BLACK);

                    // Find text number coordinates so it can be centered
                    Rect textBounds = new Rect();
                    String gText = String.valueOf(cluster.getItems().size());
                    paint.getTextBounds(gText, 0, gText.length(), textBounds);
                    // Centers the count: for a 200x200 background and text 40 wide and 44 tall, x
                    // = (200-40)/2 = 80 and the baseline y = (44+200)/2 = 122.
                    int x = (mWidth - textBounds.width()) / 2;
                    int y = (textBounds.height() + mHeight) / 2;
                    canvas.drawText(gText, x, y, paint);

                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawableBitmap));
                }
            }
        }
    }

}
