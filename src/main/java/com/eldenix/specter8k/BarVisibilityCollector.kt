package com.eldenix.specter8k

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Tracks scroll direction: scrolling down drops the bar, scrolling up raises it again. A 6px
// dead-band ignores tiny scroll jitter.
internal class BarVisibilityCollector(
    private var last: Int,
    private val barPinPx: Float,
    private val barUpState: MutableState<Boolean>,
    private val barFocusState: MutableState<Boolean>,
    private val barShowState: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(v: Int) {
        // Positive d means the view scrolled further down; e.g. last 100, v 110 gives d 10, which
        // drops the bar.
        val d = v - last
        if (d > 6) barUpState.value = false   // scrolling down
        else if (d < -6) barUpState.value = true
        // Updated on every emission, so each delta is measured from the previous position.
        last = v
        // Show while the bar has focus, or once scrolled past the pin point with the bar up.
        val show = barFocusState.value || (
            v > barPinPx && barUpState.value
          )
        // Writes only on change, skipping redundant state writes.
        if (show != barShowState.value) barShowState.value = show
    }
}
