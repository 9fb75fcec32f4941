/*
 * Exposes a paged list of posts for one cluster. The list is built once at construction from a
 * repository listing, and both public methods send refresh requests to that same listing.
 */
package com.synetro.android.viewmodel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.arch.paging.PagedList
import android.content.Context

import com.synetro.android.api.GetClusterPostsRequest
import com.synetro.android.models.ClusterPost
import com.synetro.android.repository.GalleryRepository
import com.synetro.android.repository.SectionItem

class PhotoGalleryViewModel(val clusterId: String, context: Context) : ViewModel() {
    /**
     * Kept so that later refresh calls reach the listing that produced posts.
     */
    private val listing: GalleryRepository.Listing<SectionItem<ClusterPost>>
    val posts: LiveData<PagedList<SectionItem<ClusterPost>>>

    init {
        // The second repository parameter keeps its default value
        listing = GalleryRepository().postsOfCluster(clusterId, context = context)
        // Observers attach straight to the listing's own pagedList.
        posts = listing.pagedList
    }

    fun updateSortAction(sortAction: GetClusterPostsRequest.SortAction) {
        listing.refresh()
    }

    fun refreshListing() {
        listing.refresh()
    }

}
