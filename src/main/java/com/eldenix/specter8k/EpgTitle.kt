/*
 * Calls GlassDialogWindow, then shows the name of the stream held in the EPG state as text, using
 * the textHigh color and the theme's titleMedium style.
 */
package com.eldenix.specter8k

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.eldenix.specter8k.ui.GlassDialogWindow
import com.eldenix.specter8k.ui.SpecterColors

internal class EpgTitle(
    private val state: ItemsComposeActivity.EpgState
) {
    @Composable
    fun Content() {
        GlassDialogWindow()
        Text(
            state.stream.name,
            color = SpecterColors.textHigh,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
