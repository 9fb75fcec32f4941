/*
 * Lets the user pick one of a cluster's photos as its cover by tapping it in a grid. On activity
 * creation, it reads the cluster id, requests the cluster's posts sorted by upload time and builds
 * the grid with an adapter that starts on a null list. When the response arrives, posts with an
 * overlay are dropped, and loadGrid hands the rest to the adapter or shows the empty-state text. A
 * tap sends the chosen post's id as the new banner and, on success, posts ClusterCoverChangedEvent
 * on the event bus. A TogglePostButtonEvent is posted when the view is inflated and another when
 * it is destroyed.
 */
package com.synetro.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.SetClusterBannerRequest;
import com.synetro.android.events.ClusterCoverChangedEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterPostsResponse;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChangeCoverPhotoFragment extends TabletFragment {
	
	private static final String CLUSTER_ID = "cluster_id";
	
	private static final String ATTACHED_DIRECTLY = "attached_directly";
	
	private View noCoverPhotosText;
	private GridView coverPhotosGrid;
	
	private CoverPhotosAdapter coverPhotosAdapter;
	
	private String clusterId;
	
	private ArrayList<ClusterPost> clusterPosts;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionbarTitleResource = R.string.change_cover;
		boolean attachedDirectly = false;
		Bundle args = getArguments();
		if (args != null) {
			attachedDirectly = args.getBoolean(ATTACHED_DIRECTLY);
		}
		// The two inherited flags are set opposite: when attached directly, darkening is
		// requested; otherwise the background counts as already darkened.
		hasDarkened = !attachedDirectly;
		shouldDarkenBackground = attachedDirectly;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			clusterId = args.getString(CLUSTER_ID);
		}
		// The adapter's getCount reports 0 for a clusterPosts that is still null, so the grid can
		// be built before the posts arrive.
		getClusterPhotos();
		initializeViews();
		setupCoverPhotosGrid();
	}
	
	public static ChangeCoverPhotoFragment newInstance(String clusterId, boolean attachedDirectly) {
		ChangeCoverPhotoFragment changeCoverPhotoFragment = new ChangeCoverPhotoFragment();
		Bundle args = new Bundle();
		args.putString(CLUSTER_ID, clusterId);
		args.putBoolean(ATTACHED_DIRECTLY, attachedDirectly);
		changeCoverPhotoFragment.setArguments(args);
		return changeCoverPhotoFragment;
	}
	
	@Override
	protected View getSubView() {
		// Paired with the TogglePostButtonEvent posted in onDestroyView.
		eventBus.post(new TogglePostButtonEvent(true));
		return LayoutInflater.from(context).inflate(R.layout.fragment_change_cover_photo, null);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		eventBus.post(new TogglePostButtonEvent(false, true));
	}
	
	private void initializeViews() {
		View v = getView();
		v.setOnClickListener(null);
		noCoverPhotosText = v.findViewById(R.id.no_cover_photos_text);
		coverPhotosGrid = (GridView)v.findViewById(R.id.cover_photos_grid);
	}
	
	private void setupCoverPhotosGrid() {
		coverPhotosAdapter = new CoverPhotosAdapter(clusterPosts);
		coverPhotosGrid.setAdapter(coverPhotosAdapter);
		coverPhotosGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Reads the fragment's own list, which after loadGrid is the same list the adapter
				// shows, so grid positions line up with it.
				setNewClusterBanner(clusterPosts.get(position).getId());
			}
		});
	}
	
	private void setNewClusterBanner(String photoId) {
		new SetClusterBannerRequest(clusterId, photoId).post(new ApiRequest.ApiResponseListener() {
			@Override
			public void onSuccess(ApiResponse response) {
				eventBus.post(new ClusterCoverChangedEvent());
			}
			
			@Override
			public void onFailure(ApiResponse result) {
				
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items added by other fragments before the superclass builds its menu.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private void getClusterPhotos() {
		// Asks for posts sorted by upload time, with the banner request type.
		new GetClusterPostsRequest(clusterId, GetClusterPostsRequest.SortAction.UPLOAD_TIME, null, 0, GetClusterPostsRequest.REQUEST_TYPE.BANNER_REQUEST).get(new ApiRequest.ApiResponseListener() {
			@Override
			public void onSuccess(ApiResponse result) {
				ClusterPostsResponse clusterPostsResponse = (ClusterPostsResponse)result.getDeserializedResult();
				stripTextPosts(clusterPostsResponse.getPosts());
				loadGrid();
			}
			
			@Override
			public void onFailure(ApiResponse result) {
				loadGrid();
			}
		});
	}
	
	/**
	 * Rebuilds clusterPosts from scratch, keeping only posts whose overlay is null; for example,
	 * five posts of which two have overlays leave three.
	 */
	private void stripTextPosts(ArrayList<ClusterPost> photos) {
		clusterPosts = new ArrayList<ClusterPost>();
		for (ClusterPost photo : photos) {
			if (photo.getOverlay() == null) {
				clusterPosts.add(photo);
			}
		}
	}
	
	private void loadGrid() {
		// A null or empty list hides the grid and shows the no-cover text instead.
		if (clusterPosts != null && clusterPosts.size() > 0) {
			coverPhotosGrid.setVisibility(View.VISIBLE);
			noCoverPhotosText.setVisibility(View.GONE);
			coverPhotosAdapter.setPhotos(clusterPosts);
			// notifyDataSetChanged is needed after setPhotos so the grid redraws from the new
			// list.
			coverPhotosAdapter.notifyDataSetChanged();
		} else {
			coverPhotosGrid.setVisibility(View.GONE);
			noCoverPhotosText.setVisibility(View.VISIBLE);
		}
	}
	
	public class CoverPhotosAdapter extends BaseAdapter {
		
		/**
		 * The constructor replaces this empty list with its argument, which may be null; getCount
		 * and getItem treat null as empty.
		 */
		ArrayList<ClusterPost> photos = new ArrayList<ClusterPost>();
		
		public CoverPhotosAdapter(ArrayList<ClusterPost> photos) {
			this.photos = photos;
		}
		
		public ArrayList<ClusterPost> getPhotos() {
			return photos;
		}

		public void setPhotos(ArrayList<ClusterPost> photos) {
			this.photos = photos;
		}

		@Override
		public int getCount() {
			return photos == null ? 0 : photos.size();
		}

		@Override
		public ClusterPost getItem(int position) {
			// A null list or an out-of-range position gives null instead of throwing.
			return photos != null && position < photos.size() ? photos.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; the click listener works from the position, not the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			CoverPhotoHolder coverPhotoHolder;
			// Inflates a view and tags it with a holder only when there is none to reuse; recycled
			// views take the holder from their tag, which avoids repeated findViewById.
			if (v == null) {
				v = LayoutInflater.from(context).inflate(R.layout.cover_photo_grid_item, parent, false);
				coverPhotoHolder = new CoverPhotoHolder();
				coverPhotoHolder.coverPhoto = (ImageView)v.findViewById(R.id.cover_photo);
				v.setTag(coverPhotoHolder);
			} else {
				coverPhotoHolder = (CoverPhotoHolder)v.getTag();
			}
			ClusterPost photo = getItem(position);
			// Picasso loads the post's thumbnail URL into the holder's ImageView, which may belong
			// to a recycled cell.
			Picasso.with(context).load(photo.getImageUrls().getThumbnail()).into(coverPhotoHolder.coverPhoto);
			return v;
		}
		
	}
	
	/**
	 * View holder that caches one grid cell's cover ImageView.
	 */
	static class CoverPhotoHolder {
		ImageView coverPhoto;
	}
}
