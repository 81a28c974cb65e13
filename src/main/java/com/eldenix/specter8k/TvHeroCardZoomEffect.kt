/*
 * Moves the zoom Animatable from its current value to 1.06 over nine seconds, unless lightProfile
 * is true.
 */
package com.eldenix.specter8k

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun TvHeroCardZoomEffect(lightProfile: Boolean, zoom: Animatable<Float, AnimationVector1D>) {
    if (!lightProfile) {
        // Suspends the caller until the animation finishes or is cancelled.
        zoom.animateTo(1.06f, tween(9000, easing = LinearEasing))
    }
}
