/*
 * Moves the home carousel back to slide 0, then keeps requesting focus on the live chip until a
 * request completes without throwing.
 */
package com.eldenix.specter8k

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class TvLiveChipFocusRetry(
    private val slideIndex: MutableIntState,
    private val liveChipFr: FocusRequester,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        HomeComposeActivity.setSlideIndex(slideIndex, 0)
        var ok = false
        var tries = 0
        // This allows at most 12 failed attempts with 150 ms pauses, about 1.8 s in total; tries
        // only advances on failure, so the first successful request ends the loop.
        while (!ok && tries < 12) {
            ok = runCatching { liveChipFr.requestFocus() }.isSuccess
            if (!ok) {
                delay(150)
                tries++
            }
        }
    }
}
