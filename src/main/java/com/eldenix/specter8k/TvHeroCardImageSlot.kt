/*
 * Draws one hero card backdrop that fills its box: a network image, with the loader chosen by
 * whether the URL is TMDB artwork, under three stacked navy scrim layers. Each new img value
 * resets a shared scale animation to 1 and relaunches TvHeroCardZoomEffect. The scale drives a
 * graphics layer, so the image and scrims zoom together. A blank img draws only the scrims.
 */
package com.eldenix.specter8k

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import com.eldenix.specter8k.ui.NetworkImage
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.TvBackdropImage

internal class TvHeroCardImageSlot(
    private val lightProfile: Boolean,
    private val heroCapDim: Int,
) {
    @Composable
    operator fun invoke(img: String) {
        // TMDB artwork gets a lighter scrim than other backdrops
        val isTmdb = !img.isBlank() && img.contains("image.tmdb.org")
        // Keyed on img so a new image starts again from scale 1 instead of keeping the previous
        // zoom.
        val scale = remember(img) { Animatable(1.0f) }
        // Cancelled and restarted whenever img changes, so only one zoom runs per image.
        LaunchedEffect(img) {
            TvHeroCardZoomEffect(lightProfile, scale)
        }
        Box(
            Modifier.fillMaxSize().graphicsLayer {
                scaleX = scale.value
                scaleY = scale.value
            },
        ) {
            // Blank URLs skip both loaders, but the scrims below still paint.
            if (!img.isBlank()) {
                if (isTmdb) {
                    NetworkImage(img, Modifier.fillMaxSize(), true, heroCapDim)
                } else {
                    TvBackdropImage(img, Modifier.fillMaxSize(), heroCapDim)
                }
            }
            // Flat tint over the whole card, lighter for TMDB artwork (alpha 0.05 against 0.12).
            Box(
                Modifier.fillMaxSize().background(
                    SpecterColors.navy950.copy(alpha = if (isTmdb) 0.05f else 0.12f),
                ),
            )
            // Scrim darkest at the right edge, fading out towards the left
            Box(
                Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        listOf(SpecterColors.navy950.copy(alpha = 0.66f), Color.Transparent),
                        startX = Float.POSITIVE_INFINITY,
                        endX = 0f,
                    ),
                ),
            )
            // Transparent above y = 300 px, then darkening to 0.55 alpha towards the bottom edge.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, SpecterColors.navy950.copy(alpha = 0.55f)),
                        startY = 300.0f,
                    ),
                ),
            )
        }
    }
}
