package com.eldenix.specter8k

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.foundation.lazy.grid.items
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.IsoBackdrop
import com.eldenix.specter8k.ui.NetworkImage
import com.eldenix.specter8k.ui.SpecterTheme
import com.eldenix.specter8k.ui.shapePoster
import com.eldenix.specter8k.ui.shapeTile
import com.eldenix.specter8k.ui.specterFocus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Items screen in Jetpack Compose: a grid of the streams of one category.
 *
 * Long-press on a live stream opens a context action menu (EPG / add-or-remove favorite).
 *
 * Launched with the extras mode, cat_id (category id) and cat_name (category name).
 */
class ItemsComposeActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.mark(this, "items:create")
        // A missing extra falls back to LIVE, but an unknown name makes valueOf throw
        // IllegalArgumentException.
        val mode = Mode.valueOf(intent.getStringExtra("mode") ?: Mode.LIVE.name)
        // A missing category id becomes an empty string. It is still passed to the API and used in
        // the cache key, for example "live|".
        val catId = intent.getStringExtra("cat_id") ?: ""
        val catName = intent.getStringExtra("cat_name") ?: ""
        // Orientation is fixed by device type: landscape on TV, portrait elsewhere.
        requestedOrientation = if (Ui.isTv(this))
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContent { SpecterTheme { ItemsRoot(mode, catId, catName) } }
    }

    /** A tile in the grid. */
    private data class GridItem(
        val id: String,
        val name: String,
        val icon: String,
        val rating: String,
        val ext: String
    )

    /** State of the EPG guide dialog. */
    private class EpgState(val stream: LiveStream) {
        var loading by mutableStateOf(true)
        var entries by mutableStateOf<List<EpgEntry>>(emptyList())
    }

    private fun toast(ctx: Context, resId: Int) {
        // Posting to the main looper lets this be called from any thread.
        Handler(Looper.getMainLooper()).post { Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show() }
    }

    @Composable
    private fun ItemsRoot(mode: Mode, catId: String, catName: String) {
        val ctx = LocalContext.current
        // These two calls run on every recomposition of ItemsRoot. The LaunchedEffect below marks
        // only the first composition.
        StepLog.mark(ctx, "items:root")
        StepLog.armWatchdog(ctx, "items")
        LaunchedEffect(Unit) { StepLog.mark(ctx, "items:effect") }
        val scope = rememberCoroutineScope()
        val cfg = remember { AppStore.loadConfig(ctx) }
        val user = remember { AppStore.username(ctx).orEmpty() }
        val pass = remember { AppStore.password(ctx).orEmpty() }

        var live by remember { mutableStateOf<List<LiveStream>?>(null) }
        var grid by remember { mutableStateOf<List<GridItem>?>(null) }
        val loadFailed = remember { mutableStateOf(false) }
        var loadTick by remember { mutableStateOf(0) }
        val forceNext = remember { mutableStateOf(false) }
        var menuFor by remember { mutableStateOf<LiveStream?>(null) }
        var epgState by remember { mutableStateOf<EpgState?>(null) }
        val firstFocus = remember { FocusRequester() }

        // Keyed on loadTick so the retry in EmptyBox, which increments it, restarts this effect. A
        // change of any key cancels the running load before the new one begins.
        LaunchedEffect(mode, catId, loadTick) {
            // Reads and clears the one-shot flag before the IO work starts, so only this load uses
            // ApiCache.firstOrForce and any later reload, such as a retry, goes back to
            // ApiCache.first.
            val useCache = forceNext.value
            forceNext.value = false
            withContext(Dispatchers.IO) {
                runCatching {
                    val api = XtreamApi(cfg)
                    when (mode) {
                        Mode.LIVE -> {
                            val s = if (useCache)
                                ApiCache.firstOrForce("live|$catId") { api.liveStreams(catId) } else
                                ApiCache.first("live|$catId") { api.liveStreams(catId) }
                            live = api.filterUnsupported(s)
                        }
                        Mode.MOVIE -> {
                            val s = if (useCache)
                                ApiCache.firstOrForce("movie|$catId") { api.vodStreams(catId) } else
                                ApiCache.first("movie|$catId") { api.vodStreams(catId) }
                            grid = s.map {
                                GridItem(it.id, it.name, it.icon, it.rating, it.ext)
                            }
                        }
                        Mode.SERIES -> {
                            // Series lists skip ApiCache, so every load and every retry goes to
                            // the network.
                            val s = api.seriesList(catId)
                            grid = s.map {
                                GridItem(it.id, it.name, it.icon, it.rating, "")
                            }
                        }
                    }
                }.onSuccess { loadFailed.value = false;
                    // Logging is wrapped because onSuccess runs outside the outer runCatching,
                    // where a throw would escape withContext and end the effect. A null list is
                    // logged as -1.
                    runCatching { StepLog.mark(ctx, "items:load done ${if (mode == Mode.LIVE) (live?.size ?: -1) else (grid?.size ?: -1)}") }
                }.onFailure { loadFailed.value = true;
                    runCatching { StepLog.mark(ctx, "items:load FAIL ${it.javaClass.simpleName}: ${it.message}") } }
            }
        }

        IsoBackdrop(modifier = Modifier.fillMaxSize(), settled = true) {
            when (mode) {
                Mode.LIVE -> {
                    val l = live
                    // Adaptive cells fit as many columns of at least 132dp as the width allows.
                    // For example, 1280dp minus 76dp padding leaves 1204; (1204 + 12) / (132 + 12)
                    // = 8.4, so there are 8 columns.
                    if (l == null) LoadingBox()
                    else if (l.isEmpty()) EmptyBox(loadFailed.value) { loadTick++ }
                    else TvLazyVerticalGrid(
                        columns = TvGridCells.Adaptive(minSize = 132.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 38.dp, end = 38.dp, top = 30.dp, bottom = 36.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Keys must be unique: a lazy grid throws on duplicate keys, so two
                        // streams with the same id in one list would fail here.
                        items(l, key = { it.id }) { s ->
                            val isFirst = l.firstOrNull()?.id == s.id
                            // Live tiles carry no rating or ext, so no star row is shown and the
                            // player gets no ext extra.
                            PosterCell(
                                item = GridItem(s.id, s.name, s.icon, "", ""),
                                onClick = {
                                    startActivity(
                                        Intent(ctx, PlayerComposeActivity::class.java)
                                            .putExtra("mode", mode.name)
                                            .putExtra("stream_id", s.id)
                                            .putExtra("title", s.name)
                                    )
                                },
                                onLongClick = { menuFor = s },
                                focusFirst = isFirst, firstFocus = firstFocus
                            )
                        }
                    }
                }
                else -> {
                    val g = grid
                    if (g == null) LoadingBox()
                    else if (g.isEmpty()) EmptyBox(loadFailed.value) { loadTick++ }
                    else TvLazyVerticalGrid(
                        columns = TvGridCells.Adaptive(minSize = 132.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 38.dp, end = 38.dp, top = 28.dp, bottom = 36.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(13.dp)
                    ) {
                        // Same rule as the live grid: item ids must be unique within the list.
                        items(g, key = { it.id }) { item ->
                            PosterCell(
                                item = item,
                                onClick = {
                                    startActivity(
                                        Intent(ctx, PlayerComposeActivity::class.java)
                                            .putExtra("mode", mode.name)
                                            .putExtra("stream_id", item.id)
                                            .putExtra("title", item.name)
                                            .putExtra("ext", item.ext)
                                    )
                                },
                                onLongClick = {},
                                focusFirst = g.firstOrNull()?.id == item.id, firstFocus = firstFocus
                            )
                        }
                    }
                }
            }
        }

        // Move D-pad focus to the first tile once items are shown.
        LaunchedEffect(live, grid) {
            if (!live.isNullOrEmpty() || !grid.isNullOrEmpty()) {
                // The 100 ms delay gives the grid time to compose the first tile before focus is
                // requested. requestFocus throws when the requester is not attached to any node,
                // which runCatching absorbs. A reload that changes live or grid moves focus back
                // to the first tile.
                delay(100); runCatching { firstFocus.requestFocus() }
            }
        }

        // ── Long-press context action menu (live streams) ──
        menuFor?.let { s ->
            val isFav = LibraryStore.isFavorite(ctx, "LIVE", s.id)
            AlertDialog(
                onDismissRequest = { menuFor = null },
                confirmButton = {},
                dismissButton = {},
                title = { Text(s.name, color = SpecterColors.textHigh) },
                text = {
                    Column {
                        DialogOption(stringResource(R.string.epg_guide)) {
                            // The menu closes before the guide opens. The request writes into es,
                            // the state captured here, even if the guide is dismissed before it
                            // finishes.
                            menuFor = null; val es = EpgState(s); epgState = es
                            scope.launch {
                                val list = withContext(Dispatchers.IO) {
                                    // Any failure becomes an empty list, so the dialog shows
                                    // no_items for both a failed request and a channel with no
                                    // guide.
                                    runCatching { XtreamApi(cfg).shortEpg(s.id) }.getOrDefault(emptyList())
                                }
                                // Entries are set before loading is cleared, so the first frame
                                // after loading ends already has the list. Both are snapshot
                                // state, so the dialog recomposes on each write.
                                es.entries = list
                                es.loading = false
                            }
                        }
                        DialogOption(stringResource(if (isFav) R.string.remove_favorite else R.string.add_favorite)) {
                            // The returned flag is true when the item is now a favorite, and it
                            // picks the toast text.
                            val added = LibraryStore.toggleFavorite(ctx, FavItem("LIVE", s.id, s.name, s.icon, ""))
                            toast(ctx, if (added) R.string.fav_added else R.string.fav_removed)
                            menuFor = null
                        }
                    }
                },
                containerColor = SpecterColors.navy850.copy(alpha = 0.97f)
            )
        }

        // ── EPG guide dialog ──
        epgState?.let { st ->
            AlertDialog(
                onDismissRequest = { epgState = null },
                confirmButton = {
                    TextButton(onClick = { epgState = null }) { Text(stringResource(android.R.string.ok)) }
                },
                dismissButton = {},
                title = {
                    Text(st.stream.name, color = SpecterColors.textHigh)
                },
                text = {
                    Column {
                        // Loading is checked first, so the empty initial list shows dots rather
                        // than no_items.
                        when {
                            st.loading -> LoadingDots()
                            st.entries.isEmpty() -> Text(
                                stringResource(R.string.no_items),
                                color = SpecterColors.textDim, style = MaterialTheme.typography.bodyLarge
                            )
                            else -> st.entries.forEach { e ->
                                Text(e.title, color = SpecterColors.textHigh, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                },
                containerColor = SpecterColors.navy850.copy(alpha = 0.97f)
            )
        }
    }

    @Composable
    private fun DialogOption(text: String, onClick: () -> Unit) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shapeTile)
                .specterFocus(shapeTile)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 12.dp)
        ) { Text(text, color = SpecterColors.textHigh, style = MaterialTheme.typography.bodyLarge) }
    }

    // ── Composables ──
    @Composable
    private fun LoadingBox() = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        LoadingDots()
    }

    @Composable
    private fun EmptyBox(failed: Boolean = false, onRetry: () -> Unit = {}) =
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    stringResource(if (failed) R.string.load_failed else R.string.no_items),
                    color = SpecterColors.textDim, style = MaterialTheme.typography.bodyLarge
                )
                if (failed) {
                    Spacer(Modifier.height(14.dp))
                    TextButton(onClick = onRetry) {}
                }
            }
        }

    /**
     * combinedClickable requires the experimental foundation opt-in.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun PosterCell(
        item: GridItem, focusFirst: Boolean,
        firstFocus: FocusRequester,
        onClick: () -> Unit, onLongClick: () -> Unit
    ) {
        Column(modifier = Modifier) {
            // Clip comes before background so the fill follows the poster shape. The 2:3 ratio
            // makes a 132dp-wide tile 198dp tall.
            val base = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(shapePoster)
                .background(SpecterColors.navy800)
            // Only the first tile is attached to firstFocus, since one requester targets one node.
            val withFocus = if (focusFirst) base.focusRequester(firstFocus) else base
            Box(
                modifier = withFocus
                    .specterFocus(shapePoster)
                    .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            ) {
                NetworkImage(
                    model = item.icon,
                    modifier = Modifier.fillMaxSize()
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                item.name, color = SpecterColors.textHigh,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // Blank, "0" and "0.0" hide the star row. Other spellings of zero, such as "0.00", are
            // still shown.
            if (item.rating.isNotBlank() && item.rating != "0" && item.rating != "0.0") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painter = painterResource(R.drawable.ic_star_fill),
                        contentDescription = null, tint = SpecterColors.gold,
                        modifier = Modifier.size(11.dp)
                    )
                    Spacer(Modifier.width(3.dp))
                    Text(item.rating, color = SpecterColors.textDim, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
