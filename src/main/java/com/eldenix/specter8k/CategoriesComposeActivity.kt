package com.eldenix.specter8k

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.IsoBackdrop
import com.eldenix.specter8k.ui.SpecterTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Compose category list for VOD/Series with the per-category item count; live mode is
 *  redirected to the channel list in onCreate. */
class CategoriesComposeActivity : ComponentActivity() {
    @Composable
    fun CategoriesRoot(mode: Mode) {
        val ctx = LocalContext.current
        // Runs on every recomposition of this root, not just once.
        StepLog.mark(ctx, "categories:root")
        StepLog.armWatchdog(ctx, "categories")
        LaunchedEffect(Unit) { StepLog.frame(ctx, "categories") }
        var cats by remember { mutableStateOf<List<Category>?>(null) }
        var counts by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
        var loadTick by remember { mutableStateOf(0) }
        var forceNext by remember { mutableStateOf(false) }
        val firstFocus = remember { FocusRequester() }

        // Reruns when mode changes or loadTick is bumped; each run reloads categories and then
        // counts.
        LaunchedEffect(mode, loadTick) {
            val cfg = AppStore.loadConfig(ctx)
            val u = AppStore.username(ctx).orEmpty()
            val p = AppStore.password(ctx).orEmpty()
            val r = loadCategoriesIfStale(ctx, { id -> ContentApi.categories(cfg.primaryHost, u, p, id) }, refresh = forceNext)
            // The forced refresh applies to one load only; later reruns go back to the staleness
            // check.
            forceNext = false
            StepLog.mark(ctx, "categories:loaded n=${r.orEmpty().size}")
            // Names are published before counts are fetched, so rows appear at once and counts
            // fill in afterwards.
            cats = r
            // Per-category item counts; any failure leaves rows with just the name.
            val byCat = withContext(Dispatchers.IO) {
                runCatching {
                    val cfg = AppStore.loadConfig(ctx)
                    val u = AppStore.username(ctx).orEmpty()
                    val p = AppStore.password(ctx).orEmpty()
                    when (mode) {
                        // Counts per catId over the returned list, e.g. catIds "5","5","7" give
                        // {"5"=2, "7"=1}.
                        Mode.VOD -> ContentApi.vodStreams(cfg.primaryHost, u, p, null).groupingBy { it.catId }.eachCount()
                        Mode.SERIES -> ContentApi.seriesList(cfg.primaryHost, u, p, null).groupingBy { it.catId }.eachCount()
                        // Live never reaches here, because onCreate redirects it.
                        Mode.LIVE -> emptyMap()
                    }
                }.getOrDefault(emptyMap())
            }
            counts = byCat
        }

        // Portrait phones get the item list; landscape and TV get the browse screen.
        fun open(cat: Category) {
            val intent = when {
                // This check reads the current orientation, which onCreate pins to landscape on TV
                // and portrait elsewhere.
                !resources.configuration.let {
                    it.orientation == Configuration.ORIENTATION_LANDSCAPE
                } && !Ui.isTv(ctx) -> {
                    android.content.Intent(ctx, com.eldenix.specter8k.ItemsComposeActivity::class.java)
                        .putExtra("mode", mode.name).putExtra("cat_id", cat.id).putExtra("cat_name", cat.name)
                }
                else -> android.content.Intent(ctx, com.eldenix.specter8k.BrowseComposeActivity::class.java)
                    .putExtra("browse_mode", mode.name).putExtra("browse_cat_id", cat.id)
            }
            startActivity(intent)
        }

        val loaded = cats
        IsoBackdrop(Modifier.fillMaxSize()) {
        when {
            loaded == null -> FullScreenMessage("Loading categories…", showSpinner = true)
            loaded.isEmpty() -> FullScreenMessage("No categories.\n\nEnter=refresh  /=search  KEYCODE_2=logs")
            else -> LazyColumn(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Row keys are category ids, which must be unique within the list.
                items(loaded.size, key = { loaded[it].id }) { i ->
                    val c = loaded[i]
                    val m = if (i == 0) Modifier.focusRequester(firstFocus) else Modifier
                    // A category absent from counts shows no secondary text.
                    ListButton(onClick = { open(c) }, modifier = m, text = if (mode == Mode.SERIES) c.name.youeramaName() else c.name, secondaryText = counts[c.id]?.let { if (mode == Mode.SERIES) youeramaCount(it) else "$it" }, gold = mode == Mode.SERIES)
                }
            }
        }
        }
        LaunchedEffect(cats) {
            // runCatching covers requestFocus throwing when the first row's requester is not yet
            // attached.
            if (cats.orEmpty().isNotEmpty()) { runCatching { firstFocus.requestFocus() } }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing mode extra counts as LIVE and is redirected.
        val modeName = intent.getStringExtra("mode") ?: "LIVE"
        if (modeName == "LIVE") {
            startActivity(android.content.Intent(this, LiveComposeActivity::class.java))
            finish(); return
        }
        requestedOrientation = if (Ui.isTv(this)) {
        android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    } else {
        android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
        StepLog.mark(this, "categories:create mode=$modeName")
        // valueOf throws for a name that matches no Mode constant.
        setContent { SpecterTheme { CategoriesRoot(Mode.valueOf(modeName)) } }
    }

    override fun attachBaseContext(newBase: android.content.Context) { super.attachBaseContext(Lang.wrap(newBase)) }
}
