package com.synetro.android.models;

/**
 * Identifies a selected photo by its grid position; equality compares row and column only.
 */
public class SelectedPhoto {

    private int rowID;
    private int columnID;

    public SelectedPhoto(int rowID, int columnID)
    {
        this.rowID = rowID;
        this.columnID = columnID;
    }

    /**
     * equals and hashCode both use row and column, so equal instances land in the same hash
     * bucket.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SelectedPhoto that = (SelectedPhoto) o;

        if (rowID != that.rowID) return false;
        return columnID == that.columnID;
    }

    @Override
    public int hashCode() {
        return 31 * rowID + columnID;
    }
}
