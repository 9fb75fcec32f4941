/*
 * Shows the device's videos as a thumbnail grid and opens the trimmer for the one the user taps.
 * The work starts in onActivityCreated, which finds the views and then posts loadVideosRunnable to
 * run on the main thread after about 400 ms. That runnable builds the adapter, queries the media
 * store, resolves the cursor's column indices and turns each row into a VideoInformation before
 * notifyGrid shows the list. Each grid cell loads its thumbnail on a ThumbnailLoader task, and
 * AsyncDrawable ties the ImageView to that task so recycled cells can cancel or ignore a stale
 * load. When the trimmer returns its result, onActivityResult posts a VideoSelectedEvent on the
 * event bus.
 */
package com.synetro.android.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.activities.TrimVideoActivity;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.events.VideoSelectedEvent;
import com.synetro.android.models.Location;
import com.synetro.android.models.VideoInformation;
import com.synetro.android.utils.ImageResizer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Fragment used for displaying thumbnails of videos
 * on the user's device
 */
public class SelectVideoFragment extends TabletFragment {
    /**
     * Argument key under which newInstance stores the cluster id and onActivityCreated reads it
     * back.
     */
    public static final String CLUSTER_ID = "cluster_id";
	
	/**
	 * Opened by loadDeviceVideos, then read in one pass and closed by buildVideoList.
	 */
	protected Cursor cursor;
	
	/**
	 * Column positions are resolved once by initializeIndices so that the row loop in
	 * buildVideoList can read by index; they are valid only for the cursor they came from.
	 */
	protected int idIndex;
    protected int fileLocationIndex;
    protected int videoTimeIndex;
    protected int videoModifiedTimeIndex;
    protected int videoHeightIndex;
    protected int videoWidthIndex;
    
    protected int latitudeIndex;
    protected int longitudeIndex;
	
    protected int durationIndex;
    protected int videoMimeTypeIndex;
    
	/**
	 * Sort clause for the query: the most recent capture time comes first.
	 */
	private static final String SORT_ORDER = MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC";

	private String clusterId;
	
    private GridView videoGrid;
    private VideoGridAdapter videoGridAdapter;
    /**
     * The adapter is first built around this empty list. notifyGrid then replaces it with the
     * loaded list, and launchVideoEditor indexes into it by grid position.
     */
    private ArrayList<VideoInformation> videoInfos = new ArrayList<VideoInformation>();
    
