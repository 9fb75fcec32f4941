package com.synetro.android.application;

import com.synetro.android.R;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * App-wide settings: the tabs of a cluster's detail screen, the product flavour, and the hosts of
 * the API and of the upload service.
 */
public class ApplicationConstants {

    /**
     * The tabs of the cluster detail screen (and of the nav bar drawn over the clusters list), in
     * order. Three or four entries; with three the fourth tab is hidden.
     */
    public static final ClusterApplication.TAB_FRAGMENTS[] TabFragmentSet = {
            ClusterApplication.TAB_FRAGMENTS.FEED_FRAGMENT,
            ClusterApplication.TAB_FRAGMENTS.GRID_FRAGMENT,
            ClusterApplication.TAB_FRAGMENTS.MAP_FRAGMENT,
            ClusterApplication.TAB_FRAGMENTS.ACTIVITY_FRAGMENT
    };

    /**
     * Icon of each tab. Every entry of TabFragmentSet must be a key: the callers unbox the value.
     */
    public static final Map<ClusterApplication.TAB_FRAGMENTS, Integer> TabIcons;

    static {
        Map<ClusterApplication.TAB_FRAGMENTS, Integer> icons = new EnumMap<ClusterApplication.TAB_FRAGMENTS, Integer>(ClusterApplication.TAB_FRAGMENTS.class);
        icons.put(ClusterApplication.TAB_FRAGMENTS.FEED_FRAGMENT, R.drawable.ic_tab_feed);
        icons.put(ClusterApplication.TAB_FRAGMENTS.GRID_FRAGMENT, R.drawable.ic_tab_grid);
        icons.put(ClusterApplication.TAB_FRAGMENTS.MAP_FRAGMENT, R.drawable.ic_tab_map);
        icons.put(ClusterApplication.TAB_FRAGMENTS.ACTIVITY_FRAGMENT, R.drawable.ic_tab_activity);
        icons.put(ClusterApplication.TAB_FRAGMENTS.MILESTONE_FRAGMENT, R.drawable.ic_tab_milestones);
        icons.put(ClusterApplication.TAB_FRAGMENTS.MEMBERS_FRAGMENT, R.drawable.ic_tab_members);
        TabIcons = Collections.unmodifiableMap(icons);
    }

    /**
     * The flavour passed to the first note screen after a space is created; its presence turns on
     * the invite overlay there.
     */
    public static final ClusterApplication.PRODUCT_FLAVOR PRODUCT_FLAVOR_3 = ClusterApplication.PRODUCT_FLAVOR.PRODUCT_FLAVOR_3;

    private static final String API_ROOT_PROPERTY = "cluster.api_root";
    private static final String DEFAULT_API_ROOT = "https://api.photoshare.example/";
    private static final String UPLOAD_HOST_PROPERTY = "cluster.upload_host";
    private static final String DEFAULT_UPLOAD_HOST = "https://media.sample-service.example";

    /**
     * Root of the API, ending with '/'; request endpoints are relative to it. Read on every call
     * from the system property cluster.api_root.
     */
    public static String getApiRoot() {
        return System.getProperty(API_ROOT_PROPERTY, DEFAULT_API_ROOT);
    }

    /**
     * Host that receives the uploaded files, with no trailing '/'. Read on every call from the
     * system property cluster.upload_host.
     */
    public static String getUploadHost() {
        return System.getProperty(UPLOAD_HOST_PROPERTY, DEFAULT_UPLOAD_HOST);
    }
}
