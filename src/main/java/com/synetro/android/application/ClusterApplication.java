package com.synetro.android.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.mobileapptracker.MobileAppTracker;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetUserDetailsRequest;
import com.synetro.android.api.NewApiRequest;
import com.synetro.android.daos.AssetUpload;
import com.synetro.android.daos.DaoMaster;
import com.synetro.android.daos.DaoSession;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.UserDetailsResponse;
import com.synetro.android.services.AssetUploadService;
import com.synetro.android.utils.DatabaseHelper;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * The application: owns the app preferences, the Volley queue, the shared JSON mapper, the upload
 * database, the cached signed-in user and the analytics queue.
 */
public class ClusterApplication extends Application {

    private static final String TAG = "ClusterApplication";

    private static final String PREFERENCES_NAME = "cluster_preferences";
    private static final String PREF_OAUTH_ACCESS_TOKEN = "oauth_access_token";
    private static final String PREF_CLUSTER_USER_ID = "cluster_user_id";
    private static final String PREF_LAST_NAME = "last_name";
    /**
     * The signed-in user as JSON, so getCurrentUser has a value again after a restart.
     */
    private static final String PREF_CLUSTER_USER = "cluster_user";

    private static final String DATABASE_NAME = "cluster-db";
    private static final String ASSET_PHOTO = "p";
    private static final String ASSET_VIDEO = "v";

    /**
     * The screens a tab of the cluster detail screen can show; ApplicationConstants picks the set.
     */
    public enum TAB_FRAGMENTS {
        FEED_FRAGMENT,
        GRID_FRAGMENT,
        MAP_FRAGMENT,
        ACTIVITY_FRAGMENT,
        MILESTONE_FRAGMENT,
        MEMBERS_FRAGMENT
    }

    public enum PRODUCT_FLAVOR {
        PRODUCT_FLAVOR_1,
        PRODUCT_FLAVOR_2,
        PRODUCT_FLAVOR_3
    }

    /**
     * Set in onCreate; the same value as getInstance().
     */
    public static ClusterApplication instance;

    public DaoSession daoSession;

    private SharedPreferences applicationPreferences;
    private RequestQueue requestQueue;
    private MobileAppTracker mobileAppTracker;
    private final ObjectMapper mapper = new ObjectMapper();
    private ClusterUser user;
    private final List<TrackedEvent> pendingEvents = new ArrayList<TrackedEvent>();

