package com.eldenix.specter8k.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Tile, poster and button corner shapes of the Compose screens. */
val shapeTile = RoundedCornerShape(14.dp)
val shapePoster = RoundedCornerShape(10.dp)
val shapeButton = RoundedCornerShape(16.dp)

/**
 * The liquid-glass blur source: a layer that the page background records itself into
 * ([specterSource]); null while [GlassState.enabled] is off.
 */
val LocalHazeState = staticCompositionLocalOf<GraphicsLayer?> { null }

/** True for content drawn over a recorded [LocalHazeState] source. */
val LocalHazeSourced = staticCompositionLocalOf { false }

/** Records this node's drawing into the [LocalHazeState] layer and draws it as usual. */
@Composable
fun Modifier.specterSource(): Modifier {
    val layer = LocalHazeState.current ?: return this
    return drawWithContent {
        layer.record { this@drawWithContent.drawContent() }
        drawLayer(layer)
    }
}

/** Dark Material theme in the Specter palette; provides the glass source while glass is on. */
@Composable
fun SpecterTheme(content: @Composable () -> Unit) {
    val layer = if (GlassState.enabled) rememberGraphicsLayer() else null
    val scheme = darkColorScheme(
        primary = SpecterColors.violet,
        onPrimary = Color.White,
        secondary = SpecterColors.mint,
        background = SpecterColors.navy950,
        onBackground = SpecterColors.textHigh,
        surface = SpecterColors.navy900,
        onSurface = SpecterColors.textHigh,
        surfaceVariant = SpecterColors.navy800,
        onSurfaceVariant = SpecterColors.textMid,
        error = SpecterColors.coral,
    )
    CompositionLocalProvider(LocalHazeState provides layer) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/** Focus ring and scale for D-pad navigation: [scale] and an accent border while focused. */
@Composable
fun Modifier.specterFocus(shape: Shape, scale: Float = 1.04f): Modifier {
    var focused by remember { mutableStateOf(false) }
    return this
        .onFocusChanged { focused = it.isFocused }
        .graphicsLayer { scaleX = if (focused) scale else 1f; scaleY = if (focused) scale else 1f }
        .border(2.dp, if (focused) SpecterColors.violetBright else Color.Transparent, shape)
}

/** Filled accent button with an optional leading icon. */
@Composable
fun GradientButton(text: String, @DrawableRes iconRes: Int? = null, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val brush = Brush.horizontalGradient(listOf(SpecterColors.violet, SpecterColors.violetDeep))
    ButtonBody(text, iconRes, modifier.clip(shapeButton).background(brush, shapeButton), onClick)
}

/** Translucent glass button with an optional leading icon. */
@Composable
fun GlassButton(text: String, @DrawableRes iconRes: Int? = null, modifier: Modifier = Modifier, onClick: () -> Unit) {
    ButtonBody(
        text, iconRes,
        modifier.clip(shapeButton).background(SpecterColors.glass, shapeButton)
            .border(1.dp, SpecterColors.glassBorder, shapeButton),
        onClick,
    )
}

@Composable
private fun ButtonBody(text: String, iconRes: Int?, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier.specterFocus(shapeButton).clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (iconRes != null) {
            Icon(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(18.dp), tint = SpecterColors.textHigh)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, color = SpecterColors.textHigh, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Called inside a dialog's content: while liquid glass is on (API 31+), the dialog window blurs
 * what lies behind it.
 */
@Composable
fun GlassDialogWindow() {
    val view = androidx.compose.ui.platform.LocalView.current
    androidx.compose.runtime.DisposableEffect(view) {
        val window = (view.parent as? androidx.compose.ui.window.DialogWindowProvider)?.window
        if (window != null && GlassState.enabled && android.os.Build.VERSION.SDK_INT >= 31) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            window.attributes = window.attributes.apply { blurBehindRadius = 24 }
        }
        GlassDialogWindowDispose()
    }
}

/** An accent glow around the node while it has focus. */
@Composable
fun Modifier.specterFocusGlow(shape: Shape): Modifier {
    var focused by remember { mutableStateOf(false) }
    return this.onFocusChanged { focused = it.isFocused }
        .shadow(if (focused) 14.dp else 0.dp, shape, ambientColor = SpecterColors.violet, spotColor = SpecterColors.violet)
}

/** A glass panel: translucent fill, hairline border and a soft shadow of [elevation]. */
fun Modifier.glassSurface(shape: Shape, elevation: Dp = 0.dp): Modifier =
    this.shadow(elevation, shape).background(SpecterColors.glass, shape).border(1.dp, SpecterColors.glassBorder, shape)

/** A glass panel holding [content]. */
@Composable
fun GlassBox(modifier: Modifier = Modifier, shape: Shape = shapeTile, content: @Composable androidx.compose.foundation.layout.BoxScope.() -> Unit) {
    androidx.compose.foundation.layout.Box(modifier.clip(shape).background(SpecterColors.navy850.copy(alpha = 0.94f), shape)
        .border(1.dp, SpecterColors.glassBorder, shape), content = content)
}

/** A TV backdrop still, decoded at most [capDim] pixels wide. */
@Composable
fun TvBackdropImage(url: String, modifier: Modifier, capDim: Int) = NetworkImage(url, modifier, capDim = capDim)

/** A rail or section title; with [onClick] it is a focusable link with an arrow. */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    Row(modifier.then(if (onClick != null) Modifier.clip(shapeButton).specterFocus(shapeButton, 1f).clickable(onClick = onClick) else Modifier)
        .padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = SpecterColors.textHigh, style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
        if (onClick != null) Text("  ›", color = SpecterColors.teal, style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
    }
}

/** A round glass button with one icon; [selected] fills it with the accent. */
@Composable
fun GlassIconButton(@DrawableRes iconRes: Int, selected: Boolean = false, onClick: () -> Unit) {
    androidx.compose.foundation.layout.Box(
        Modifier.size(40.dp).clip(androidx.compose.foundation.shape.CircleShape)
            .background(if (selected) SpecterColors.violet else SpecterColors.glass)
            .border(1.dp, SpecterColors.glassBorder, androidx.compose.foundation.shape.CircleShape)
            .specterFocus(androidx.compose.foundation.shape.CircleShape, 1.08f).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(18.dp), tint = SpecterColors.textHigh) }
}
