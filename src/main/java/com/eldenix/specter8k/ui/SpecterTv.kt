/*
 * Builds Compose UI for a TV-style screen: a translucent alert dialog, a hero text block, and a
 * side navigation rail drawn as a BoxScope extension. The rail's caller owns the expanded flag.
 * The rail reports whether any child holds focus through onFocusChanged, and the caller decides
 * what to pass back as expanded. While expanded, a screen wash, a gradient panel, a wider column
 * and item labels all fade or grow in together. Each rail item tracks its own focus for its
 * colors. Each item turns a horizontal D-pad press into a focus move away from the rail, or into
 * onExitStart when that move finds nothing.
 */
package com.eldenix.specter8k.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldenix.specter8k.R

@Composable
fun SpecterPopup(
    onDismissRequest: () -> Unit,
    title: String,
    body: String,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String? = null,
    onDismiss: (() -> Unit)? = null
) {
    // The dialog surface is navy at 80% opacity, so whatever lies behind the dialog shows faintly
    // through it.
    val containerColor = SpecterColors.navy850.copy(alpha = 0.80f)

    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(confirmText)
            }
        },
        dismissButton = dismissText?.let {
            {
                // With no separate onDismiss, the button falls back to onDismissRequest. That is
                // the same handler the dialog uses for back presses and outside taps.
                TextButton(onClick = { (onDismiss ?: onDismissRequest)() }) {
                    Text(dismissText)
                }
            }
        },
        title = {
            GlassDialogWindow()
            Text(
                text = title,
                color = SpecterColors.textHigh,
                style = MaterialTheme.typography.titleMedium
            )
        },
        text = {
            Text(
                text = body,
                color = SpecterColors.textMid,
                style = MaterialTheme.typography.bodyMedium
            )
        },
        containerColor = containerColor
    )
}

/**
 * Stacks title, meta line and optional plot, left-aligned in a column.
 */
@Composable
fun SpecterTvHeroInfo(
    name: String,
    meta: String,
    plot: String?
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title is capped at 62% of the available width and two lines, with an ellipsis past
        // that. This leaves the rest of the row clear.
        Text(
            text = name,
            color = SpecterColors.textHigh,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(0.62f),
            style = MaterialTheme.typography.headlineLarge.copy(fontSize = 34.sp)
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = meta,
            color = SpecterColors.violetBright,
            fontWeight = FontWeight.Light,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp)
        )
        // The plot and its spacer are skipped when plot is null, empty or whitespace-only.
        // isNullOrBlank also smart-casts plot to String inside the block.
        if (!plot.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = plot,
                color = SpecterColors.textMid,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth(0.62f),
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp)
            )
        }
    }
}

/**
 * One rail entry: a 34dp circular icon with an optional badge dot, and a label that is shown only
 * while the rail is expanded.
 */
