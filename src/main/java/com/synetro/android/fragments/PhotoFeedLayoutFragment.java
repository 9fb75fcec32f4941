/*
 * Shows one cluster's posts as a vertical feed of full-width photo rows, each with likes, viewers
 * and the latest comments beneath it. Posts come first from a per-cluster cache file read in
 * onActivityCreated, then from GetClusterPostsRequest on every onResume, and onPause writes them
 * back. GroupPhotosTask turns the inherited clusterPosts into displayList off the UI thread, with
 * a null placeholder before every photo row, and PhotosAdapter draws padding, header and photo
 * rows from that list. Option, confirmation and comment dialogs report back through event-bus
 * onEvent handlers. Those handlers act on the current* fields that the row's options button last
 * set, send the API request, and patch displayList in place.
 */
package com.synetro.android.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.activities.VideoPlayerActivity;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.DeletePhotoRequest;
import com.synetro.android.api.FavoritePhotoRequest;
import com.synetro.android.api.FlagPhotoRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.SetClusterBannerRequest;
import com.synetro.android.api.UnfavoritePhotoRequest;
import com.synetro.android.api.UnflagPhotoRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.CommentCardDialog;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.dialogs.ListDialog;
import com.synetro.android.events.ActionSelectedEvent;
import com.synetro.android.events.AttachFluidLayoutEvent;
import com.synetro.android.events.AttachProfilePhotoFragmentEvent;
import com.synetro.android.events.CommentsModifiedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Comment;
import com.synetro.android.models.Comments;
import com.synetro.android.models.ImageUrls;
import com.synetro.android.models.PhotoRowFeed;
import com.synetro.android.models.VideoUrls;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.utils.CropCircleTransformation;
import com.synetro.android.utils.ImageResizer;
import com.synetro.android.utils.PhotoDownloader;
import com.synetro.android.utils.PhotoOptionsDialogBuilder;
import com.synetro.android.utils.RelativeTimeCalculator;
import com.synetro.android.utils.Utils;
import com.synetro.android.views.HorizontalListView;
import com.synetro.android.views.UntappableListView;
import com.squareup.picasso.Picasso;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PhotoFeedLayoutFragment extends PhotoLayoutFragment
{
	/**
	 * Tag passed to every dialog this fragment opens; onEvent(ActionSelectedEvent) ignores any
	 * event whose caller id differs, so selections made in other screens' dialogs are not acted on
	 * here.
	 */
	private final static String CALLER_ID = PhotoFeedLayoutFragment.class.getSimpleName();
	/**
	 * Compared with the running package name in constructLinkifyComment; only that package gets
	 * the extra ".cluster" suffix in comment link hrefs.
	 */
	private final static String CLUSTER_BASE_PACKAGE = "com.synetro.android";
	/**
	 * Argument key for the optional flag set by the four-argument newInstance; when true, the feed
	 * requests milestones instead of the normal feed.
	 */
	private final static String IS_MILESTONES_VIEW = "is_milestones_view";
	private final static String CLUSTER_NAME = "cluster_name";
	/**
	 * Keys of the map serialised to the cache file; checkCache and onPause must use the same keys,
	 * along with the literal "cache_photo_ids" and "cache_sort" keys.
	 */
	private final static String CACHE_FEED_CLUSTER_PHOTOS = "cache_feed_cluster_photos";
	private final static String CACHE_FEED_CLUSTER_USERS = "cache_feed_cluster_users";
	private final static String ALBUM_NAME = "Cluster Photos";

	/**
	 * Starts as a feed request and becomes a milestones request only when the arguments say so;
	 * PhotosAdapter also reads it to choose the top padding row layout.
	 */
	private GetClusterPostsRequest.REQUEST_TYPE request_type = GetClusterPostsRequest.REQUEST_TYPE.FEED_REQUEST;

	/**
	 * Built once in initialize and kept for the fragment's life; it holds the same displayList
	 * instance that this fragment mutates.
	 */
	private PhotosAdapter photosAdapter;

	/**
	 * These three fields and currentClusterPhotoId are filled by a row's options button and read
	 * later by the dialog-driven save, flag, delete and cover actions, so those actions always
	 * target the row whose options were opened last.
	 */
	private boolean currentHasFlagged;
	private ImageUrls currentImageUrls;
	private VideoUrls currentVideoUrls;
	private FragmentManager fragmentManager;
	/**
	 * Width in pixels that every photo row, resize call and static map uses; set in initialize
	 * before the adapter is built, because the adapter derives its padding from it in its
	 * constructor.
	 */
	private int screenWidth;
	/**
	 * Flattened rows for the adapter: every photo is preceded by a null entry that renders as its
	 * header, so n photos give 2n entries.
	 */
	private ArrayList<PhotoRowFeed> displayList;
	/**
	 * True while a posts request is in flight; getClusterPhotos does nothing while it is set, so
	 * overlapping fetches are dropped, not queued.
	 */
	private boolean isLoading;
	/**
	 * Counts posts requests sent; a response whose number is no longer the latest is ignored.
	 */
	private int requestCount;
	/**
	 * Id of the post whose options menu was opened last; delete, flag, unflag and set-cover
	 * requests all use it.
	 */
	private String currentClusterPhotoId;

	/**
	 * Creates the normal feed for a cluster; the name, if non-empty, becomes the action bar title
	 * once the activity is created.
	 */
	public static PhotoFeedLayoutFragment newInstance(String clusterId, String clusterOwnerId, String clusterName)
	{
		PhotoFeedLayoutFragment photoFeedLayoutFragment = new PhotoFeedLayoutFragment();
		Bundle args = new Bundle();
		// The Bundle is attached before it is filled; this works because the fragment keeps the
		// same Bundle object, so the later puts are still visible to getArguments.
		photoFeedLayoutFragment.setArguments(args);
		args.putString("cluster_id", clusterId);
		args.putString("cluster_owner_id", clusterOwnerId);
		args.putString(PhotoFeedLayoutFragment.CLUSTER_NAME, clusterName);
		return photoFeedLayoutFragment;
	}

	/**
	 * Same as the three-argument factory, but also stores whether the milestones request should be
	 * used.
	 */
	public static PhotoFeedLayoutFragment newInstance(String clusterId, String clusterOwnerId, String clusterName, boolean isMilestonesView)
	{
		PhotoFeedLayoutFragment photoFeedLayoutFragment = new PhotoFeedLayoutFragment();
		Bundle args = new Bundle();
		photoFeedLayoutFragment.setArguments(args);
		args.putString("cluster_id", clusterId);
		args.putString("cluster_owner_id", clusterOwnerId);
		args.putString(PhotoFeedLayoutFragment.CLUSTER_NAME, clusterName);
		args.putBoolean(IS_MILESTONES_VIEW, isMilestonesView);
		return photoFeedLayoutFragment;
	}

	/**
	 * Reads the arguments, loads cached posts, builds the views and starts the parent's listeners,
	 * in that order. checkCache needs clusterId from the arguments, and initialize needs getView,
	 * which exists by this point.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		resources = getResources();
		fragmentManager = this.getFragmentManager();
		Bundle args = getArguments();
		if (args != null)
		{
			clusterId = args.getString("cluster_id");
			// Neither factory puts this key, so clusterMembers stays null unless the arguments
			// were filled elsewhere.
			clusterMembers = (ArrayList<ClusterMember>) args.getSerializable("cluster_members");
			clusterOwnerId = args.getString("cluster_owner_id");
			// containsKey is checked too, so an absent flag leaves the default feed request in
			// place.
			if (args.containsKey(IS_MILESTONES_VIEW) && args.getBoolean(IS_MILESTONES_VIEW))
			{
				request_type = GetClusterPostsRequest.REQUEST_TYPE.MILESTONES_REQUEST;
			}

			String clusterName = args.getString(CLUSTER_NAME);
			if (clusterName != null && !clusterName.isEmpty())
			{
				setupActionbarTitle(clusterName);
			}
		}

		// Makes the first onResume do a full fetch; later resumes only refresh what is already
		// loaded.
		isFreshStart = true;
		// Must run before initialize, so that the adapter is built with the cached clusterUsers
		// and onResume can draw cached posts before the network answers.
		checkCache();
		initialize();
		setupListeners();
	}

	/**
	 * Replaces the action bar's custom view with a freshly inflated title layout that shows the
	 * cluster name.
	 */
	private void setupActionbarTitle(String clusterName)
	{
		final View v = LayoutInflater.from(context).inflate(R.layout.actionbar_cluster_detail, null);
		final TextView actionbarTitleView = (TextView) v.findViewById(R.id.actionbar_title);
		final ActionBar actionBar = getActivity().getActionBar();
		actionBar.setCustomView(v);
		actionbarTitleView.setText(clusterName);
	}

	/**
	 * Inflates the list layout; the list and spinners inside it are looked up later in initialize,
	 * once onActivityCreated runs.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_photo_layout, container, false);
	}

	/**
	 * Clears the menu first so that items added by the activity or other fragments do not stay
	 * next to this feed's menu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();
		inflater.inflate(R.menu.menu_photo_feed, menu);
	}

	/**
	 * Settings is handled by posting the fragment name on the event bus; the item still passes on
	 * to the superclass afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_settings:
				attachFragment(ClustersActivity.FRAGMENT_NAME.SETTINGS_FRAGMENT);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Draws whatever posts are already in memory (cached or from a previous visit) at once, then
	 * asks the server for current data.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if(clusterPosts != null)
		{
			setupList();
		}
		// On the first resume a fresh fetch loads from the start; later resumes reload as many
		// posts as are already held, so scrolled-in pages stay loaded.
		if (isFreshStart)
		{
			getFreshClusterPhotos();
			isFreshStart = false;
		}
		else
		{
			refreshClusterPhotos();
		}
	}

	/**
	 * Restores posts, users, sort and photo ids from the cache file written by onPause. Each value
	 * replaces the field only when present, and the method returns true only when both posts and
	 * users were restored.
	 */
	private boolean checkCache()
	{
		Map<String, Object> cacheMap = new HashMap<String, Object>();
		FileInputStream fis = null;
		try
		{
			// The file is named "CDF" followed by the cluster id, so each cluster has its own
			// cache entry; onPause writes the same name.
			fis = new FileInputStream(new File(context.getCacheDir(), "CDF".concat(clusterId)));
			ObjectInputStream ois = new ObjectInputStream(fis);
			cacheMap = (Map<String, Object>) ois.readObject();
			ois.close();
			if (cacheMap != null)
			{
				ArrayList<ClusterPost> cachedClusterPosts = (ArrayList<ClusterPost>) cacheMap.get(CACHE_FEED_CLUSTER_PHOTOS);
				LinkedHashMap<String, ClusterUser> cachedClusterUsers = (LinkedHashMap<String, ClusterUser>) cacheMap.get(CACHE_FEED_CLUSTER_USERS);
				GetClusterPostsRequest.SortAction cachedSortAction = (GetClusterPostsRequest.SortAction) cacheMap.get("cache_sort");
				ArrayList<String> cachedPhotoIds = (ArrayList<String>) cacheMap.get("cache_photo_ids");
				if (cachedClusterPosts != null)
				{
					clusterPosts = cachedClusterPosts;
				}
				if (cachedClusterUsers != null)
				{
					clusterUsers = cachedClusterUsers;
				}
				if (cachedSortAction != null)
				{
					sortAction = cachedSortAction;
				}
				if (cachedPhotoIds != null)
				{
					clusterPhotoIds= cachedPhotoIds;
				}

				// A sort or id list alone does not count as a usable cache; the feed needs both
				// posts and their users to draw rows.
				if (cachedClusterPosts != null && cachedClusterUsers != null)
				{
					return true;
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// A missing file is the normal case the first time a cluster is opened; every failure
			// here leaves the fields as they were and falls through to return false.
			e.printStackTrace();
		}
		catch (StreamCorruptedException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			IOUtils.closeQuietly(fis);
		}
		return false;
	}

	/**
	 * Serialises the current posts, users, photo ids and sort into the per-cluster cache file so
	 * the next onActivityCreated can show them before the network answers. Every value must be
	 * Serializable, or writeObject throws and nothing useful is written.
	 */
	@Override
	public void onPause()
	{
		Map<String, Object> cacheMap = new HashMap<String, Object>();

		cacheMap.put(CACHE_FEED_CLUSTER_PHOTOS, clusterPosts);
		cacheMap.put(CACHE_FEED_CLUSTER_USERS, clusterUsers);
		cacheMap.put("cache_photo_ids", clusterPhotoIds);
		cacheMap.put("cache_sort", sortAction);

		FileOutputStream fos = null;
		try
		{
			// Overwrites the previous cache for this cluster; the file name must match the one in
			// checkCache.
			fos = new FileOutputStream(new File(context.getCacheDir(), "CDF".concat(clusterId)));
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(cacheMap);
			os.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			IOUtils.closeQuietly(fos);
		}
		// The cache is written before the superclass pause runs, while the fields still hold this
		// screen's data.
		super.onPause();
	}

	/**
	 * Looks up the list and spinners and binds a new adapter to the empty displayList; rows appear
	 * only once GroupPhotosTask fills that list.
	 */
	private void initialize()
	{
		final View v = getView();
		screenWidth = calculateScreenWidth();
		displayList = new ArrayList<PhotoRowFeed>();

		photosList = (UntappableListView) v.findViewById(R.id.photos_grid);

		loadingSpinner = v.findViewById(R.id.loading_spinner);

		loadingMorePosts = v.findViewById(R.id.loading_more_posts);

		// The adapter keeps the same clusterUsers, invitedMembers and displayList objects, so
		// later in-place changes to them show up after notifyDataSetChanged.
		photosAdapter = new PhotosAdapter(context, displayList, clusterUsers, invitedMembers);

		photosList.setAdapter(photosAdapter);
	}

	/**
	 * Forwards to the list view, which receives true when the feed has few enough entries (see
	 * setPhotosDisplayList).
	 */
	private void updateUntappableListViewRange(boolean shouldHideControls)
	{
		photosList.setAreListControlsHidden(shouldHideControls);
	}

	/**
	 * Loads from the start: no start id and a zero limit.
	 */
	public void getFreshClusterPhotos()
	{
		String startPhotoId = null;
		int limit = 0;
		getClusterPhotos(startPhotoId, limit);
	}

	/**
	 * Reloads from the start with a limit equal to the number of posts held; for example, with 40
	 * posts loaded the request asks for 40, so a refresh does not shrink a feed the user has paged
	 * through.
	 */
	private void refreshClusterPhotos()
	{
		int limit = clusterPosts == null ? 0 : clusterPosts.size();
		String startPhotoId = null;
		getClusterPhotos(startPhotoId, limit);
	}

	/**
	 * Sends one posts request unless one is already running. On success it merges the users,
	 * replaces invited members, and either replaces the posts (no start id) or appends a page,
	 * then regroups through setupList.
	 */
	protected void getClusterPhotos(final String startPhotoId, int limit)
	{
		if (!isLoading)
		{
			// The grouping switch in GroupPhotosTask needs a sort, so upload time is the default
			// when neither the cache nor the user set one.
			if (sortAction == null)
			{
				sortAction = GetClusterPostsRequest.SortAction.UPLOAD_TIME;
			}

			GetClusterPostsRequest getClusterPosts = new GetClusterPostsRequest(clusterId, sortAction, startPhotoId, limit, request_type);
			final int requestNumber = ++requestCount;

			getClusterPosts.get(new ApiRequest.ApiResponseListener()
			{
				@Override
				public void onSuccess(ApiResponse result)
				{
					if (requestNumber != requestCount)
						return;
					isLoading = false;

					ClusterPostsResponse response = (ClusterPostsResponse) result.getDeserializedResult();
					// putAll merges, so users from earlier pages stay available for posts already
					// shown.
					clusterUsers.putAll(response.getUsers());

					// handle invited members list
					if(response.getInvitedMembers() != null && response.getInvitedMembers().size() > 0)
					{
						// The invited list is only replaced when the response has members, so an
						// empty or missing list keeps the previous ones.
						invitedMembers.clear();
						invitedMembers.addAll(response.getInvitedMembers());
					}

					// An empty page leaves clusterPosts untouched, but setupList still runs below,
					// so spinners are hidden either way.
					if (response.getPosts().size() > 0)
					{
						// A null start id marks a fresh or refresh load, which replaces the list;
						// a non-null one marks a further page, which is appended.
						if (startPhotoId == null)
						{
							clusterPosts.clear();
						}
						clusterPhotoIds.clear();
						clusterPosts.addAll(response.getPosts());
					}
					// Runs for any successful response, including an empty one, so loading
					// indicators are always cleared.
					setupList();
				}

				@Override
				public void onFailure(ApiResponse result)
				{
					if (requestNumber != requestCount)
						return;
					isLoading = false;
					loadingMorePosts.setVisibility(View.GONE);
					loadingSpinner.setVisibility(View.GONE);
					loadingMore = false;
				}
			});

			// Set after the request is dispatched; both callbacks of the latest request clear it
			// again.
			isLoading = true;
		}
	}

	/**
	 * Reveals the footer spinner; notifyList hides it again once rows are rebuilt.
	 */
	@Override
	protected void showBottomLoading()
	{
		loadingMorePosts.setVisibility(View.VISIBLE);
	}

	/**
	 * Non-empty posts are regrouped in the background. With no posts, an upload in progress only
	 * hides the spinner and leaves the list as it is; otherwise notifyList clears the list and
	 * asks the cluster details to refresh.
	 */
	protected void setupList()
	{
		if (clusterPosts != null && clusterPosts.size() > 0)
		{
			GroupPhotosTask groupPhotosTask = new GroupPhotosTask();
			groupPhotosTask.execute();
		}
		else
		{
			// While a video upload is in progress, an empty feed is not pushed to the adapter and
			// no details refresh is posted.
			if(ClusterApplication.getInstance().isVideoUploadInProgress())
			{
				loadingSpinner.setVisibility(View.GONE);
			}
			else
			{
				notifyList();
			}
		}
	}

	/**
	 * Switching sort drops every loaded post, user, invited member and photo id, then loads from
	 * the start, so rows grouped by the old sort are never mixed with the new one.
	 */
	@Override
	protected void onSortActionChanged()
	{
		// Position 1 is the first entry after the adapter's padding row at position 0.
		photosList.setSelection(1);
		clusterPhotoIds.clear();
		displayList.clear();
		clusterUsers.clear();
		invitedMembers.clear();
		clusterPosts.clear();
		isLoading = false;
		getFreshClusterPhotos();
	}

	/**
	 * Returns the id of the photo at a displayList index. When the index points at a null header
	 * placeholder, it takes the next photo below; it returns null past the end or when nothing
	 * follows.
	 */
	protected String getIdAtPosition(int position)
	{
		if (displayList != null && position < displayList.size())
		{
			if (displayList.get(position) != null && displayList.get(position).getPhoto() != null)
			{
				return displayList.get(position).getPhoto().getId();
			}
			else
			{
				// With the header-then-photo layout, a header at index 4 resolves to the photo at
				// index 5.
				for (int i = position + 1; i < displayList.size(); i++)
				{
					if (displayList.get(i) != null && displayList.get(i).getPhoto() != null)
					{
						return displayList.get(i).getPhoto().getId();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns every post, flagged or not, after attaching its user from clusterUsers; only posts
	 * that shouldShowPhoto accepts get their ids appended to clusterPhotoIds, which the photo
	 * slider pages through.
	 */
	private ArrayList<ClusterPost> filterFlaggedPhotos()
	{
		Iterator<ClusterPost> iterator = clusterPosts.iterator();
		ArrayList<ClusterPost> photoGroups = new ArrayList<ClusterPost>();
		while (iterator.hasNext())
		{
			ClusterPost photo = iterator.next();
			// Attaching the user here is what lets header rows read the uploader's name and avatar
			// straight from the post.
			photo.setClusterUser(clusterUsers.get(photo.getUserId()));
			boolean shouldShowPhoto = shouldShowPhoto(photo);
			if(shouldShowPhoto)
			{
				clusterPhotoIds.add(photo.getId());
			}
			photoGroups.add(photo);
		}

		return photoGroups;
	}

	/**
	 * Hides the spinners, shows the list and hands the adapter the current list, users, invited
	 * members and sort. When there are no posts it also empties displayList and posts
	 * RefreshClusterDetailsEvent.
	 */
	private void notifyList()
	{
		if (clusterPosts.size() == 0)
		{
			displayList.clear();
			eventBus.post(new RefreshClusterDetailsEvent());
		}
		loadingMorePosts.setVisibility(View.GONE);
		loadingSpinner.setVisibility(View.GONE);
		photosList.setVisibility(View.VISIBLE);
		photosAdapter.setPhotosDisplayList(displayList);
		photosAdapter.notifyDataSetChanged();

		photosAdapter.setClusterUsers(clusterUsers);
		photosAdapter.setInvitedMembers(invitedMembers);
		photosAdapter.notifyDataSetChanged();

		photosAdapter.setSortAction(sortAction);
		photosAdapter.notifyDataSetChanged();

		// Clearing this inherited flag after every rebuild lets the next scroll to the end load
		// another page.
		loadingMore = false;
	}

	/**
	 * Returns true when the rebuilt rows differ visibly from displayList. It compares size,
	 * placeholder positions, image urls, comment counts, and the sizes of the favorited, viewed
	 * and flagged lists.
	 */
	private boolean compareOldNewDisplayList(ArrayList<PhotoRowFeed> tempDisplayList)
	{
		// An empty current list always redraws, which is how the first result reaches the screen.
		if (displayList == null || displayList.size() == 0)
			return true;
		// An empty new list keeps the old rows; notifyList handles the no-posts case separately.
		if (tempDisplayList == null || tempDisplayList.size() == 0)
			return false;
		int tempSize = tempDisplayList.size();
		int displaySize = displayList.size();
		// A different length means posts were added or removed, so a redraw is needed without
		// comparing rows.
		if (tempSize == displaySize)
		{
			for (int i = 0; i < tempSize; i++)
			{
				// A null in one list where the other has a row means the header and photo layout
				// shifted.
				boolean one = tempDisplayList.get(i) == null;
				boolean two = displayList.get(i) == null;
				if (one != two)
					return true;

				if (tempDisplayList.get(i) != null)
				{
					ClusterPost tempPhoto = tempDisplayList.get(i).getPhoto();
					ClusterPost displayPhoto = displayList.get(i).getPhoto();

					one = tempPhoto == null;
					two = displayPhoto == null;

					if (one != two)
						return true;

					if (tempPhoto != null)
					{
						one = tempPhoto.getImageUrls() == null;
						two = displayPhoto.getImageUrls() == null;

						if (one != two)
							return true;
						if (tempPhoto.getImageUrls() != null)
						{

							// A changed thumbnail url redraws; the medium url below is compared
							// only when both posts have one.
							if (!tempPhoto.getImageUrls().getThumbnail().equals(displayPhoto.getImageUrls().getThumbnail()))
							{
								return true;
							}
							one = tempPhoto.getImageUrls().getMedium() == null;
							two = displayPhoto.getImageUrls().getMedium() == null;

							if (one != two)
								return true;

							if (tempPhoto.getImageUrls().getMedium() != null)
							{
								if (!tempPhoto.getImageUrls().getMedium().equals(displayPhoto.getImageUrls().getMedium()))
								{
									return true;
								}
							}
						}

						// The comment count is compared, but comment text is not, so an edit that
						// keeps the count is treated as unchanged.
						if (tempPhoto.getCommentsCount() != displayPhoto.getCommentsCount())
						{
							return true;
						}

						one = tempPhoto.getFavoritedBy() == null;
						two = displayPhoto.getFavoritedBy() == null;

						if (one != two)
							return true;

						if (tempPhoto.getFavoritedBy() != null)
						{
							// For favorites, viewers and flags only counts are compared; a change
							// that swaps one user for another with the same count does not redraw.
							if (tempPhoto.getFavoritedBy().size() != displayPhoto.getFavoritedBy().size())
							{
								return true;
							}
						}

						one = tempPhoto.getViewedBy() == null;
						two = displayPhoto.getViewedBy() == null;

						if (one != two)
							return true;

						if (tempPhoto.getViewedBy() != null)
						{
							if (tempPhoto.getViewedBy().size() != displayPhoto.getViewedBy().size())
							{
								return true;
							}
						}

						one = tempPhoto.getFlaggedUsers() == null;
						two = displayPhoto.getFlaggedUsers() == null;

						if (one != two)
							return true;

						if (tempPhoto.getFlaggedUsers() != null)
						{
							if (tempPhoto.getFlaggedUsers().size() != displayPhoto.getFlaggedUsers().size())
							{
								return true;
							}
						}

					}
				}
			}
		}
		else
		{
			return true;
		}
		return false;
	}

	/**
	 * Groups a copy of clusterPosts for the current sort off the UI thread, flattens the groups
	 * into header and photo entries, and returns null when the result matches what is already
	 * shown. The photo ids are collected in a list of the task's own, which replaces
	 * clusterPhotoIds on the UI thread.
	 */
	public class GroupPhotosTask extends AsyncTask<Void, Void, ArrayList<PhotoRowFeed>>
	{
		// Copied on the UI thread when the task is made, so a response that refills clusterPosts
		// meanwhile does not change the list being grouped.
		private final ArrayList<ClusterPost> posts = new ArrayList<ClusterPost>(clusterPosts);
		private final ArrayList<String> photoIds = new ArrayList<String>();

		@Override
		protected ArrayList<PhotoRowFeed> doInBackground(Void... params)
		{
			ArrayList<ArrayList<ClusterPost>> photoGroups;
			// FAVORITES, TIME_TAKEN and any other value share the sorted-sections grouping; only
			// PHOTOGRAPHER and UPLOAD_TIME group differently.
			switch (sortAction)
			{
				case FAVORITES:
					photoGroups = groupSortedSectionsForDisplay(posts, photoIds);
					break;
				case PHOTOGRAPHER:
					photoGroups = groupPhotosByUser(posts, photoIds);
					break;
				case TIME_TAKEN:
					photoGroups = groupSortedSectionsForDisplay(posts, photoIds);
					break;
				case UPLOAD_TIME:
					photoGroups = groupPhotosByTimeAndUser(posts, photoIds);
					break;
				default:
					photoGroups = groupSortedSectionsForDisplay(posts, photoIds);
			}

			ArrayList<PhotoRowFeed> tempDisplayList = new ArrayList<PhotoRowFeed>();

			// Groups only decide order: every photo gets its own null header entry, so two groups
			// of 2 and 1 photos give 6 entries.
			for (ArrayList<ClusterPost> photos : photoGroups)
			{
				for (ClusterPost photo : photos)
				{
					tempDisplayList.add(null);
					PhotoRowFeed photoRow = new PhotoRowFeed();
					photoRow.setPhoto(photo);
					// The height keeps the photo's proportions at full width; for example, a
					// 1080-pixel screen and an aspect ratio of 1.5 give 720.
					int rowHeight = (int) (screenWidth / photo.getAspectRatio());
					photoRow.setRowHeight(rowHeight);
					tempDisplayList.add(photoRow);
				}
			}

			// A null result tells onPostExecute to keep the current rows and skip the list copy.
			boolean shouldRedraw = compareOldNewDisplayList(tempDisplayList);

			if (!shouldRedraw)
				tempDisplayList = null;

			return tempDisplayList;
		}

		/**
		 * Runs on the UI thread and copies new rows into the existing displayList, so the
		 * adapter's reference stays valid. notifyList runs even when nothing changed, so spinners
		 * are always hidden.
		 */
		@Override
		protected void onPostExecute(ArrayList<PhotoRowFeed> tempDisplayList)
		{
			super.onPostExecute(tempDisplayList);
			// The ids of the previous grouping are replaced, so none of them linger.
			clusterPhotoIds.clear();
			clusterPhotoIds.addAll(photoIds);
			if (tempDisplayList != null)
			{
				// Clearing and refilling the same instance keeps it shared with the adapter.
				displayList.clear();
				displayList.addAll(tempDisplayList);
				photosAdapter.notifyDataSetChanged();
			}
			notifyList();
		}
	}

	/**
	 * Handles choices from the photo options and save-resolution dialogs opened by this fragment;
	 * every action works on the current* fields set when the options button was tapped.
	 */
	@Override
	public void onEvent(final ActionSelectedEvent actionSelectedEvent)
	{
		final Enum<?> genericAction = actionSelectedEvent.getGenericAction();
		// Dialogs are tagged with CALLER_ID when built, so this check keeps other screens'
		// selections out.
		if (actionSelectedEvent.getCallerId() != null && actionSelectedEvent.getCallerId().equals(CALLER_ID))
		{
			if (genericAction instanceof PhotoOptionsDialogBuilder.PhotoOptions)
			{
				PhotoOptionsDialogBuilder.PhotoOptions option = (PhotoOptionsDialogBuilder.PhotoOptions) genericAction;
				switch (option)
				{
					case DELETE_PHOTO:
						confirmDeletePhoto();
						break;
					case FLAG_PHOTO:
						confirmFlagPhoto();
						break;
					case SAVE_PHOTO:
						showSavePhotoOptions();
						break;
					case SAVE_VIDEO:
						sendSaveVideoRequest();
						break;
					case SET_PHOTO:
						sendSetClusterCoverRequest();
						break;
				}
			}
			else if (genericAction instanceof PhotoDownloader.SavePhotoOptions)
			{
				PhotoDownloader.SavePhotoOptions option = (PhotoDownloader.SavePhotoOptions) genericAction;
				switch (option)
				{
					// Both resolutions go through the same request; the CANCEL entry from
					// showSavePhotoOptions matches no case and does nothing.
					case HIGH_RESOLUTION:
					case LOW_RESOLUTION:
						sendSavePhotoRequest(option);
						break;
				}
			}
		}
	}

	/**
	 * Another screen can ask the feed to reload; this keeps the current number of loaded posts.
	 */
	public void onEvent(RefreshClusterPhotosEvent refreshClusterPhotosEvent)
	{
		refreshClusterPhotos();
	}

	/**
	 * The builder receives the post's permissions and states so it can pick which options to
	 * offer; the choice returns through onEvent(ActionSelectedEvent).
	 */
	private void showPhotoOptionsDialog(ArrayList<String> permissions, boolean hasFlagged, boolean isVideo, boolean isTextPost)
	{
		ListDialog photoOptionsDialog = new PhotoOptionsDialogBuilder(CALLER_ID, permissions, hasFlagged, isVideo, isTextPost, resources).build();
		photoOptionsDialog.show(fragmentManager, "PhotoOptionsDialog");
	}

	/**
	 * The keyboard flag is true from the comment button and false from the "see all comments"
	 * link.
	 */
	private void showCommentsDialog(String clusterPhotoId, boolean shouldShowKeyboard, boolean shouldAllowCommenting)
	{
		CommentCardDialog commentCardDialog = CommentCardDialog.newInstance(clusterPhotoId, shouldShowKeyboard, shouldAllowCommenting);
		commentCardDialog.show(fragmentManager, "CommentCardDialog");
	}

	/**
	 * LinkedHashMap keeps the entries in insertion order: high, low, then cancel.
	 */
	private void showSavePhotoOptions()
	{
		Map<String, Enum<?>> saveOptions = new LinkedHashMap<String, Enum<?>>();
		saveOptions.put(resources.getString(R.string.save_high_resolution), PhotoDownloader.SavePhotoOptions.HIGH_RESOLUTION);
		saveOptions.put(resources.getString(R.string.save_low_resolution), PhotoDownloader.SavePhotoOptions.LOW_RESOLUTION);
		saveOptions.put(resources.getString(R.string.cancel), PhotoDownloader.SavePhotoOptions.CANCEL);
		ListDialog savePhotoOptionsDialog = ListDialog.newInstance(saveOptions, CALLER_ID, 0);
		savePhotoOptionsDialog.show(fragmentManager, "SavePhotoOptions");
	}

	/**
	 * Fixed multiplier of 2 for this layout.
	 */
	protected int getPaddingMultiplier()
	{
		return 2;
	}

	/**
	 * Keeps the inline comment preview in step with changes made in the comment dialog without
	 * reloading the feed.
	 */
	public void onEvent(CommentsModifiedEvent commentsModifiedEvent)
	{
		if (commentsModifiedEvent.isCommentAdded())
		{
			addCommentToList(commentsModifiedEvent.getPhotoId(), commentsModifiedEvent.getCommentText());
		}
		else
		{
			removeCommentFromList(commentsModifiedEvent.getPhotoId(), commentsModifiedEvent.getCommentId(),
					commentsModifiedEvent.getCommentText());
		}
	}

	// HTTP REQUESTS
	private void favoritePhoto(String clusterPhotoId)
	{
		// The listeners ignore the outcome; the visible favorite state is changed separately by
		// addFavorite before any answer arrives.
		FavoritePhotoRequest favoritePhotoRequest = new FavoritePhotoRequest(clusterPhotoId);
		favoritePhotoRequest.post(new ApiRequest.ApiResponseListener()
		{
			@Override
			public void onSuccess(ApiResponse result)
			{

			}

			@Override
			public void onFailure(ApiResponse result)
			{

			}
		});
	}

	private void unfavoritePhoto(String clusterPhotoId)
	{
		// As with favoritePhoto, the result is ignored; removeFavorite has already updated the
		// row.
		UnfavoritePhotoRequest unfavoritePhotoRequest = new UnfavoritePhotoRequest(clusterPhotoId);
		unfavoritePhotoRequest.post(new ApiRequest.ApiResponseListener()
		{
			@Override
			public void onSuccess(ApiResponse result)
			{
			}

			@Override
			public void onFailure(ApiResponse result)
			{
			}
		});
	}

	/**
	 * Removes the current user from the favorites of every row with this post id; ArrayList.remove
	 * drops only the first match.
	 */
	private void removeFavorite(String clusterPhotoId)
	{
		Iterator<PhotoRowFeed> iterator = displayList.iterator();
		while (iterator.hasNext())
		{
			PhotoRowFeed photoRow = iterator.next();
			if (photoRow != null)
			{
				ClusterPost photo = photoRow.getPhoto();
				if (photo.getId().equals(clusterPhotoId) && photo.getFavoritedBy() != null)
				{
					// Changing the ClusterPost in place lets the next compareOldNewDisplayList see
					// the new count, so a later refresh with the same count does not redraw.
					photo.getFavoritedBy().remove(currentUserId);
				}
			}
		}
		photosAdapter.setPhotosDisplayList(displayList);
		photosAdapter.notifyDataSetChanged();
	}

	/**
	 * Appends the current user to the favorites of the matching post, creating the list when it is
	 * null; duplicates are not checked, so only shouldLikeOrUnlike's toggle keeps a user from
	 * being added twice.
	 */
	private void addFavorite(String clusterPhotoId)
	{
		Iterator<PhotoRowFeed> iterator = displayList.iterator();
		while (iterator.hasNext())
		{
			PhotoRowFeed photoRow = iterator.next();
			if (photoRow != null)
			{
				ClusterPost photo = photoRow.getPhoto();
				if (photo.getId().equals(clusterPhotoId))
				{
					ArrayList<String> favoritedBy = photo.getFavoritedBy();
					if (favoritedBy == null)
					{
						favoritedBy = new ArrayList<String>();
						favoritedBy.add(currentUserId);
						photo.setFavoritedBy(favoritedBy);
					}
					else
					{
						favoritedBy.add(currentUserId);
					}
				}
			}
		}
		photosAdapter.setPhotosDisplayList(displayList);
		photosAdapter.notifyDataSetChanged();
	}

	/**
	 * Removes the deleted post from clusterPosts, not displayList, then regroups; if it was the
	 * last post, setupList ends in notifyList, which clears the feed.
	 */
	private void removePhotoFromList()
	{
		Iterator<ClusterPost> iterator = clusterPosts.iterator();

		while (iterator.hasNext())
		{
			ClusterPost clusterPost = iterator.next();
			if (clusterPost != null)
			{
				if (clusterPost.getId().equals(currentClusterPhotoId))
				{
					iterator.remove();
				}
			}
		}
		setupList();
	}

	/**
	 * Removes the current user from the matching post's flagged list so the flag overlay goes once
	 * no flagger remains.
	 */
	private void unflagPhotoInList()
	{
		Iterator<PhotoRowFeed> iterator = displayList.iterator();
		while (iterator.hasNext())
		{
			PhotoRowFeed photoRow = iterator.next();
			if (photoRow != null)
			{
				ClusterPost photo = photoRow.getPhoto();
				if (photo.getId().equals(currentClusterPhotoId))
				{
					ArrayList<String> flaggedUsers = photo.getFlaggedUsers();
					if (flaggedUsers != null)
					{
						if (flaggedUsers.contains(currentUserId))
						{
							flaggedUsers.remove(currentUserId);
						}
					}
				}
			}
		}
		photosAdapter.setPhotosDisplayList(displayList);
		photosAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds the current user to the matching post's flagged list; when the post has no list,
	 * nothing is added, so the overlay only appears after the next reload.
	 */
	private void flagPhotoInList()
	{
		Iterator<PhotoRowFeed> iterator = displayList.iterator();
		while (iterator.hasNext())
		{
			PhotoRowFeed photoRow = iterator.next();
			if (photoRow != null)
			{
				ClusterPost photo = photoRow.getPhoto();
				if (photo.getId().equals(currentClusterPhotoId))
				{
					ArrayList<String> flaggedUsers = photo.getFlaggedUsers();
					if (flaggedUsers != null)
					{
						flaggedUsers.add(currentUserId);
					}
				}
			}
		}
		photosAdapter.setPhotosDisplayList(displayList);
		photosAdapter.notifyDataSetChanged();
	}

	/**
	 * Removes a deleted comment from the inline preview: the first comment is matched by id, and
	 * recent comments by body text plus an id that is equal or null.
	 */
	private void removeCommentFromList(String photoId, String commentId, String commentText)
	{
		Iterator<PhotoRowFeed> iterator = displayList.iterator();
		while (iterator.hasNext())
		{
			PhotoRowFeed photoRow = iterator.next();
			if (photoRow != null)
			{
				ClusterPost photo = photoRow.getPhoto();
				if (photo.getId().equals(photoId))
				{
					Comments photoComments = photo.getComments();
					if (photoComments != null)
					{
						Comment firstComment = photoComments.getFirstComment();
						if (firstComment != null && firstComment.getId().equals(commentId))
						{
							photoComments.setFirstComment(null);
						}
						else
						{
							Iterator<Comment> commentIterator = photoComments.getRecentComments().iterator();
							while (commentIterator.hasNext())
							{
								Comment recentComment = commentIterator.next();
								if (recentComment != null)
								{
									if (recentComment.getBody().equals(commentText))
									{
										// A null id matches comments added locally by
										// addCommentToList, which never get one, so a just-posted
										// comment can be removed before a reload.
										if (recentComment.getId() == null || recentComment.getId().equals(commentId))
											commentIterator.remove();
									}
								}

							}
						}
					}
				}
			}
		}
		photosAdapter.setPhotosDisplayList(displayList);
		photosAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds a just-posted comment to the preview while keeping the preview's two shapes: up to five
	 * recent comments, or one first comment plus the last three.
	 */
	private void addCommentToList(String clusterPhotoId, String comment)
	{
		Iterator<PhotoRowFeed> iterator = displayList.iterator();
		while (iterator.hasNext())
		{
			PhotoRowFeed photoRow = iterator.next();
			if (photoRow != null)
			{
				ClusterPost photo = photoRow.getPhoto();
				if (photo.getId().equals(clusterPhotoId))
				{
					// The comment gets no id, so removeCommentFromList has to match it by body
					// text.
					Comment tempComment = new Comment();
					tempComment.setBody(comment);
					tempComment.setUserId(currentUserId);

					Comments photoComments = photo.getComments();
					if (photoComments == null)
					{
						photoComments = new Comments();
						photo.setComments(photoComments);
					}

					ArrayList<Comment> recentComments = photoComments.getRecentComments();
					Comment firstComment = photoComments.getFirstComment();

					if (recentComments == null)
					{
						recentComments = new ArrayList<Comment>();
						recentComments.add(tempComment);
						photoComments.setRecentComments(recentComments);
					}
					else
					{
						// Three recent comments with a first comment means the first-plus-three
						// shape: the oldest recent one is dropped, so [b,c,d] plus e becomes
						// [c,d,e]. Without a first comment the list simply grows to four.
						if (recentComments.size() == 3)
						{
							if (firstComment == null)
								recentComments.add(tempComment);
							else
							{
								ArrayList<Comment> newComments = new ArrayList<Comment>();
								newComments.add(recentComments.get(1));
								newComments.add(recentComments.get(2));
								newComments.add(tempComment);
								photoComments.setRecentComments(newComments);
							}
						}
						else if (recentComments.size() == 5)
						{
							// At five recent comments the preview switches shape: [a,b,c,d,e] plus
							// f becomes first a with recent [d,e,f].
							photoComments.setFirstComment(recentComments.get(0));
							ArrayList<Comment> newComments = new ArrayList<Comment>();
							newComments.add(recentComments.get(3));
							newComments.add(recentComments.get(4));
							newComments.add(tempComment);
							photoComments.setRecentComments(newComments);
						}
						else
						{
							// Sizes other than 3 and 5 simply grow, so 4 becomes 5 and the next
							// comment triggers the switch above.
							recentComments.add(tempComment);
						}
					}
				}
			}
		}
		photosAdapter.setPhotosDisplayList(displayList);
		photosAdapter.notifyDataSetChanged();
	}

	/**
	 * Deletes the post whose options were opened last; the row is removed locally only after the
	 * server confirms.
	 */
	private void deletePhoto()
	{
		DeletePhotoRequest deletePhotoRequest = new DeletePhotoRequest(currentClusterPhotoId);
		deletePhotoRequest.post(new ApiRequest.ApiResponseListener()
		{
			@Override
			public void onSuccess(ApiResponse result)
			{
				removePhotoFromList();
			}

			@Override
			public void onFailure(ApiResponse result)
			{
			}
		});
	}

	/**
	 * The choice comes from currentHasFlagged, which the options tap captured and which the
	 * confirmation dialog's wording matched.
	 */
	private void flagUnflagPhoto()
	{
		if (currentHasFlagged)
			unflagPhoto();
		else
			flagPhoto();
	}

	private void flagPhoto()
	{
		FlagPhotoRequest flagPhotoRequest = new FlagPhotoRequest(currentClusterPhotoId);
		flagPhotoRequest.post(new ApiRequest.ApiResponseListener()
		{
			@Override
			public void onSuccess(ApiResponse result)
			{
				// The flag is updated so that reopening the confirmation for this post without a
				// new options tap offers the opposite action.
				currentHasFlagged = true;
				flagPhotoInList();
			}

			@Override
			public void onFailure(ApiResponse result)
			{
			}
		});
	}

	/**
	 * Mirror of flagPhoto: the flag and the row change only after a successful response.
	 */
	private void unflagPhoto()
	{
		UnflagPhotoRequest unflagPhotoRequest = new UnflagPhotoRequest(currentClusterPhotoId);
		unflagPhotoRequest.post(new ApiRequest.ApiResponseListener()
		{
			@Override
			public void onSuccess(ApiResponse result)
			{
				currentHasFlagged = false;
				unflagPhotoInList();
			}

			@Override
			public void onFailure(ApiResponse result)
			{
			}
		});
	}

	/**
	 * Makes the post opened last the cluster's cover; on success the cluster details are asked to
	 * reload and a toast confirms the change.
	 */
	private void sendSetClusterCoverRequest()
	{
		SetClusterBannerRequest settClusterBannerRequest = new SetClusterBannerRequest(clusterId, currentClusterPhotoId);
		settClusterBannerRequest.post(new ApiRequest.ApiResponseListener()
		{
			@Override
			public void onSuccess(ApiResponse result)
			{
				ClusterDetailResponse clusterDetailResponse = (ClusterDetailResponse) result.getDeserializedResult();
				// The response is parsed as cluster details; a response without a cluster or
				// banner images would fail here.
				setNewBannerImage(clusterDetailResponse.getCluster().getBannerImages().getBanner());
				Toast.makeText(context, resources.getString(R.string.updated_cluster_cover), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(ApiResponse result)
			{
			}
		});
	}

	private void setNewBannerImage(String bannerImage)
	{
		// Ask the cluster details to reload so the new cover is shown
		eventBus.post(new RefreshClusterDetailsEvent());
	}

	/**
	 * currentImageUrls is null when the post opened last had no image urls; a toast is shown
	 * instead of starting a download.
	 */
	private void sendSavePhotoRequest(PhotoDownloader.SavePhotoOptions option)
	{
		if (currentImageUrls == null)
		{
			Toast.makeText(context, "Unable to save photo. Please try again.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			PhotoDownloader photoDownloader = new PhotoDownloader(context, option, currentImageUrls);
			photoDownloader.downloadPhoto();
		}
	}

	/**
	 * Uses the video urls captured at the options tap; null shows a toast instead of a download.
	 */
	private void sendSaveVideoRequest()
	{
		if (currentVideoUrls == null)
		{
			Toast.makeText(context, "Unable to save video. Please try again.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			PhotoDownloader photoDownloader = new PhotoDownloader(context, currentVideoUrls);
			photoDownloader.downloadVideo();
		}
	}

	/**
	 * Opens a delete confirmation whose request code 32 is matched in
	 * onEvent(ConfirmationButtonClickedEvent), which runs deletePhoto.
	 */
	private void confirmDeletePhoto()
	{
		String message = resources.getString(R.string.confirm_delete_photo);
		String positiveButtonText = resources.getString(R.string.delete_photo);
		String cancelButtonText = resources.getString(R.string.cancel);
		ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(message, positiveButtonText, cancelButtonText, ConfirmationDialog.REQUEST_CODE_DELETE_PHOTO_FROM_FEED);
		// Any exception from show is dropped, so the dialog simply does not appear, for example
		// when fragment state has already been saved.
		try
		{
			confirmationDialog.show(fragmentManager, "ConfirmationDialog");
		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Words the confirmation as flag or unflag from currentHasFlagged; request code 33 brings a
	 * positive answer back to flagUnflagPhoto.
	 */
	private void confirmFlagPhoto()
	{
		int msg;
		int positiveButton;

		if (currentHasFlagged)
		{
			msg = R.string.confirm_unflag_photo;
			positiveButton = R.string.unflag_photo;
		}
		else
		{
			msg = R.string.confirm_flag_photo;
			positiveButton = R.string.flag_photo;
		}

		ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(resources.getString(msg), resources.getString(positiveButton), resources.getString(R.string.cancel), ConfirmationDialog.REQUEST_CODE_FLAG_PHOTO_FROM_FEED);
		try
		{
			// Unlike the delete dialog, this one also gets this fragment as its target; the answer
			// still arrives through the event bus.
			confirmationDialog.setTargetFragment(this, 0);
			confirmationDialog.show(fragmentManager, "ConfirmationDialog");
		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Only the positive button acts; cancel is ignored. Code 32 deletes and code 33 toggles the
	 * flag, matching the codes set in the two confirm methods.
	 */
	public void onEvent(ConfirmationButtonClickedEvent confirmationButtonClickedEvent)
	{
		ConfirmationButtonClickedEvent.SelectedButton selectedButton = confirmationButtonClickedEvent.getSelectedButton();
		if (selectedButton == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON)
		{
			int requestCode = confirmationButtonClickedEvent.getRequestCode();
			switch (requestCode)
			{
				case ConfirmationDialog.REQUEST_CODE_DELETE_PHOTO_FROM_FEED:
					deletePhoto();
					break;
				case ConfirmationDialog.REQUEST_CODE_FLAG_PHOTO_FROM_FEED:
					flagUnflagPhoto();
					break;
			}
		}
	}

	/**
	 * The enum is posted as the event, for the activity to attach the named screen.
	 */
	private void attachFragment(ClustersActivity.FRAGMENT_NAME fragmentName)
	{
		eventBus.post(fragmentName);
	}

	/**
	 * URLSpan that keeps the link's click behaviour but draws it without an underline;
	 * stripUnderlines swaps it in for every comment link.
	 */
	private static class URLSpanNoUnderline extends URLSpan
	{
		public URLSpanNoUnderline(String url)
		{
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds)
		{
			super.updateDrawState(ds);
			// Runs after the parent sets the link colour and underline, so only the underline is
			// switched off.
			ds.setUnderlineText(false);
		}
	}

	/**
	 * One avatar in the liked/seen strip: exactly one of clusterUser or clusterMember is set,
	 * depending on the constructor used, and actionType picks the status badge.
	 */
	class AvatarAction
	{
		private int actionType;
		private ClusterUser clusterUser;
		private ClusterMember clusterMember;

		public AvatarAction(ClusterUser clusterUser, int actionType)
		{
			this.clusterUser = clusterUser;
			this.actionType = actionType;
		}

		public AvatarAction(ClusterMember clusterMember, int actionType)
		{
			this.clusterMember = clusterMember;
			this.actionType = actionType;
		}

	}

	/**
	 * Builds the horizontal avatar strip under a photo: liked users, viewers, users who haven't
	 * viewed, then invited members. The order is fixed once in the constructor.
	 */
	public class LikedSeenAdapter extends BaseAdapter
	{
		/**
		 * Badge kinds for AvatarAction: liked shows a heart, viewed a check, and not-viewed hides
		 * the badge and fades the avatar.
		 */
		static final int LIKED_ACTION = 1;
		static final int VIEWED_ACTION = 2;
		static final int NOT_VIEWED_ACTION = 3;

		int totalCount = 0;
		ArrayList<AvatarAction> totalList = new ArrayList<AvatarAction>();
		Context context;
		ArrayList<String> likedList;
		ArrayList<String> viewedList;
		ArrayList<String> notViewedList;
		ArrayList<ClusterMember> invitedMembers;
		LinkedHashMap<String, ClusterUser> clusterUsers;
		String uploaderId;

		/**
		 * Keeps references to the post's lists and builds the avatar order at once; a new adapter
		 * is made every time the row is bound.
		 */
		public LikedSeenAdapter(Context context, String uploaderId, LinkedHashMap<String, ClusterUser> clusterUsers, ArrayList<ClusterMember> invitedMembers, ArrayList<String> likedList, ArrayList<String> viewedList, ArrayList<String> notViewedList)
		{
			this.context = context;
			this.uploaderId = uploaderId;
			this.clusterUsers = clusterUsers;
			this.invitedMembers = invitedMembers;
			this.likedList = likedList;
			this.viewedList = viewedList;
			this.notViewedList = notViewedList;
			calculateTotalList();
		}

		/**
		 * For example, liked [A], viewed [B], uploader U, not-viewed [U, C] and one invited member
		 * M give A heart, B check, U check, C faded, M faded.
		 */
		private void calculateTotalList()
		{
			totalList.clear();
			boolean consumedUploader = false;
			if (likedList != null)
			{
				for (String id : likedList)
				{
					AvatarAction avatarAction = new AvatarAction(clusterUsers.get(id), LIKED_ACTION);
					totalList.add(avatarAction);
					// The uploader is tracked so that they appear only once and never as a
					// non-viewer.
					if (id.equals(uploaderId))
					{
						consumedUploader = true;
					}
				}
			}
			if (viewedList != null)
			{
				for (String id : viewedList)
				{
					AvatarAction avatarAction = new AvatarAction(clusterUsers.get(id), VIEWED_ACTION);
					totalList.add(avatarAction);
					if (id.equals(uploaderId))
					{
						consumedUploader = true;
					}
				}

				// The uploader is added as a viewer only when a viewed list exists and they are in
				// neither list so far.
				if (!consumedUploader)
				{
					AvatarAction avatarAction = new AvatarAction(clusterUsers.get(uploaderId), VIEWED_ACTION);
					totalList.add(avatarAction);
				}
			}
			if (notViewedList != null)
			{
				for (String id : notViewedList)
				{
					// The uploader is never shown as not having viewed their own post.
					if (!id.equals(uploaderId))
					{
						AvatarAction avatarAction = new AvatarAction(clusterUsers.get(id), NOT_VIEWED_ACTION);
						totalList.add(avatarAction);
					}
				}
			}

			// Invited members are added as faded avatars whatever the post's own lists say.
			if(invitedMembers != null)
			{
				for(ClusterMember member : invitedMembers)
				{
					AvatarAction avatarAction = new AvatarAction(member, NOT_VIEWED_ACTION);
					totalList.add(avatarAction);
				}
			}
		}

		@Override
		public int getCount()
		{
			return totalList.size();
		}

		@Override
		public AvatarAction getItem(int position)
		{
			return totalList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Binds one avatar through a cached view holder; a known user shows the avatar or initials
		 * plus a status badge, and an invited member is always faded with no badge.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			LikedSeenRowHolder likedSeenRowHolder;
			if (v == null)
			{
				v = LayoutInflater.from(context).inflate(R.layout.liked_seen_avatar_row_item, parent, false);
				likedSeenRowHolder = new LikedSeenRowHolder();
				likedSeenRowHolder.avatarStatus = (ImageView) v.findViewById(R.id.avatar_status);
				likedSeenRowHolder.avatarImage = (ImageView) v.findViewById(R.id.avatar_image);
				likedSeenRowHolder.avatarInitials= (TextView) v.findViewById(R.id.avatar_initials);
				v.setTag(likedSeenRowHolder);
			}
			else
			{
				likedSeenRowHolder = (LikedSeenRowHolder) v.getTag();
			}

			// Users are looked up by id in clusterUsers, so an id missing from that map makes
			// clusterUser null and this row falls to the member branch.
			final AvatarAction avatarAction = getItem(position);
			final ClusterUser user = avatarAction.clusterUser;
			if(user != null)
			{
				if (user.getAvatarUrls() != null && user.getAvatarUrls().getSmall() != null)
				{
					Picasso.with(context).load(user.getAvatarUrls().getSmall()).transform(new CropCircleTransformation()).into(likedSeenRowHolder.avatarImage);
					likedSeenRowHolder.avatarInitials.setVisibility(View.INVISIBLE);
				}
				else
				{
					Picasso.with(context).load(R.drawable.ic_empty_avatar).transform(new CropCircleTransformation()).into(likedSeenRowHolder.avatarImage);
					likedSeenRowHolder.avatarInitials.setVisibility(View.VISIBLE);
					likedSeenRowHolder.avatarInitials.setText(user.getNames().getInitials());
				}

				// Badge and fade are chosen from the action type assigned in calculateTotalList.
				likedSeenRowHolder.avatarStatus.setVisibility(View.VISIBLE);
				likedSeenRowHolder.avatarImage.setAlpha(1f);
				switch (avatarAction.actionType)
				{
					case LIKED_ACTION:
						likedSeenRowHolder.avatarStatus.setImageResource(R.drawable.ic_avatar_status_heart);
						break;
					case VIEWED_ACTION:
						likedSeenRowHolder.avatarStatus.setImageResource(R.drawable.ic_avatar_status_check);
						break;
					case NOT_VIEWED_ACTION:
						// Non-viewers are dimmed to 30% opacity.
						likedSeenRowHolder.avatarStatus.setVisibility(View.GONE);
						likedSeenRowHolder.avatarImage.setAlpha(0.3f);
						break;
				}
			}
			else
			{
				// Invited members always take this branch, since they are built with a
				// ClusterMember and no ClusterUser.
				final ClusterMember member = avatarAction.clusterMember;
				if(member != null)
				{
					if (member.getAvatarUrls() != null && member.getAvatarUrls().getSmall() != null)
					{
						Picasso.with(context).load(member.getAvatarUrls().getSmall()).transform(new CropCircleTransformation()).into(likedSeenRowHolder.avatarImage);
						likedSeenRowHolder.avatarInitials.setVisibility(View.INVISIBLE);
					}
					else
					{
						Picasso.with(context).load(R.drawable.ic_empty_avatar).transform(new CropCircleTransformation()).into(likedSeenRowHolder.avatarImage);
						likedSeenRowHolder.avatarInitials.setVisibility(View.VISIBLE);
						likedSeenRowHolder.avatarInitials.setText(member.getNames().getInitials());
					}
					likedSeenRowHolder.avatarStatus.setVisibility(View.GONE);
					likedSeenRowHolder.avatarImage.setAlpha(0.3f);
				}
			}
			// Tapping any avatar posts a profile event for the row's user; for invited members
			// that user is null.
			v.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					eventBus.post(new AttachProfilePhotoFragmentEvent(user, true));
				}
			});
			return v;

		}
	}

	/**
	 * Opens a user's profile by posting the event that the header rows' avatar and name taps use.
	 */
	private void attachProfilePhotoFragment(ClusterUser clusterUser)
	{
		AttachProfilePhotoFragmentEvent profilePhotoFragmentWrapper = new AttachProfilePhotoFragmentEvent(clusterUser,true);
		eventBus.post(profilePhotoFragmentWrapper);
	}

	/**
	 * Draws displayList with one extra padding row on top. Null entries become headers showing the
	 * next photo's uploader, and other entries become photo rows with actions, the liked/seen
	 * strip and a comment preview.
	 */
	public class PhotosAdapter extends BaseAdapter
	{
		/**
		 * Pieces of the comment author link: an anchor whose href is the app package, then "://",
		 * then a JSON object with name, avatar and user id, around the bold short name.
		 */
		private final static String ATag = "<a href='";
		private final static String JSON_Start = "://{";
		private final static String NameEquals = "\"name\":\"";
		private final static String AvatarEquals = "\", \"avatar\":\"";
		private final static String UserIdEquals = "\", \"userid\":\"";
		private final static String EndATag = "\"}'><b>";
		private final static String CloseATag = "</b></a>";

		/**
		 * Row kinds returned by getItemViewType; getViewTypeCount must stay 3 to match them.
		 */
		private final static int PADDING_ROW_TYPE = 0;
		private final static int ONE_ROW_TYPE = 1;
		private final static int HEADER_ROW_TYPE = 2;

		/**
		 * True when the list has 12 entries or fewer, which with two entries per photo is at most
		 * six photos.
		 */
		private boolean shouldHideControls = false;
		private int BLUE_COLOR;
		private int GREY_COLOR;
		/**
		 * Horizontal padding for overlay text, 5% of screen width: 54 pixels on a 1080-pixel
		 * screen.
		 */
		private int fivePercentPadding;
		private GetClusterPostsRequest.SortAction sortAction;

		private LinkedHashMap<String, ClusterUser> clusterUsers;
		private
		Context context;

		private Animation scaleUp;
		private Animation scaleDown;

		private ArrayList<ClusterMember> invitedMembers;

		private ArrayList<PhotoRowFeed> displayList = new ArrayList<PhotoRowFeed>();

		/**
		 * Reads resources and screenWidth from the fragment, so the fragment must have set both
		 * before building the adapter; notifyList later supplies the real sort.
		 */
		public PhotosAdapter(Context context, ArrayList<PhotoRowFeed> displayList, LinkedHashMap<String, ClusterUser> clusterUsers, ArrayList<ClusterMember> invitedMembers)
		{
			this.context = context;
			setClusterUsers(clusterUsers);
			setPhotosDisplayList(displayList);
			setInvitedMembers(invitedMembers);

			fivePercentPadding = (int) (screenWidth * 0.05);
			BLUE_COLOR = resources.getColor(R.color.cluster_blue);
			GREY_COLOR = resources.getColor(R.color.feed_text_color);

			scaleUp = AnimationUtils.loadAnimation(context, R.anim.star_scale_up);
			scaleDown = AnimationUtils.loadAnimation(context, R.anim.star_scale_down);

			// sortAction is always null at this point, so the adapter starts with upload time.
			if (sortAction == null)
			{
				sortAction = GetClusterPostsRequest.SortAction.UPLOAD_TIME;
			}
		}

		/**
		 * A null sort falls back to upload time so header rows always have one.
		 */
		public void setSortAction(GetClusterPostsRequest.SortAction sortAction)
		{
			if (sortAction != null)
			{
				this.sortAction = sortAction;
			}
			else
			{
				this.sortAction = GetClusterPostsRequest.SortAction.UPLOAD_TIME;
			}
		}

		/**
		 * Every in-place edit in the fragment calls this, so the list view's controls setting is
		 * recomputed with each change.
		 */
		public void setPhotosDisplayList(ArrayList<PhotoRowFeed> displayList)
		{
			shouldHideControls = displayList.size() <= 12;
			this.displayList = displayList;
			notifyDataSetChanged();
			updateUntappableListViewRange(shouldHideControls);
		}

		public void setClusterUsers(LinkedHashMap<String, ClusterUser> clusterUsers)
		{
			this.clusterUsers = clusterUsers;
		}

		public ArrayList<ClusterMember> getInvitedMembers()
		{
			return invitedMembers;
		}

		public void setInvitedMembers(ArrayList<ClusterMember> invitedMembers)
		{
			this.invitedMembers = invitedMembers;
		}

		/**
		 * One more than the list size because of the padding row at position 0.
		 */
		@Override
		public int getCount()
		{
			return displayList.size() + 1;
		}

		/**
		 * Adapter position p maps to displayList index p - 1: a null entry is a header, anything
		 * else a photo row. With two photos, positions 0 to 4 are padding, header, photo, header,
		 * photo.
		 */
		@Override
		public int getItemViewType(int position)
		{
			// invisible row at the top
			if (position == 0)
				return PADDING_ROW_TYPE;

			// rest of the rows
			if (getItem(position - 1) != null)
				return ONE_ROW_TYPE;

			// header row
			return HEADER_ROW_TYPE;
		}

		@Override
		public int getViewTypeCount()
		{
			return 3;
		}

		/**
		 * Indexes beyond the list return null instead of throwing.
		 */
		@Override
		public PhotoRowFeed getItem(int position)
		{
			if (position < displayList.size())
				return displayList.get(position);

			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Builds or reuses a holder view for the row type at tempPosition. Photo rows resize to
		 * full width, choose the image source, set overlays and action listeners, and fill the
		 * liked/seen strip and the comment preview.
		 */
		@Override
		public View getView(int tempPosition, View convertView, ViewGroup parent)
		{
			int rowType = getItemViewType(tempPosition);
			// position is the displayList index; tempPosition is the adapter position, which
			// counts the padding row.
			final int position = tempPosition - 1;

			View v = convertView;

			switch (rowType)
			{
				case PADDING_ROW_TYPE:

					// Milestone feeds use the navigation bar padding layout; the normal feed uses
					// one with an untappable area whose listeners are cleared so taps fall
					// through.
					if(request_type == GetClusterPostsRequest.REQUEST_TYPE.MILESTONES_REQUEST)
					{
						BannerRowHolder noBannerRowHolder;
						if (v == null)
						{
							v = LayoutInflater.from(context).inflate(R.layout.navigation_bar_padding_row_item, parent, false);
							noBannerRowHolder = new BannerRowHolder();
							v.setTag(noBannerRowHolder);
						}
						else
						{
							noBannerRowHolder = (BannerRowHolder) v.getTag();
						}
					}
					else
					{
						BannerRowHolder bannerRowHolder;
						if (v == null)
						{
							v = LayoutInflater.from(context).inflate(R.layout.photo_padding_row_item, null);
							bannerRowHolder = new BannerRowHolder();
							bannerRowHolder.untappableView = v.findViewById(R.id.untappable_view);
							v.setTag(bannerRowHolder);
						}
						else
						{
							bannerRowHolder = (BannerRowHolder) v.getTag();
						}
						v.setOnClickListener(null);
						bannerRowHolder.untappableView.setOnClickListener(null);
					}
					break;

				// Photo row: the holder caches every child view, so findViewById runs only when
				// the row is first inflated.
				case ONE_ROW_TYPE:
					OneRowHolder oneRowHolder;
					if (v == null)
					{
						v = LayoutInflater.from(context).inflate(R.layout.photo_feed_row_item, null);
						oneRowHolder = new OneRowHolder();

						oneRowHolder.likeAction = (ImageView) v.findViewById(R.id.like_action);
						oneRowHolder.commentAction = (FrameLayout) v.findViewById(R.id.comment_action);
						oneRowHolder.photoContainer = (RelativeLayout) v.findViewById(R.id.photo_container);
						oneRowHolder.mainPhoto = (ImageView) v.findViewById(R.id.feed_photo);
						oneRowHolder.overlayText = (TextView) v.findViewById(R.id.overlay_text);
						oneRowHolder.favoriteStarLarge = (ImageView) v.findViewById(R.id.favorite_star_large);
						oneRowHolder.flaggedPhoto = (ImageView) v.findViewById(R.id.flagged_photo);
						oneRowHolder.optionsAction = (ImageView) v.findViewById(R.id.options_action);
						oneRowHolder.likedSeenList = (HorizontalListView) v.findViewById(R.id.liked_seen_list);
						oneRowHolder.commentsContainer = (FrameLayout) v.findViewById(R.id.comments_container);
						oneRowHolder.firstComment = (TextView) v.findViewById(R.id.first_comment);
						oneRowHolder.secondComment = (TextView) v.findViewById(R.id.second_comment);
						oneRowHolder.thirdComment = (TextView) v.findViewById(R.id.third_comment);
						oneRowHolder.fourthComment = (TextView) v.findViewById(R.id.fourth_comment);
						oneRowHolder.fifthComment = (TextView) v.findViewById(R.id.fifth_comment);
						oneRowHolder.firstCommentContainer = v.findViewById(R.id.first_comment_container);
						oneRowHolder.videoIcon = v.findViewById(R.id.video_icon);

						oneRowHolder.milestoneBannerContainer = v.findViewById(R.id.milestone_container);
						oneRowHolder.milestonBannerDate = (TextView)v.findViewById(R.id.milestone_banner_date);

						v.setTag(oneRowHolder);
					}
					else
					{
						oneRowHolder = (OneRowHolder) v.getTag();
					}

					// displayList.get(position) is never null here, since a null entry is a header
					// row.
					final ClusterPost photo = getItem(position).getPhoto();

					// Container and photo both get full width and the row height computed in
					// GroupPhotosTask, which keeps the list's item height right before the image
					// arrives.
					ViewGroup.LayoutParams containerlp = oneRowHolder.photoContainer.getLayoutParams();
					containerlp.height = getItem(position).getRowHeight();
					containerlp.width = screenWidth;
					oneRowHolder.photoContainer.setLayoutParams(containerlp);

					ViewGroup.LayoutParams photolp = oneRowHolder.mainPhoto.getLayoutParams();
					photolp.height = getItem(position).getRowHeight();
					photolp.width = screenWidth;
					oneRowHolder.mainPhoto.setLayoutParams(photolp);
					oneRowHolder.mainPhoto.invalidate();

					oneRowHolder.overlayText.setPadding(fivePercentPadding, 0, fivePercentPadding, 0);

					String imageUrl;
					// The medium image is preferred, with the thumbnail as a fallback when no
					// medium url exists.
					if (photo.getImageUrls() == null)
					{
						imageUrl = null;
					}
					else if (photo.getImageUrls().getMedium() == null)
					{
						imageUrl = photo.getImageUrls().getThumbnail();
					}
					else
						imageUrl = photo.getImageUrls().getMedium();

					String assetUrl = photo.getOriginalAssetUrl();

					// For the current user's own uploads whose original file still exists on the
					// device, the local file is loaded instead of the url.
					if (photo.getUserId().equals(currentUserId) && assetUrl != null)
					{
						File photoFile = new File(assetUrl);
						if (photoFile.exists())
						{
							int currentOrientation = ImageResizer.checkRotation(assetUrl);

							// For EXIF rotations of 90 or 270 degrees, the resize gets height
							// first and width second, so the target is transposed to the file's
							// stored orientation.
							if (currentOrientation == ExifInterface.ORIENTATION_ROTATE_90)
							{
								Picasso.with(context).load(photoFile).centerCrop().resize(getItem(position).getRowHeight(), screenWidth).into(oneRowHolder.mainPhoto);
							}
							else if (currentOrientation == ExifInterface.ORIENTATION_ROTATE_270)
							{
								Picasso.with(context).load(photoFile).centerCrop().resize(getItem(position).getRowHeight(), screenWidth).into(oneRowHolder.mainPhoto);
							}
							else
							{
								Picasso.with(context).load(photoFile).centerCrop().resize(screenWidth, getItem(position).getRowHeight()).into(oneRowHolder.mainPhoto);
							}
						}
						else
						{
							Picasso.with(context).load(imageUrl).resize(screenWidth, getItem(position).getRowHeight()).into(oneRowHolder.mainPhoto);
						}
					}
					else
					{
						Picasso.with(context).load(imageUrl).resize(screenWidth, getItem(position).getRowHeight()).into(oneRowHolder.mainPhoto);
					}
					oneRowHolder.mainPhoto.setVisibility(View.VISIBLE);

					// Posts tagged as milestones show a banner with the upload date, formatted as
					// month name, day and year.
					if(photo.getTags() != null && photo.getTags().contains(ClusterPost.ClusterPostTags.MILESTONE.getValue()))
					{
						oneRowHolder.milestoneBannerContainer.setVisibility(View.VISIBLE);
						Time time = new Time();
						// The upload time is in seconds; Time.set takes milliseconds.
						time.set(photo.getUploadTime() * 1000L);
						String formattedDate;
						formattedDate = time.format("%B %d, %Y");
						oneRowHolder.milestonBannerDate.setText(formattedDate);
					}
					else
					{
						oneRowHolder.milestoneBannerContainer.setVisibility(View.GONE);
					}

					if (photo.getOverlay() != null)
					{
						oneRowHolder.overlayText.setVisibility(View.VISIBLE);
						// The overlay font size is a fraction of the row height, in pixels; for
						// example, 720 × 0.1 gives 72 px.
						float fontSize = getItem(position).getRowHeight() * photo.getOverlay().getFontSize();
						oneRowHolder.overlayText.setText(photo.getOverlay().getText());
						oneRowHolder.overlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
					}
					else
					{
						oneRowHolder.overlayText.setVisibility(View.GONE);
					}

					// Kind "l" posts with a location load a square static map into the photo view,
					// replacing the image load started above.
					if (photo.getKind().equals("l") && photo.getLocation() != null)
					{
						final String staticMapUrl = Utils.generateStaticMapImage(photo.getLocation().getLatitude(), photo.getLocation().getLongitude(),
								screenWidth, screenWidth, photo.getLocation().getAccuracy());
						Picasso.with(context).load(staticMapUrl).into(oneRowHolder.mainPhoto);
					}

					boolean isFlagged = false;

					// Any flag from any user covers the photo with the flagged image sized like
					// the photo, and hides the video icon; isFlagged also keeps a single tap from
					// opening the photo.
					if (photo.getFlaggedUsers() != null && photo.getFlaggedUsers().size() > 0)
					{
						isFlagged = true;
						oneRowHolder.flaggedPhoto.setLayoutParams(oneRowHolder.mainPhoto.getLayoutParams());
						oneRowHolder.flaggedPhoto.setVisibility(View.VISIBLE);
						oneRowHolder.videoIcon.setVisibility(View.GONE);
					}
					else
					{
						oneRowHolder.flaggedPhoto.setVisibility(View.GONE);
						if (photo.getKind().equals("v"))
						{
							oneRowHolder.videoIcon.setVisibility(View.VISIBLE);
						}
						else
						{
							oneRowHolder.videoIcon.setVisibility(View.GONE);
						}
					}

					// The like and comment buttons are shown only when the post's permissions list
					// the matching value; double-tap liking also checks the like permission.
					final boolean shouldShowLikeAction = photo.getPermissions().contains(ClusterPost.ClusterPhotoPermissions.FAVORITE.getValue());
					final boolean shouldShowCommentAction = photo.getPermissions().contains(ClusterPost.ClusterPhotoPermissions.COMMENT.getValue());

					if (shouldShowLikeAction)
					{
						oneRowHolder.likeAction.setVisibility(View.VISIBLE);
					}
					else
					{
						oneRowHolder.likeAction.setVisibility(View.GONE);
					}

					if (shouldShowCommentAction)
					{
						oneRowHolder.commentAction.setVisibility(View.VISIBLE);
					}
					else
					{
						oneRowHolder.commentAction.setVisibility(View.GONE);
					}

					// Mutable holder shared by the like button and the double-tap listener, so
					// both toggle the same state for this binding.
					final FavoriteObject hasFavorited = new FavoriteObject();

					if (photo.getFavoritedBy() != null && photo.getFavoritedBy().contains(currentUserId))
					{
						hasFavorited.setHasFavorited(true);
						oneRowHolder.likeAction.setImageDrawable(resources.getDrawable(R.drawable.ic_stream_heart_active));
					}
					else
					{
						hasFavorited.setHasFavorited(false);
						oneRowHolder.likeAction.setImageDrawable(resources.getDrawable(R.drawable.ic_stream_heart));
					}

					// A new detector per binding captures this row's index and state; the touch
					// listener feeds it every event.
					final GestureDetector gestureDetector = new GestureDetector(context, new GestureListener(position, oneRowHolder.likeAction, oneRowHolder.favoriteStarLarge, hasFavorited, isFlagged, shouldShowLikeAction));

					oneRowHolder.mainPhoto.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							return gestureDetector.onTouchEvent(event);
						}
					});

					// Captures the tapped post's id, flag state and urls into the fragment's
					// current* fields before the options dialog opens, because every resulting
					// action reads them.
					oneRowHolder.optionsAction.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							boolean hasFlagged = false;
							boolean isVideo = false;
							boolean isTextPost = false;
							if (photo.getFlaggedUsers() != null && photo.getFlaggedUsers().contains(currentUserId))
								hasFlagged = true;
							if(photo.getKind().equals("v"))
								isVideo = true;
							if(photo.getOverlay() != null)
								isTextPost = true;
							// The id is set here and nowhere else in the feed, so delete, flag and
							// cover always refer to the last post whose options were opened.
							currentClusterPhotoId = photo.getId();
							currentHasFlagged = hasFlagged;
							currentImageUrls = photo.getImageUrls();
							currentVideoUrls = photo.getVideoUrls();
							showPhotoOptionsDialog(photo.getPermissions(), hasFlagged, isVideo, isTextPost);
						}
					});

					// Opens the comment card with the keyboard raised; commenting is allowed only
					// if the post permits it.
					oneRowHolder.commentAction.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showCommentsDialog(photo.getId(), true, shouldShowCommentAction);
						}
					});

					// Final copy so the click listener can reach this binding's views.
					final OneRowHolder holder = oneRowHolder;
					oneRowHolder.likeAction.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							shouldLikeOrUnlike(photo.getId(), hasFavorited, holder.likeAction, holder.favoriteStarLarge);
						}
					});

					ArrayList<String> viewedBy = photo.getViewedBy();
					Comments comments = photo.getComments();
					ArrayList<String> likedBy = photo.getFavoritedBy();
					ArrayList<String> notViewedBy = photo.getNotViewedBy();
					// The uploader id lets the strip add the uploader as a viewer and keep them
					// out of the non-viewer list.
					LikedSeenAdapter likedSeenAdapter = new LikedSeenAdapter(context, photo.getUserId(), clusterUsers, invitedMembers, likedBy, viewedBy, notViewedBy);
					oneRowHolder.likedSeenList.setAdapter(likedSeenAdapter);

					// Two layouts: with a first comment, slot one holds it, slot two becomes a
					// "see all" link and slots three to five hold up to three recent comments;
					// without one, slots one to five hold up to five recent comments.
					if (comments != null)
					{
						oneRowHolder.commentsContainer.setVisibility(View.VISIBLE);
						int recentCommentsSize = comments.getRecentComments() == null ? 0 : comments.getRecentComments().size();

						if (comments.getFirstComment() != null)
						{
							// Set first comment + last three
							ClusterUser firstCommentUser = clusterUsers.get(comments.getFirstComment().getUserId());
							// Each author is looked up in clusterUsers; an author missing there,
							// or without avatar urls, gets null values in the link.
							String firstCommentBuilderString = firstCommentUser == null
									? constructLinkifyComment(comments.getFirstComment().getUserId(), null, null, null, comments.getFirstComment().getBody())
									: constructLinkifyComment(firstCommentUser.getId(), firstCommentUser.getNames().getFullName(), firstCommentUser.getNames().getShortName(), firstCommentUser.getAvatarUrls() == null ? null : firstCommentUser.getAvatarUrls().getLarge(), comments.getFirstComment().getBody());
							oneRowHolder.firstComment.setText(Html.fromHtml(firstCommentBuilderString));
							oneRowHolder.firstCommentContainer.setVisibility(View.VISIBLE);
							oneRowHolder.firstComment.setMovementMethod(LinkMovementMethod.getInstance());
							stripUnderlines(oneRowHolder.firstComment);

							if (recentCommentsSize > 0)
							{
								// Recent comment 0 goes to the third slot because the second slot
								// is the "see all" link in this layout.
								ClusterUser firstRecentCommentUser = clusterUsers.get(comments.getRecentComments().get(0).getUserId());
								String firstRecentCommentBuilderString = constructLinkifyComment(firstRecentCommentUser.getId(), firstRecentCommentUser.getNames().getFullName(), firstRecentCommentUser.getNames().getShortName(), firstRecentCommentUser.getAvatarUrls().getLarge(), comments.getRecentComments().get(0).getBody());
								oneRowHolder.thirdComment.setText(Html.fromHtml(firstRecentCommentBuilderString));
								oneRowHolder.thirdComment.setVisibility(View.VISIBLE);
								oneRowHolder.thirdComment.setMovementMethod(LinkMovementMethod.getInstance());
								stripUnderlines(oneRowHolder.thirdComment);

							}
							else
							{
								oneRowHolder.thirdComment.setVisibility(View.GONE);
							}

							if (recentCommentsSize > 1)
							{
								ClusterUser secondRecentCommentUser = clusterUsers.get(comments.getRecentComments().get(1).getUserId());
								String secondRecentCommentBuilderString = constructLinkifyComment(secondRecentCommentUser.getId(), secondRecentCommentUser.getNames().getFullName(), secondRecentCommentUser.getNames().getShortName(), secondRecentCommentUser.getAvatarUrls().getLarge(), comments.getRecentComments().get(1).getBody());
								oneRowHolder.fourthComment.setText(Html.fromHtml(secondRecentCommentBuilderString));
								oneRowHolder.fourthComment.setVisibility(View.VISIBLE);
								oneRowHolder.fourthComment.setMovementMethod(LinkMovementMethod.getInstance());
								stripUnderlines(oneRowHolder.fourthComment);
							}
							else
							{
								oneRowHolder.fourthComment.setVisibility(View.GONE);
							}

							// The null check on entry 2 matters because this slot is filled from
							// the last entry of a three-item recent list.
							if (recentCommentsSize > 2 && comments.getRecentComments().get(2) != null)
							{
								ClusterUser thirdRecentCommentUser = clusterUsers.get(comments.getRecentComments().get(2).getUserId());
								String thirdRecentCommentBuilderString = constructLinkifyComment(thirdRecentCommentUser.getId(), thirdRecentCommentUser.getNames().getFullName(), thirdRecentCommentUser.getNames().getShortName(), thirdRecentCommentUser.getAvatarUrls().getLarge(), comments.getRecentComments().get(2).getBody());
								oneRowHolder.fifthComment.setText(Html.fromHtml(thirdRecentCommentBuilderString));
								oneRowHolder.fifthComment.setVisibility(View.VISIBLE);
								oneRowHolder.fifthComment.setMovementMethod(LinkMovementMethod.getInstance());
								stripUnderlines(oneRowHolder.fifthComment);

							}
							else
							{
								oneRowHolder.fifthComment.setVisibility(View.GONE);
							}

							// The second slot becomes a blue link that opens the comments without
							// the keyboard.
							oneRowHolder.secondComment.setVisibility(View.VISIBLE);
							oneRowHolder.secondComment.setText(resources.getString(R.string.see_all_comments));
							oneRowHolder.secondComment.setTextColor(BLUE_COLOR);
							oneRowHolder.secondComment.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									showCommentsDialog(photo.getId(), false, shouldShowCommentAction);
								}
							});
						}
						else
						{
							// The listener from the "see all" layout is cleared, because this view
							// may be a recycled row.
							oneRowHolder.secondComment.setOnClickListener(null);
							// Set last five
							if (comments.getRecentComments() == null || recentCommentsSize <= 0)
							{
								oneRowHolder.commentsContainer.setVisibility(View.GONE);
							}
							else
							{
								// Each slot is shown only when its comment exists and hidden
								// otherwise, so recycled rows don't keep old text.
								if (comments.getRecentComments().get(0) != null)
								{
									ClusterUser firstCommentUser = clusterUsers.get(comments.getRecentComments().get(0).getUserId());
									String firstCommentBuilderString = constructLinkifyComment(firstCommentUser.getId(), firstCommentUser.getNames().getFullName(), firstCommentUser.getNames().getShortName(), firstCommentUser.getAvatarUrls().getLarge(), comments.getRecentComments().get(0).getBody());
									oneRowHolder.firstCommentContainer.setVisibility(View.VISIBLE);
									oneRowHolder.firstComment.setText(Html.fromHtml(firstCommentBuilderString));
									oneRowHolder.firstComment.setMovementMethod(LinkMovementMethod.getInstance());
									stripUnderlines(oneRowHolder.firstComment);
								}
								else
								{
									oneRowHolder.firstCommentContainer.setVisibility(View.GONE);
								}

								if (recentCommentsSize > 1 && comments.getRecentComments().get(1) != null)
								{
									ClusterUser secondCommentUser = clusterUsers.get(comments.getRecentComments().get(1).getUserId());
									String secondCommentBuilderString = constructLinkifyComment(secondCommentUser.getId(), secondCommentUser.getNames().getFullName(), secondCommentUser.getNames().getShortName(), secondCommentUser.getAvatarUrls().getLarge(), comments.getRecentComments().get(1).getBody());
									// Grey resets a colour that the "see all" layout may have left
									// on a recycled view.
									oneRowHolder.secondComment.setTextColor(GREY_COLOR);
									oneRowHolder.secondComment.setVisibility(View.VISIBLE);
									oneRowHolder.secondComment.setText(Html.fromHtml(secondCommentBuilderString));
									oneRowHolder.secondComment.setMovementMethod(LinkMovementMethod.getInstance());
									stripUnderlines(oneRowHolder.secondComment);
								}
								else
								{
									oneRowHolder.secondComment.setVisibility(View.GONE);
								}

								if (recentCommentsSize > 2 && comments.getRecentComments().get(2) != null)
								{
									ClusterUser thirdCommentUser = clusterUsers.get(comments.getRecentComments().get(2).getUserId());
									String thirdCommentBuilderString = constructLinkifyComment(thirdCommentUser.getId(), thirdCommentUser.getNames().getFullName(), thirdCommentUser.getNames().getShortName(), thirdCommentUser.getAvatarUrls().getLarge(), comments.getRecentComments().get(2).getBody());
									oneRowHolder.thirdComment.setVisibility(View.VISIBLE);
									oneRowHolder.thirdComment.setText(Html.fromHtml(thirdCommentBuilderString));
									oneRowHolder.thirdComment.setMovementMethod(LinkMovementMethod.getInstance());
									stripUnderlines(oneRowHolder.thirdComment);
								}
								else
								{
									oneRowHolder.thirdComment.setVisibility(View.GONE);
								}

								if (recentCommentsSize > 3 && comments.getRecentComments().get(3) != null)
								{
									ClusterUser fourthCommentUser = clusterUsers.get(comments.getRecentComments().get(3).getUserId());
									String fourthCommentBuilderString = constructLinkifyComment(fourthCommentUser.getId(), fourthCommentUser.getNames().getFullName(), fourthCommentUser.getNames().getShortName(), fourthCommentUser.getAvatarUrls().getLarge(), comments.getRecentComments().get(3).getBody());
									oneRowHolder.fourthComment.setVisibility(View.VISIBLE);
									oneRowHolder.fourthComment.setText(Html.fromHtml(fourthCommentBuilderString));
									oneRowHolder.fourthComment.setMovementMethod(LinkMovementMethod.getInstance());
									stripUnderlines(oneRowHolder.fourthComment);
								}
								else
								{
									oneRowHolder.fourthComment.setVisibility(View.GONE);
								}

								if (recentCommentsSize > 4 && comments.getRecentComments().get(4) != null)
								{
									ClusterUser fifthCommentUser = clusterUsers.get(comments.getRecentComments().get(4).getUserId());
									String fifthCommentBuilderString = constructLinkifyComment(fifthCommentUser.getId(), fifthCommentUser.getNames().getFullName(), fifthCommentUser.getNames().getShortName(), fifthCommentUser.getAvatarUrls().getLarge(), comments.getRecentComments().get(4).getBody());
									oneRowHolder.fifthComment.setVisibility(View.VISIBLE);
									oneRowHolder.fifthComment.setText(Html.fromHtml(fifthCommentBuilderString));
									oneRowHolder.fifthComment.setMovementMethod(LinkMovementMethod.getInstance());
									stripUnderlines(oneRowHolder.fifthComment);
								}
								else
								{
									oneRowHolder.fifthComment.setVisibility(View.GONE);
								}
							}
						}
					}
					else
					{
						oneRowHolder.commentsContainer.setVisibility(View.GONE);
					}

					break;
				// Header row: describes the photo that follows, which is the next displayList
				// entry.
				case HEADER_ROW_TYPE:
					HeaderRowHolder headerRowHolder;
					if (v == null)
					{
						v = LayoutInflater.from(context).inflate(R.layout.cluster_group_header_item, null);
						headerRowHolder = new HeaderRowHolder();
						headerRowHolder.avatarImage = (ImageView) v.findViewById(R.id.avatar_image);
						headerRowHolder.avatarInitials = (TextView) v.findViewById(R.id.avatar_initials);
						headerRowHolder.clusterGroupHeader = (TextView) v.findViewById(R.id.cluster_group_header);
						headerRowHolder.groupHeaderTime = (TextView) v.findViewById(R.id.group_header_time);

						v.setTag(headerRowHolder);
					}
					else
					{
						headerRowHolder = (HeaderRowHolder) v.getTag();
					}

					// position is this header's displayList index, so position + 1 is the photo
					// row below it.
					PhotoRowFeed photoRowFeed = getItem(position + 1);

					if (photoRowFeed == null)
						break;

					ClusterPost nextClusterPost = photoRowFeed.getPhoto();

					if (nextClusterPost == null)
						break;

					String headerTitle;

					final ClusterUser user = nextClusterPost.getClusterUser();
					String fullName = user.getNames().getFullName();

					String memberAvatarUrl = user.getAvatarUrls().getSmall();

					ViewGroup.LayoutParams lp = v.getLayoutParams();

					if (sortAction == null)
					{
						sortAction = GetClusterPostsRequest.SortAction.UPLOAD_TIME;
					}

					// Stretches the reused header view to the height set by MATCH_PARENT when
					// layout params already exist.
					if (lp != null)
					{
						lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
						v.setLayoutParams(lp);
					}

					v.setVisibility(View.VISIBLE);

					headerTitle = fullName;

					if (memberAvatarUrl != null)
					{
						Picasso.with(context).load(memberAvatarUrl).transform(new CropCircleTransformation()).into(headerRowHolder.avatarImage);
						headerRowHolder.avatarInitials.setVisibility(View.INVISIBLE);
					}
					else
					{
						Picasso.with(context).load(R.drawable.ic_empty_avatar).transform(new CropCircleTransformation()).into(headerRowHolder.avatarImage);
						headerRowHolder.avatarInitials.setText(user.getNames().getInitials());
						headerRowHolder.avatarInitials.setVisibility(View.VISIBLE);
					}

					headerRowHolder.clusterGroupHeader.setText(headerTitle);

					// The relative time is worked out from the upload time of the photo under this
					// header.
					headerRowHolder.groupHeaderTime.setText(String.valueOf(RelativeTimeCalculator.calculateRelativeTime(nextClusterPost.getUploadTime())));

					headerRowHolder.avatarImage.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							attachProfilePhotoFragment(user);
						}
					});

					headerRowHolder.clusterGroupHeader.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							attachProfilePhotoFragment(user);
						}
					});
					break;
				default:
					v = new View(context);
			}
			return v;
		}

		private void attachFluidLayout()
		{
			eventBus.post(new AttachFluidLayoutEvent());
		}

		/**
		 * Builds the HTML for one comment: a bold, linked short name, then the body. The body is
		 * HTML-encoded and newlines become <br>, so a "<" in a comment shows as text and line
		 * breaks survive Html.fromHtml.
		 */
		private String constructLinkifyComment(String userId, String fullName, String shortName, String avatarUrl, String commentBody)
		{
			String s;
			s = TextUtils.htmlEncode(commentBody).replace("\n", "<br>");

			String packageName = context.getPackageName();
			// The link target holds the author's name, avatar url and id as JSON after "://", with
			// each value HTML-encoded so quotes cannot end the href attribute.
			String linkifyString = ATag + packageName + (packageName.equals(CLUSTER_BASE_PACKAGE) ? ".cluster" : "") + JSON_Start + NameEquals + htmlEncodeValue(fullName) + AvatarEquals + htmlEncodeValue(avatarUrl) + UserIdEquals + htmlEncodeValue(userId) + EndATag + htmlEncodeValue(shortName) + CloseATag + " " + s;
			return linkifyString;
		}

		/**
		 * A null value becomes the literal text "null" so the JSON in the link still holds a
		 * value.
		 */
		private String htmlEncodeValue(String value)
		{
			return value == null ? "null" : TextUtils.htmlEncode(value);
		}

		/**
		 * Swaps every link span in the text for an underline-free copy covering the same range;
		 * callers run it after setMovementMethod, which makes the TextView keep Spannable text, so
		 * the cast succeeds.
		 */
		private void stripUnderlines(TextView textView)
		{
			Spannable s = (Spannable) textView.getText();
			URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
			for (URLSpan span : spans)
			{
				int start = s.getSpanStart(span);
				int end = s.getSpanEnd(span);
				s.removeSpan(span);
				span = new URLSpanNoUnderline(span.getURL());
				s.setSpan(span, start, end, 0);
			}
			textView.setText(s);
		}

		/**
		 * Flips the shared state first, then likes or unlikes; since the button and double tap
		 * share the holder, alternating taps alternate the action.
		 */
		public void shouldLikeOrUnlike(String photoId, FavoriteObject hasFavorited, ImageView likeAction, ImageView favoriteStarLarge)
		{
			if (hasFavorited.hasFavorited)
			{
				hasFavorited.setHasFavorited(false);
				unlikePhoto(photoId, likeAction, favoriteStarLarge);
			}
			else
			{
				hasFavorited.setHasFavorited(true);
				likePhoto(photoId, likeAction, favoriteStarLarge);
			}
		}

		/**
		 * Plays the shrink animation, sends the unfavorite request and removes the favorite
		 * locally without waiting for the response.
		 */
		public void unlikePhoto(final String photoId, ImageView likeAction, ImageView favoriteStarLarge)
		{
			favoriteStarLarge.startAnimation(scaleDown);
			unfavoritePhoto(photoId);
			removeFavorite(photoId);
		}

		/**
		 * Plays the grow animation, sends the favorite request and adds the favorite locally
		 * without waiting for the response.
		 */
		public void likePhoto(final String photoId, ImageView likeAction, ImageView favoriteStarLarge)
		{
			favoriteStarLarge.startAnimation(scaleUp);
			favoritePhoto(photoId);
			addFavorite(photoId);
		}

		/**
		 * Handles touches on a photo: a confirmed single tap opens the post in the slider or
		 * player, and a double tap toggles the like.
		 */
		public class GestureListener extends GestureDetector.SimpleOnGestureListener
		{
			private int position;
			private ImageView likeAction;
			private ImageView favoriteStarLarge;
			private boolean isFlagged;
			private FavoriteObject hasFavorited;
			private boolean shouldShowFavoriteAction;

			public GestureListener(int position, ImageView likeAction, ImageView favoriteStarLarge, FavoriteObject hasFavorited, boolean isFlagged, boolean shouldShowFavoriteAction)
			{
				this.position = position;
				this.likeAction = likeAction;
				this.favoriteStarLarge = favoriteStarLarge;
				this.hasFavorited = hasFavorited;
				this.isFlagged = isFlagged;
				this.shouldShowFavoriteAction = shouldShowFavoriteAction;
			}

			/**
			 * Returning true claims the gesture, so the detector goes on to receive the taps that
			 * follow.
			 */
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			/**
			 * Fires only after the double-tap timeout, so a double tap never also opens the photo;
			 * flagged posts do not open.
			 */
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				if ((displayList != null && displayList.size() > 0))
				{
					final ClusterPost photo = displayList.get(position).getPhoto();
					if (!isFlagged)
					{
						if (!photo.getKind().equals("v"))
						{
							final String photoId = photo.getId();
							// indexOf returns -1 when the id is not in clusterPhotoIds, and that
							// index is passed to the slider as is.
							final int photoIndex = clusterPhotoIds.indexOf(photoId);
							HashMap<String, ClusterPost> cachedPhotos = new HashMap<String, ClusterPost>();
							cachedPhotos.put(photoId, photo);
							Intent i = new Intent(context, PhotoSliderActivity.class);
							i.putExtra("cluster_id", clusterId);
							i.putExtra("photo_index", photoIndex);
							i.putExtra("cluster_owner_id", clusterOwnerId);
							i.putExtra("cluster_photo_ids", clusterPhotoIds);
							i.putExtra("cached_photos", cachedPhotos);
							// Starting an activity from a fragment that is no longer added would
							// throw, so taps after the fragment detaches are ignored.
							if (isAdded())
								startActivity(i);
						}
						else
						{
							Intent i = new Intent(context, VideoPlayerActivity.class);
							i.putExtra("video_path", photo.getVideoUrls().getFullsize());
							if (isAdded())
								startActivity(i);
						}
					}
				}
				return super.onSingleTapConfirmed(e);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				return super.onSingleTapUp(e);
			}

			/**
			 * Consumes the double tap in every case; the like toggles only when the post allows
			 * favorites.
			 */
			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				if (shouldShowFavoriteAction)
				{
					final ClusterPost photo = displayList.get(position).getPhoto();
					final String photoId = photo.getId();
					shouldLikeOrUnlike(photoId, hasFavorited, likeAction, favoriteStarLarge);
				}
				return true;
			}
		}

	}

	/**
	 * View holder for photo rows, cached in the row's tag so that rebinding avoids findViewById.
	 */
	static class OneRowHolder
	{
		RelativeLayout photoContainer;
		FrameLayout commentAction;
		FrameLayout commentsContainer;
		ImageView likeAction;
		ImageView optionsAction;
		ImageView favoriteStarLarge;
		ImageView mainPhoto;
		ImageView flaggedPhoto;
		HorizontalListView likedSeenList;
		TextView overlayText;
		TextView firstComment;
		TextView secondComment;
		TextView thirdComment;
		TextView fourthComment;
		TextView fifthComment;

		View videoIcon;
		View firstCommentContainer;

		View milestoneBannerContainer;
		TextView milestonBannerDate;
	}

	/**
	 * Mutable boolean shared between a row's click listener and gesture listener during one
	 * binding.
	 */
	static class FavoriteObject
	{
		boolean hasFavorited;

		public boolean isHasFavorited()
		{
			return hasFavorited;
		}

		public void setHasFavorited(boolean hasFavorited)
		{
			this.hasFavorited = hasFavorited;
		}
	}

	/**
	 * View holder for one avatar in the liked/seen strip.
	 */
	static class LikedSeenRowHolder
	{
		ImageView avatarStatus;
		ImageView avatarImage;
		TextView avatarInitials;
	}

}
