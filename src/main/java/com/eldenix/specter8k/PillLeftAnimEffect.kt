package com.eldenix.specter8k

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Rect

// Eases the pill's left edge to the target rect; faster when it is the leading edge.
suspend fun pillLeftAnimEffect(leftAnim: Animatable<Float, AnimationVector1D>,
    r: Rect, movingLeft: Boolean) {
    // When moving left this edge leads at 170ms while the right trails at 300ms, so the pill
    // stretches, then catches up.
    leftAnim.animateTo(r.left, tween(if (movingLeft) 170 else 300, easing = FastOutSlowInEasing))
}
