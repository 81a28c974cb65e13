/*
 * Shows the streams of one category, chosen by the mode, cat_id and cat_name intent extras, inside
 * an IsoBackdrop and lets the user act on them. ItemsRoot holds the screen state in remembered
 * MutableState holders: the loaded lists, the load-failure flag, a reload counter, the stream
 * whose menu is open and the EPG dialog state. A keyed LaunchedEffect loads the items through
 * forceLoadItems, and ItemsRootContent draws them. Long-pressing a live stream sets menuFor, which
 * opens a menu that toggles the favorite or creates an EpgState and starts EpgLoadJob. EpgDialog
 * draws that state and, for archived past programmes, launches CatchupPlayJob.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Shape
import com.eldenix.specter8k.ui.NetworkImage
import com.eldenix.specter8k.ui.shapeTile
import com.eldenix.specter8k.ui.specterFocus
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

    /**
     * Runs before onCreate, so the context wrapped by Lang.wrap is the base that the activity's
     * resources and strings are read from.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.mark(this, "items:create")
        // A missing extra falls back to LIVE, but a present value must match a Mode constant name
        // exactly, because valueOf throws IllegalArgumentException for any other string.
        val mode = Mode.valueOf(intent.getStringExtra("mode") ?: Mode.LIVE.name)
        // Missing category extras become empty strings, so catId and catName are never null
        // further down.
        val catId = intent.getStringExtra("cat_id") ?: ""
        val catName = intent.getStringExtra("cat_name") ?: ""
        // TV devices are locked to landscape and every other device to portrait.
        requestedOrientation = if (Ui.isTv(this))
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContent { SpecterTheme { ItemsRoot(mode, catId, catName) } }
    }

    /** A tile in the grid. */
    data class GridItem(
        val id: String,
        val name: String,
        val icon: String,
        val rating: String,
        val ext: String
    )

    /** State of the EPG guide dialog. */
    class EpgState(val stream: LiveStream) {
        /**
         * Starts true, and while it stays true EpgDialog shows loading dots instead of the
         * entries; being Compose state, changing it recomposes the open dialog.
         */
        var loading by mutableStateOf(true)
        /**
         * Replaced as a whole list rather than edited in place, so the assignment is what triggers
         * recomposition.
         */
        var entries by mutableStateOf<List<EpgEntry>>(emptyList())
    }


    /**
     * Builds the whole screen: the item load, the content, first-tile focus, the long-press menu
     * and the EPG dialog, all driven by the state holders remembered here.
     */
    @Composable
    private fun ItemsRoot(mode: Mode, catId: String, catName: String) {
        val ctx = LocalContext.current
        StepLog.mark(ctx, "items:root")
        StepLog.armWatchdog(ctx, "items")
        LaunchedEffect(Unit) { StepLog.mark(ctx, "items:effect") }
        val scope = rememberCoroutineScope()
        // Config and credentials are read once per composition through remember, not on every
        // recomposition; orEmpty turns a missing username or password into an empty string.
        val cfg = remember { AppStore.loadConfig(ctx) }
        val user = remember { AppStore.username(ctx).orEmpty() }
        val pass = remember { AppStore.password(ctx).orEmpty() }

        val live = remember { mutableStateOf<List<LiveStream>?>(null) }
        val grid = remember { mutableStateOf<List<GridItem>?>(null) }
        val loadFailed = remember { mutableStateOf(false) }
        // Part of the load effect's key, so incrementing it, for example from a retry, restarts
        // the load for the same mode and category.
        val loadTick = remember { mutableStateOf(0) }
        val forceNext = remember { mutableStateOf(false) }
        // A non-null stream means the long-press menu is open for it; the holder itself is passed
        // to ItemsRootContent so the tiles can set it.
        val menuForState = remember { mutableStateOf<LiveStream?>(null) }
        var menuFor by menuForState
        // A non-null value shows EpgDialog, and EpgDialog clears it on dismissal.
        val epgStateHolder = remember { mutableStateOf<EpgState?>(null) }
        var epgState by epgStateHolder
        // Shared by the first tile, which attaches it, and by the focus effect that requests it.
        val firstFocus = remember { FocusRequester() }
        LaunchedEffect(Unit) { logItemsFrame(ctx) }

        // A change to mode, catId or loadTick cancels any running load and starts a new one.
        LaunchedEffect(mode, catId, loadTick.value) {
            forceLoadItems(forceNext, mode, ctx, catId, cfg, user, pass, live, grid, loadFailed)
        }

        IsoBackdrop(modifier = Modifier.fillMaxSize()) {
            // ItemsRootContent returns a composable function, and the trailing () invokes it at
            // once inside the backdrop.
            ItemsRootContent(mode, this@ItemsComposeActivity, ctx, cfg, catName, live, loadFailed, loadTick, firstFocus, menuForState, user, pass, grid)()
        }

        // Move D-pad focus to the first tile once items are shown.
        LaunchedEffect(live.value, grid.value) {
            // The 100 ms delay gives the grid time to compose the first tile before focus is
            // requested. A reload that changes live or grid moves focus back to the first tile.
            delay(100); RequestFirstFocusEffect(live, grid, firstFocus).run()
        }

        // ── Long-press context action menu (live streams) ──
        menuFor?.let { s ->
            val isFav = LibraryStore.isFavorite(ctx, "LIVE", s.id)
            // The dialog has no buttons, so it closes only through dismissal or by choosing an
            // option, and each option clears menuFor.
            AlertDialog(
                onDismissRequest = { menuFor = null },
                confirmButton = {},
                dismissButton = {},
                title = { Text(s.name, color = SpecterColors.textHigh) },
                text = {
                    Column {
                        // Closes the menu first and then sets epgState, so the EPG dialog appears
                        // at once showing loading dots while the job runs.
                        DialogOption(stringResource(R.string.epg_guide)) {
                            menuFor = null; val es = EpgState(s); epgState = es
                            // The scope comes from rememberCoroutineScope, so the job is cancelled
                            // if ItemsRoot leaves the composition.
                            scope.launch {
                                // Any failure becomes an empty list, so the dialog shows
                                // no_epg for both a failed request and a channel with no guide.
                                EpgLoadJob(es, cfg, user, pass, s).run()
                            }
                        }
                        // isFav is read when the menu is composed, so the label shows whether the
                        // stream was a favorite at that moment.
                        DialogOption(stringResource(if (isFav) R.string.remove_favorite else R.string.add_favorite)) {
                            // The returned flag chooses the toast: true gives fav_added and false
                            // gives fav_removed.
                            val added = LibraryStore.toggleFavorite(ctx, FavItem("LIVE", s.id, s.name, s.icon, ""))
                            itemsRootToast(ctx, if (added) R.string.fav_added else R.string.fav_removed)
                            menuFor = null
                        }
                    }
                },
                containerColor = SpecterColors.navy850.copy(alpha = 0.97f)
            )
        }

        // ── EPG guide dialog ──
        EpgDialog(epgStateHolder, cfg, user, pass)
    }

    /**
     * A full-width, D-pad focusable option row; clipping before specterFocus and clickable keeps
     * the highlight inside the tile shape, and padding last keeps the padded area clickable.
     */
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
    internal fun LoadingBox() = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        LoadingDots()
    }

    /**
     * The failed flag chooses between load_failed and no_items, and only the failure case offers a
     * retry button wired to onRetry.
     */
    @Composable
    internal fun EmptyBox(failed: Boolean = false, onRetry: () -> Unit = {}) =
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    stringResource(if (failed) R.string.load_failed else R.string.no_items),
                    color = SpecterColors.textDim, style = MaterialTheme.typography.bodyLarge
                )
                if (failed) {
                    Spacer(Modifier.height(14.dp))
                    TextButton(onClick = onRetry) { Text(stringResource(R.string.update_retry)) }
                }
            }
        }

    /**
     * A 2:3 poster tile with the name on one ellipsized line and, when present, a rating with a
     * star.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    internal fun PosterCell(
        item: GridItem, focusFirst: Boolean,
        firstFocus: FocusRequester,
        onClick: () -> Unit, onLongClick: () -> Unit
    ) {
        Column(modifier = Modifier) {
            val base = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(shapePoster)
                .background(SpecterColors.navy800)
            // Only the cell marked focusFirst carries firstFocus, so the focus request after
            // loading lands on that cell.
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
            // A rating such as "7.5" shows the star row, while a blank value, "0" or "0.0" hides
            // it; the comparison is on the text, not on a parsed number.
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

    companion object {
        /**
         * Posting to the main looper lets coroutines and other background threads call this, since
         * the toast is always created and shown on the main thread.
         */
        internal fun itemsRootToast(ctx: Context, resId: Int) {
            Handler(Looper.getMainLooper()).post { Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show() }
        }

        /** A channel row: logo and name; a tap plays the channel, a long press opens its menu. */
        @OptIn(ExperimentalFoundationApi::class)
        @Composable
        internal fun LiveRow(item: LiveStream, focusMemory: FocusRequester, context: Context, config: PanelConfig, user: String, pass: String,
                             logoUrl: String?, logoShape: Shape, onLongPress: () -> Unit) {
            // The FocusRequester is attached before clip and specterFocus; a tap runs
            // PlayLiveAction, used here as the click lambda, and a long press calls onLongPress.
            Box(
                Modifier.fillMaxWidth().focusRequester(focusMemory).clip(logoShape).background(SpecterColors.glass)
                    .specterFocus(shapeTile, 1f)
                    .combinedClickable(onClick = PlayLiveAction(context, config, user, pass, item), onLongClick = onLongPress),
            ) { with(StreamCardContent(item.copy(icon = logoUrl.orEmpty()))) { Content() } }
        }

        /**
         * The guide of one channel: its programmes, an archived past one plays through the
         * timeshift URLs, an archived one still to come says catchup_future, others no_catchup.
         */
        @Composable
        internal fun EpgDialog(epgState: MutableState<EpgState?>, cfg: PanelConfig, user: String, pass: String) {
            // Draws nothing while the state is null, so setting the holder to null anywhere closes
            // the dialog.
            val st = epgState.value ?: return
            val ctx = LocalContext.current
            val scope = rememberCoroutineScope()
            AlertDialog(
                onDismissRequest = { epgState.value = null },
                confirmButton = { EpgCloseButton(epgState).Content() },
                dismissButton = {},
                title = { EpgTitle(st).Content() },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        // Loading is checked first, so the empty initial list shows dots rather
                        // than no_epg.
                        when {
                            st.loading -> LoadingDots()
                            st.entries.isEmpty() -> Text(
                                stringResource(R.string.no_epg),
                                color = SpecterColors.textDim, style = MaterialTheme.typography.bodyLarge
                            )
                            else -> st.entries.forEach { e ->
                                val endMs = ContentApi.epgTimeMs(e.end)
                                val now = System.currentTimeMillis()
                                // Past needs both archive flags and an end strictly between 0 and
                                // now; with now at 1,000,000, an end of 999,999 counts as past,
                                // while an end of 0 does not.
                                val past = st.stream.archive && e.hasArchive && endMs in 1 until now
                                val t = e.start.trim()
                                // Strings of at least 16 characters give characters 11 to 15, so
                                // "YYYY-MM-DD HH:MM:SS" shows "HH:MM"; shorter strings are shown
                                // whole.
                                val time = if (t.length >= 16) t.substring(11, 16) else t
                                Text(
                                    time + "  " + e.title + if (past) stringResource(R.string.guide_archive_suffix) else "",
                                    color = SpecterColors.textHigh, style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        // Checked in order: a past archived programme plays, an
                                        // archived one ending now or later shows catchup_future,
                                        // and anything else, including an end of 0 or a missing
                                        // archive flag, shows no_catchup.
                                        when {
                                            past -> scope.launch { CatchupPlayJob(ctx, e, cfg, user, pass, st).run() }
                                            endMs >= now && st.stream.archive && e.hasArchive -> itemsRootToast(ctx, R.string.catchup_future)
                                            else -> itemsRootToast(ctx, R.string.no_catchup)
                                        }
                                    }.padding(vertical = 6.dp),
                                )
                            }
                        }
                    }
                },
                containerColor = SpecterColors.navy850.copy(alpha = 0.97f)
            )
        }
    }
}