    public static ClusterApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        applicationPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, DATABASE_NAME, null);
        daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();

        // Requests made before any login screen (IntroActivity skips login when a token is
        // stored) must already carry the token.
        String token = applicationPreferences.getString(PREF_OAUTH_ACCESS_TOKEN, null);
        ApiRequest.setOauthToken(token);
        NewApiRequest.getInstance().setAuthToken(token);

        if (token != null) {
            resumeUnfinishedUploads();
        }
    }

    /**
     * Photos already posted to a cluster whose full-size file has not gone up yet keep their row
     * (the row is deleted once the full-size upload completes). AssetUploadService started without
     * an upload set id picks those rows up again.
     */
    private void resumeUnfinishedUploads() {
        for (AssetUpload assetUpload : new DatabaseHelper().fetchAllAssetUploadsInDatabasePostedToClusters()) {
            if (ASSET_PHOTO.equals(assetUpload.getAsset_type())) {
                startService(new Intent(this, AssetUploadService.class));
                return;
            }
        }
    }

    public SharedPreferences getApplicationPreferences() {
        return applicationPreferences;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    public boolean isDebugMode() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The versionName of the installed package, or "" before the application exists.
     */
    public static String getClusterVersionNumber() {
        ClusterApplication application = instance;
        if (application == null) {
            return "";
        }
        try {
            String versionName = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public synchronized MobileAppTracker getMobileAppTracker() {
        if (mobileAppTracker == null) {
            mobileAppTracker = new MobileAppTracker(this);
        }
        return mobileAppTracker;
    }

    //region Analytics
    /**
     * Queues a product event until flushEvents. Debug builds record nothing here; events that must
     * be kept in every build go through trackEventAlways.
     */
    public void trackEvent(String eventName, Map<String, String> properties) {
        if (isDebugMode()) {
            return;
        }
        queueEvent(eventName, properties);
    }

    public void trackEventAlways(String eventName) {
        queueEvent(eventName, null);
    }

    public void trackEventAlways(String eventName, Bundle params) {
        Map<String, String> properties = new HashMap<String, String>();
        if (params != null) {
            for (String key : params.keySet()) {
                properties.put(key, String.valueOf(params.get(key)));
            }
        }
        queueEvent(eventName, properties);
    }

    /**
     * Diagnostic event written when an asset is stored for upload; isPhoto tells a photo from a
     * video.
     */
    public void GATrackInsertEvent(Map<String, String> params, boolean isPhoto) {
        Map<String, String> properties = new HashMap<String, String>();
        if (params != null) {
            properties.putAll(params);
        }
        properties.put("Asset Kind", isPhoto ? "photo" : "video");
        queueEvent("Insert Asset", properties);
    }

    /**
     * Sends the queued events (to the log; there is no analytics service) and empties the queue.
     */
    public void flushEvents() {
        List<TrackedEvent> events;
        synchronized (pendingEvents) {
            events = new ArrayList<TrackedEvent>(pendingEvents);
            pendingEvents.clear();
        }
        for (TrackedEvent event : events) {
            Log.i(TAG, "event " + event.name + " " + event.properties);
        }
    }

    private void queueEvent(String eventName, Map<String, String> properties) {
        TrackedEvent event = new TrackedEvent(eventName,
                properties == null ? new HashMap<String, String>() : new HashMap<String, String>(properties));
        synchronized (pendingEvents) {
            pendingEvents.add(event);
        }
        Log.d(TAG, "queued event " + eventName);
    }

    private static class TrackedEvent {
        final String name;
        final Map<String, String> properties;

        TrackedEvent(String name, Map<String, String> properties) {
            this.name = name;
            this.properties = properties;
        }
    }
    //endregion

    //region User
    /**
     * The signed-in user as last received from the server, or null. After a restart it is read
     * back from the preferences. (Not named getUser because Context has a getUser() of its own
     * that returns a UserHandle.)
     */
    public synchronized ClusterUser getCurrentUser() {
        if (user == null) {
            String json = applicationPreferences.getString(PREF_CLUSTER_USER, null);
            if (json != null) {
                try {
                    user = mapper.readValue(json, ClusterUser.class);
                } catch (IOException e) {
                    Log.w(TAG, "stored user unreadable", e);
                }
            }
        }
        return user;
    }

    /**
     * Caches the user and stores it with its id (cluster_user_id) and last name; null clears all
     * three, as on logout.
     */
    public synchronized void setUser(ClusterUser user) {
        this.user = user;
        SharedPreferences.Editor editor = applicationPreferences.edit();
        if (user == null) {
            editor.remove(PREF_CLUSTER_USER);
            editor.remove(PREF_CLUSTER_USER_ID);
            editor.remove(PREF_LAST_NAME);
        } else {
            try {
                editor.putString(PREF_CLUSTER_USER, mapper.writeValueAsString(user));
            } catch (IOException e) {
                Log.w(TAG, "user not stored", e);
                editor.remove(PREF_CLUSTER_USER);
            }
            editor.putString(PREF_CLUSTER_USER_ID, user.getId());
            editor.putString(PREF_LAST_NAME, user.getNames() == null ? null : user.getNames().getLastName());
        }
        editor.commit();
    }

    /**
     * Fetches the signed-in user after a login, caches it and posts it on the event bus.
     */
    public void getUserInformation() {
        new GetUserDetailsRequest().get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                ClusterUser clusterUser = ((UserDetailsResponse) result.getDeserializedResult()).getUser();
                setUser(clusterUser);
                if (clusterUser != null) {
                    EventBus.getDefault().post(clusterUser);
                }
            }

            @Override
            public void onFailure(ApiResponse result) {
                Log.w(TAG, "user details failed: " + (result == null ? 0 : result.getResponseCode()));
            }
        });
    }

    public boolean checkIfUserLoggedIn() {
        return applicationPreferences.getString(PREF_OAUTH_ACCESS_TOKEN, null) != null;
    }

    /**
     * Push notifications are shown only to a signed-in user.
     */
    public boolean shouldShowNotification() {
        return checkIfUserLoggedIn();
    }
    //endregion

    /**
     * True while a video is queued for upload and not yet posted to its cluster.
     */
    public boolean isVideoUploadInProgress() {
        for (AssetUpload assetUpload : daoSession.getAssetUploadDao().loadAll()) {
            if (ASSET_VIDEO.equals(assetUpload.getAsset_type()) && !Boolean.TRUE.equals(assetUpload.getHas_posted_to_cluster())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the cache folder, where the screens keep their serialized lists.
     */
    public void deleteCache() {
        deleteContents(getCacheDir());
    }

    private static void deleteContents(File directory) {
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete()) {
                Log.w(TAG, "not deleted: " + file);
            }
        }
    }
}
