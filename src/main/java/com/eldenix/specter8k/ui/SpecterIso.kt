/*
 * Draws the isometric decoration set with Compose. `shade` derives lighter or darker tints from
 * one base color, and `IsoCube` uses those tints to paint three faces and an outline on a Canvas.
 * `IsoBackdrop` stacks a page background, a diagonal line grid and three faint cubes behind its
 * content. `IsoChip`, `DiamondBullet` and `BackChip` are small framed glyphs built from the same
 * colors. The backdrop layer is marked as a Haze source only when `hazeSource` is true and
 * `LocalHazeState` holds a value, and only then is `LocalHazeSourced` provided to the content.
 */
package com.eldenix.specter8k.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.R

// f>0 lightens toward white, f<0 darkens.
private fun shade(c: Color, f: Float): Color =
    if (f >= 0f) {
        // Lightening moves each channel the fraction f of the way to 1 and keeps alpha, e.g. red
        // 0.5 with f 0.38 becomes 0.5 + 0.5 × 0.38 = 0.69.
        Color(
            red = c.red + (1f - c.red) * f,
            green = c.green + (1f - c.green) * f,
            blue = c.blue + (1f - c.blue) * f,
            alpha = c.alpha,
        )
    } else {
        // Darkening scales each channel by 1 + f, e.g. red 0.5 with f -0.32 becomes 0.5 × 0.68 =
        // 0.34.
        Color(
            red = c.red * (1f + f),
            green = c.green * (1f + f),
            blue = c.blue * (1f + f),
            alpha = c.alpha,
        )
    }

/**
 * The brand mark: a flat-shaded isometric cube with top / left / right faces.
 * Used as background ornaments and category chips.
 */
@Composable
fun IsoCube(
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    face: Color = SpecterColors.violet,
    alpha: Float = 1f,
) {
    // Alpha is applied to the whole canvas layer, so faces and outline fade together instead of
    // each draw call being faded separately.
    Canvas(modifier = modifier.size(size).then(Modifier.alpha(alpha))) {
        // Only the width is read, so every point assumes the square area that `size` gives the
        // canvas.
        val s = this.size.width
        val cx = s / 2f
        val cy = s / 2f
        // These are the six hexagon corners; the side corners sit a quarter of s above and below
        // centre, e.g. s = 48 gives right (48, 12) and bottomRight (48, 36).
        val top = Offset(cx, cy - s / 2f)
        val right = Offset(cx + s / 2f, cy - s / 4f)
        val bottomRight = Offset(cx + s / 2f, cy + s / 4f)
        val bottom = Offset(cx, cy + s / 2f)
        val bottomLeft = Offset(cx - s / 2f, cy + s / 4f)
        val left = Offset(cx - s / 2f, cy - s / 4f)
        val center = Offset(cx, cy)

        // Joins the points in list order and closes back to the first one, so the list must not be
        // empty.
        fun facePath(points: List<Offset>): Path = Path().apply {
            moveTo(points[0].x, points[0].y)
            for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
            close()
        }

        // The three faces are quads that all share the centre point. Top is lightened by 0.38,
        // left uses the base color and right is darkened by 0.32.
        drawPath(facePath(listOf(top, right, center, left)), shade(face, 0.38f))        // top
        drawPath(facePath(listOf(left, center, bottom, bottomLeft)), shade(face, 0f))    // left
        drawPath(facePath(listOf(center, right, bottomRight, bottom)), shade(face, -0.32f)) // right

        // The outline is a lighter 0.55 tint at 65% opacity. It strokes the hexagon rim and then
        // the three inner edges that meet at the centre.
        val outline = shade(face, 0.55f).copy(alpha = 0.65f)
        drawPath(
            facePath(listOf(top, right, bottomRight, bottom, bottomLeft, left)),
            outline,
            style = Stroke(width = 1.2f),
        )
        drawLine(outline, left, center, strokeWidth = 1.2f)
        drawLine(outline, center, bottom, strokeWidth = 1.2f)
        drawLine(outline, center, right, strokeWidth = 1.2f)
    }
}

/**
 * Background chrome: page background + a grid of two diagonal line families
 * spaced 30dp and a few large faint cubes. Content renders after (on top) and
 * respects the status-bar inset.
 */
