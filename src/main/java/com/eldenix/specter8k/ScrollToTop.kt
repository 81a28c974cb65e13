/*
 * Animates the given scroll state back to offset 0, suspending until done.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToTop(scrollState: ScrollState) {
    scrollState.animateScrollTo(0)
}
