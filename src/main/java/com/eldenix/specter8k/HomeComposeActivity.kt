package com.eldenix.specter8k

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/**
 * Returns at most 18 movies and 18 series. The hidden-category filter runs after that cap, so
 * fewer can come back. Every ContentApi call receives the same force flag.
 */
private fun homeSlices(ctx: Context, host: String, u: String, p: String, force: Boolean = false): Pair<List<VodItem>, List<SeriesItem>> {
    val vCat = SettingsStore.homeVodCat(ctx); val sCat = SettingsStore.homeSeriesCat(ctx)
    // Without a chosen category, sample six items from each of the first three categories
    val v = if (vCat.isNotBlank()) ContentApi.vodStreams(host, u, p, vCat, force).take(18)
            else ContentApi.vodCategories(host, u, p, force).take(3).flatMap { ContentApi.vodStreams(host, u, p, it.id, force).take(6) }.distinctBy { it.id }.take(18)
    val s = if (sCat.isNotBlank()) ContentApi.seriesList(host, u, p, sCat, force).take(18)
            else ContentApi.seriesCategories(host, u, p, force).take(3).flatMap { ContentApi.seriesList(host, u, p, it.id, force).take(6) }.distinctBy { it.id }.take(18)
    // Leave out items whose category is hidden
    val vOut = v.filterNot { it.catId.isNotBlank() && SettingsStore.isHidden(ctx, "VOD", it.catId) }
    val sOut = s.filterNot { it.catId.isNotBlank() && SettingsStore.isHidden(ctx, "SERIES", it.catId) }
    return vOut to sOut
}

private val OrbitronFamily = FontFamily(Font(R.font.orbitron_bold))

/**
 * Loads what home shows for the signed-in account: the config with the active host, the session
 * and the movie and series slices.
 */
internal fun loadHome(ctx: Context, bypassCache: Boolean): Result<HomeComposeActivity.HomeData> = runCatching {
    val cfg = AppStore.loadConfig(ctx)
    val u = AppStore.username(ctx) ?: error("no session")
    val p = AppStore.password(ctx) ?: ""
    val (movies, series) = homeSlices(ctx, cfg.primaryHost, u, p, bypassCache)
    HomeComposeActivity.HomeData(cfg, u, p, AppStore.expiry(ctx) ?: "", movies, series)
}

class HomeComposeActivity : ComponentActivity() {

    data class HomeData(
        val cfg: PanelConfig,
        val user: String,
        val pass: String,
        val expiry: String,
        val movies: List<VodItem>,
        val series: List<SeriesItem>,
    )

    /** Home data loaded during the splash, so home opens with its rows filled. */
    object Prefetch {
        @Volatile private var data: HomeData? = null
        @Volatile private var running = false

        fun start(ctx: Context) {
            if (running || data != null) return
            running = true
            Thread {
                try { loadHome(ctx, bypassCache = false).onSuccess { data = it } } finally { running = false }
            }.start()
        }

        fun ready(ctx: Context): Boolean = data != null

        fun install(d: HomeData) { data = d }
    }
}
