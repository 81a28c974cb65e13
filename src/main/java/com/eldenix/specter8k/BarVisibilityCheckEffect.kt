package com.eldenix.specter8k

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/**
 * Re-evaluates once whether the bar should be shown for the current scroll position.
 */
internal suspend fun barVisibilityCheck(scrollState: ScrollState, barPinPx: Float, barUpState: MutableState<Boolean>, barFocusState: MutableState<Boolean>, barShowState: MutableState<Boolean>) {
    // Show while the bar has focus, or once scrolled past the pin point with the bar up.
    val show = barFocusState.value || (
        scrollState.value > barPinPx && barUpState.value
      )
    // Writes only on change; the up state is left to the scroll collector.
    if (show != barShowState.value) barShowState.value = show
}
