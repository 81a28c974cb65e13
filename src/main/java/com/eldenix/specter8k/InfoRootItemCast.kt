/*
 * Draws the cast line as one padded lazy-list item, followed by fixed spacing.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.SpecterColors

internal class InfoRootItemCast(
    private val state: InfoComposeActivity.InfoState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Shows castLine as given, with no check for empty text.
        Text(
            text = state.castLine,
            modifier = Modifier.padding(horizontal = 20.dp),
            color = SpecterColors.textMid,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Adds 8dp of trailing space below the text so the next item does not sit flush against
        // it.
        Spacer(Modifier.height(8.dp))
    }
}
