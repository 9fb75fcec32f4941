/*
 * Lists image albums in a dialog and reports the one tapped. The albums and the current bucket
 * name come in through fragment arguments, and AlbumAdapter draws each album as a row with its
 * name and photo count. onItemClick posts an AlbumSelectedEvent with that album's bucket name on
 * the default EventBus and then closes the dialog. The row whose bucket name equals the current
 * bucket is drawn in bold.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.events.AlbumSelectedEvent;
import com.synetro.android.models.ImageAlbum;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class AlbumPickerDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	
	private EventBus eventBus = EventBus.getDefault();
	private static final String IMAGE_ALBUMS = "image_albums";
	private static final String CURRENT_BUCKET = "current_bucket";
	private ArrayList<ImageAlbum> imageAlbums;
	private String currentBucket;
	
	/**
	 * The list is stored with putSerializable, so its ImageAlbum elements must be Serializable for
	 * the Bundle to be written out when fragment state is saved.
	 */
	public static AlbumPickerDialog newInstance(ArrayList<ImageAlbum> imageAlbums, String currentBucket) {
        AlbumPickerDialog albumPickerDialog = new AlbumPickerDialog();
        Bundle args = new Bundle();
        albumPickerDialog.setArguments(args);
        args.putSerializable(IMAGE_ALBUMS, imageAlbums);
        args.putString(CURRENT_BUCKET, currentBucket);
        return albumPickerDialog;
    }
	
	@SuppressWarnings("unchecked")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        imageAlbums = (ArrayList<ImageAlbum>) getArguments().getSerializable(IMAGE_ALBUMS);
        
        currentBucket = getArguments().getString(CURRENT_BUCKET);
        // With no bucket passed, "All" is used as the current bucket. An album whose bucket name
        // is "All" is then bolded; if there is none, no row is.
        currentBucket = currentBucket == null ? "All" : currentBucket;
        
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_album_picker, null);
        builder.setView(v);
        
        ListView albumList = (ListView) v.findViewById(R.id.album_list);
        AlbumAdapter albumAdapter = new AlbumAdapter(getActivity(), imageAlbums);
        albumList.setAdapter(albumAdapter);
        albumList.setOnItemClickListener(this);
        
        return builder.create();
    }

	/**
	 * Looks the album up by position in imageAlbums, the same list the adapter shows, so positions
	 * line up. The id argument is ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		String bucketName = imageAlbums.get(position).getBucketName();
        eventBus.post(new AlbumSelectedEvent(bucketName));
        dismiss();
	}
	
	/**
	 * Caches the two TextViews of a row in the view's tag so that recycled rows skip findViewById.
	 */
	static class RowHolder {
        TextView albumName;
        TextView photoCount;
    }
	
	public class AlbumAdapter extends BaseAdapter {
		
		private Context context;
        private ArrayList<ImageAlbum> imageAlbums;
        private Typeface font;
        
        public AlbumAdapter(Context context, ArrayList<ImageAlbum> imageAlbums) {
            this.context = context;
            this.imageAlbums = imageAlbums;
            // The Roboto-Light asset is loaded once per adapter and reused for every row that is
            // not selected.
            font = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        }

		@Override
		public int getCount() {
			return imageAlbums.size();
		}

		@Override
		public ImageAlbum getItem(int position) {
			return imageAlbums.get(position);
		}

		/**
		 * Every row reports id 0; nothing here relies on item ids.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        RowHolder rowHolder;

	        // A new row is inflated and given a holder only when no recycled view is passed in.
	        if (v == null) {
	            v = LayoutInflater.from(context).inflate(R.layout.album_row_item, parent, false);

	            rowHolder = new RowHolder();
	            
	            rowHolder.albumName   = (TextView) v.findViewById(R.id.album_name);
	            rowHolder.photoCount = (TextView) v.findViewById(R.id.photo_count);

	            v.setTag(rowHolder);
	        }
	        else {
	            rowHolder  = (RowHolder) v.getTag();
	        }
	        
	        rowHolder.albumName.setText(getItem(position).getBucketName());
	        // x_photos is formatted with the album's image count. For example, a count of 12 fills
	        // the string's argument with 12.
	        rowHolder.photoCount.setText(getResources().getString(R.string.x_photos, getItem(position).getImageCount()));
	        
	        // The currently selected album is shown in bold
	        if (getItem(position).getBucketName().equals(currentBucket)) {
	        	rowHolder.albumName.setTypeface(null, Typeface.BOLD);
	        	rowHolder.photoCount.setTypeface(null, Typeface.BOLD);
	        } else {
	        	// Rows that are not selected get the light font back every time, because a
	        	// recycled view may still be bold from an earlier selected row.
	        	rowHolder.albumName.setTypeface(font, Typeface.NORMAL);
	        	rowHolder.photoCount.setTypeface(font, Typeface.NORMAL);
	        }

	        return v;
		}
		
	}

}
