/*
 * Same animated return to offset 0, used by the D-pad up key handler.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToTopFromKey(scrollState: ScrollState) {
    scrollState.animateScrollTo(0)
}
