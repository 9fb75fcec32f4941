package com.synetro.android.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A general model that holds a content URI and the type of desired
 * upload.
 */
public class UploadURI implements Parcelable {

    /** uri that the file to be uploaded is located */
    public Uri URI;

    /** The file type of the asset to upload */
    public FileType fileType;

    public UploadURI(Uri URI, FileType fileType)
    {
        this.URI = URI;
        this.fileType = fileType;
    }

    public Uri getURI()
    {
        return this.URI;
    }

    public FileType getFileType()
    {
        return this.fileType;
    }

    public enum FileType {
        IMAGE,
        VIDEO
    }

    /**
     * Must read fields in the same order writeToParcel writes them: URI first, then fileType.
     */
    protected UploadURI(Parcel in) {
        URI = (Uri) in.readValue(Uri.class.getClassLoader());
        fileType = (FileType) in.readValue(FileType.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract for the Parcel constructor; reorder both or
        // neither.
        dest.writeValue(URI);
        dest.writeValue(fileType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<UploadURI> CREATOR = new Parcelable.Creator<UploadURI>() {
        @Override
        public UploadURI createFromParcel(Parcel in) {
            return new UploadURI(in);
        }

        @Override
        public UploadURI[] newArray(int size) {
            return new UploadURI[size];
        }
    };
}
