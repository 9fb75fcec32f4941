package com.synetro.android.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One justified row in the fluid photo grid: several posts that share one row height.
 */
public class PhotoRowFluid implements Serializable {

    private static final long serialVersionUID = -1768839747666540667L;

    private ArrayList<ClusterPost> photos;

    private int rowHeight;


    /**
     * The list is kept as passed, not copied, so later changes to it show up in this row.
     */
    public PhotoRowFluid(ArrayList<ClusterPost> photoList, int rowHeight) {
        setPhotos(photoList);
        setRowHeight(rowHeight);
    }

    /**
     * Return the photos in a single fluid row.
     */
    public ArrayList<ClusterPost> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<ClusterPost> photos) {
        this.photos = photos;
    }

    /**
     * Return the height for the photos in this row.
     */
    public int getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }


}
