/*
 * Event carrying the sort action picked in the sort dialog, posted through EventBus.
 */
package com.synetro.android.events

import com.synetro.android.api.GetClusterPostsRequest

data class SortActionEvent(val sortAction: GetClusterPostsRequest.SortAction)
