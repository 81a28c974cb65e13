/*
 * Draws one live stream's card content inside a Box: a 46 dp rounded tile holding the stream's
 * icon loaded over the network, a 12 dp gap, then the stream's name on a single line. Content is
 * an extension on BoxScope, so it can only be called from within a Box content lambda.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.eldenix.specter8k.ui.NetworkImage
import com.eldenix.specter8k.ui.SpecterColors

/**
 * Contenu de la carte d'un flux : icône puis nom sur une seule ligne.
 */
class StreamCardContent(
    private val stream: LiveStream,
) {
    @Composable
    fun BoxScope.Content() {
        // Copies the constructor property into a local with the same name; the suppression only
        // silences the shadowing warning that this copy raises.
        @Suppress("NAME_SHADOWING")
        val stream = stream
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clip is applied before background, so the navy fill is drawn inside the 10 dp
            // rounded corners; the image then fills that same 46 dp square.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(SpecterColors.navy800),
                contentAlignment = Alignment.TopStart,
            ) {
                NetworkImage(
                    model = stream.icon,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            Spacer(Modifier.width(12.dp))
            // Long names are cut to one line ending in an ellipsis, so the text never adds a
            // second line to the row.
            Text(
                text = stream.name,
                style = MaterialTheme.typography.titleMedium,
                color = SpecterColors.textHigh,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
