/*
 * Builds a fresh ClusterPostDataSource each time paging asks for one. The sort mode is read from
 * preferences at that moment, so a changed sort applies once the old source is invalidated. Each
 * new source is published through sourceLiveData, so observers can reach its network state and
 * retry.
 */
package com.synetro.android.repository

import android.arch.lifecycle.MutableLiveData
import android.arch.paging.DataSource
import android.content.Context
import com.synetro.android.models.ClusterPost
import com.synetro.android.utils.Prefs

class ClusterPostDataSourceFactory(
        val clusterId: String,
        val context: Context
): DataSource.Factory<String, SectionItem<ClusterPost>>() {
    val sourceLiveData = MutableLiveData<ClusterPostDataSource>()
    val prefs: Prefs by lazy { Prefs(context) }

    override fun create(): DataSource<String, SectionItem<ClusterPost>> {
        val source = ClusterPostDataSource(clusterId, prefs.getSortMode())
        sourceLiveData.postValue(source)
        return source
    }
}
