package com.eldenix.specter8k

import android.content.Context
import kotlinx.coroutines.delay

/** Polls DownloadsStore / LibraryStore every second so download state + progress stay live. */
internal suspend fun infoRootRefresh(state: InfoComposeActivity.InfoState, ctx: Context) {
    // Never returns on its own; it ends only when the calling coroutine is cancelled, which delay
    // observes.
    while (true) {
        state.dlMap = DownloadsStore.items(ctx).associateBy { it.key }
        state.progressMap = LibraryStore.progressList(ctx).associateBy { it.key }
        delay(1000)
    }
}
