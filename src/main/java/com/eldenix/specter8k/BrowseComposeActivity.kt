package com.eldenix.specter8k

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.SpecterBrushes
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.SpecterTheme
import com.eldenix.specter8k.ui.IsoBackdrop
import com.eldenix.specter8k.ui.specterFocus
import kotlinx.coroutines.delay

/**
 * Pure-Compose browse screen: category chips over an item grid, with a hero
 * panel for the focused item. The mode comes in as the "browse_mode" extra
 * and an optional starting category as "browse_cat_id".
 */
class BrowseComposeActivity : ComponentActivity() {

    /**
     * Lang.wrap is applied to the base context before the activity uses it, so anything resolved
     * through this context comes from the wrapped one.
     */
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(Lang.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to "VOD". The log line below records the raw extra even when
        // it is not a valid mode name.
        val modeName = intent.getStringExtra("browse_mode") ?: "VOD"
        // Mode.valueOf throws on an unknown name, and runCatching turns that into VOD instead of a
        // crash.
        val mode = runCatching { Mode.valueOf(modeName) }
            .getOrDefault(Mode.VOD)
        val selectedCatId = intent.getStringExtra("browse_cat_id")
        // TV is pinned to one landscape orientation. Other devices may flip between the two
        // landscape orientations with the sensor.
        requestedOrientation = if (Ui.isTv(this)) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        StepLog.mark(this, "browse2:create mode=$modeName")
        setContent { SpecterTheme { BrowseRoot(mode, selectedCatId) } }
    }

