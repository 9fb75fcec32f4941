/*
 * Feeds a ListView from a flat list in which a null entry marks a group header and each non-null
 * PhotoGroup is a row of three photo slots, plus one extra position at the end for a bottom
 * padding row. getView binds headers with a relative time and a select-all or deselect label, and
 * binds photo rows with thumbnails, check marks and colours taken from each PhotoInformation's
 * selected flag. Thumbnails come from ThumbnailLoader tasks tied to their ImageView through an
 * AsyncDrawable placeholder, so a recycled view drops stale results. PhotoOnClickListener and
 * SelectAllClickListener change the selection flags, report each change to the
 * PhotoItemClickListener, and repaint the rows on screen, keeping the group flag that headers read
 * in step.
 */
package com.synetro.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.fragments.SelectClusteredPhotosFragment;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.utils.ImageResizer;
import com.synetro.android.utils.RelativeTimeCalculator;
import com.synetro.android.views.SquareImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ClusteredPhotosAdapter extends BaseAdapter {

	/**
	 * View types returned by getItemViewType: a null entry in photoGroups is a header, the
	 * position just past the list is the padding row, and any other position is a photo row.
	 */
	private static final int HEADER_ROW = 0;
	private static final int PHOTOS_ROW = 1;
	private static final int BOTTOM_PADDING_ROW = 2;
	private static final String DATE_FORMAT = "%B %e, %G %H:%M %p";

	int idIndex;
	ArrayList<SelectClusteredPhotosFragment.PhotoGroup> photoGroups;
	SelectClusteredPhotosFragment.PhotoItemClickListener photoItemClickListener;
	Context context;
	private boolean isMdpiDevice = false;
	float one_px;
	/**
	 * Passed to checkAllSelectionState, which returns the value unchanged when the group has no
	 * unselected photo and inverts it when it has one; with either value, true means the header
	 * label must change.
	 */
	private static final boolean ALL_SELECTED = true;
	private static final boolean ANY_DESELECTED = false;

	/**
	 * Shared by all instances and overwritten by each constructor; loadBitmap and the click
	 * listeners read them.
	 */
	private static Resources resources;
	private static int BlueColor;
	private static int LightGreyColor;
	private static int GreyColor;
	private static String SelectMessage;
	private static String DeselectMessage;

	public ClusteredPhotosAdapter(Context context, int idIndex, ArrayList<SelectClusteredPhotosFragment.PhotoGroup> photoGroups, SelectClusteredPhotosFragment.PhotoItemClickListener photoItemClickListener) {
		this.context = context;
		this.idIndex = idIndex;
		this.photoGroups = photoGroups;
		this.photoItemClickListener = photoItemClickListener;

		resources = context.getResources();
		// Low- and medium-density screens set isMdpiDevice; any other density leaves it false.
		switch(resources.getDisplayMetrics().densityDpi){
		case DisplayMetrics.DENSITY_MEDIUM:
		case DisplayMetrics.DENSITY_LOW:
			isMdpiDevice = true;
			break;
		}

		BlueColor = resources.getColor(R.color.cluster_blue);
		LightGreyColor = resources.getColor(R.color.light_gray_bg);
		GreyColor = resources.getColor(R.color.c_gray);
		SelectMessage = resources.getString(R.string.select_all);
		DeselectMessage = resources.getString(R.string.deselect);
	}

	@Override
	public int getCount() {
		// One position beyond the list, for the bottom padding row.
		return photoGroups.size() + 1;
	}

	@Override
	public ArrayList<PhotoInformation> getItem(int position) {
		// Valid only for photo-row positions: a header entry is null, and the padding position is
		// past the end of photoGroups.
		return photoGroups.get(position).getPhotoGroup();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// With photoGroups [null, g1, g2, null, g3] (size 5), positions 0 and 3 are headers, 1, 2
		// and 4 are photo rows, and 5 is the padding row.
		return (position == photoGroups.size()) ? BOTTOM_PADDING_ROW 
				: ( (photoGroups.get(position) == null) ? HEADER_ROW : PHOTOS_ROW);
	}

	@Override
	public int getViewTypeCount() {
		// Must be greater than the largest type returned by getItemViewType, which is 2.
		return 6;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ThumbnailRowHolder    thumbnailHolder = null;
		HeaderRowHolder       headerHolder = null;
		BottomRowHolder       bottomPaddingHolder = null;

		// The recycler hands back a view of the same type, so its tag holds the holder class that
		// the matching case below expects.
		View row = convertView;
		int type = getItemViewType(position);
		switch(type) {
		case HEADER_ROW :
			if (row == null) {
				row = LayoutInflater.from(context).inflate(R.layout.clustered_photos_header_item, parent, false);

				headerHolder = new HeaderRowHolder();
				headerHolder.photoGroupName = (TextView)row.findViewById(R.id.photo_group_name);
				headerHolder.selectAllText = (TextView)row.findViewById(R.id.select_all);

				row.setTag(headerHolder);
			} else {
				headerHolder = (HeaderRowHolder)row.getTag();
			}

			// A header describes the row after it, so position + 1 must be a photo row; the time
			// of that row's first photo becomes the title.
			String photoGroupTitle = RelativeTimeCalculator
					.calculateRelativeTime(	photoGroups.get(position + 1).getPhotoGroup().get(0).getPhotoTime());
			headerHolder.photoGroupName.setText(photoGroupTitle);

			// The whole header row toggles the group, and the listener is given the first row's
			// position, where the group flag is read from.
			row.setOnClickListener(new SelectAllClickListener(position+1, parent));

			// set text based on selection state of group
			if(photoGroups.get(position + 1).isGroupSelected()) {
				headerHolder.selectAllText.setText(DeselectMessage);
			} else {
				headerHolder.selectAllText.setText(SelectMessage);
			}
			break;
		case PHOTOS_ROW :
			if (row == null) {
				row = LayoutInflater.from(context).inflate(R.layout.clustered_photos_row_item, parent, false);

				thumbnailHolder = new ThumbnailRowHolder();

				thumbnailHolder.photo1 = (SquareImageView)row.findViewById(R.id.photo1);
				thumbnailHolder.photo2 = (SquareImageView)row.findViewById(R.id.photo2);
				thumbnailHolder.photo3 = (SquareImageView)row.findViewById(R.id.photo3);
				thumbnailHolder.photoContainer1 = (RelativeLayout)row.findViewById(R.id.photo1_container);
				thumbnailHolder.photoContainer2 = (RelativeLayout)row.findViewById(R.id.photo2_container);
				thumbnailHolder.photoContainer3 = (RelativeLayout)row.findViewById(R.id.photo3_container);
				thumbnailHolder.check1 = (ImageView)row.findViewById(R.id.check1);
				thumbnailHolder.check2 = (ImageView)row.findViewById(R.id.check2);
				thumbnailHolder.check3 = (ImageView)row.findViewById(R.id.check3);

				row.setTag(thumbnailHolder);
			} else {
				thumbnailHolder = (ThumbnailRowHolder)row.getTag();
			}

			// Photo rows have no row-level handler; clicks are handled per photo container.
			row.setOnClickListener(null);

			// Each PhotoGroup must hold at least three entries; a slot whose id is zero or less is
			// treated as blank.
			int imageManagerId1 = (getItem(position).get(0).getImageManagerId());
			int imageManagerId2 = (getItem(position).get(1).getImageManagerId());
			int imageManagerId3 = (getItem(position).get(2).getImageManagerId());
			
			String assetUrl1 = (getItem(position).get(0).getOriginalAssetUrl());
			String assetUrl2 = (getItem(position).get(1).getOriginalAssetUrl());
			String assetUrl3 = (getItem(position).get(2).getOriginalAssetUrl());

			// Grey shows behind each thumbnail while it loads.
			thumbnailHolder.photo1.setBackgroundColor(GreyColor);
			thumbnailHolder.photo2.setBackgroundColor(GreyColor);
			thumbnailHolder.photo3.setBackgroundColor(GreyColor);
			
			// The first slot is always loaded and clickable; only slots two and three check for a
			// blank id.
			loadBitmap(imageManagerId1, thumbnailHolder.photo1, assetUrl1);
			thumbnailHolder.photoContainer1.setOnClickListener(new PhotoOnClickListener(position, 0, parent));
			
			// A blank slot clears any image left over from a recycled row and gets no click
			// listener.
			if (imageManagerId2 > 0){
				loadBitmap(imageManagerId2, thumbnailHolder.photo2, assetUrl2);
				thumbnailHolder.photoContainer2.setOnClickListener(new PhotoOnClickListener(position, 1, parent));
			} else {
				thumbnailHolder.photo2.setBackgroundColor(LightGreyColor);
				thumbnailHolder.photo2.setImageDrawable(null);
				thumbnailHolder.photoContainer2.setOnClickListener(null);
			}
			
			if (imageManagerId3 > 0){
				loadBitmap(imageManagerId3, thumbnailHolder.photo3, assetUrl3);
				thumbnailHolder.photoContainer3.setOnClickListener(new PhotoOnClickListener(position, 2, parent));
			} else {
				thumbnailHolder.photo3.setBackgroundColor(LightGreyColor);
				thumbnailHolder.photo3.setImageDrawable(null);
				thumbnailHolder.photoContainer3.setOnClickListener(null);
			}

			// Selection colours are redrawn from the model on every bind, because a recycled row
			// may still show another row's state.
			if((photoGroups.get(position).getPhotoGroup().get(0)).isSelected()) {
				thumbnailHolder.check1.setVisibility(View.VISIBLE);
				thumbnailHolder.photoContainer1.setBackgroundColor(BlueColor);
			} else {
				thumbnailHolder.check1.setVisibility(View.GONE);
				thumbnailHolder.photoContainer1.setBackgroundColor(LightGreyColor);
			}

			if((photoGroups.get(position).getPhotoGroup().get(1)).isSelected()) {
				thumbnailHolder.check2.setVisibility(View.VISIBLE);
				thumbnailHolder.photoContainer2.setBackgroundColor(BlueColor);
			} else {
				thumbnailHolder.check2.setVisibility(View.GONE);
				thumbnailHolder.photoContainer2.setBackgroundColor(LightGreyColor);
			}
			
			if((photoGroups.get(position).getPhotoGroup().get(2)).isSelected()) {
				thumbnailHolder.check3.setVisibility(View.VISIBLE);
				thumbnailHolder.photoContainer3.setBackgroundColor(BlueColor);
			} else {
				thumbnailHolder.check3.setVisibility(View.GONE);
				thumbnailHolder.photoContainer3.setBackgroundColor(LightGreyColor);
			}

			break;
		case BOTTOM_PADDING_ROW :
			if (row == null) {
				row = LayoutInflater.from(context).inflate(R.layout.select_photos_bottom_padding_row_item, parent, false);

				bottomPaddingHolder = new BottomRowHolder();

				row.setTag(bottomPaddingHolder);
			} else {
				bottomPaddingHolder = (BottomRowHolder)row.getTag();
			}

			break;

		default:
			row = new View(context);
			break;
		}
		return row;
	}
	
	/**
	 * Starts a background thumbnail load unless this view is already loading the same id. The
	 * AsyncDrawable is put into the view first, so that cancelPotentialWork and onPostExecute can
	 * find the task that currently owns the view. The id is stored on the task before execute, so
	 * a rebind that happens before doInBackground runs can still compare against it.
	 */
	public void loadBitmap(int imageManagerId, ImageView imageView, String assetUrl) {
		if (cancelPotentialWork(imageManagerId, imageView)) {
			final ThumbnailLoader task = new ThumbnailLoader(imageView, assetUrl);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, null, task);
			imageView.setImageDrawable(asyncDrawable);
			task.imageManagerId = imageManagerId;
			task.execute(imageManagerId);
		}
	}

	/**
	 * Returns false only when the view's current loader already targets this id. A loader for
	 * another id is cancelled, so a recycled view never receives an old row's picture. After a
	 * load finishes, the view holds a plain bitmap and no task, so the next bind of that view
	 * loads again.
	 */
	public static boolean cancelPotentialWork(int imageManagerId, ImageView imageView) {
		final ThumbnailLoader thumbnailLoaderTask = getThumbnailLoaderTask(imageView);

		if (thumbnailLoaderTask != null) {
			final int bitmapData = thumbnailLoaderTask.imageManagerId;
			if (bitmapData != imageManagerId) {
				// Cancel previous task
				thumbnailLoaderTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was cancelled
		return true;
	}

	/**
	 * Returns the loader attached through the view's AsyncDrawable, or null when the view is null,
	 * shows any other drawable, or the weakly held task has been collected.
	 */
	private static ThumbnailLoader getThumbnailLoaderTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getThumbnailLoaderWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Lookups for each row are kept in the row's tag, so a recycled row skips findViewById.
	 */
	static class HeaderRowHolder {
		TextView photoGroupName;
		TextView selectAllText;
	}

	static class ThumbnailRowHolder {
		SquareImageView photo1;
		SquareImageView photo2;
		SquareImageView photo3;
		RelativeLayout  photoContainer1;
		RelativeLayout  photoContainer2;
		RelativeLayout  photoContainer3;
		ImageView check1;
		ImageView check2;
		ImageView check3;
		boolean isSelected;
	}

	static class BottomRowHolder {

	}

	/**
	 * Toggles one photo, given by row position and slot index 0 to 2, then rechecks the whole
	 * group to keep the header label and group flag in step. The parent must be the ListView,
	 * because it is cast here and used later to find the visible header.
	 */
	public class PhotoOnClickListener implements View.OnClickListener {

		private int position;
		private int index;
		private ListView parent;

		public PhotoOnClickListener(int position, int index, ViewGroup parent) {
			this.position = position;
			this.index = index;
			this.parent = (ListView)parent;
		}

		@Override
		public void onClick(View v) {

			// The clicked view is the photo container, so the check mark for the slot is looked up
			// inside it.
			ImageView check = null;

			switch(index) {
			case 0 :
				check = (ImageView)v.findViewById(R.id.check1);
				break;
			case 1 : 
				check = (ImageView)v.findViewById(R.id.check2);
				break;
			case 2 :
				check = (ImageView)v.findViewById(R.id.check3);
				break;
			}


			// The listener is called before the flag changes, so at that moment the photo still
			// reports its old selected state.
			if((photoGroups.get(position).getPhotoGroup().get(index)).isSelected()) {
				photoItemClickListener.onPhotoItemDeselected(photoGroups.get(position).getPhotoGroup().get(index));
				(photoGroups.get(position).getPhotoGroup().get(index)).setSelected(false);
				v.setBackgroundColor(LightGreyColor);
				check.setVisibility(View.INVISIBLE);

				// True here means an unselected photo was found, so the group is no longer fully
				// selected and its flag and label switch back to select all.
				SelectionHolder selectionHolder = checkAllSelectionState(position, ANY_DESELECTED);
				if(selectionHolder.selectionState) {
					photoGroups.get(selectionHolder.headerPosition + 1).setGroupSelected(false);

					// if the select all section is in view then we should change it to select all
					View view = parent.getChildAt(selectionHolder.headerPosition - parent.getFirstVisiblePosition());
					if(view != null) {
						TextView tv = (TextView)view.findViewById(R.id.select_all);
						tv.setText(SelectMessage);
					}
				}
			} else {
				photoItemClickListener.onPhotoItemSelected(photoGroups.get(position).getPhotoGroup().get(index));
				(photoGroups.get(position).getPhotoGroup().get(index)).setSelected(true);
				v.setBackgroundColor(BlueColor);
				check.setVisibility(View.VISIBLE);

				// True here means no unselected photo was found, so the whole group is now
				// selected.
				SelectionHolder selectionHolder = checkAllSelectionState(position, ALL_SELECTED);
				if(selectionHolder.selectionState) {
					photoGroups.get(selectionHolder.headerPosition + 1).setGroupSelected(true);
					// if the select all section is in view then we should change it to deselect all
					View view = parent.getChildAt(selectionHolder.headerPosition - parent.getFirstVisiblePosition());
					if(view != null) {
						TextView tv = (TextView)view.findViewById(R.id.select_all);
						tv.setText(DeselectMessage);
					}
				}
			}
		}


		/**
		 * Looks through the clicked row's group for a real photo (id above zero) that is not
		 * selected. It walks back from the row above until it reaches the header, recording its
		 * position, then walks forward from the clicked row until the next header or the end. A
		 * header must sit somewhere above every photo row, because the backward walk stops only at
		 * one.
		 */
		private SelectionHolder checkAllSelectionState(int startPosition, boolean selectionState) {
			int tempPosition = startPosition;
			boolean shouldContinue = true;
			SelectionHolder selectionHolder = new SelectionHolder(selectionState);

			tempPosition--;
			// A match breaks only the inner loop, so the backward walk still goes on until it
			// finds the header; the size check bounds only the upper end.
			while (tempPosition < photoGroups.size()) {
				if(photoGroups.get(tempPosition) == null) { // we are on a header
					selectionHolder.headerPosition = tempPosition;
					break;
				}

				for(PhotoInformation photoInformation : photoGroups.get(tempPosition).getPhotoGroup()) {
					if(photoInformation != null && photoInformation.getImageManagerId()> 0 && (! photoInformation.isSelected())) {
						selectionHolder.selectionState = ! selectionState;
						shouldContinue = false;
						break;
					}
				}

				--tempPosition;
			}

			// Example: with a header at 2 and rows at 3 and 4, selecting the last open photo in
			// row 4 with ALL_SELECTED checks row 3, stops at 2, then checks row 4 and stops at the
			// end; nothing is unselected, so it returns true with headerPosition 2.
			while ((startPosition < photoGroups.size()) && (photoGroups.get(startPosition) != null) && shouldContinue) {
				for(PhotoInformation photoInformation : photoGroups.get(startPosition).getPhotoGroup()) {
					if(photoInformation != null && photoInformation.getImageManagerId() > 0 && (! photoInformation.isSelected())) {
						selectionHolder.selectionState = ! selectionState;
						shouldContinue = false;
						break;
					}
				}

				++startPosition;
			}

			return selectionHolder;
		}

		class SelectionHolder {
			public boolean selectionState;
			/**
			 * Stays 0 unless the backward walk meets a header.
			 */
			public int headerPosition;

			public SelectionHolder(boolean selectionState) {
				this.selectionState = selectionState;
			}
		}
	}

	/**
	 * Selects or deselects every real photo in one group, starting at the first row after the
	 * header. The direction is read from that row's group flag, and the label is flipped to match.
	 */
	public class SelectAllClickListener implements View.OnClickListener {

		int position;
		ListView parent;

		public SelectAllClickListener(int position, ViewGroup parent) {
			this.position = position;
			this.parent = (ListView)parent;
		}

		@Override
		public void onClick(View v) {
			TextView tv = (TextView)v.findViewById(R.id.select_all);

			if(photoGroups.get(position).isGroupSelected()) {
				iterateGroupAndSelect(false);
				tv.setText(SelectMessage);	
			} else {
				iterateGroupAndSelect(true);
				tv.setText(DeselectMessage);
			}
		}

		/**
		 * Walks rows forward until the next header or the end. Every photo with an id above zero
		 * is set and reported to the listener, including any already in that state. Rows on screen
		 * are repainted directly, since nothing here calls notifyDataSetChanged. Every row's group
		 * flag is set, though headers read only the first.
		 */
		private void iterateGroupAndSelect(boolean selection) {
			int tempPosition = position;
			while (tempPosition < photoGroups.size()) {
				if(photoGroups.get(tempPosition) == null) { // we are on a header
					break;
				}

				// Counts every slot, blank or not, so it lines up with the photo1 to photo3 ids.
				int rowIndex = 0;
				for(PhotoInformation photoInformation : photoGroups.get(tempPosition).getPhotoGroup()) {
					if(photoInformation.getImageManagerId() > 0) {
						photoInformation.setSelected(selection);

						View view = parent.getChildAt(tempPosition - parent.getFirstVisiblePosition());

						if(selection) {
							if(view != null) {
								switch(rowIndex) {
								case 0:
									view.findViewById(R.id.photo1_container).setBackgroundColor(BlueColor);
									view.findViewById(R.id.check1).setVisibility(View.VISIBLE);
									break;
								case 1:
									view.findViewById(R.id.photo2_container).setBackgroundColor(BlueColor);
									view.findViewById(R.id.check2).setVisibility(View.VISIBLE);
									break;
								case 2:
									view.findViewById(R.id.photo3_container).setBackgroundColor(BlueColor);
									view.findViewById(R.id.check3).setVisibility(View.VISIBLE);
									break;
								};
							}

							photoItemClickListener.onPhotoItemSelected(photoInformation);
						} else {

							if(view != null) {
								switch(rowIndex) {
								case 0:
									view.findViewById(R.id.photo1_container).setBackgroundColor(LightGreyColor);
									view.findViewById(R.id.check1).setVisibility(View.INVISIBLE);
									break;
								case 1:
									view.findViewById(R.id.photo2_container).setBackgroundColor(LightGreyColor);
									view.findViewById(R.id.check2).setVisibility(View.INVISIBLE);
									break;
								case 2:
									view.findViewById(R.id.photo3_container).setBackgroundColor(LightGreyColor);
									view.findViewById(R.id.check3).setVisibility(View.INVISIBLE);
									break;
								};
							}

							photoItemClickListener.onPhotoItemDeselected(photoInformation);
						}
					}
					++rowIndex;
				}
				photoGroups.get(tempPosition).setGroupSelected(selection);
				++tempPosition;
			}
		}
	}
	
	/**
	 * Loads one MediaStore mini thumbnail off the UI thread and rotates it by the orientation code
	 * ImageResizer reports for assetUrl. The ImageView is held weakly, so a pending task does not
	 * keep a discarded view alive.
	 */
	class ThumbnailLoader extends AsyncTask<Integer, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		/**
		 * Volatile because loadBitmap writes it on the UI thread, doInBackground writes it again
		 * on a worker thread, and cancelPotentialWork reads it.
		 */
		private volatile int imageManagerId;
		private String assetUrl;

		public ThumbnailLoader(ImageView imageView, String assetUrl) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.assetUrl = assetUrl;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				final ThumbnailLoader thumbnailLoaderTask = getThumbnailLoaderTask(imageView);

				// Sets the bitmap only if the view still holds this task's AsyncDrawable; if the
				// view was rebound to another id, its drawable points to the newer task and this
				// result is dropped.
				if (this == thumbnailLoaderTask && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {

			Bitmap bm = null;
			imageManagerId = params[0];
			
			// Codes 3, 6 and 8 map to turns of 180, 90 and -90 degrees; any other code leaves the
			// thumbnail unrotated.
			int currentOrientation = ImageResizer.checkRotation(assetUrl);
			Matrix rotation = null;

			if (currentOrientation == 3) {
				rotation = new Matrix();
				rotation.postRotate(180);
			} else if (currentOrientation == 6) {
				rotation = new Matrix();
				rotation.postRotate(90);
			} else if (currentOrientation == 8) {
				rotation = new Matrix();
				rotation.postRotate(-90);
			}
	
			// A blank slot's id is zero or less and yields no bitmap, so the view keeps its empty
			// placeholder.
			if(imageManagerId > 0) {
				bm = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageManagerId, MediaStore.Images.Thumbnails.MINI_KIND, null);
			}
	
			if(rotation != null && bm != null) {
				int width = bm.getWidth();
				int height = bm.getHeight();
	
				// Applies the rotation with filtering; for example, a 96x128 thumbnail with code 6
				// comes back 128x96.
				bm = Bitmap.createBitmap(bm, 0, 0, width, height, rotation, true);
			}

			return bm;
		}
	}

	/**
	 * An empty placeholder that marks an ImageView as owned by a loader; the task is held weakly,
	 * so getThumbnailLoaderWorkerTask may return null once the task is gone.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<ThumbnailLoader> thumbnailLoaderTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				ThumbnailLoader thumbnailLoader) {
			super(res, bitmap);
			thumbnailLoaderTaskReference =
					new WeakReference<ThumbnailLoader>(thumbnailLoader);
		}

		public ThumbnailLoader getThumbnailLoaderWorkerTask() {
			return thumbnailLoaderTaskReference.get();
		}
	}
}
