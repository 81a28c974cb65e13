/*
 * Renders a TV guide screen as a composable function object: a title, then a loading indicator, an
 * empty message or a lazy list of channel rows. Each row looks up its stream id in the guide map
 * to find the current programme and an optional next one. It shows a logo or fallback icon, the
 * channel name, the current title with a progress bar, and a time range with the next title.
 * Tapping a row starts live playback with URLs built from the primary host and the stored
 * credentials. The loading, streams and guide holders are read during composition, so changing
 * them recomposes the screen, while `now` is fixed when the object is built.
 */
package com.eldenix.specter8k

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.glassSurface
import com.eldenix.specter8k.ui.specterFocusGlow
import java.text.SimpleDateFormat
import java.util.Date

// ── Content ───────────────────────────────────────────────────────────────────

internal class GuideRootContent(
    private val context: Context,
    private val config: PanelConfig,
    private val clock: SimpleDateFormat,
    private val loading: MutableState<Boolean>,
    private val streams: MutableState<List<LiveStream>>,
    private val firstFocus: FocusRequester,
    private val guide: MutableState<Map<String, Pair<GuideProg, GuideProg?>>>,
    private val user: String,
    private val pass: String,
    private val now: Long,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.tv_guide), color = SpecterColors.textHigh,
                    style = MaterialTheme.typography.titleLarge)
            }
            Spacer(Modifier.height(18.dp))

            // Loading is checked before emptiness, so a list that is still empty while data loads
            // shows the dots rather than the no-items message.
            when {
                loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    LoadingDots()
                }
                streams.value.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.no_items), color = SpecterColors.textDim,
                        style = MaterialTheme.typography.bodyLarge)
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The index is kept only so the first row can take `firstFocus`, which lets
                    // the caller request initial focus for the list.
                    itemsIndexed(streams.value) { index, stream ->
                        val entry = guide.value[stream.id]
                        // `entry` is null when the guide has no data for this channel, which makes
                        // both `current` and `next` null.
                        val current = entry?.first
                        val next = entry?.second
                        // An empty icon string gives a null model, which selects the fallback TV
                        // icon below. Crossfade is turned off for the logo load.
                        val logoModel =
                            stream.icon.takeIf { it.isNotEmpty() }?.let { loadUrl ->
                                ImageRequest.Builder(context).data(loadUrl).crossfade(false).build()
                            }
                        // The focus glow comes before the clip in the modifier chain, so it is not
                        // cut by the rounded clip. Only row 0 gets the shared requester, and every
                        // other row gets `FocusRequester.Default`.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(62.dp)
                                .specterFocusGlow(RoundedCornerShape(18.dp))
                                .focusRequester(if (index == 0) firstFocus else FocusRequester.Default)
                                .clip(RoundedCornerShape(18.dp))
                                .glassSurface(shape = RoundedCornerShape(18.dp), elevation = 2.dp)
                                .clickable {
                                    // The row plays the channel in live mode.
                                    PlayerActivity.startLive(context, ContentApi.liveUrls(config.primaryHost, user, pass, stream.id),
                                        stream.name, stream.id, stream.icon)
                                }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Channel logo
                            Box(
                                modifier = Modifier.size(36.dp, 28.dp).clip(RoundedCornerShape(4.dp))
                                    .background(SpecterColors.surfaceContainerHigh),
                                contentAlignment = Alignment.Center
                            ) {
                                // A non-null model does not promise a successful load, because
                                // failures are left to AsyncImage.
                                if (logoModel != null) {
                                    AsyncImage(model = logoModel, contentDescription = stream.name,
                                        modifier = Modifier.size(36.dp, 28.dp),
                                        contentScale = ContentScale.Fit)
                                } else {
                                    Icon(Icons.Rounded.Tv, null,
                                        tint = SpecterColors.textLow, modifier = Modifier.size(20.dp))
                                }
                            }

                            // Channel name + programme info
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                                Text(stream.name, color = SpecterColors.textHigh,
                                    style = MaterialTheme.typography.titleSmall,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Spacer(Modifier.height(2.dp))
                                // The title and progress bar appear only when a current programme
                                // is known.
                                if (current != null) {
                                    Text(current.title, color = SpecterColors.textLow,
                                        style = MaterialTheme.typography.labelSmall,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Spacer(Modifier.height(3.dp))
                                    // Progress is elapsed time over duration, measured against the
                                    // fixed `now`. For example, start 1000, end 5000 and now 3000
                                    // gives 2000 / 4000 = 0.5. A `now` before the start gives a
                                    // negative value that is clamped to 0, and one past the end is
                                    // clamped to 1. If end is not after start, the total is not
                                    // positive and the bar shows 0 instead of dividing by zero.
                                    LinearProgressIndicator(
                                        // 0.0 = just started, 1.0 = finished
                                        progress = {
                                            val total = (current.endMs - current.startMs).toFloat()
                                            if (total > 0f) ((now - current.startMs).toFloat() / total).coerceIn(0f, 1f) else 0f
                                        },
                                        modifier = Modifier.fillMaxWidth().height(2.dp),
                                        color = SpecterColors.primary,
                                        trackColor = SpecterColors.surfaceContainerHigh,
                                    )
                                } else {
                                    // The dash fills the second line when there is no current
                                    // programme.
                                    Text("—", color = SpecterColors.textDim,
                                        style = MaterialTheme.typography.labelSmall)
                                }
                            }

                            // Times column
                            if (current != null) {
                                // The times column is built only when a current programme exists,
                                // so rows without guide data have no right-hand column.
                                Column(
                                    horizontalAlignment = Alignment.End,
                                    verticalArrangement = Arrangement.Center,
                                ) {
                                    // Both times go through the same injected formatter, so the
                                    // display pattern and time zone come from whatever `clock` was
                                    // built with.
                                    Text(
                                        "${clock.format(Date(current.startMs))} – ${clock.format(Date(current.endMs))}",
                                        color = SpecterColors.textDim,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                    // The next title is nested inside the current-programme
                                    // branch, so a next entry is never shown for a channel without
                                    // a current one.
                                    if (next != null) {
                                        Text(
                                            next.title,
                                            color = SpecterColors.textDim.copy(alpha = 0.6f),
                                            style = MaterialTheme.typography.labelSmall,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
