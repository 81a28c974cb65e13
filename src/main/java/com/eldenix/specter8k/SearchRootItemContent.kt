/*
 * Draws one search result as a focusable, clickable row with a thumbnail, the name and a label for
 * its kind. Clicking a live hit passes the channel to PlayerActivity.startLive, with the URLs that
 * ContentApi.liveUrls builds from the primary host and the credentials. A movie or series hit
 * opens InfoComposeActivity with the mode and the id as extras. Only the row at index 0 is tied to
 * the caller's FocusRequester, so the caller can put focus on the first result.
 */
package com.eldenix.specter8k

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.NetworkImage
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.specterFocus

/** One search result: a live hit plays its channel, a movie or series opens its details. */
@Composable
internal fun SearchRootItemContent(idx: Int, hit: SearchComposeActivity.Hit, firstFocus: FocusRequester, context: Context, config: PanelConfig, user: String, pass: String) {
    val shape = RoundedCornerShape(12.dp)
    // Modifier order matters here: clip comes before background so the glass fill takes the
    // rounded shape, and padding comes last so the click and focus area covers the whole row, not
    // just the content.
    Row(
        Modifier.fillMaxWidth()
            .then(if (idx == 0) Modifier.focusRequester(firstFocus) else Modifier)
            .clip(shape).background(SpecterColors.glass)
            .specterFocus(shape, 1f)
            .clickable {
                // Live hits play at once with no screen in between, while movies and series go to
                // a details screen first.
                if (hit.mode == Mode.LIVE) {
                    PlayerActivity.startLive(context, ContentApi.liveUrls(config.primaryHost, user, pass, hit.id), hit.name, hit.id, hit.image)
                } else {
                    // The mode is sent as its enum name string, next to the id.
                    context.startActivity(Intent(context, InfoComposeActivity::class.java)
                        .putExtra("mode", hit.mode.name).putExtra(InfoComposeActivity.EXTRA_ID, hit.id))
                }
            }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Live logos get a 64 by 64 box, and movie and series posters get a narrower 44 by 64 box.
        Box(Modifier.size(if (hit.mode == Mode.LIVE) 64.dp else 44.dp, 64.dp).clip(RoundedCornerShape(8.dp))) {
            NetworkImage(hit.image)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(hit.name, color = SpecterColors.textHigh, style = MaterialTheme.typography.titleSmall)
            // This when has no else, so it compiles only while it covers every Mode; a new Mode
            // needs its own label here.
            Text(
                stringResource(when (hit.mode) { Mode.LIVE -> R.string.live_tv; Mode.VOD -> R.string.movies; Mode.SERIES -> R.string.series }),
                color = SpecterColors.textDim, style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
