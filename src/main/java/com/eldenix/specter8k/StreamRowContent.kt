/*
 * Draws one list row for a stream: a rounded 44dp icon tile, a numbered single-line name and a
 * small play icon. The activity's playingId is read twice, once for the name colour and once for
 * the icon, so both mark the playing stream together.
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.NetworkImage
import com.eldenix.specter8k.ui.SpecterColors

/**
 * Holds the row's zero-based position, its stream and the activity whose playingId decides the
 * highlighting.
 */
internal class StreamRowContent(
    private val index: Int,
    private val stream: LiveStream,
    private val activity: LiveComposeActivity
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clipping comes before the background so the navy fill gets the 9dp rounded corners,
            // and the image fills the tile.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(SpecterColors.navy800)
            ) {
                NetworkImage(stream.icon, Modifier.fillMaxSize())
            }
            Spacer(Modifier.width(10.dp))
            // The label is one-based, so index 0 shows as "1.  name". weight(1f) gives it the
            // remaining width, which keeps the play icon at the end, and long names end in an
            // ellipsis.
            Text(
                text = "${index + 1}.  ${stream.name}",
                modifier = Modifier.weight(1f),
                color = if (stream.id == activity.playingId) SpecterColors.violetBright else SpecterColors.textHigh,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium
            )
            // Marks the stream that is currently playing
            if (stream.id == activity.playingId) {
                Icon(
                    painter = painterResource(R.drawable.ic_play),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = SpecterColors.mint
                )
            }
        }
    }
}
