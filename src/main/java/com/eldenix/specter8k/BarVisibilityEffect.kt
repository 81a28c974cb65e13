package com.eldenix.specter8k

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

/**
 * Follows the scroll position and updates the bar's up/shown state on every change.
 */
internal suspend fun barVisibilityEffect(scrollState: ScrollState, barPinPx: Float, barUpState: MutableState<Boolean>, barFocusState: MutableState<Boolean>, barShowState: MutableState<Boolean>) {
    // snapshotFlow emits only when the scroll value actually changes. The collector is seeded with
    // the current position so the first delta is small instead of a jump measured from 0.
    snapshotFlow { scrollState.value }.collect(
        BarVisibilityCollector(scrollState.value, barPinPx, barUpState, barFocusState, barShowState)
    )

}
