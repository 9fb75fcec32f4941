/*
 * Feeds a cluster's posts to the paging library page by page, keyed by post id. The first page is
 * fetched without a key, and each later page asks for the posts after the last id seen. sortPosts
 * turns each response into a flat list of items. For upload-time and photographer sorts it inserts
 * a header item whenever the section changes, using lastSection carried between pages. Load
 * outcomes are posted to two LiveData fields, and a failed load leaves a retry closure behind.
 */
package com.synetro.android.repository

import android.arch.lifecycle.MutableLiveData
import android.arch.paging.PageKeyedDataSource
import android.util.Log
import com.synetro.android.api.ApiRequest
import com.synetro.android.api.GetClusterPostsRequest
import com.synetro.android.application.ClusterApplication
import com.synetro.android.models.ClusterPost
import com.synetro.android.responses.ApiResponse
import com.synetro.android.responses.ClusterPostsResponse
import com.synetro.android.utils.toHeaderString
import java.util.Date

class ClusterPostDataSource(
        val clusterId: String,
        val sortAction: GetClusterPostsRequest.SortAction): PageKeyedDataSource<String, SectionItem<ClusterPost>>() {

    // Kept across pages so a section continuing on the next page gets no second header
    private var lastSection: Section? = null

    // Repeats the last failed load
    internal var retry: (() -> Any)? = null

    /**
     * Reports the state of every load, first and later pages alike, while initialLoad below is
     * posted only from loadInitial; postValue may be called from any thread and delivers on the
     * main thread.
     */
    val networkState = MutableLiveData<NetworkState>()
    val initialLoad = MutableLiveData<NetworkState>()

    override fun loadInitial(params: LoadInitialParams<String>, callback: LoadInitialCallback<String, SectionItem<ClusterPost>>) {
        Log.d("Sort action", "Sort $sortAction")
        // A null key asks for the first page; the requested size counts posts, so once headers are
        // added a page can hold more items than that.
        GetClusterPostsRequest(clusterId, sortAction, null, params.requestedLoadSize, GetClusterPostsRequest.REQUEST_TYPE.GRID_REQUEST)
                .get(object : ApiRequest.ApiResponseListener {
                    override fun onSuccess(response: ApiResponse) {
                        val posts = response.deserializedResult as ClusterPostsResponse
                        initialLoad.postValue(NetworkState.LOADED)
                        networkState.postValue(NetworkState.LOADED)
                        if (posts.posts.isEmpty()) {
                            // An empty page passes a null next key, so paging does not call
                            // loadAfter.
                            callback.onResult(sortPosts(posts), null, null)
                        } else {
                            // The last post's id becomes the key that paging passes to loadAfter
                            // for the next page.
                            callback.onResult(sortPosts(posts), null, posts.posts.last().id)
                        }
                    }

                    override fun onFailure(response: ApiResponse?) {
                        // Captures the same params and callback, so invoking retry re-issues this
                        // exact request and delivers into the original paging callback.
                        retry = {
                            loadInitial(params, callback)
                        }
                        initialLoad.postValue(NetworkState.FAILED)
                        networkState.postValue(NetworkState.FAILED)
                    }
                })
    }

    override fun loadBefore(params: LoadParams<String>, callback: LoadCallback<String, SectionItem<ClusterPost>> ) {
    }

    override fun loadAfter(params: LoadParams<String>, callback: LoadCallback<String, SectionItem<ClusterPost>> ) {
        // params.key is the id of the last post of the previous page, set as the next key by
        // loadInitial or an earlier loadAfter.
        GetClusterPostsRequest(clusterId, sortAction, params.key, params.requestedLoadSize, GetClusterPostsRequest.REQUEST_TYPE.GRID_REQUEST).get(object: ApiRequest.ApiResponseListener {
            override fun onSuccess(response: ApiResponse) {
                val posts = response.deserializedResult as ClusterPostsResponse
                networkState.postValue(NetworkState.LOADED)
                if (posts.posts.isEmpty()) {
                    // A null next key ends paging after an empty page.
                    callback.onResult(sortPosts(posts), null)
                } else {
                    callback.onResult(sortPosts(posts), posts.posts.last()?.id)
                }
            }

            override fun onFailure(response: ApiResponse?) {
                retry = {
                    loadAfter(params, callback)
                }
                networkState.postValue(NetworkState.FAILED)
            }
        })
    }

    /**
     * Builds one page's item list. For upload-time and photographer sorts, headers depend on
     * lastSection, so pages must be passed in load order. Example: posts in sections A, A, B give
     * header A, photo, photo, header B, photo, which is five items; if the next page starts with
     * B, it gets no new header.
     */
    internal fun sortPosts(response: ClusterPostsResponse): MutableList<SectionItem<ClusterPost>> {
        when(sortAction) {
            GetClusterPostsRequest.SortAction.UPLOAD_TIME, GetClusterPostsRequest.SortAction.PHOTOGRAPHER -> {

                // Each post is decorated with the current user and the response's users before its
                // section is worked out.
                return response.posts.flatMap { post ->
                    post.decorateWithUserMap(ClusterApplication.getInstance().currentUser, response.users)

                    if (lastSection == null) {
                        lastSection = getSectionForPost(post)
                        mutableListOf(
                                SectionItem(SectionItem.HEADER, null, lastSection!!),
                                SectionItem(SectionItem.PHOTO, post, lastSection!!))
                    } else {
                        // Sections are compared by name only, so consecutive posts with equal
                        // computed names share one header, even across a page boundary.
                        if (lastSection!!.name != getSectionForPost(post).name) {
                            lastSection = getSectionForPost(post)
                            mutableListOf(
                                    SectionItem(SectionItem.HEADER, null, lastSection!!),
                                    SectionItem(SectionItem.PHOTO, post, lastSection!!))
                        } else {
                            mutableListOf(
                                    SectionItem(SectionItem.PHOTO, post, lastSection!!))
                        }
                    }
                }.toMutableList()
            }

            else -> {
                // Other sort actions get no header items; each post becomes exactly one photo
                // item.
                return response.posts.map { post ->
                    SectionItem(SectionItem.PHOTO, post, getSectionForPost(post))
                }.toMutableList()
            }
        }
    }

    /**
     * Derives a post's section from the sort action; sort actions other than the two handled here
     * keep the initial name.
     */
    private fun getSectionForPost(post: ClusterPost): Section {
        var name: String = ""
        when(sortAction){
            GetClusterPostsRequest.SortAction.UPLOAD_TIME -> {
                // Scaled by 1000 to the milliseconds Date expects, e.g. 1500000000 becomes
                // 1500000000000 before being formatted as a header label.
                name = Date(post.uploadTime * 1000).toHeaderString()
            }

            GetClusterPostsRequest.SortAction.PHOTOGRAPHER -> {
                // Falls back to the user id when the uploader, its names or the full name is null.
                name = post.uploader?.names?.fullName ?: post.getUserId()
            }

            else -> {}
        }

        return Section(name)
    }


}
