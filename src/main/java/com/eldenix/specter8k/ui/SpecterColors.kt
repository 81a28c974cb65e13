/*
 * Holds the color palette: navy surfaces, translucent white glass tints, accent colors and text
 * shades. The violet colors and primary are getters that read AccentState on every access, while
 * the other colors are fixed values.
 */
package com.eldenix.specter8k.ui

import androidx.compose.ui.graphics.Color

object SpecterColors {

    // Felületek
    val navy950 = Color(0xFF05081A)
    val navy900 = Color(0xFF0A0E27)
    val navy850 = Color(0xFF0D1233)
    val navy800 = Color(0xFF141A42)

    // Üveg / keret
    val glass = Color(0x14FFFFFF)
    val glassStrong = Color(0x24FFFFFF)
    val glassBorder = Color(0x2EFFFFFF)
    val surfaceContainerHigh = navy800

    // Akcentek — az ibolya árnyalatok az AccentState-ből olvasnak, így
    // minden olvasás látja a futásidejű módosításokat.
    val violet: Color get() = AccentState.main
    /**
     * Lightens main 20% toward white; deep darkens it by 28%. For example, a channel of 0.5
     * becomes 0.6 and 0.36.
     */
    val violetBright: Color get() = AccentState.bright
    val violetDeep: Color get() = AccentState.deep
    val primary: Color get() = AccentState.main
    val coral = Color(0xFFFF7A59)
    val mint = Color(0xFF2FD68F)
    val gold = Color(0xFFF5C15C)
    val teal = Color(0xFF3FD0C9)

    // Szöveg
    val textHigh = Color(0xFFF5F6FC)
    val textMid = Color(0xFFC6CBE4)
    val textDim = Color(0xFF9AA3C7)
    val textLow = Color(0xFF6E769A)

    val scrim = Color(0xCC05081A)
}
