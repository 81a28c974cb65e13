/*
 * Requests focus on the first-focus target once either the live-stream list or the grid list holds
 * items; when both are null or empty it does nothing.
 */
package com.eldenix.specter8k

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class RequestFirstFocusEffect(
    private val liveState: MutableState<List<LiveStream>?>,
    private val gridState: MutableState<List<ItemsComposeActivity.GridItem>?>,
    private val firstFocus: FocusRequester
) {
    suspend fun run() {
        val live = liveState.value
        val grid = gridState.value
        // Nothing to focus until either list has content
        if (live.isNullOrEmpty() && grid.isNullOrEmpty()) return
        // Any exception from requestFocus is discarded here rather than passed on to the caller.
        runCatching { firstFocus.requestFocus() }
    }
}
