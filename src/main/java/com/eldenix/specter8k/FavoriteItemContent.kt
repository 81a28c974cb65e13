/*
 * Renders one favorite entry as a horizontal Compose row, reading everything from the FavItem
 * given to the constructor and holding no other state. The item's mode string drives three
 * choices: the thumbnail shape, the small type icon and the type label. "LIVE" and "VOD" are
 * matched exactly, and any other value falls through to the series icon and label. Content is an
 * extension on BoxScope, so it can only be called from inside a Box's content lambda.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.eldenix.specter8k.ui.NetworkImage
import com.eldenix.specter8k.ui.SpecterColors

// Row shown inside a favorite's glass box: thumbnail, name, type label and heart.
internal class FavoriteItemContent(private val item: FavItem) {

    @Composable
    fun BoxScope.Content() {
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A "LIVE" item gets a 46 dp square tile; every other mode, including unrecognized
            // ones, gets a 40 by 60 dp portrait tile.
            if (item.mode == "LIVE") {
                // The clip comes before the background, so both the navy fill and the image inside
                // are cut to the rounded corners.
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(SpecterColors.navy800),
                ) {
                    NetworkImage(
                        item.image,
                        Modifier.fillMaxSize(),
                    )
                }
            } else {
                Box(
                    modifier = Modifier
                        .size(40.dp, 60.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(SpecterColors.navy800),
                ) {
                    NetworkImage(
                        item.image,
                        Modifier.fillMaxSize(),
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // The weight takes whatever width is left after the thumbnail, the spacer and the
            // heart. That keeps the heart at the right edge, while a long name is cut to one line
            // with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    item.name,
                    style = MaterialTheme.typography.titleMedium,
                    color = SpecterColors.textHigh,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This mapping must stay in step with the label mapping below and with the
                    // "LIVE" check on the thumbnail, or the icon, label and tile shape will
                    // disagree when a mode is added.
                    Icon(
                        painterResource(
                            when (item.mode) {
                                "LIVE" -> R.drawable.ic_tv
                                "VOD" -> R.drawable.ic_film
                                else -> R.drawable.ic_series
                            }
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = SpecterColors.textDim,
                    )
                    Spacer(Modifier.width(5.dp))
                    // Both icons here have no content description, so accessibility services rely
                    // on this label text to announce the item's type.
                    Text(
                        stringResource(
                            when (item.mode) {
                                "LIVE" -> R.string.live_tv
                                "VOD" -> R.string.movies
                                else -> R.string.series
                            }
                        ),
                        style = MaterialTheme.typography.labelSmall,
                        color = SpecterColors.textDim,
                    )
                }
            }
            // The heart has no click handling in this row, so it only marks the entry and always
            // uses the coral tint.
            Icon(
                painterResource(R.drawable.ic_heart),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = SpecterColors.coral,
            )
        }
    }
}
