package com.eldenix.specter8k

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Rect

// Eases the pill's right edge to the target rect; faster when it is the leading edge.
suspend fun pillRightAnimEffect(rightAnim: Animatable<Float, AnimationVector1D>,
    r: Rect, movingLeft: Boolean) {
    // Mirror of the left edge: when moving right this edge leads at 170ms and the left trails at
    // 300ms.
    rightAnim.animateTo(r.right, tween(if (movingLeft) 300 else 170, easing = FastOutSlowInEasing))
}