@Composable
private fun SpecterTvRailItem(
    iconRes: Int,
    label: String,
    active: Boolean,
    hasBadge: Boolean = false,
    enabled: Boolean = true,
    expanded: Boolean,
    onExitStart: () -> Unit,
    onClick: () -> Unit
) {
    // Local focus flag, set by onFocusEvent below. It drives the colors and the label weight.
    var itemFocused by remember { mutableStateOf(false) }
    // Focus takes precedence over active. A focused Home item gets a white circle and a navy900
    // icon, not the active navy/violet pair. An unfocused, inactive item has a transparent circle
    // and a white icon.
    val bgColor by animateColorAsState(
        targetValue = if (itemFocused) Color.White else if (active) SpecterColors.navy800.copy(alpha = 0.90f) else Color.Transparent,
        animationSpec = tween(180),
        label = "railCircle"
    )
    val iconTint by animateColorAsState(
        targetValue = if (itemFocused) SpecterColors.navy900 else if (active) SpecterColors.violetBright else Color.White,
        animationSpec = tween(180),
        label = "railGlyph"
    )

    val focusManager = LocalFocusManager.current
    val layoutDirection = LocalLayoutDirection.current
    // outDir points away from the rail's edge: Right in left-to-right layouts, Left in
    // right-to-left ones.
    val outDir = if (layoutDirection == LayoutDirection.Rtl) FocusDirection.Left else FocusDirection.Right

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .onPreviewKeyEvent {
                // Both Left and Right key-downs are consumed and both try to move focus toward
                // outDir. Key-ups and Up/Down pass through, so vertical moves between items use
                // the default traversal.
                if (it.type == KeyEventType.KeyDown && (it.key == Key.DirectionLeft || it.key == Key.DirectionRight)) {
                    // moveFocus returns false when no focusable target lies in that direction.
                    // Only then is onExitStart called. The key is still consumed either way.
                    if (!focusManager.moveFocus(outDir)) {
                        onExitStart()
                    }
                    true
                } else false
            }
            .onFocusEvent { itemFocused = it.isFocused }
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier.size(34.dp),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(bgColor)
            )
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                tint = iconTint,
                modifier = Modifier.size(19.dp)
            )
            // The badge is a 9dp violet dot pinned to the top-end corner of the icon circle.
            if (hasBadge) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(SpecterColors.violetBright)
                )
            }
        }

        // The label fades in over 160 ms and out over 100 ms. Collapsed, the row shows only the
        // icon.
        AnimatedVisibility(
            visible = expanded,
            enter = fadeIn(tween(160)),
            exit = fadeOut(tween(100))
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.width(12.dp))
                Text(
                    text = label,
                    color = SpecterColors.textHigh,
                    fontWeight = if (itemFocused || active) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall.copy(fontSize = 13.sp)
                )
            }
        }
    }
    // The 4dp gap is emitted after the Row, into the rail's column, so every item adds it below
    // itself.
    Spacer(Modifier.height(4.dp))
}

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@Composable
fun BoxScope.SpecterTvRail(
    expanded: Boolean,
    bellBadge: Boolean,
    onFocusChanged: (Boolean) -> Unit,
    onExitRail: () -> Unit,
    onAccount: () -> Unit,
    onNotifications: () -> Unit,
    onSearch: () -> Unit,
    onHome: () -> Unit,
    onLive: () -> Unit,
    onMovies: () -> Unit,
    onSeries: () -> Unit,
    onFavorites: () -> Unit,
    onSettings: () -> Unit
) {
    // railAlpha runs from 0 to 1 with expansion. It scales the screen wash, the gradient panel and
    // the column background, so a collapsed rail draws no background at all.
    val railAlpha by animateFloatAsState(
        targetValue = if (expanded) 1f else 0f,
        animationSpec = tween(220, easing = FastOutSlowInEasing),
        label = "tvRailWash"
    )

    // Once the fade-out is below 1%, the two overlay boxes are dropped from composition instead of
    // being drawn invisibly.
    if (railAlpha > 0.01f) {
        val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
        // The full-screen dimming peaks at 30% navy when fully expanded.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SpecterColors.navy950.copy(alpha = railAlpha * 0.30f))
        )
        // A 340dp panel darkens the rail side. At railAlpha 0.5 its stops are 0.47, 0.275 and
        // transparent alpha.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .width(340.dp)
                .fillMaxHeight()
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            SpecterColors.navy950.copy(alpha = railAlpha * 0.94f),
                            SpecterColors.navy950.copy(alpha = railAlpha * 0.55f),
                            Color.Transparent
                        ),
                        // Darkest at the rail's edge: the left one, or the right one right to left.
                        startX = if (rtl) Float.POSITIVE_INFINITY else 0f,
                        endX = if (rtl) 0f else Float.POSITIVE_INFINITY
                    )
                )
        )
    }

    // The rail width animates from 64dp collapsed to 172dp expanded over 240 ms. The labels need
    // the wider width to fit.
    val railWidth by animateDpAsState(
        targetValue = if (expanded) 172.dp else 64.dp,
        animationSpec = tween(240, easing = FastOutSlowInEasing),
        label = "tvRailW"
    )

    // onFocusChanged sits outside focusGroup, so hasFocus is true while any rail item holds focus.
    // That is the signal the caller uses to expand the rail.
    Column(
        modifier = Modifier
            .align(Alignment.TopStart)
            .width(railWidth)
            .fillMaxHeight()
            .background(SpecterColors.navy950.copy(alpha = railAlpha * 0.97f))
            .onFocusChanged { onFocusChanged(it.hasFocus) }
            .focusGroup()
            .focusProperties {
                // Set after focusGroup, this reaches the rail's items, not the group, so Up and Down
                // searches still enter the rail. The group must not cancel them: without touch mode
                // the window takes its first focus with a Down search, and the TV home would get none.
                enter = { direction ->
                    if (direction == FocusDirection.Up || direction == FocusDirection.Down) FocusRequester.Cancel
                    else FocusRequester.Default
                }
            }
            .padding(start = 8.dp, top = 18.dp, end = 8.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The logo is fixed at 36dp with rounded corners, above the navigation items.
        Image(
            painter = painterResource(R.drawable.ic_logo_art),
            contentDescription = null,
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(28))
        )
        
        Spacer(Modifier.height(14.dp))
        // Together with the later weighted spacer, this splits the leftover height equally above
        // and below the nav items.
        Spacer(Modifier.weight(1f)) // Push general nav items to center
        
        // Every item shares onExitRail for a failed horizontal move. Home is hard-coded as the
        // active item.
        SpecterTvRailItem(R.drawable.ic_person, stringResource(R.string.nav_account), active = false, expanded = expanded, onExitStart = onExitRail, onClick = onAccount)
        SpecterTvRailItem(R.drawable.ic_bell, stringResource(R.string.notifications), active = false, hasBadge = bellBadge, expanded = expanded, onExitStart = onExitRail, onClick = onNotifications)
        SpecterTvRailItem(R.drawable.ic_search_b, stringResource(R.string.nav_search), active = false, expanded = expanded, onExitStart = onExitRail, onClick = onSearch)
        SpecterTvRailItem(R.drawable.ic_home, stringResource(R.string.dock_home), active = true, expanded = expanded, onExitStart = onExitRail, onClick = onHome)
        SpecterTvRailItem(R.drawable.ic_list, stringResource(R.string.live_tv), active = false, expanded = expanded, onExitStart = onExitRail, onClick = onLive)
        SpecterTvRailItem(R.drawable.ic_film, stringResource(R.string.movies), active = false, expanded = expanded, onExitStart = onExitRail, onClick = onMovies)
        SpecterTvRailItem(R.drawable.ic_series, stringResource(R.string.series), active = false, expanded = expanded, onExitStart = onExitRail, onClick = onSeries)
        SpecterTvRailItem(R.drawable.ic_heart, stringResource(R.string.favorites), active = false, expanded = expanded, onExitStart = onExitRail, onClick = onFavorites)
        
        Spacer(Modifier.weight(1f)) // Push settings to bottom
        
        // Settings fades over 160 ms with expansion. It is also disabled while collapsed, so it is
        // neither visible nor focusable then.
        val settingsAlpha by animateFloatAsState(
            targetValue = if (expanded) 1f else 0f,
            animationSpec = tween(160),
            label = "tvSettingsAlpha"
        )
        // graphicsLayer alpha only changes drawing. The settings row keeps its layout space even
        // when fully transparent.
        Box(modifier = Modifier.graphicsLayer { alpha = settingsAlpha }) {
            SpecterTvRailItem(R.drawable.ic_gear, stringResource(R.string.settings), active = false, enabled = expanded, expanded = expanded, onExitStart = onExitRail, onClick = onSettings)
        }
    }
}
