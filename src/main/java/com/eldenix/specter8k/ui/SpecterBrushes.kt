/*
 * Provides the shared gradient brushes. primary and logo are getters that build a new brush on
 * each read from the violet colors in SpecterColors, which come from AccentState, so they follow
 * accent changes at runtime. The other brushes are built once, when the object is first used, from
 * fixed colors.
 */
package com.eldenix.specter8k.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object SpecterBrushes {

    // A gradiens dinamikus: az aktuális akcentszínből épül.
    val primary: Brush
        get() = Brush.horizontalGradient(
            listOf(
                SpecterColors.violetDeep,
                SpecterColors.violet,
                SpecterColors.violetBright
            )
        )

    val logo: Brush
        get() = Brush.linearGradient(
            listOf(SpecterColors.violet, SpecterColors.coral)
        )

    /**
     * The middle stop has navy900's RGB at partial alpha, so the scrim darkens gradually into
     * solid navy900.
     */
    val heroScrim = Brush.verticalGradient(
        listOf(
            Color.Transparent,
            Color(0x660A0E27),
            SpecterColors.navy900
        )
    )

    val pageBackground = Brush.verticalGradient(
        listOf(
            SpecterColors.navy850,
            SpecterColors.navy900,
            SpecterColors.navy950
        )
    )

    val tileFallbackA = Brush.linearGradient(
        listOf(Color(0xFF2A1B4E), Color(0xFF141A42))
    )

    val tileFallbackB = Brush.linearGradient(
        listOf(Color(0xFF123B4F), Color(0xFF0D1233))
    )

    val tileFallbackC = Brush.linearGradient(
        listOf(Color(0xFF4E1B2E), Color(0xFF141A42))
    )
}
