/*
 * Shows a cluster's activity feed as server-built HTML in a WebView and turns taps on its links
 * into in-app navigation. When the activity is created, it reads the cluster id, owner id and
 * muted flag from the arguments, loads any HTML cached for that cluster and shows it. It then
 * fetches a fresh feed, and the success handler replaces the HTML, photo map and user map and
 * reloads the page. The HTML is written back to a per-cluster cache file on every pause, so the
 * next open can show the last feed before the network answers. Link taps go through performAction,
 * which posts fragment-attach events on the shared event bus or starts PhotoSliderActivity, and a
 * RefreshClusterPhotosEvent on that bus triggers another fetch.
 */
package com.synetro.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterFeedRequest;
import com.synetro.android.api.MuteClusterRequest;
import com.synetro.android.events.AttachClusterMembersFragmentEvent;
import com.synetro.android.events.AttachProfilePhotoFragmentEvent;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterFeedResponse;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ActivityFeedFragment extends TabletFragment {
	
	private static final String CLUSTER_ID = "cluster_id";
	private static final String CLUSTER_OWNER_ID = "cluster_owner_id";
	private static final String IS_CLUSTER_MUTED = "is_cluster_muted";
	
	/**
	 * Prefix of the cache file name; the cluster id is appended, so each cluster gets its own file
	 * in the app cache directory.
	 */
	private static final String CACHE_FILE_NAME = "ActivityFeedCache";
	
	private View loadingSpinner;
	
	private WebView webview;
	
	private LinkedHashMap<String, ClusterPost> clusterPhotosMap;
	/**
	 * User lookup keyed by user id and filled only by a successful feed response; performAction
	 * reads it when a tapped link's host is users.
	 */
	private LinkedHashMap<String, ClusterUser> clusterUsers;
	
	private String clusterId;
	private String clusterOwnerId;
	private boolean isClusterMuted;
	
	/**
	 * Feed HTML, taken first from the cache file and then from each feed response, and saved back
	 * on pause.
	 */
	private String htmlFeed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so onEvent receives
		// RefreshClusterPhotosEvent for the whole fragment lifetime.
		eventBus.register(this);
		actionbarTitleResource = R.string.notifications;
		shouldDarkenBackground = true;
	}
	
	@Override
	public void onDestroy() {
		eventBus.unregister(this);
		super.onDestroy();
	}
	
	/**
	 * Values are put into the Bundle after setArguments; this works because the fragment holds
	 * that same Bundle, and onActivityCreated reads them back.
	 */
	public static ActivityFeedFragment newInstance(String clusterId, String clusterOwnerId, boolean isClusterMuted) {
		ActivityFeedFragment activityFeedFragment = new ActivityFeedFragment();
		Bundle args = new Bundle();
		activityFeedFragment.setArguments(args);
		args.putString(CLUSTER_ID, clusterId);
		args.putString(CLUSTER_OWNER_ID, clusterOwnerId);
		args.putBoolean(IS_CLUSTER_MUTED, isClusterMuted);
		
		return activityFeedFragment;
	}
	
	@Override
	protected View getSubView() {
		return LayoutInflater.from(context).inflate(R.layout.fragment_activity_feed, null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items left by other fragments before inflating this menu; the bell icon follows
		// isClusterMuted, and invalidateOptionsMenu after a mute change makes this run again.
		menu.clear();
		inflater.inflate(R.menu.menu_activity_feed, menu);
		if (isClusterMuted) {
			menu.findItem(R.id.action_notifications).setIcon(R.drawable.ic_action_notifications_off);
		} else {
			menu.findItem(R.id.action_notifications).setIcon(R.drawable.ic_action_notifications_on);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_notifications:
			muteUnmuteCluster();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			clusterId = args.getString(CLUSTER_ID);
			clusterOwnerId = args.getString(CLUSTER_OWNER_ID);
			isClusterMuted = args.getBoolean(IS_CLUSTER_MUTED);
		}
		// Order matters: views must exist before loadWebView uses them, and the cache is read
		// before the first loadWebView so a cached feed appears at once, until getFeed's response
		// replaces it.
		initializeViews();
		getHtmlFeedFromCache();
		loadWebView();
		getFeed();
	}
	
	@Override
	protected void setupActionbar() {
		super.setupActionbar();
	}
	
	@Override
	public void onPause() {
		// Saves the current HTML before pausing, so the next open of this cluster can show it
		// without waiting for the network.
		writeHtmlFeedToCache();
		super.onPause();
	}
	
	private void initializeViews() {
		View v = getView();
		v.setOnClickListener(null);
		webview = (WebView)v.findViewById(R.id.webview);
		loadingSpinner = v.findViewById(R.id.loading_spinner);
	}
	
	private void muteUnmuteCluster() {
		// The request flag is the current muted state, so a muted cluster asks to receive alerts
		// again and an unmuted one asks to stop. For example, muted true sends true, and on
		// success isClusterMuted becomes false; the menu is then rebuilt to swap the icon, and a
		// RefreshClusterDetailsEvent goes out on the bus.
		final boolean shouldReceiveAlerts = isClusterMuted;
		new MuteClusterRequest(clusterId, shouldReceiveAlerts).post(new ApiRequest.ApiResponseListener() {
			@Override
			public void onSuccess(ApiResponse response) {
				String s = shouldReceiveAlerts ? "You will now receive alerts for this space!" : ("This space has been muted.");
				Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
				isClusterMuted = !shouldReceiveAlerts;
				eventBus.post(new RefreshClusterDetailsEvent());
				((Activity) context).invalidateOptionsMenu();
			}
			
			// On failure, isClusterMuted and the icon stay as they were.
			@Override
			public void onFailure(ApiResponse result) {
				
			}
		});
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebView() {
		// Does nothing while no HTML is known, so the spinner stays up until the cache or the
		// network supplies some.
		if (htmlFeed != null && !htmlFeed.isEmpty()) {
			WebSettings ws = webview.getSettings();
			// JavaScript is enabled because the page's activate function is called once loading
			// finishes.
			ws.setJavaScriptEnabled(true);
			webview.loadDataWithBaseURL("", htmlFeed, "text/html", "UTF-8","");
			webview.setWebViewClient(new WebViewClient() {
		        
		        @Override
		        public void onPageFinished(WebView view, String url) {
		            super.onPageFinished(view, url);
		            // Swaps the spinner for the page, then has the page call activate after a 100
		            // ms timeout.
		            webview.setVisibility(View.VISIBLE);
		            loadingSpinner.setVisibility(View.GONE);
		            webview.loadUrl("javascript:" + "setTimeout(activate,100)");
		        }

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            // Returning true stops the WebView from navigating, so every link in the feed
		            // is handled by performAction instead.
		            performAction(url);
		            return true;
				}
		        
		    });
		}
	}
	
	private void launchPhotoSliderActivity(String photoId) {
		ArrayList<String> photoIds = new ArrayList<String>();
		photoIds.add(photoId);
		launchPhotoSliderActivity(photoIds);
	}
	private void launchPhotoSliderActivity(String photoId, boolean shouldLaunchComments) {
		ArrayList<String> photoIds = new ArrayList<String>();
		photoIds.add(photoId);
		launchPhotoSliderActivity(photoIds, shouldLaunchComments);
	}
	
	private void launchPhotoSliderActivity(ArrayList<String> photoIds) {
		launchPhotoSliderActivity(photoIds, false);
	}
	
	/**
	 * All overloads end here: the slider opens at index 0 of the given id list, and comments open
	 * only when shouldLaunchComments is true.
	 */
	private void launchPhotoSliderActivity(ArrayList<String> photoIds, boolean shouldLaunchComments) {
		Intent i = new Intent(context, PhotoSliderActivity.class);
		i.putExtra("cluster_id", clusterId);
		i.putExtra("photo_index", 0);
		i.putExtra("cluster_owner_id", clusterOwnerId);
		i.putExtra("cluster_photo_ids", photoIds);
		i.putExtra("should_launch_comments", shouldLaunchComments);
		startActivity(i);
	}
	
	private void performAction(String url) {
		isAttachingAnother = true;
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		// Routing looks at the second path segment; the first is not read. For example, host
		// clusters with path /abc/photos/p1?target=comments gives segments [abc, photos, p1], so
		// p1 opens with comments. /abc/photos?photos=p1,p2 has two segments and opens p1 and p2,
		// and /abc/members attaches the members fragment.
		if (host.equals("clusters")) {
			List<String> pathSegments = uri.getPathSegments();
			int i = 0;
			for (String s : pathSegments)
				i++;
			if (pathSegments.get(1).equals("members")) {
				attachClusterMembersFragment();
			} else if (pathSegments.get(1).equals("photos")) {
				if (pathSegments.size() > 2) {
					String singlePhotoId = pathSegments.get(2);
					String target = uri.getQueryParameter("target");
					if (target != null && target.equals("comments")) {
						launchPhotoSliderActivity(singlePhotoId, true);
					} else {
						launchPhotoSliderActivity(singlePhotoId);
					}
				} else {
					ArrayList<String> photoIdsList = new ArrayList<String>();
					// Only the first photos query value is used, split on commas into the id list.
					String[] photoIds = uri.getQueryParameters("photos").get(0).split(",");
					for (String photoId : photoIds) {
						photoIdsList.add(photoId);
					}
					launchPhotoSliderActivity(photoIdsList);
				}
			}
		} else if (host.equals("users")) {
			// The path has the form /<userId>, so dropping the first character leaves the id used
			// as the key into clusterUsers; a missing key puts a null user into the event.
			String userId = uri.getPath().substring(1);
			attachProfilePhotoFragment(clusterUsers != null ? clusterUsers.get(userId) : null);
		}
	}
	
	private void attachClusterMembersFragment() {
		eventBus.post(new AttachClusterMembersFragmentEvent(false));
	}
	
	private void attachProfilePhotoFragment(ClusterUser user) {
		AttachProfilePhotoFragmentEvent profilePhotoFragmentWrapper = new AttachProfilePhotoFragmentEvent(user, false);
		eventBus.post(profilePhotoFragmentWrapper);
	}
	
	private void getFeed() {
		new GetClusterFeedRequest(clusterId).get(new ApiRequest.ApiResponseListener() {
			@Override
			public void onSuccess(ApiResponse result) {
				// The HTML, photo map and user map are replaced together, and loadWebView then
				// redraws from the new HTML.
				ClusterFeedResponse clusterFeedResponse = (ClusterFeedResponse) result.getDeserializedResult();
				htmlFeed = clusterFeedResponse.getActivitiesHtml();
				clusterFeedResponse.getFeedPhotos();
				clusterPhotosMap = clusterFeedResponse.getFeedPhotos();
				clusterUsers = clusterFeedResponse.getClusterUsers();
				loadWebView();
			}
			
			@Override
			public void onFailure(ApiResponse result) {
				if ((htmlFeed == null || htmlFeed.isEmpty()) && loadingSpinner != null) {
					loadingSpinner.setVisibility(View.GONE);
					Toast.makeText(context, "Could not load the activity feed.", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
	}
	
	private void attachFragment(ClustersActivity.FRAGMENT_NAME fragmentName) {
		// Posts the enum value itself as the bus event.
		eventBus.post(fragmentName);
	}
	
	/**
	 * Bus callback: a photo refresh for the cluster triggers a fresh feed request.
	 */
	public void onEvent(RefreshClusterPhotosEvent refreshClusterPhotosEvent) {
		getFeed();
	}
	
	private void writeHtmlFeedToCache() {
		// Null or empty HTML is never written, so an existing cache is not overwritten with
		// nothing; the file, keyed by cluster id, holds the String as one serialized object.
		if (htmlFeed != null && !htmlFeed.isEmpty()) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(new File(context.getCacheDir(), CACHE_FILE_NAME.concat(clusterId)));
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(htmlFeed);
				os.close();
			} catch (Exception e) {
				// Write errors are only logged, and the fragment carries on without a cache.
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(fos);
			}
		}
	}
	
	private void getHtmlFeedFromCache() {
		// A missing or unreadable file ends in the empty catch and leaves htmlFeed as it was; an
		// empty cached string is also ignored.
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(context.getCacheDir(), CACHE_FILE_NAME.concat(clusterId)));
			ObjectInputStream ois = new ObjectInputStream(fis);
			String cacheHtmlFeed = (String)ois.readObject();
			ois.close();
			if (cacheHtmlFeed != null && !cacheHtmlFeed.isEmpty()) {
				htmlFeed = cacheHtmlFeed;
			}
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}
}
