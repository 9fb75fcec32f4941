/*
 * Shows a map in a child fragment, moves its camera to the device's last known location, and posts
 * whatever spot the camera is centred on. onCreate builds the Play services location client,
 * onStart connects it and onStop disconnects it. onConnected reads the last location and animates
 * the camera, but only if the nested PrimaryMapFragment has already stored a non-null map in the
 * static googleMap and IS_MAP_READY fields, which onDestroyView clears. Posting, from the tablet
 * icon, the menu or the button, sends the camera target, the zoom and a visible-region distance on
 * the event bus.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.events.LocationPostedEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.utils.RandomGenerator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public class PostLocationFragment extends TabletFragment implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener{

    /**
     * Request code that tags the Play services resolution activity started in onConnectionFailed.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    private View postLocationButton;

    /**
     * Static so the nested PrimaryMapFragment can assign it; it is null until that fragment finds
     * a map and again after onDestroyView.
     */
    private static GoogleMap googleMap;

    private Location currentLocation;

    private static final String CLUSTER_NAME = "cluster_name";

    /**
     * Becomes true only when PrimaryMapFragment gets a non-null map, and guards the camera
     * animation in plotCurrentLocation.
     */
    private static boolean IS_MAP_READY = false;

    /**
     * Both callbacks are this fragment, so each connect in onStart can lead to onConnected or
     * onConnectionFailed.
     */
    private LocationClient locationClient;

    @Override
    public void onStart() {
        super.onStart();
        locationClient.connect();
    }

    @Override
    public void onStop() {
        locationClient.disconnect();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Clearing the shared statics stops a later instance from driving a map whose view is
        // gone.
        googleMap = null;
        IS_MAP_READY = false;
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionbarTitleResource = R.string.post_location;
        shouldDarkenBackground = true;
        // Built here because onStart, which runs after onCreate, calls connect on it.
        locationClient = new LocationClient(context, this, this);
    }

    public static PostLocationFragment newInstance(String clusterName) {
        PostLocationFragment postLocationFragment = new PostLocationFragment();
        Bundle args = new Bundle();
        // The Bundle is filled after setArguments, but the fragment keeps that same Bundle, so the
        // name still ends up in its arguments.
        postLocationFragment.setArguments(args);
        args.putString(CLUSTER_NAME, clusterName);
        return postLocationFragment;
    }

    @Override
    protected View getSubView() {
        eventBus.post(new TogglePostButtonEvent(true));
        return LayoutInflater.from(context).inflate(R.layout.fragment_post_location, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initializeViews();
        setupListeners();
        // The map fragment fills R.id.map through the child manager, and googleMap is only
        // assigned once that child's activity is created.
        setupMap();
    }

    private void setupMap() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        PrimaryMapFragment primaryMapFragment = new PrimaryMapFragment();
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.map, primaryMapFragment).commit();
    }

    /**
     * A null location shows a toast, while a map that is not ready yet is skipped silently, and
     * nothing retries later. On success the camera centres on the fix at zoom 12.
     */
    private void plotCurrentLocation() {
        if (currentLocation != null) {
            if (IS_MAP_READY) {
                LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12.0f));
            }
        } else {
            Toast.makeText(context, "Unable to access location. Please check that GPS is enabled.", Toast.LENGTH_SHORT).show();
        }
    }

    protected void setupTabletUI() {
        super.setupTabletUI();
        View v = dialogActionbarContainer.findViewById(R.id.dialog_actionbar_icon);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postLocation();
            }
        });
    }

    @Override
    protected void setupActionbar() {
        super.setupActionbar();
        getActivity().getActionBar().show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_post_note) {
            postLocation();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeViews() {
        View v = getView();
        v.setOnClickListener(null);
        postLocationButton = v.findViewById(R.id.post_location_button);
    }

    private void setupListeners() {
         postLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postLocation();
            }
        });
    }

    /**
     * Returns the diagonal distance in metres from the southwest to the northeast corner of the
     * visible bounds, which Location.distanceBetween writes into results[0]. The "left" and
     * "right" latitudes are really the south and north edges; a wider view gives a larger value.
     */
    private float calculateMapVisibleRegion() {
        VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
        double leftLat = visibleRegion.latLngBounds.southwest.latitude;
        double rightLat = visibleRegion.latLngBounds.northeast.latitude;
        double leftLng = visibleRegion.latLngBounds.southwest.longitude;
        double rightLng = visibleRegion.latLngBounds.northeast.longitude;
        float[] results = new float[2];
        Location.distanceBetween(leftLat, leftLng, rightLat, rightLng, results);

        return results[0];
    }

    /**
     * googleMap is dereferenced with no null check, so this relies on the map being ready. Each
     * post gets a fresh random id, and the visible-region distance is sent as the accuracy.
     */
    private void postLocation() {
        String uniqueId = RandomGenerator.generateRandomKey();
        // The camera target is what gets posted.
        LatLng postLatLng = googleMap.getCameraPosition().target;
        float zoomLevel = googleMap.getCameraPosition().zoom;
        float accuracy = calculateMapVisibleRegion();

        eventBus.post(new LocationPostedEvent(uniqueId, postLatLng, accuracy, zoomLevel));
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Static nested class, so the framework can rebuild it without an outer instance. If getMap
     * returns null, IS_MAP_READY stays false.
     */
    public static class PrimaryMapFragment extends SupportMapFragment {
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            googleMap = getMap();

            if (googleMap != null) {
                IS_MAP_READY = true;
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation may give null when no fix is known, and plotCurrentLocation then shows a
        // toast.
        currentLocation = locationClient.getLastLocation();
        plotCurrentLocation();
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only failures that have a resolution launch it; all others are ignored. The cast
        // requires context to be an Activity.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult((Activity)context,
                        CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch(IntentSender.SendIntentException e) {
                // A failure to send the resolution intent is only printed.
                e.printStackTrace();
            }
        }
    }
}
