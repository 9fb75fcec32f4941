/*
 * Callbacks through which the share flow reports what was picked for an upload set: photos, photos
 * plus a video, a single video, or added comments.
 */
package com.synetro.android.activities

import com.synetro.android.models.PhotoInformation
import com.synetro.android.models.VideoInformation

import java.util.TreeSet

interface ShareListener {
    fun onClusterPhotoPicked(uploadSetId: String, photoToUpload: TreeSet<PhotoInformation>)
    fun onClusterPhotoVideoPicked(uploadSetId: String, photoToUpload: TreeSet<PhotoInformation>, video: VideoInformation)
    fun onClusterVideoPicked(uploadSetId: String, videoInformation: VideoInformation)
    fun onCommentsAdded()
}
