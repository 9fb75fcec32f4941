package com.synetro.android.repository

import android.arch.lifecycle.LiveData
import android.arch.paging.LivePagedListBuilder
import android.arch.paging.PagedList
import android.content.Context
import com.synetro.android.models.ClusterPost

/**
 * Source of the cluster gallery: the posts of a cluster as a paged, sectioned list loaded from the
 * API page by page.
 */
class GalleryRepository {

    /**
     * A paged list and the way to reload it from the start.
     */
    class Listing<T>(
            val pagedList: LiveData<PagedList<T>>,
            val refresh: () -> Unit)

    /**
     * The posts of the cluster in the sort order saved in the prefs, [pageSize] posts per
     * request. refresh() drops the loaded pages, so a new list (with the current sort order) is
     * loaded and published.
     */
    fun postsOfCluster(clusterId: String,
                       pageSize: Int = DEFAULT_PAGE_SIZE,
                       context: Context): Listing<SectionItem<ClusterPost>> {
        val factory = ClusterPostDataSourceFactory(clusterId, context)
        val pagedList = LivePagedListBuilder(factory, pageSize).build()
        return Listing(
                pagedList = pagedList,
                refresh = { factory.sourceLiveData.value?.invalidate() })
    }

    companion object {
        const val DEFAULT_PAGE_SIZE = 30
    }
}
