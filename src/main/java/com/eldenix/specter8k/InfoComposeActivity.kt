/*
 * Shows the detail screen for a movie or a series, chosen by the "mode" and id extras of the
 * launching intent. InfoRoot keeps one InfoState, fills it on an IO thread through InfoLoader,
 * then adds TMDB data through enrich. When loading finishes, a second effect scrolls to the top
 * and moves focus to the play row or to the episode to continue. Download rows find their
 * DownloadItem by an account-scoped key. Taps then dispatch on its status: play the local file,
 * pause, resume, or enqueue a new download.
 */
package com.eldenix.specter8k

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.eldenix.specter8k.ui.IsoBackdrop
import com.eldenix.specter8k.ui.SpecterTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InfoComposeActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped before the activity attaches to it. Resource lookups,
        // including stringResource in the composables below, therefore go through the wrapped
        // context.
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.mark(this, "info:create")
        // A missing extra falls back to VOD. A string that names no Mode makes valueOf throw, and
        // onCreate does not catch it.
        val mode = Mode.valueOf(intent.getStringExtra("mode") ?: Mode.VOD.name)
        // A missing id becomes an empty string and is still passed to the loader.
        val id = intent.getStringExtra(EXTRA_ID) ?: ""
        // TV devices are locked to landscape. Every other device is locked to portrait.
        requestedOrientation = if (Ui.isTv(this)) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContent {
            SpecterTheme {
                InfoRoot(mode, id)
            }
        }
    }

    @Composable
    fun InfoRoot(mode: Mode, id: String) {
        val ctx = LocalContext.current
        // These two calls sit in the composable body, so they run again on every recomposition of
        // InfoRoot, not only once.
        StepLog.mark(ctx, "info:root")
        StepLog.armWatchdog(ctx, "info")
        LaunchedEffect(Unit) {
            StepLog.mark(ctx, "info:effect")
        }
        val scope = rememberCoroutineScope()
        // Config and credentials are read once per composition. Changes made while the screen is
        // open are not seen here.
        val cfg = remember { AppStore.loadConfig(ctx) }
        val user = remember { AppStore.username(ctx) ?: "" }
        val pass = remember { AppStore.password(ctx) ?: "" }
        // Fields backed by mutableStateOf let coroutines write results that trigger recomposition
        // of the rows reading them.
        val st = remember { InfoState() }
        val playFocus = remember { FocusRequester() }
        val continueFocus = remember { FocusRequester() }
        val listState = rememberLazyListState()
        val plotExpanded = remember { mutableStateOf(false) }
        // Keyed on Unit, this runs once. It loads downloads into a map keyed by DownloadItem.key,
        // and the progress map, off the main thread.
        LaunchedEffect(Unit) {
            val downloads = withContext(Dispatchers.IO) { DownloadsStore.items(ctx) }
            st.dlMap = downloads.associateBy { it.key }
            st.progressMap = withContext(Dispatchers.IO) { LibraryStore.progressList(ctx).associateBy { it.key } }
        }
        val dlAcc = remember { DownloadsStore.currentAcc(ctx) }
        LaunchedEffect(mode, id) {
            st.loading = true
            st.failed = false
            infoRootLoad(st, mode, cfg, user, pass, id, ctx, scope)
        }
        // Downloads and progress stay live while the screen is open.
        LaunchedEffect(Unit) { infoRootRefresh(st, ctx) }
        LaunchedEffect(Unit) { infoRootFrame(ctx) }
        // This re-runs whenever loading or failed changes. It acts only once both are false, that
        // is, after a successful load.
        LaunchedEffect(st.loading, st.failed) {
            if (st.loading || st.failed) return@LaunchedEffect
            listState.scrollToItem(0)
            if (Ui.isTv(ctx)) infoRootEffect(st, ctx, mode, playFocus, listState, continueFocus) { continueEpisode(it) }
            else runCatching { playFocus.requestFocus() }
        }
        IsoBackdrop(Modifier.fillMaxSize(), true) {
            InfoRootContent(st, listState, ctx, mode, cfg, playFocus, dlAcc, user, pass, plotExpanded, continueFocus)()
        }
    }

    companion object {
        const val EXTRA_ID = "item_id"

        /**
         * An episode with no progress entry counts as 0%.
         */
        internal fun epPercent(st: InfoState, e: Episode): Int = st.progressMap["EP:${e.id}"]?.percent ?: 0
        internal fun continueEpisode(st: InfoState): Episode? {
            val eps = st.displayItems.filterIsInstance<Episode>()
            if (eps.isEmpty()) return null
            // For percents [100, 40, 0] this picks the 40% episode. For [100, 0, 97] nothing is
            // within 1..94, so it picks the first below 95, the 0% one. If every episode is at 95%
            // or more, it picks the first episode. The result is null only when there are no
            // episodes.
            return eps.firstOrNull { epPercent(st, it) in 1..94 } ?: eps.firstOrNull { epPercent(st, it) < 95 } ?: eps.first()
        }

        internal fun toast(ctx: Context, res: Int) {
            // The toast is posted to the main looper, so callers may run on any thread.
            Handler(Looper.getMainLooper()).post { Toast.makeText(ctx, res, Toast.LENGTH_SHORT).show() }
        }

        internal fun dlLookup(st: InfoState, dlAcc: String, rawKey: String): DownloadItem? {
            // The account-scoped form "rawKey@prefix" is tried first, e.g. "EP:42@" followed by
            // the account prefix.
            st.dlMap["$rawKey@${DownloadsStore.accPrefix(dlAcc)}"]?.let { return it }
            // Unscoped entries only count when they belong to no account or to the current one
            val legacy = st.dlMap[rawKey] ?: return null
            // An unscoped entry is used only when its acc is empty or equals the current account.
            if (legacy.acc.isNotEmpty() && legacy.acc != dlAcc) return null
            return legacy
        }

        internal fun enqueueDl(ctx: Context, key: String, kind: String, id: String, title: String, poster: String, ext: String, url: String) {
            val acc = DownloadsStore.currentAcc(ctx)
            val scopedKey = "$key@${DownloadsStore.accPrefix(acc)}"
            StepLog.mark(ctx, "dl:tap:enqueue:$scopedKey")
            // The file name is the account prefix, "vod_" or "ep_", then the id and the extension.
            // For example, id 123 with a blank ext gives prefix_vod_123.mp4.
            val file = "${DownloadsStore.accPrefix(acc)}_" + (if (kind == "VOD") "vod_" else "ep_") + "$id." + ext.ifBlank { "mp4" }
            val item = DownloadItem(scopedKey, kind, id, title, poster, ext, url, file, 0, -1, "QUEUED", System.currentTimeMillis(), acc)
            val ok = DownloadEngine.enqueue(ctx, item)
            // A false result from enqueue shows the no-space message instead of the started
            // message.
            toast(ctx, if (ok) R.string.download_started else R.string.download_no_space)
        }

        internal fun playLocal(ctx: Context, it: DownloadItem) {
            StepLog.mark(ctx, "dl:play-local:${it.key}")
            // The stored key is scoped, so it is reduced to its raw key before looking up saved
            // progress and handing it to the player.
            val rawKey = DownloadsStore.rawKeyOf(it.key)
            PlayerActivity.startLocal(ctx, DownloadsStore.fileFor(ctx, it).absolutePath, it.title, rawKey, it.kind, it.id, it.poster, it.ext, LibraryStore.progressFor(ctx, rawKey))
        }

        internal fun dlTap(ctx: Context, item: DownloadItem?, enqueueRemote: () -> Unit) {
            // RUNNING and QUEUED pause. PAUSED and ERROR resume. No item enqueues a new download.
            // DONE plays the local file, and any other status does nothing.
            when (item?.status) {
                "DONE" -> playLocal(ctx, item)
                "RUNNING" -> DownloadEngine.pause(ctx, item.key)
                "PAUSED" -> DownloadEngine.resume(ctx, item.key)
                "ERROR" -> DownloadEngine.resume(ctx, item.key)
                null -> enqueueRemote()
                "QUEUED" -> DownloadEngine.pause(ctx, item.key)
            }
        }

        @Composable
        internal fun dlLabel(item: DownloadItem?): String = when (item?.status) {
            "RUNNING" -> stringResource(R.string.downloading, item.percent)
            "QUEUED" -> stringResource(R.string.download_queued)
            "PAUSED" -> stringResource(R.string.download_resume)
            "ERROR" -> stringResource(R.string.download_error)
            // No item shows the plain download label. Any status not listed, including DONE, shows
            // the downloaded label.
            null -> stringResource(R.string.download)
            else -> stringResource(R.string.downloaded)
        }

        /**
         * The title is the value of st.title when the load finished. A blank TMDB key or a blank
         * title skips the lookup.
         */
        internal fun enrich(ctx: Context, cfg: PanelConfig, scope: CoroutineScope, st: InfoState, title: String, isSeries: Boolean) {
            val key = SettingsStore.effectiveTmdbKey(ctx, cfg)
            if (key.isBlank() || title.isBlank()) return
            scope.launch {
                val info = withContext(Dispatchers.IO) { TmdbApi.enrich(key, title, isSeries) } ?: return@launch
                // backdropReal records that the backdrop came from TMDB and not from the loader.
                if (info.backdropUrl.isNotBlank()) {
                    st.backdrop = info.backdropUrl
                    st.backdropReal = true
                }
                // The TMDB overview replaces the plot only when it is longer.
                if (info.overview.isNotBlank() && info.overview.length > st.plot.length) st.plot = info.overview
                if (info.cast.isNotEmpty()) st.tmdbCast = info.cast
            }
        }
    }

    /**
     * Fields declared with mutableStateOf trigger recomposition when written. favItem,
     * vodStreamId, vodExt and seriesCover are plain fields, so writing them alone redraws nothing.
     * They are read when rows compose or when a click runs.
     */
    class InfoState {
        var favItem: FavItem? = null
        var loading by mutableStateOf(true)
        var failed by mutableStateOf(false)
        var title by mutableStateOf("")
        var meta by mutableStateOf("")
        var castLine by mutableStateOf("")
        var plot by mutableStateOf("")
        var poster by mutableStateOf("")
        var backdrop by mutableStateOf("")
        var tmdbCast by mutableStateOf<List<Pair<String, String>>>(emptyList())
        var isFav by mutableStateOf(false)
        var resume by mutableStateOf(0)
        var dlMap by mutableStateOf<Map<String, DownloadItem>>(emptyMap())
        /**
         * The VOD download key, file name and URL are built from these two fields at tap time.
         */
        var vodStreamId = ""
        var vodExt = "mp4"
        var seriesCover = ""
        var displayItems by mutableStateOf<List<Any>>(emptyList())
        var backdropReal by mutableStateOf(false)
        var progressMap by mutableStateOf<Map<String, ProgressEntry>>(emptyMap())
    }

}
