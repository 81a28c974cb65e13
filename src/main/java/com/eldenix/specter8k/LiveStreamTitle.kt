/*
 * Has the same layout as the EPG title but takes the LiveStream directly: it calls
 * GlassDialogWindow, then shows the stream's name in the textHigh color and the titleMedium style.
 */
package com.eldenix.specter8k

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.eldenix.specter8k.ui.GlassDialogWindow
import com.eldenix.specter8k.ui.SpecterColors

internal class LiveStreamTitle(
    private val stream: LiveStream
) {
    @Composable
    fun Content() {
        GlassDialogWindow()
        Text(
            stream.name,
            color = SpecterColors.textHigh,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
