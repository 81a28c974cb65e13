/*
 * Scrolls a ScrollState so the hero stage fits in the window whenever a child requests
 * bring-into-view. It ignores the child's rect and uses TvHeroStageGeom instead.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.relocation.BringIntoViewResponder
import androidx.compose.ui.geometry.Rect
import kotlin.math.roundToInt

class TvHeroStageResponder(
    private val stageGeom: TvHeroStageGeom,
    private val windowHPx: Float,
    private val scrollState: ScrollState,
) : BringIntoViewResponder {
    override fun calculateRectForParent(localRect: Rect): Rect = localRect

    override suspend fun bringChildIntoView(
        localRect: () -> Rect?
    ) {
        val top = stageGeom.topPx
        val bottom = top + stageGeom.heightPx
        // Pixel overshoot to scroll by: top = -40 gives -40, while top 600, height 500 and window
        // 1000 give bottom 1100 and +100. A zero height means no scroll.
        val fraction =
            when {
                stageGeom.heightPx <= 0 -> 0.0f
                top < 0f -> top
                bottom > windowHPx -> bottom - windowHPx
                else -> 0.0f
            }
        if (fraction != 0.0f) {
            val target = (scrollState.value + fraction.roundToInt()).coerceIn(0, scrollState.maxValue)
            scrollState.animateScrollTo(target)
        }
    }
}