@Composable
fun IsoBackdrop(
    modifier: Modifier = Modifier,
    /** When true (and a [LocalHazeState] is present) the backdrop is stamped as
     *  the Haze source; [content] then renders inside [LocalHazeSourced]. */
    hazeSource: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Both conditions must hold; without a `LocalHazeState` value the flag is ignored and neither
    // `specterSource` nor `LocalHazeSourced` is applied.
    val sourceEnabled = hazeSource && LocalHazeState.current != null
    Box(modifier = modifier) {
        // Backdrop (Haze source when enabled): page background, grid and cubes.
        Box(
            Modifier
                .fillMaxSize()
                .background(SpecterBrushes.pageBackground)
                .then(
                    if (sourceEnabled) Modifier.specterSource() else Modifier
                ),
        ) {
            val gridColor = Color.White.copy(alpha = 0.045f)
            // The path survives recomposition and is reset on each draw, so segments from earlier
            // frames never pile up.
            val gridPath = remember { Path() }
            // Two diagonal line families, rebuilt into the remembered path on each draw.
            Canvas(Modifier.fillMaxSize()) {
                val step = 30.dp.toPx()
                val w = size.width
                val h = size.height
                gridPath.reset()
                // family leaning right (tan 30° ≈ 0.577)
                var x = -h
                while (x < w + h) {
                    gridPath.moveTo(x, 0f); gridPath.lineTo(x + h * 0.577f, h); x += step
                }
                // family leaning left
                x = 0f
                while (x < w + h) {
                    gridPath.moveTo(x, 0f); gridPath.lineTo(x - h * 0.577f, h); x += step
                }
                drawPath(gridPath, gridColor, style = Stroke(width = 1f))
            }

            // Offsets push the cubes partly past the corners they align to; opacity drops from
            // 0.16 to 0.12 to 0.08 across the three.
            IsoCube(
                Modifier.align(Alignment.TopEnd).offset(18.dp, 30.dp),
                92.dp, SpecterColors.violet, 0.16f
            )
            IsoCube(
                Modifier.align(Alignment.TopEnd).offset((-38).dp, 96.dp),
                44.dp, SpecterColors.coral, 0.12f
            )
            IsoCube(
                Modifier.align(Alignment.BottomStart).offset((-14).dp, (-70).dp),
                60.dp, SpecterColors.mint, 0.08f
            )
        }

        // Content, drawn over the backdrop below the status bar.
        Box(Modifier.fillMaxSize().statusBarsPadding()) {
            // Content is invoked in both branches; only the provided `LocalHazeSourced` value
            // differs.
            if (sourceEnabled) {
                CompositionLocalProvider(LocalHazeSourced provides true) { content() }
            } else {
                content()
            }
        }
    }
}

/** Cycling isometric category glyph. */
@Composable
fun IsoChip(index: Int, modifier: Modifier = Modifier) {
    val faces = remember {
        listOf(
            SpecterColors.violet, SpecterColors.coral, SpecterColors.mint,
            SpecterColors.gold, Color(0xFF4FC3F7), Color(0xFFB388FF)
        )
    }
    // The index wraps over the six colors, e.g. index 7 gives 7 % 6 = 1, which is coral.
    val face = faces[index % faces.size]
    Box(
        modifier
            .size(42.dp)
            .clip(shapeTile)
            .background(SpecterColors.glass)
            .border(1.dp, SpecterColors.glassBorder, shapeTile),
        contentAlignment = Alignment.Center,
    ) {
        // The 24dp cube is centred in the 42dp glass tile, which is clipped and bordered with
        // `shapeTile`.
        IsoCube(size = 24.dp, face = face)
    }
}

/** The 8×8 rotated-square diamond bullet. */
@Composable
fun DiamondBullet(modifier: Modifier = Modifier, color: Color = SpecterColors.violetBright) {
    // Rotation affects drawing only, so layout still reserves an 8dp square while the rounded
    // square shows as a diamond.
    Box(
        modifier
            .size(8.dp)
            .rotate(45f)
            .background(color, RoundedCornerShape(2.dp))
    )
}

/** Glass back button. */
@Composable
fun BackChip(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clipping comes before background and border so both follow the circle. `specterFocus`
    // receives the shape and 1.08f, and `clickable` is applied last.
    Box(
        modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(SpecterColors.glass)
            .border(1.dp, SpecterColors.glassBorder, CircleShape)
            .specterFocus(CircleShape, 1.08f)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_chevron_left),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = SpecterColors.textHigh,
        )
    }
}
