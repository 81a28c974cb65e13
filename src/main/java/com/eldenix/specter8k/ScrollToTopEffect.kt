package com.eldenix.specter8k

import androidx.compose.foundation.ScrollState

/**
 * Suspends until the animation ends; cancelling the caller stops it midway.
 */
internal suspend fun scrollToTopEffect(scrollState: ScrollState) {
    // Scroll the column back to the top.
    scrollState.animateScrollTo(0)
}
