/*
 * Invoking it animates the given ScrollState back to offset 0 and suspends until that animation
 * finishes.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.ScrollState

import kotlinx.coroutines.CoroutineScope

internal class TvScrollToStart(
    private val scrollState: ScrollState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        scrollState.animateScrollTo(0)
    }
}
