/*
 * Renders the action block of an info screen as one lazy-list item. A row holds a Play/Resume
 * button (VOD only) and a favorite toggle. For VOD, a full-width download button sits beneath the
 * row. Every VOD action keys its download record, playback progress and tracking id on the same
 * "VOD:<vodStreamId>" string. That shared key ties the buttons to one title's download and resume
 * state.
 */
package com.eldenix.specter8k

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.GlassButton
import com.eldenix.specter8k.ui.GradientButton

/** Single action row (and, for VOD, the full-width Download button below it). */
internal class InfoRootItemActions(
    private val mode: Mode,
    private val state: InfoComposeActivity.InfoState,
    private val context: Context,
    private val config: PanelConfig,
    private val requester: FocusRequester,
    private val dlAcc: String,
    private val user: String,
    private val pass: String,
) {
    /**
     * Extension operator on LazyItemScope, so callers place this block with a plain invocation
     * inside a lazy list's item scope.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The focus requester is attached only to the Play button, so outside VOD mode it
                // is bound to nothing in this block.
                if (mode == Mode.VOD) {
                    val dl = InfoComposeActivity.dlLookup(state, dlAcc, "VOD:${state.vodStreamId}")
                    // Checked in order, so a finished download wins over resume progress. For
                    // example, resume = 1200 with status "DONE" still shows the downloaded label.
                    val playLabel = when {
                        dl?.status == "DONE" -> stringResource(R.string.downloaded)
                        state.resume > 0L -> stringResource(R.string.resume_watch)
                        else -> stringResource(R.string.play)
                    }
                    GradientButton(
                        text = playLabel,
                        iconRes = R.drawable.ic_play,
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(requester),
                        onClick = {
                            if (dl?.status == "DONE") {
                                // A completed download plays from the local record instead of
                                // streaming.
                                InfoComposeActivity.playLocal(context, dl)
                            } else {
                                // Streaming URL is built from the panel's primary host plus the
                                // account credentials, the stream id and the container extension.
                                val url = ContentApi.movieUrl(config.primaryHost, user, pass, state.vodStreamId, state.vodExt)
                                // Stored progress for the same key is passed along so the player
                                // can resume where playback stopped.
                                PlayerActivity.startTracked(
                                    context, url, state.title, "VOD:${state.vodStreamId}", "VOD",
                                    state.vodStreamId, state.poster, state.vodExt,
                                    LibraryStore.progressFor(context, "VOD:${state.vodStreamId}"),
                                )
                            }
                        },
                    )
                    Spacer(Modifier.width(10.dp))
                }
                // Weight 1f makes this share the row equally with Play in VOD mode and take the
                // full width otherwise.
                GlassButton(
                    text = stringResource(if (state.isFav) R.string.remove_favorite else R.string.add_favorite),
                    iconRes = R.drawable.ic_heart,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        state.favItem?.let { item ->
                            val nowFav = LibraryStore.toggleFavorite(context, item)
                            // The toggle's return value, not a local flip, sets isFav, so the
                            // label follows what the store reports. When favItem is null, the tap
                            // does nothing.
                            state.isFav = nowFav
                            InfoComposeActivity.toast(context, if (nowFav) R.string.fav_added else R.string.fav_removed)
                        }
                    },
                )
            }
            if (mode == Mode.VOD) {
                // The download record is looked up again here, separately from the one inside the
                // row.
                val dl = InfoComposeActivity.dlLookup(state, dlAcc, "VOD:${state.vodStreamId}")
                Spacer(Modifier.height(10.dp))
                GlassButton(
                    text = InfoComposeActivity.dlLabel(dl),
                    iconRes = R.drawable.ic_download,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        InfoComposeActivity.dlTap(context, dl) {
                            // Enqueuing is handed to dlTap as a callback rather than run directly,
                            // and it uses the same URL construction as streaming.
                            InfoComposeActivity.enqueueDl(
                                context, "VOD:${state.vodStreamId}", "VOD", state.vodStreamId,
                                state.title, state.poster, state.vodExt,
                                ContentApi.movieUrl(config.primaryHost, user, pass, state.vodStreamId, state.vodExt),
                            )
                        }
                    },
                )
            }
        }
    }
}
