/*
 * Builds the option list for a post's action dialog from the caller's permission strings and the
 * post's flags, mapping each localized label to the PhotoOptions value the dialog reports.
 */
package com.synetro.android.utils;

import android.content.res.Resources;

import com.synetro.android.R;
import com.synetro.android.dialogs.ListDialog;
import com.synetro.android.models.ClusterPost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PhotoOptionsDialogBuilder {

    public enum PhotoOptions {
        DELETE_PHOTO, FLAG_PHOTO, SAVE_PHOTO, SAVE_VIDEO, SET_PHOTO, HIGH_RESOLUTION, CANCEL
    }

    String callerId;
    ArrayList<String> permissions;
    boolean hasFlagged;
    boolean isVideo;
    boolean isTextPost;
    Resources resources;

    public PhotoOptionsDialogBuilder(String callerId, ArrayList<String> permissions,
                                     boolean hasFlagged, boolean isVideo, boolean isTextPost,
                                     Resources resources) {
        this.callerId = callerId;
        this.permissions = permissions;
        this.hasFlagged = hasFlagged;
        this.isVideo = isVideo;
        this.isTextPost = isTextPost;
        this.resources = resources;
    }

    public ListDialog build() {
        // Returns null, so no dialog, when there are no permissions or no Resources to look up the
        // labels.
        if(permissions == null || permissions.isEmpty() || resources == null) {
            return null;
        }

        // LinkedHashMap keeps insertion order, so entries appear as delete, flag, save, then set
        // cover. Labels are the keys, so two options with the same text would leave only the later
        // one.
        Map<String, Enum<?>> photoOptions = new LinkedHashMap<String, Enum<?>>();

        if(permissions.contains(ClusterPost.ClusterPhotoPermissions.REMOVE.getValue())) {
            int deleteText = (isVideo) ?
                    R.string.delete_video : R.string.delete_photo;
            photoOptions.put(resources.getString(deleteText), PhotoOptions.DELETE_PHOTO);
        }

        if(permissions.contains(ClusterPost.ClusterPhotoPermissions.FLAG.getValue())) {
            int flagText;
            // FLAG_PHOTO is used for both flag and unflag, and for videos too; hasFlagged and
            // isVideo change only the label.
            if (hasFlagged) {
                flagText = (isVideo) ?
                        R.string.unflag_video : R.string.unflag_photo;
            } else {
                flagText = (isVideo) ?
                        R.string.flag_video : R.string.flag_photo;
            }
            photoOptions.put(resources.getString(flagText), PhotoOptions.FLAG_PHOTO);
        }

        if(permissions.contains(ClusterPost.ClusterPhotoPermissions.DOWNLOAD.getValue())) {
            // A video gets SAVE_VIDEO even when it is a text post; a text post that isn't a video
            // gets no save entry.
            if (isVideo) {
                photoOptions.put(resources.getString(R.string.save_video), PhotoOptions.SAVE_VIDEO);
            } else if (!isTextPost) {
                photoOptions.put(resources.getString(R.string.save_photo), PhotoOptions.SAVE_PHOTO);
            }
        }

        // The cover option needs no permission, only a post that is neither text nor video.
        if(!isTextPost && !isVideo) {
            photoOptions.put(resources.getString(R.string.set_cluster_cover),
                    PhotoOptions.SET_PHOTO);
        }

        ListDialog photoOptionsDialog = ListDialog.newInstance(photoOptions, callerId, 0);
        return photoOptionsDialog;

    }
}