    @Composable
    private fun BrowseRoot(mode: Mode, initialCatId: String?) {
        val ctx = LocalContext.current
        StepLog.mark(ctx, "browse2:root")
        StepLog.armWatchdog(ctx, "browse2")

        val cats = remember { mutableStateOf<List<Category>?>(null) }
        val selectedId = remember { mutableStateOf<String?>(null) }
        val itemsByCat = remember { mutableStateOf<Map<String, List<BItem>>>(emptyMap()) }
        val hero = remember { mutableStateOf<BItem?>(null) }
        val chipsFocus = remember { FocusRequester() }
        val gridFocus = remember { FocusRequester() }
        var initialFocused by remember { mutableStateOf(false) }

        // Periodic heartbeat while the screen is alive.
        LaunchedEffect(Unit) {
            StepLog.heartbeat(ctx, "browse2")
            // The loop runs until the composition leaves, because LaunchedEffect cancels the
            // coroutine at delay.
            while (true) { delay(4_000); StepLog.heartbeat(ctx, "browse2") }
        }

        // Categories — doctor-gated, SpecterCache-backed, retried until they load.
        LaunchedEffect(mode) {
            // Categories are not fetched until Doctor reports a malusCount of zero. It is polled
            // once a minute, and until then the screen shows no chips and stays on the loading
            // text.
            var left: Int
            while (true) {
                left = Doctor.get().malusCount()
                if (left == 0) break
                delay(60_000)
            }
            val ttl: Long
            val cacheName: String
            val fetch: suspend () -> List<Category>
            when (mode) {
                Mode.VOD -> {
                    ttl = SpecterCache.TTL_LIST
                    cacheName = SpecterCache.VOD_CATS
                    fetch = { CatalogApi.vodCategories() }
                }
                Mode.SERIES -> {
                    ttl = SpecterCache.TTL_LIST
                    cacheName = SpecterCache.SERIES_CATS
                    fetch = { CatalogApi.seriesCategories() }
                }
                Mode.LIVE -> {
                    ttl = SpecterCache.TTL_LIST
                    cacheName = SpecterCache.LIVE_CATS
                    fetch = { CatalogApi.liveCategories() }
                }
                Mode.RECENT -> {
                    ttl = SpecterCache.TTL_LIST
                    cacheName = SpecterCache.RECENT_CATS
                    fetch = { RecentApi.categories() }
                }
            }
            // A failed fetch shows a toast and retries a minute later. The loop exits only on
            // success.
            while (true) {
                val r = runCatching {
                    SpecterCache.getOrFetch(ctx, cacheName, ttl, fetch)
                }
                if (r.isSuccess) {
                    // A successful null result is treated as an empty list.
                    val list = r.getOrNull().orEmpty()
                    cats.value = list
                    // Open the requested category when it exists, else the first one.
                    if (selectedId.value == null) {
                        // Example: initialCatId "7" with categories [3, 5] selects 3. An empty
                        // list leaves the selection null, and the items effect then returns at
                        // once.
                        selectedId.value = list.firstOrNull { it.id == initialCatId }?.id
                            ?: list.firstOrNull()?.id
                    }
                    break
                }
                Toasts.show(ctx, r.exceptionOrNull())
                delay(60_000)
            }
        }

        // Items of the selected category, cached per (mode, catId).
        LaunchedEffect(selectedId.value) {
            val catId = selectedId.value ?: return@LaunchedEffect
            // Each category is fetched at most once per composition. Returning to a chip reuses
            // the in-memory list without consulting SpecterCache.
            if (itemsByCat.value.containsKey(catId)) return@LaunchedEffect
            StepLog.mark(ctx, "browse2:cat=$catId")
            val ttl: Long
            val cacheName: String
            val fetch: suspend () -> List<BItem>
            when (mode) {
                Mode.VOD -> {
                    ttl = SpecterCache.TTL_LIST
                    // The cache name includes the category id, so every category gets its own
                    // cache entry.
                    cacheName = SpecterCache.VOD_GRID + catId
                    fetch = { CatalogApi.vodStreams(catId).map { it.toBItem() } }
                }
                Mode.SERIES -> {
                    ttl = SpecterCache.TTL_LIST
                    cacheName = SpecterCache.SERIES_GRID + catId
                    fetch = { CatalogApi.seriesList(catId).map { it.toBItem() } }
                }
                Mode.LIVE -> {
                    ttl = SpecterCache.TTL_LIST
                    cacheName = SpecterCache.LIVE_GRID + catId
                    fetch = { CatalogApi.liveStreams(catId).map { it.toBItem() } }
                }
                Mode.RECENT -> {
                    // RECENT grids use TTL_THREE_HOURS, while every other list uses TTL_LIST.
                    ttl = SpecterCache.TTL_THREE_HOURS
                    cacheName = SpecterCache.RECENT_GRID + catId
                    fetch = { RecentApi.items(catId).map { it.toBItem() } }
                }
            }
            while (true) {
                val r = runCatching { SpecterCache.getOrFetch(ctx, cacheName, ttl, fetch) }
                if (r.isSuccess) {
                    val list = r.getOrNull().orEmpty()
                    // A new map is assigned rather than mutated, so the state write is what
                    // triggers recomposition.
                    itemsByCat.value = itemsByCat.value + (catId to list)
                    // The hero is only filled when empty. A chip click clears it, so the first
                    // item of the newly loaded category takes over.
                    if (hero.value == null) hero.value = list.firstOrNull()
                    break
                }
                Toasts.show(ctx, r.exceptionOrNull())
                // Item fetches retry after 300 ms, with a toast on each failure.
                delay(3_00)
            }
        }

        // Initial focus on the chip row once categories arrive.
        LaunchedEffect(cats.value) {
            // The flag limits this to the first non-empty category list. A failed requestFocus is
            // swallowed and never retried.
            if (!initialFocused && cats.value?.isNotEmpty() == true) {
                initialFocused = true
                runCatching { chipsFocus.requestFocus() }
            }
        }

        // Null means the selected category has not loaded yet and shows the loading text. An empty
        // list shows the category name instead.
        val currentItems = selectedId.value?.let { itemsByCat.value[it] }
        // This is an empty string when no category matches the selection.
        val currentCatName = cats.value?.firstOrNull { it.id == selectedId.value }?.name.orEmpty()

        // The info screen receives only the mode name and the item id.
        fun openInfo(ctx: Context, item: BItem) {
            startActivity(Intent(ctx, InfoComposeActivity::class.java).apply {
                putExtra("mode", mode.name)
                putExtra("item_id", item.id)
            })
        }

        IsoBackdrop(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                Row(
                    modifier = Modifier.weight(1f).padding(start = 16.dp, top = 12.dp, end = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    BrowseHero(
                        item = hero.value,
                        mode = mode,
                        modifier = Modifier.weight(0.34f).fillMaxHeight(),
                    )
                    Column(modifier = Modifier.weight(0.66f).fillMaxHeight()) {
                        Text(
                            text = T.get(ctx, when (mode) {
                                Mode.VOD -> T.NAV_MOVIES
                                Mode.SERIES -> T.NAV_SERIES
                                Mode.LIVE -> T.NAV_LIVE_TV
                                Mode.RECENT -> T.NAV_RECENT_ITEMS
                            }),
                            style = MaterialTheme.typography.headlineSmall,
                            color = SpecterColors.textHigh,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(8.dp))
                        // focusRestorer sends focus back to the last focused chip when the row is
                        // re-entered, with chipsFocus as the fallback.
                        LazyRow(
                            modifier = Modifier.fillMaxWidth().focusRestorer(chipsFocus).focusGroup(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            items(cats.value.orEmpty(), key = { it.id }) { cat ->
                                BrowseCatChip(
                                    name = cat.name,
                                    selected = selectedId.value == cat.id,
                                    onClick = {
                                        selectedId.value = cat.id
                                        hero.value = null
                                    },
                                )
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        if (currentItems == null) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                                Text(
                                    text = T.get(ctx, T.COMMON_LOADING),
                                    color = SpecterColors.textDim,
                                    style = MaterialTheme.typography.bodyLarge,
                                    modifier = Modifier.padding(top = 24.dp),
                                )
                            }
                        } else if (currentItems.isEmpty()) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                                Text(
                                    text = currentCatName,
                                    color = SpecterColors.textDim,
                                    style = MaterialTheme.typography.bodyLarge,
                                    modifier = Modifier.padding(top = 24.dp),
                                )
                            }
                        } else {
                            // LIVE always uses 4 columns, whatever the device. Other modes use 5
                            // on TV and 3 elsewhere.
                            val cols = if (mode == Mode.LIVE) 4 else if (Ui.isTv(ctx)) 5 else 3
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(cols),
                                modifier = Modifier.fillMaxSize()
                                    .focusRestorer(gridFocus).focusGroup(),
                                contentPadding = PaddingValues(bottom = 48.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                items(currentItems, key = { it.id }) { item ->
                                    BrowseCard(
                                        item = item,
                                        ratio = if (mode == Mode.LIVE) 1.7777778f else 0.6666667f,
                                        isChip = mode == Mode.LIVE,
                                        onFocus = { hero.value = item },
                                        onClick = { openInfo(ctx, item) },
                                        boxSeed = "browse-grid-${item.id}",
                                        boxId = "${mode.name}:${item.id}",
                                        modifier = Modifier
                                            .focusProperties { up = chipsFocus },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** Category chip — pill, primary brush when selected. */
    @Composable
    private fun BrowseCatChip(name: String, selected: Boolean, onClick: () -> Unit) {
        // The 50 percent corner radius turns the box into a pill at any width.
        val shape = RoundedCornerShape(50)
        Box(
            modifier = Modifier.clip(shape)
                .then(
                    if (selected) Modifier.background(SpecterBrushes.primary)
                    else Modifier.background(Color(0x14FFFFFF))
                )
                .border(1.dp, if (selected) Color.Transparent else Color(0x2EFFFFFF), shape)
                .specterFocus(shape, 1.06f)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = name,
                color = if (selected) Color.White else SpecterColors.textHigh,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }

    /** Unified browse item — one shape for every mode the screen renders. */
    data class BItem(val id: String, val name: String, val image: String, val rating: String)
}
