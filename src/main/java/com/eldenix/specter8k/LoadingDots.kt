/*
 * Draws a three-dot loading indicator that bounces in a wave. One infinite transition drives a
 * float from 0 to 1 and back for each dot. Each dot's Canvas reads that value to lift its circle
 * and raise its opacity. Staggered start offsets make the dots rise one after another.
 */
package com.eldenix.specter8k

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.StartOffsetType
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun LoadingDots(
    modifier: Modifier = Modifier,
    dotSize: Dp = 10.dp,
    color: Color = Color.White
) {
    val transition = rememberInfiniteTransition(label = "loadingDots")
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each dot is delayed by index * 140 ms, so the dots start at 0, 140 and 280 ms, each
        // rising over 420 ms and then reversing.
        repeat(3) { index ->
            val bounce by transition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 420, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                    initialStartOffset = StartOffset(index * 140, StartOffsetType.Delay)
                ),
                label = "loadingDot$index"
            )
            // The canvas is 1.9 dot sizes tall to leave room for the jump. At 10dp it is 19dp high
            // and the resting center sits at 14dp. A full bounce lifts the center 5.5dp to 8.5dp,
            // which keeps the circle's top at 3.5dp, inside the canvas.
            Canvas(modifier = Modifier.size(width = dotSize, height = dotSize * 1.9f)) {
                val radius = dotSize.toPx() / 2f
                val baseY = size.height - radius
                // Alpha runs from 0.55 at rest to 1.0 at the peak of the bounce.
                drawCircle(
                    color = color,
                    radius = radius,
                    center = Offset(
                        x = size.width / 2f,
                        y = baseY - bounce * dotSize.toPx() * 0.55f
                    ),
                    alpha = 0.55f + (bounce * 0.45f)
                )
            }
            // Spacers go only after the first two dots, so no trailing gap follows the last one.
            if (index < 2) {
                Spacer(modifier = Modifier.width(dotSize * 0.55f))
            }
        }
    }
}
