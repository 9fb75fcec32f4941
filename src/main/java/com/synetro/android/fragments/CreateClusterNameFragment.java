/*
 * Lets the user name a new cluster and posts a CreateClusterNameSelectedEvent plus an analytics
 * event when Next is tapped. The field is seeded from the value Utils.clusterTypesMap gives for
 * the chosen type. On first show, a full-screen overlay covers the naming area and the action bar
 * is hidden; dismissing it restores the bar and top padding, then fills the field and raises the
 * keyboard. The typed name and the dismissed flag go into saved state, so after recreation the
 * saved name replaces the default and a dismissed overlay is skipped.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.CreateClusterNameSelectedEvent;
import com.synetro.android.utils.Utils;

import java.util.HashMap;

public class CreateClusterNameFragment extends TabletFragment {

    /**
     * Keys for the arguments bundle (type) and the saved state (name, overlay flag).
     */
    private static final String CLUSTER_TYPE = "cluster_type";
    private static final String CLUSTER_NAME = "cluster_name";
    private static final String HAS_DISMISSED_OVERLAY = "has_dismissed_overlay";
    private EditText clusterNameField;
    private View nextButton;
    private String clusterType;
    private String clusterName;
    private boolean hasDismissedOverlay;
    private RelativeLayout overlayContainer;
    /**
     * When the default name equals this value, setupClusterNameField prefixes it with the stored
     * last name.
     */
    private static final String FAMILY = "Family";

    @Override
    protected View getSubView() {
        return LayoutInflater.from(context).inflate(R.layout.fragment_create_cluster_name, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasDarkened = true;
        actionbarTitleResource = R.string.name_your_space;
    }

    public static CreateClusterNameFragment newInstance(String clusterType) {
        CreateClusterNameFragment createClusterNameFragment = new CreateClusterNameFragment();
        Bundle args = new Bundle();
        createClusterNameFragment.setArguments(args);
        args.putString(CLUSTER_TYPE, clusterType);

        return createClusterNameFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        clusterType = getArguments().getString(CLUSTER_TYPE);
        // A null type leaves clusterName null, which setupClusterNameField later turns into an
        // empty string.
        if (clusterType != null) {
            clusterName = Utils.clusterTypesMap.get(clusterType);
        }
        // Saved state is read after the map lookup, so a restored name overrides the type default;
        // a user who typed "Beach House" gets that back.
        if (savedInstanceState != null) {
            clusterName = savedInstanceState.getString(CLUSTER_NAME);
            hasDismissedOverlay = savedInstanceState.getBoolean(HAS_DISMISSED_OVERLAY);
        }

        initializeViews();
        setupListeners();

        if (!hasDismissedOverlay) {
            // Show the full-screen intro overlay until the user dismisses it
            hideKeyboard();
            // The container's top padding is captured before it is zeroed so the dismiss handler
            // can restore it; the final copy lets the anonymous listener read it.
            int x = getView().findViewById(R.id.child_fragment_container).getPaddingTop();
            final int abheight = x;
            getActivity().getActionBar().hide();
            // With attachToRoot true, inflate returns overlayContainer itself, so the later
            // findViewById calls search the container that now holds the overlay.
            RelativeLayout tripNameOverlay = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.create_tripoverlay, overlayContainer, true);
            getView().findViewById(R.id.naming_container).setVisibility(View.GONE);
            getView().findViewById(R.id.child_fragment_container).setPadding(0, 0, 0, 0);
            ImageView photoOverlay = (ImageView) tripNameOverlay.findViewById(R.id.overlay_photo);
            photoOverlay.setImageDrawable(resources.getDrawable(R.drawable.create_cluster_overlay));
            // The hint doubles as the fallback name: finishCreateClusterName posts it when the
            // field is blank.
            clusterNameField.setHint(R.string.name_your_space);
            View dismissButton = tripNameOverlay.findViewById(R.id.dismiss_overlay);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Recorded so that onSaveInstanceState keeps the overlay from reappearing
                    // after recreation.
                    hasDismissedOverlay = true;
                    getActivity().getActionBar().show();
                    getView().findViewById(R.id.child_fragment_container).setPadding(0, abheight, 0, 0);
                    getView().findViewById(R.id.dismiss_overlay).setVisibility(View.GONE);
                    getView().findViewById(R.id.overlay_photo_container).setVisibility(View.GONE);
                    getView().findViewById(R.id.naming_container).setVisibility(View.VISIBLE);
                    // The field is filled and the keyboard raised only once the overlay is gone.
                    setupClusterNameField();
                }
            });
        } else {
            setupClusterNameField();
        }
    }

    private void hideKeyboard() {
        // Uses the field's window token, so it hides the keyboard for the window this field
        // belongs to.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(clusterNameField.getWindowToken(), 0);
    }

    @Override
    protected void setupActionbar() {
        super.setupActionbar();
        getActivity().getActionBar().setTitle(actionbarTitleResource);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If the field has not been looked up yet, the clusterName already held is saved instead.
        if (clusterNameField != null) {
            clusterName = clusterNameField.getText().toString();
        }
        outState.putBoolean(HAS_DISMISSED_OVERLAY, hasDismissedOverlay);
        outState.putString(CLUSTER_NAME, clusterName);
    }

    private void initializeViews() {
        View v = getView();
        v.setOnClickListener(null);
        overlayContainer = (RelativeLayout) v.findViewById(R.id.overlay_container);
        clusterNameField = (EditText) v.findViewById(R.id.cluster_name_field);
        nextButton = v.findViewById(R.id.next_button);
    }

    private void setupListeners() {
        clusterNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Next shows while the text is non-empty; whitespace alone counts as text here.
                if (s == null || s.length() == 0) {
                    nextButton.setVisibility(View.GONE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCreateClusterName();
            }
        });
    }

    private void finishCreateClusterNameHandler() {
        Handler handler = new Handler();
        handler.postDelayed(transitionRunnable, 100);
    }

    Runnable transitionRunnable = new Runnable() {
        @Override
        public void run() {
            finishCreateClusterName();
        }
    };

    private void finishCreateClusterName() {
        isAttachingAnother = true;
        String s;
        // Whitespace-only text falls back to the hint, while other text is posted untrimmed; for
        // example, " Smiths " is sent with its spaces.
        if (clusterNameField.getText().toString().trim().length() == 0) {
            s = clusterNameField.getHint().toString();
        } else {
            s = clusterNameField.getText().toString();
        }
        eventBus.post(new CreateClusterNameSelectedEvent(s));

        HashMap<String, String> params = new HashMap<>();
        params.put("Cluster Name", s);
        // Analytics properties; the category is the raw type key from the arguments and may be
        // null.
        params.put("Cluster Category", clusterType);
        ClusterApplication.getInstance().trackEvent("Create Cluster Name Finished", params);
    }

    private void setupClusterNameField() {
        // Turning null into "" keeps the equals check below from throwing.
        if (clusterName == null) {
            clusterName = "";
        }
        // Example: with a stored last_name "Smith", "Family" becomes "Smith Family"; without a
        // stored last name it stays "Family".
        if (clusterName.equals(FAMILY)) {
            String lastName = ClusterApplication.getInstance().getApplicationPreferences().getString("last_name", null);
            if (lastName != null) {
                clusterName = lastName.concat(" ").concat(clusterName);
            }
        }
        clusterNameField.setText(clusterName);
        clusterNameField.requestFocus();
        // The keyboard request is queued on the field to run 300 ms after requestFocus, not
        // immediately.
        clusterNameField.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard =
                        (InputMethodManager) context.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(clusterNameField, 0);
            }
        }, 300);
    }
}
