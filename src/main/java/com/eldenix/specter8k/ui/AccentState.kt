package com.eldenix.specter8k.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

/**
 * Globális, reaktív akcentszín-állapot. Compose-ból olvasva az érték
 * változásakor az érintett Composable-ök automatikusan frissülnek.
 * A világosabb és sötétebb árnyalat a fő színből származik.
 */
object AccentState {

    /**
     * Held as Compose state, so reads of main, bright and deep during composition recompose on
     * apply.
     */
    private val mainState = mutableStateOf(Color(0xFF7C5CFF))

    val main: Color get() = mainState.value
    /**
     * Moves each channel 20% toward white; red 0.50 becomes 0.60.
     */
    val bright: Color get() = lighten(main, 0.20f)
    /**
     * Scales each channel by 0.72; red 0.50 becomes 0.36.
     */
    val deep: Color get() = darken(main, 0.28f)

    // Érvénytelen hex esetén a szín változatlan marad.
    fun apply(hex: String) {
        val c = try {
            // parseColor accepts "#RRGGBB", "#AARRGGBB" or a color name and throws on anything
            // else.
            Color(android.graphics.Color.parseColor(hex.trim()))
        } catch (e: Exception) {
            null
        } ?: return
        if (c != main) mainState.value = c
    }

    private fun lighten(c: Color, by: Float): Color = Color(
        red = c.red + (1f - c.red) * by,
        green = c.green + (1f - c.green) * by,
        blue = c.blue + (1f - c.blue) * by,
        alpha = c.alpha
    )

    private fun darken(c: Color, by: Float): Color = Color(
        red = c.red * (1f - by),
        green = c.green * (1f - by),
        blue = c.blue * (1f - by),
        alpha = c.alpha
    )
}