    private TextView noVideosText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    this.actionbarTitleResource = R.string.add_video;
	    this.shouldDarkenBackground = true;
	}
	
    /**
     * Returns a new instance of this fragment
     * for the given cluster
     * @param clusterId
     * @return
     */
    public static SelectVideoFragment newInstance(String clusterId) {
        SelectVideoFragment selectVideoFragment = new SelectVideoFragment();
        Bundle args = new Bundle();
        // The cluster id is put into the Bundle after setArguments, and this still works because
        // the fragment holds this same Bundle object, so getArguments sees the later put.
        selectVideoFragment.setArguments(args);
        args.putString(CLUSTER_ID, clusterId);
        
        return selectVideoFragment;
    }

	@Override
	protected View getSubView() {
		// Posts a TogglePostButtonEvent carrying true each time this layout is inflated.
		this.eventBus.post(new TogglePostButtonEvent(true));
		return LayoutInflater.from(this.context).inflate(R.layout.fragment_select_videos, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
		if (args != null) {
	        this.clusterId = args.getString(CLUSTER_ID);
		}
	    
	    // The views must be looked up before the delayed runnable runs, because setupGrid and
	    // notifyGrid use videoGrid and noVideosText.
	    initializeViews();
        
        Handler handler = new Handler();
        // This Handler is bound to the calling thread's looper, so the loading runs on the main
        // thread about 400 ms after this callback returns.
        handler.postDelayed(this.loadVideosRunnable, 400);
	}
	
	/**
	 * The order matters: the adapter must exist before buildVideoList calls notifyGrid, and the
	 * cursor must be queried before its column indices can be resolved.
	 */
	Runnable loadVideosRunnable = new Runnable() {
        @Override
        public void run() {
            setupGrid();
            loadDeviceVideos();
            initializeIndices();
            buildVideoList();
        }
    };

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Removes any items already in the menu before the superclass handles it.
	    menu.clear();
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	protected void setupActionbar() {
	    super.setupActionbar();

	    this.getActivity().getActionBar().show();
	}	

	/**
	 * Initialize all views
	 */
	private void initializeViews() {
		View v = this.getView();
		v.setOnClickListener(null);
		
	    this.videoGrid = (GridView) v.findViewById(R.id.videos_grid);
	    this.noVideosText = (TextView) v.findViewById(R.id.no_videos_text);
	}
	
	/**
	 * Query the device's videos, newest first
	 */
	private void loadDeviceVideos() {
        final String[] videoCursorColumns = {
        		MediaStore.Video.Media._ID,
        		MediaStore.Video.Media.DATA,
        		MediaStore.Video.Media.DATE_TAKEN,
        		MediaStore.Video.Media.DATE_MODIFIED,
        		MediaStore.Video.Media.HEIGHT,
        		MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.LATITUDE,
                MediaStore.Video.Media.LONGITUDE,
        		
        		MediaStore.Video.Media.DURATION,
        		MediaStore.Video.Media.MIME_TYPE
            };
        
        // In the SQL selection, rows whose duration is 1 or less, or NULL, fail the comparison and
        // are left out.
        String selection = MediaStore.Video.Media.DURATION + " > 1";
        
        // The query runs synchronously on the calling thread, which here is the main thread
        // through loadVideosRunnable.
        this.cursor = this.context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoCursorColumns, selection, null, SORT_ORDER);
	}
	
	/**
	 * Initialize indices to be accessed from the cursor
	 */
	private void initializeIndices() {
        // getColumnIndexOrThrow throws IllegalArgumentException for a column that is not in the
        // projection, so every name used here must also appear in the column array of
        // loadDeviceVideos.
        this.idIndex = this.cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
        this.fileLocationIndex = this.cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        this.durationIndex = this.cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
        this.videoMimeTypeIndex = this.cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
        this.videoTimeIndex = this.cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
        this.videoModifiedTimeIndex = this.cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
        this.videoHeightIndex = this.cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT);
        this.videoWidthIndex = this.cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH);
        
        this.longitudeIndex = this.cursor.getColumnIndexOrThrow(MediaStore.Video.Media.LONGITUDE);
        this.latitudeIndex = this.cursor.getColumnIndexOrThrow(MediaStore.Video.Media.LATITUDE);
	}
	
	private void setupGrid() {
        this.videoGridAdapter = new VideoGridAdapter(this.videoInfos);
        
        // When the grid lays out its cells, each one fades in from fully transparent to opaque
        // over 300 ms.
        Animation a = new AlphaAnimation(0.00f, 1.00f);
        a.setDuration(300);
        LayoutAnimationController controller = new LayoutAnimationController(a);
        this.videoGrid.setLayoutAnimation(controller);
        
        this.videoGrid.setAdapter(this.videoGridAdapter);
        
        this.videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, final View v, final int position, long id) {
                // The position indexes videoInfos, which is the same list the adapter holds once
                // notifyGrid has run.
                launchVideoEditor(position);
            }
        });
	}
	
    /**
     * Launch the video trimmer for the selected video
     * @param position
     */
    private void launchVideoEditor(int position) {
        // Ignores clicks made before any videos have been loaded.
        if (this.videoInfos == null || this.videoInfos.isEmpty()) return;
        
        VideoInformation videoInformation = this.videoInfos.get(position);
        Intent i = new Intent(this.getActivity(), TrimVideoActivity.class);
        i.putExtra("video_information", videoInformation);
        // Request code 6 is matched by the check in onActivityResult, so the two must be changed
        // together.
        this.startActivityForResult(i, 6);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 6) {
            // Nothing is posted unless the trimmer returns an Intent that holds the nested bundle.
            if (data == null) return;

            Bundle videoInformationBundle = data.getBundleExtra("video_information_bundle");
            if (videoInformationBundle == null) return;
            
            // The VideoInformation is read from a nested bundle under its own key, so the trimmer
            // must return it in that shape.
            VideoInformation selectedVideoInformation = (VideoInformation) videoInformationBundle.getSerializable("video_information");
            
            VideoSelectedEvent videoSelectedEvent = new VideoSelectedEvent(selectedVideoInformation);
            // Subscribers on the event bus receive the video that was chosen and trimmed.
            this.eventBus.post(videoSelectedEvent);
        }
        // Every request code, including 6 once it has been handled, also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Read all videos from the cursor and show them in the grid
     */
    private void buildVideoList() {
        ArrayList<VideoInformation> videoInformations = new ArrayList<VideoInformation>();

        // If the cursor is already closed, no rows are read, and notifyGrid then shows the empty
        // text.
        if (!this.cursor.isClosed()) {
            while (this.cursor.moveToNext()) {
            	VideoInformation videoInfo = new VideoInformation();

	            String videoData = this.cursor.getString(this.fileLocationIndex);
	            String mimeType = this.cursor.getString(this.videoMimeTypeIndex);
	            // Both times are divided by 1000 with integer division, which truncates; for
	            // example 1500999 becomes 1500.
	            long timeTaken = this.cursor.getLong(this.videoTimeIndex) / 1000;
	            long timeModified = this.cursor.getLong(this.videoModifiedTimeIndex) / 1000;
	            int videoHeight = this.cursor.getInt(this.videoHeightIndex);
	            int videoWidth = this.cursor.getInt(this.videoWidthIndex);
	            // getDouble returns 0.0 for a NULL column, so a Location is only set when both
	            // coordinates are present.
	            boolean hasLocation = !this.cursor.isNull(this.latitudeIndex) && !this.cursor.isNull(this.longitudeIndex);
	            double latitude = this.cursor.getDouble(this.latitudeIndex);
	            double longitude = this.cursor.getDouble(this.longitudeIndex);
            	
            	videoInfo.setVideoData(videoData);
            	videoInfo.setMimeType(mimeType);
            	videoInfo.setTimeTaken(timeTaken);
            	videoInfo.setTimeModified(timeModified);
            	videoInfo.setVideoHeight(videoHeight);
            	videoInfo.setVideoWidth(videoWidth);
            	if (hasLocation) {
            		videoInfo.setLocation(new Location(latitude, longitude));
            	}
            	
            	videoInformations.add(videoInfo);
            }
            // The cursor is closed after one pass, so each query yields its rows only once.
            this.cursor.close();
        }
        this.notifyGrid(videoInformations);
    }

    private void notifyGrid(ArrayList<VideoInformation> videoInformations) {
        // With zero rows the grid is hidden and the text is shown; with, say, three rows the list
        // is swapped into the adapter and the grid is shown.
        if (videoInformations != null && videoInformations.size() > 0) {
        	
        	this.noVideosText.setVisibility(View.GONE);
        	this.videoGrid.setVisibility(View.VISIBLE);
        	
	        // The fragment and the adapter now point to the same new list, so a clicked position
	        // maps to the item shown in that cell.
	        this.videoInfos = videoInformations;
	        this.videoGridAdapter.setVideos(this.videoInfos);
	        this.videoGridAdapter.notifyDataSetChanged();
        	
        } else {
        	this.videoGrid.setVisibility(View.GONE);
        	this.noVideosText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Supplies one cell for each VideoInformation, and loadBitmap fills each cell's thumbnail
     * asynchronously.
     */
    public class VideoGridAdapter extends BaseAdapter {
        private ArrayList<VideoInformation> videos;

        public VideoGridAdapter(ArrayList<VideoInformation> videos) {
            this.videos = videos;
        }

        public ArrayList<VideoInformation> getVideos() {
            return this.videos;
        }

        /**
         * Swapping the list does not redraw the grid by itself; the caller must then call
         * notifyDataSetChanged, as notifyGrid does.
         */
        public void setVideos(ArrayList<VideoInformation> videos) {
            this.videos = videos;
        }

        @Override
        public int getCount() {
            return this.videos.size();
        }

        @Override
        public VideoInformation getItem(int position) {
            return this.videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            VideoRowHolder videoRowHolder;

            // A new cell is inflated only when there is no recycled convertView; otherwise the
            // holder kept in the tag gives back the ImageView without another lookup.
            if (v == null) {
                videoRowHolder = new VideoRowHolder();

                LayoutInflater vi = LayoutInflater.from(context);
                v = vi.inflate(R.layout.single_video_cell, parent, false);
                videoRowHolder.videoImageView = (ImageView) v.findViewById(R.id.video_image_holder);

                v.setTag(videoRowHolder);
            } else {
                videoRowHolder = (VideoRowHolder) v.getTag();
            }

            // This runs on every bind, including recycled cells, and loadBitmap decides whether a
            // new load is needed.
            loadBitmap(videoRowHolder.videoImageView, this.videos.get(position).getVideoData());
            
            return v;
        }
    }

    /**
     * Per-cell view references, stored as the cell's tag.
     */
    static class VideoRowHolder {
    	ImageView 				videoImageView;
    }

    private void loadBitmap(ImageView imageView, String videoData) {
    	// A placeholder AsyncDrawable with no bitmap links the view to its task, so later binds
    	// and the task's own completion can tell which task owns the view.
    	if (cancelPotentialWork(imageView, videoData)) {
    		ThumbnailLoader thumbnailLoaderTask = new ThumbnailLoader(imageView, videoData);
    		
    		AsyncDrawable asyncDrawable = new AsyncDrawable(resources, null, thumbnailLoaderTask);
    		imageView.setImageDrawable(asyncDrawable);
    		thumbnailLoaderTask.execute();
    	}
    }

    /**
     * Builds one video's thumbnail off the UI thread. The weak reference lets the ImageView be
     * collected while the task is still running.
     */
    class ThumbnailLoader extends AsyncTask<Integer, Void, Bitmap> {
    	private final WeakReference<ImageView> imageViewReference;
    	private String videoData;

    	public ThumbnailLoader(ImageView imageView, String videoData) {
    		imageViewReference = new WeakReference<ImageView>(imageView);
            this.videoData = videoData;
    	}

    	@Override
    	protected void onPostExecute(Bitmap bitmap) {
    		// The bitmap of a cancelled task is dropped.
    		if (isCancelled()) {
    			bitmap = null;
    		}

    		if (imageViewReference != null && bitmap != null) {
    			final ImageView imageView = imageViewReference.get();
    			// For example, a cell bound to video A and then rebound to video B holds B's
    			// AsyncDrawable, so A's task finds a different task here and leaves the image
    			// alone.
    			final ThumbnailLoader thumbnailLoaderTask = getThumbnailLoaderTask(imageView);
    			// Change bitmap only if this process is still associated with it
    			if (this == thumbnailLoaderTask && imageView != null) {
    				
    				imageView.setImageBitmap(bitmap);
    			}
    		}
    	}

    	@Override
    	protected Bitmap doInBackground(Integer... params) {
            Matrix m = null;
            // Orientation values 3, 6 and 8 map to rotations of 180, 90 and -90 degrees; any other
            // value leaves m null, and the thumbnail is not rotated.
            int currentOrientation = ImageResizer.checkRotation(this.videoData);
            if (currentOrientation == 3) {
                m = new Matrix();
                m.postRotate(180);
            } else if (currentOrientation == 6) {
                m = new Matrix();
                m.postRotate(90);
            } else if (currentOrientation == 8) {
                m = new Matrix();
                m.postRotate(-90);
            }

            // A null result is returned as it is, and the cell keeps its empty placeholder.
            Bitmap bm = ThumbnailUtils.createVideoThumbnail(videoData, MediaStore.Video.Thumbnails.MINI_KIND);
            if (m != null && bm != null) {
                // Makes a rotated copy of the full frame, with filtering turned on for a smoother
                // result.
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            }

            return bm;
    	}
    }

    /**
     * Placeholder drawable that keeps only a weak reference to its loader, so it does not hold a
     * finished task in memory.
     */
    static class AsyncDrawable extends BitmapDrawable {
    	private final WeakReference<ThumbnailLoader> thumbnailLoaderTaskReference;

    	public AsyncDrawable(Resources res, Bitmap bitmap,
    			ThumbnailLoader thumbnailLoaderTask) {
    		super(res, bitmap);
    		thumbnailLoaderTaskReference =
    				new WeakReference<ThumbnailLoader>(thumbnailLoaderTask);
    	}

    	public ThumbnailLoader getThumbnailLoaderWorkerTask() {
    		return thumbnailLoaderTaskReference.get();
    	}
    }

    public static boolean cancelPotentialWork(ImageView imageView, String videoData) {
    	// Returns true when a new load should start: either the view has no task, or its task is
    	// for a different path, which is cancelled first. Returns false when the view's task is
    	// already loading this same path.
    	final ThumbnailLoader thumbnailLoaderTask = getThumbnailLoaderTask(imageView);

    	if (thumbnailLoaderTask != null) {
    		String bitmapVideoData = thumbnailLoaderTask.videoData;
    		// If videoData is different, cancel loading
    		if (!bitmapVideoData.equals(videoData)) {
    			// The true argument allows the running background thread to be interrupted.
    			thumbnailLoaderTask.cancel(true);
    		} else {
    			// The same video is already being loaded.
    			return false;
    		}
    	}
    	return true;
    }

    private static ThumbnailLoader getThumbnailLoaderTask(ImageView imageView) {
    	// Returns null for a null view, for a drawable that is not an AsyncDrawable (such as a
    	// finished bitmap), or when the task has already been collected.
    	if (imageView != null) {
    		final Drawable drawable = imageView.getDrawable();
    		if (drawable instanceof AsyncDrawable) {
    			AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
    			return asyncDrawable.getThumbnailLoaderWorkerTask();
    		}
    	}
    	return null;
    }
}
