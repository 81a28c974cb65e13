/*
 * On TV, once the info has loaded without failing, moves focus to the play control in VOD mode, or
 * else scrolls the list to the continue episode and focuses it.
 */
package com.eldenix.specter8k

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.infoRootEffect(
    st: InfoComposeActivity.InfoState,
    ctx: Context,
    mode: Mode,
    playFocus: FocusRequester,
    listState: LazyListState,
    continueFocus: FocusRequester,
    continueEpisode: (InfoComposeActivity.InfoState) -> Episode?,
) {
    if (st.loading || st.failed || !Ui.isTv(ctx)) return
    delay(220)
    if (mode == Mode.VOD) {
        runCatching { playFocus.requestFocus() }
        return
    }
    // Without a continue episode nothing is focused; if it is missing from displayItems, focus is
    // still requested without scrolling.
    val cont = continueEpisode(st) ?: return
    val dispIdx = st.displayItems.indexOf(cont)
    if (dispIdx >= 0) {
        // Header rows that precede the episode list in the lazy column
        var lazyIdx = 2
        if (st.castLine.isNotBlank()) lazyIdx++
        if (st.plot.isNotBlank()) lazyIdx++
        if (st.tmdbCast.isNotEmpty()) lazyIdx++
        lazyIdx += dispIdx + 1
        // runCatching keeps a failed scroll or focus request from throwing out of this effect.
        runCatching { listState.scrollToItem(lazyIdx) }
        delay(140)
    }
    runCatching { continueFocus.requestFocus() }
}
