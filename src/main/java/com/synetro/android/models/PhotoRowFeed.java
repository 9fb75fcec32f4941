/*
 * Serializable holder that pairs a single ClusterPost with an int row height; both are plain
 * get/set properties with no validation, and the photo stays null until set.
 */
package com.synetro.android.models;

import java.io.Serializable;

public class PhotoRowFeed implements Serializable {

    private static final long serialVersionUID = 6712843011160828577L;


    private ClusterPost photo;

    private int rowHeight;

    public ClusterPost getPhoto() {
        return photo;
    }

    public void setPhoto(ClusterPost photo) {
        this.photo = photo;
    }


    public int getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

}
