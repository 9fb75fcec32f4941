/*
 * Event carrying the cluster id of a failed asset post, with an optional title, message and sizes.
 * @JvmOverloads generates Java constructors for the trailing defaults, so Java callers can pass
 * only clusterId. Strings then default to empty and sizes to zero.
 */
package com.synetro.android.events

import kotlin.jvm.JvmOverloads

data class ClusterAssetPostFailedEvent @JvmOverloads constructor(var clusterId: String,
                                                                 var title: String = "",
                                                                 var message: String = "",
                                                                 var width: Int = 0,
                                                                 var height: Int = 0,
                                                                 var videoOriginalWidth: Int = 0,
                                                                 var videoOriginalHeight: Int = 0)
