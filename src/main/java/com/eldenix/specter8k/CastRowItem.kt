/*
 * Shows the cast held in InfoState as a sideways-scrolling row, with each entry a round photo
 * above its name, inset 20dp from the edges and spaced 12dp apart. A 12dp gap follows below the
 * row. The function extends LazyItemScope, so it is called as one item inside an enclosing lazy
 * list.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import com.eldenix.specter8k.ui.NetworkImage
import com.eldenix.specter8k.ui.SpecterColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.InfoComposeActivity.InfoState

/** Horizontal row of the TMDB cast, followed by a spacer. */
@Composable
internal fun LazyItemScope.CastRowItem(
    state: InfoState,
) {
    LazyRow(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val tmdbCast = state.tmdbCast
        // There is one lazy item per cast entry. An empty cast gives an empty row, but the spacer
        // after the row is still emitted.
        items(
            count = ((tmdbCast.size)),
        ) { i ->
            // One cast member: photo over name.
            val (name, photo) = tmdbCast[i]
            Column(Modifier.width(72.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The box is clipped before the background is drawn, so both the navy fill and the
                // photo are cut to the 64dp circle.
                Box(Modifier.size(64.dp).clip(CircleShape).background(SpecterColors.navy800)) { NetworkImage(photo) }
                // Each name wraps to at most two lines inside the 72dp column.
                Text(name, color = SpecterColors.textMid, style = MaterialTheme.typography.labelSmall, maxLines = 2)
            }
        }
    }
    Spacer(modifier = Modifier.height(12.dp))
}
