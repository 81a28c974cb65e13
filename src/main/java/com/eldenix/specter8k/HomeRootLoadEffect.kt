package com.eldenix.specter8k

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Data load (or refresh) for HomeComposeRootScreen's LaunchedEffect(reloadKey). On the first load
// (reloadKey == 0) with prefetched data present, only the favorites set is refreshed; otherwise
// loadHome runs on Dispatchers.IO, bypassing the cache when a forced reload was requested.
internal class HomeRootLoadEffect(
    private val prefetched: HomeComposeActivity.HomeData?,
    private val ctx: Context,
    private val reloadKey: MutableIntState,
    private val favSet: MutableState<Set<String>>,
    private val forceNextLoad: MutableState<Boolean>,
    private val data: MutableState<HomeComposeActivity.HomeData?>,
    private val failed: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
) {
    suspend fun run() {
        // Prefetched data is used only for the very first load; any reloadKey bump goes through
        // loadHome even when prefetched data exists.
        if (reloadKey.intValue == 0 && prefetched != null) {
            StepLog.mark(ctx, "home:load:prefetched")
            favSet.value = LibraryStore.favorites(ctx)
                .map { "${it.mode}:${it.id}" }.toSet()
            return
        }
        // Read and clear the force flag before loading, so a failed forced load does not also
        // force the next reload.
        val bypass = forceNextLoad.value
        forceNextLoad.value = false
        try {
            val result = withContext(Dispatchers.IO) { loadHome(ctx, bypassCache = bypass) }
            result.onSuccess {
                StepLog.mark(ctx, "home:load:ok")
                data.value = it; failed.value = false
                favSet.value = LibraryStore.favorites(ctx)
                    .map { f -> "${f.mode}:${f.id}" }.toSet()
                // Only a cache-bypassing load replaces the prefetched copy.
                if (bypass) HomeComposeActivity.Prefetch.install(it)
            }
            result.onFailure {
                // Keep whatever is already shown; only surface an error when there was nothing to show
                StepLog.mark(ctx, "home:load:fail:${it.javaClass.simpleName}")
                if (data.value == null) failed.value = true
            }
        } finally {
            // In finally so the refresh indicator also clears on failure or cancellation.
            if (bypass) refreshing.value = false
        }
    }
}
