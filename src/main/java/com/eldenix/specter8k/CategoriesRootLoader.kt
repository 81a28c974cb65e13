package com.eldenix.specter8k

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the categories + tile counts for one top-level section. Shallow:
 * renders the category list immediately and pulls counts lazily afterwards.
 */
class CategoriesRootLoader(
    private val ctx: Context,
    private val forceNext: MutableState<Boolean>,
    private val mode: Mode,
    private val cats: MutableState<List<Category>>,
    private val counts: MutableState<Map<String, Int>>,
) {
    suspend fun load() {
        // The flag is consumed here, so only the first load after it is set forces a refresh.
        // Later loads go back to normal.
        val force = if (forceNext.value) {
            forceNext.value = false
            true
        } else {
            false
        }
        val loaded = withContext(Dispatchers.IO) {
            // Any failure in config, credentials or the fetch turns into an empty list, which also
            // skips the count pass below.
            runCatching {
                val cfg = AppStore.loadConfig(ctx)
                val u = AppStore.username(ctx).orEmpty()
                val p = AppStore.password(ctx).orEmpty()
                val raw = when (mode) {
                    Mode.LIVE -> ContentApi.liveCategories(cfg.primaryHost, u, p, force)
                    Mode.VOD -> ContentApi.vodCategories(cfg.primaryHost, u, p, force)
                    Mode.SERIES -> ContentApi.seriesCategories(cfg.primaryHost, u, p, force)
                }
                // Hidden categories are dropped before pinning, and the pinned category is matched
                // by name.
                pinFirst(
                    raw.filterNot { SettingsStore.isHidden(ctx, mode.name, it.id) },
                    cfg.pinnedCategory
                ) { it.name }
            }.getOrDefault(emptyList())
        }
        // The list is published before the counts so it renders without waiting on the database.
        cats.value = loaded
        // Tile counts are fetched in a second pass, and only when the list is
        // non-empty and the device is not a light profile.
        if (loaded.isNotEmpty() && !DeviceProfile.isLight(ctx)) {
            val tag = when (mode) {
                Mode.LIVE -> "live"
                Mode.VOD -> "vod"
                Mode.SERIES -> "series"
            }
            counts.value = withContext(Dispatchers.IO) {
                CatalogDb.countsForMode(ctx, tag)
            }
        }
    }
}
