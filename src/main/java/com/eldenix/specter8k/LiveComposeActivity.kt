/*
 * Drives the live TV screen. onCreate loads the stored config, credentials and LIVE favourites and
 * composes the UI with loading set. A background thread then fetches the visible live categories
 * and every stream. Back on the UI thread it builds the per-category counts, picks the start
 * category, filters the list and previews a channel. The Compose state fields below are what
 * LiveRootContent and LivePortrait read, and they write back through applySearch, selectChannel,
 * openFullscreen and toggleFav. The player itself sits in LivePlayerHolder, so onDestroy, onResume
 * and openFullscreen decide between them which view holds it.
 */
package com.eldenix.specter8k

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.ui.PlayerView
import com.eldenix.specter8k.ui.IsoBackdrop
import com.eldenix.specter8k.ui.NetworkImage
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.SpecterTheme
import com.eldenix.specter8k.ui.shapeTile
import com.eldenix.specter8k.ui.specterFocus
import com.wireguard.android.backend.Tunnel
import kotlin.concurrent.thread
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Live TV: the live categories with their channel counts, the channels of the chosen one with a
 * search, a preview player (shared through LivePlayerHolder, so fullscreen adopts it), the
 * programme now/next of the previewed channel, favourites and recall of the last channel.
 * Started with the extra "live_cat_id" to open one category.
 */
class LiveComposeActivity : ComponentActivity() {

    /**
     * count is the number of fetched streams whose catId equals id, or 0 when there are none.
     */
    data class CatEntry(val id: String, val name: String, val count: Int)

    /**
     * Assigned in onCreate before setContent and before the fetch thread starts, so both see it
     * set.
     */
    private lateinit var cfg: PanelConfig
    private var user = ""
    private var pass = ""
    /**
     * Cancelled in onDestroy, so EPG loads launched by showEpg end with the screen.
     */
    private val scope = MainScope()
    /**
     * The full fetched list. It is not Compose state; displayed is the observable filtered view of
     * it, recomputed by applySearch.
     */
    private var all: List<LiveStream> = emptyList()
    /**
     * The single preview PlayerView, created lazily by ensureHost. Its player property links it to
     * LivePlayerHolder's player.
     */
    private var host: PlayerView? = null
    /**
     * Caches stream id to the joined programme titles. It is filled only by selectChannel's fetch
     * and only with non-blank lines, so a row gains its now/next line once its channel has been
     * selected.
     */
    private val nowNext = mutableStateMapOf<String, String>()
    /**
     * Rebuilt from LibraryStore in onCreate, onResume and toggleFav.
     */
    private var favIds by mutableStateOf<Set<String>>(emptySet())
    /**
     * A non-null value opens the long-press dialog in LiveRoot for that stream.
     */
    private val menuFor = mutableStateOf<LiveStream?>(null)
    /**
     * A non-null value is shown by ItemsComposeActivity.EpgDialog; showEpg sets it.
     */
    private val epgState = mutableStateOf<ItemsComposeActivity.EpgState?>(null)
    // Set when fullscreen opened in an engine that cannot adopt the preview's player, which was stopped.
    private var previewStopped = false

    var loading by mutableStateOf(true)
    var catEntries by mutableStateOf<List<CatEntry>>(emptyList())
    /**
     * Empty means applySearch applies no category filter.
     */
    var selectedCat by mutableStateOf("")
    var searchText by mutableStateOf("")
    var displayed by mutableStateOf<List<LiveStream>>(emptyList())
    /**
     * The highlighted row. It can differ from playingId, which is the stream the shared player
     * last played, because a channel can be previewed without playing.
     */
    var selectedStreamId by mutableStateOf("")
    var playingId by mutableStateOf("")
    var previewStream by mutableStateOf<LiveStream?>(null)
    var previewEpg by mutableStateOf("")
    /**
     * The channel previewed before the current one. It drives the recall button.
     */
    var prevStream by mutableStateOf<LiveStream?>(null)
    /**
     * indexQuery and indexOpen drive the jump-by-number dialog in LiveRoot.
     */
    var indexQuery by mutableStateOf("")
    var indexOpen by mutableStateOf(false)
    /**
     * These getters read Compose state, so composables that use them recompose when the preview or
     * favourites change.
     */
    val previewName: String get() = previewStream?.name ?: ""
    val previewIsFav: Boolean get() = previewStream?.let { isFav(it.id) } ?: false
    val hasPrev: Boolean get() = prevStream != null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.mark(this, "live:create")
        Ui.applyOrientation(this)
        cfg = AppStore.loadConfig(this)
        user = AppStore.username(this).orEmpty()
        pass = AppStore.password(this).orEmpty()
        // Read before the thread starts. It only wins when the fetched categories contain it.
        val wantCat = intent.getStringExtra("live_cat_id")
        favIds = LibraryStore.favorites(this).filter { it.mode == "LIVE" }.map { it.id }.toSet()
        // Composed before any data arrives, so the layouts show loading dots until the fetch
        // callback clears loading.
        setContent { SpecterTheme { LiveRoot() } }
        thread {
            val cats = ContentApi.liveCategories(cfg.primaryHost, user, pass)
                .filter { !SettingsStore.isHidden(this, "LIVE", it.id) }
            // Fetched with a null category, and grouped below by catId for every category at once.
            val streams = ContentApi.liveStreams(cfg.primaryHost, user, pass, null)
            runOnUiThread {
                // The screen may have closed during the fetch. State is then left untouched.
                if (isDestroyed) return@runOnUiThread
                all = streams
                // For example, catIds a, a, b give a to 2 and b to 1. A category with no streams
                // gets 0 below.
                val counts = streams.groupingBy { it.catId }.eachCount()
                catEntries = cats.map { CatEntry(it.id, it.name, counts[it.id] ?: 0) }
                // For example, wantCat "7" is kept if an entry has id "7". If it is absent or
                // null, the first entry's id is used, and with no entries it is "", which
                // applySearch treats as showing all streams.
                selectedCat = wantCat?.takeIf { id -> catEntries.any { it.id == id } } ?: catEntries.firstOrNull()?.id ?: ""
                // Uses the current searchText, since the user may have typed while loading.
                applySearch(searchText)
                loading = false
                // The last channel watched opens in the preview when it is in this list.
                val last = LibraryStore.lastLiveId(this)
                (displayed.firstOrNull { it.id == last } ?: displayed.firstOrNull())
                    ?.let { selectChannel(it, SettingsStore.autoplayPreview(this)) }
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        // The preview player stays alive only while fullscreen has adopted it (the preview then
        // no longer holds it).
        if (!isChangingConfigurations && LivePlayerHolder.player?.let { host?.player === it } == true) LivePlayerHolder.releaseAndClear()
        // Detaches the view from the player in every case, including rotation, where the holder
        // keeps the player for the new instance.
        host?.player = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Back from fullscreen: the preview takes the adopted player back, with the channel it
        // was zapped to, or starts again after another engine.
        host?.player = LivePlayerHolder.player
        // Set by openFullscreen when it stopped the player. prepare readies it again with its
        // current media item.
        if (previewStopped) { previewStopped = false; LivePlayerHolder.player?.prepare() }
        // Fullscreen may have zapped, so the holder's stream id is the one playing now.
        playingId = LivePlayerHolder.streamId
        // For example, if the preview was A and fullscreen zapped to C, C becomes the preview
        // without restarting playback, and A becomes the recall channel.
        all.firstOrNull { it.id == playingId && it.id != previewStream?.id }?.let { selectChannel(it, play = false) }
        favIds = LibraryStore.favorites(this).filter { it.mode == "LIVE" }.map { it.id }.toSet()
    }

    /** Channels of the selected category whose name holds [q]. */
    fun applySearch(q: String) {
        // For example, with selectedCat "3" and q " news ", it keeps category 3 streams whose name
        // contains "news" in any case. A blank q keeps all of category 3.
        displayed = all.filter { (selectedCat.isEmpty() || it.catId == selectedCat) && (q.isBlank() || it.name.contains(q.trim(), ignoreCase = true)) }
    }

    fun isFav(streamId: String): Boolean = streamId in favIds

    /**
     * Returns null until a non-blank line has been fetched for the stream.
     */
    fun nowNextLines(streamId: String): String? = nowNext[streamId]

    /** Shows [s] in the preview; with [play] it also plays there. The channel before is kept for recall. */
    fun selectChannel(s: LiveStream, play: Boolean) {
        // Reselecting the same channel leaves the recall channel unchanged.
        if (previewStream != null && previewStream?.id != s.id) prevStream = previewStream
        previewStream = s
        selectedStreamId = s.id
        // Shows the cached line at once. The fetch below refreshes it.
        previewEpg = nowNext[s.id] ?: ""
        // Each selection starts its own fetch, and replies can arrive in any order. So previewEpg
        // is written only if the stream is still previewed, while the cache is always updated.
        thread {
            val epg = ContentApi.shortEpg(cfg.primaryHost, user, pass, s.id)
            // For example, titles News and Weather give "News  •  Weather". An empty result gives
            // "", which is not cached.
            val line = epg.joinToString("  •  ") { it.title }
            runOnUiThread {
                if (line.isNotBlank()) nowNext[s.id] = line
                if (previewStream?.id == s.id) previewEpg = line
            }
        }
        if (play) playPreview(s)
    }

    private fun playPreview(s: LiveStream) {
        // With no URLs, nothing changes, not even playingId. Only the first URL is used.
        val urls = ContentApi.liveUrls(cfg.primaryHost, user, pass, s.id)
        if (urls.isEmpty()) return
        // Reuses the holder's player. A new one is created and attached only when the holder has
        // none.
        val p = LivePlayerHolder.player ?: ExoFactory.create(this, live = true).also { LivePlayerHolder.attach(it, s.id, s.name, s.icon) }
        p.setMediaItem(MediaItem.fromUri(urls[0]))
        p.prepare()
        p.playWhenReady = true
        LivePlayerHolder.update(s.id, s.name, s.icon)
        // If the view does not exist yet, ensureHost later gives it the holder's player.
        host?.player = p
        playingId = s.id
        // onCreate reads this id on the next start to reopen the channel.
        LibraryStore.setLastLive(this, s.id)
        LibraryStore.addRecentChannel(this, s.id, s.name, s.icon)
    }

    /** The preview surface: one view for the life of the screen. */
    fun ensureHost(): View = host ?: PlayerView(this).apply {
        // No on-screen controls. A tap on the surrounding box opens fullscreen instead.
        useController = false
        // Picks up a player the holder already has, for example after a rotation.
        player = LivePlayerHolder.player
    }.also { host = it }

    /** Fullscreen with channel zapping over the shown list; the preview's player is handed over. */
    fun openFullscreen() {
        // Does nothing when no channel is previewed.
        val s = previewStream ?: return
        // Zapping covers the current filtered list. For example, after a search has filtered out
        // the previewed channel, indexOfFirst gives -1 and fullscreen starts at index 0.
        val list = displayed.ifEmpty { listOf(s) }
        val index = list.indexOfFirst { it.id == s.id }.coerceAtLeast(0)
        // Only ExoPlayerActivity adopts the preview's player; before another player it stops.
        val adopt = LivePlayerHolder.player != null && playingId == s.id && !DeviceProfile.isLight(this) && !SettingsStore.externalDefault(this)
        // On adoption, the preview lets go so that fullscreen can attach the same player.
        // Otherwise the player is stopped and onResume re-prepares it.
        if (adopt) host?.player = null
        else LivePlayerHolder.player?.let { it.stop(); previewStopped = true }
        PlayerActivity.startZap(this, list, index, adopt)
    }

    fun showEpg(s: LiveStream) {
        // A fresh state per call. The load runs in scope, so it is cancelled with the screen.
        val es = ItemsComposeActivity.EpgState(s)
        epgState.value = es
        scope.launch { EpgLoadJob(es, cfg, user, pass, s).run() }
    }

    fun toggleFav(s: LiveStream) {
        // Toggles, then re-reads the set so that stars and labels recompose.
        LibraryStore.toggleFavorite(this, FavItem("LIVE", s.id, s.name, s.icon, ""))
        favIds = LibraryStore.favorites(this).filter { it.mode == "LIVE" }.map { it.id }.toSet()
    }

    fun setMenuFor(s: LiveStream) { menuFor.value = s }

    @Composable
    private fun LiveRoot() {
        // These are remembered across recompositions and passed into LiveRootContent on every
        // pass.
        val chanListState = rememberLazyListState()
        val chipsState = rememberLazyListState()
        val playingFocus = remember { FocusRequester() }
        val firstChanFocus = remember { FocusRequester() }
        // TV always gets the landscape layout. Phones follow the current orientation.
        val portrait = !Ui.isTv(this) && resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // A tunnel coming up or going down changes the network path: the preview reconnects.
        DisposableEffect(Unit) {
            // Work is moved to the UI thread before state is touched. The replay happens only when
            // the previewed channel is the one playing.
            val listener: (Tunnel.State) -> Unit = { runOnUiThread { previewStream?.takeIf { playingId == it.id }?.let { playPreview(it) } } }
            WarpTunnel.addListener(listener)
            ListenerDisposable(listener)
        }
        IsoBackdrop(Modifier.fillMaxSize(), hazeSource = true) {
            // Built and invoked on every recomposition of this block.
            LiveRootContent(portrait, this, chanListState, chipsState, playingFocus, firstChanFocus)()
        }
        menuFor.value?.let { s ->
            AlertDialog(
                onDismissRequest = { menuFor.value = null },
                confirmButton = {},
                dismissButton = { TextButton(onClick = { menuFor.value = null }) { Text(stringResource(R.string.close)) } },
                title = { LiveStreamTitle(s).Content() },
                text = {
                    Column {
                        // Each action closes the menu before it runs.
                        TextButton(onClick = { menuFor.value = null; showEpg(s) }) { Text(stringResource(R.string.epg_guide)) }
                        TextButton(onClick = { menuFor.value = null; toggleFav(s) }) {
                            Text(stringResource(if (isFav(s.id)) R.string.remove_favorite else R.string.add_favorite))
                        }
                    }
                },
                containerColor = SpecterColors.navy850.copy(alpha = 0.97f),
            )
        }
        // Shows nothing while epgState is null.
        ItemsComposeActivity.EpgDialog(epgState, cfg, user, pass)
        // For example, the query "12" selects and plays displayed[11]. "0", an empty query or a
        // number past the list size finds nothing and just closes. The input keeps digits only.
        if (indexOpen) {
            // Jump to a channel by its number in the list.
            AlertDialog(
                onDismissRequest = { indexOpen = false },
                confirmButton = {
                    TextButton(onClick = {
                        indexOpen = false
                        indexQuery.toIntOrNull()?.let { n -> displayed.getOrNull(n - 1) }?.let { selectChannel(it, true) }
                    }) { Text(stringResource(R.string.ok)) }
                },
                title = { Text(stringResource(R.string.live_tv), color = SpecterColors.textHigh) },
                text = {
                    OutlinedTextField(indexQuery, { v -> indexQuery = v.filter { it.isDigit() } }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                },
                containerColor = SpecterColors.navy850.copy(alpha = 0.97f),
            )
        }
    }

    /** Portrait: preview on top, category chips, search, then the numbered channel list. */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun LivePortrait(chanListState: LazyListState, chipsState: LazyListState, onShowIndex: () -> Unit) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Box(
                Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(shapeTile).background(Color.Black)
                    .clickable { openFullscreen() },
            ) {
                // The one shared view is removed from any earlier parent, because a View can have
                // only one.
                AndroidView(factory = { _ -> ensureHost().also { v -> (v.parent as? ViewGroup)?.removeView(v) } }, modifier = Modifier.fillMaxSize())
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(previewName, color = SpecterColors.textHigh, style = MaterialTheme.typography.titleSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // Opens the number-jump dialog through the callback given by LiveRootContent.
                PreviewButton(R.drawable.ic_list, onShowIndex)
                Spacer(Modifier.width(6.dp))
                PreviewButton(if (previewIsFav) R.drawable.ic_star_fill else R.drawable.ic_star, { previewStream?.let { toggleFav(it) } })
                if (hasPrev) {
                    Spacer(Modifier.width(6.dp))
                    PreviewButton(R.drawable.ic_recall, { prevStream?.let { selectChannel(it, true) } })
                }
            }
            // The line is skipped when no programme text is known.
            if (previewEpg.isNotBlank()) Text(previewEpg, color = SpecterColors.textMid, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            Spacer(Modifier.height(8.dp))
            LazyRow(state = chipsState, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Choosing a chip stores the category before filtering, so applySearch uses it
                // with the typed query still in force.
                itemsIndexed(catEntries) { _, entry ->
                    GlassTile(entry.id == selectedCat, { selectedCat = entry.id; applySearch(searchText) }, Modifier, CircleShape,
                        PaddingValues(horizontal = 12.dp, vertical = 6.dp)) {
                        Text("${entry.name}  ${entry.count}", color = SpecterColors.textHigh, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The field is controlled, so the value must be written back. Filtering runs on every
            // keystroke.
            OutlinedTextField(searchText, { v -> searchText = v; applySearch(v) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.live_search), color = SpecterColors.textLow) })
            Spacer(Modifier.height(8.dp))
            // While loading, the dots replace the list entirely.
            if (loading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LoadingDots() }
            else LazyColumn(Modifier.fillMaxSize(), state = chanListState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(displayed.size, key = StreamItemKey({ _, s -> s.id }, displayed), contentType = StreamItemContentType(displayed)) { i ->
                    val s = displayed[i]
                    // The background marks the selected row.
                    Box(
                        Modifier.fillMaxWidth().clip(shapeTile)
                            .background(if (s.id == selectedStreamId) SpecterColors.glassStrong else SpecterColors.glass)
                            .combinedClickable(onClick = ChannelSelectAction(s, this@LiveComposeActivity), onLongClick = LiveStreamMenuAction(this@LiveComposeActivity, s)),
                    ) { StreamRowContent(i, s, this@LiveComposeActivity)(this) }
                }
            }
        }
    }

    @Composable
    fun PreviewButton(iconRes: Int, onClick: () -> Unit) {
        // A 40dp glass circle with an 18dp icon; focus scales it by 1.08.
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(SpecterColors.glass).border(1.dp, SpecterColors.glassBorder, CircleShape)
                .specterFocus(CircleShape, 1.08f).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Icon(painterResource(iconRes), null, tint = SpecterColors.textHigh, modifier = Modifier.size(18.dp)) }
    }

    @Composable
    fun PreviewTextButton(text: String, onClick: () -> Unit) {
        // Always drawn unselected, because it is an action, not a choice.
        GlassTile(false, onClick, Modifier, CircleShape, PaddingValues(horizontal = 14.dp, vertical = 10.dp)) {
            Text(text, color = SpecterColors.textHigh, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** A glass tile that shows its selected state, with a focus ring; a tap runs [onClick]. */
@Composable
internal fun GlassTile(selected: Boolean, onClick: () -> Unit, modifier: Modifier, shape: Shape, contentPadding: PaddingValues, content: @Composable BoxScope.() -> Unit) {
    // The selected state swaps the glass fill and border for violet. Focus adds a ring without
    // scaling.
    Box(
        modifier.clip(shape).background(if (selected) SpecterColors.violet.copy(alpha = 0.35f) else SpecterColors.glass)
            .border(1.dp, if (selected) SpecterColors.violetBright else SpecterColors.glassBorder, shape)
            .specterFocus(shape, 1f).clickable(onClick = onClick).padding(contentPadding),
        content = content,
    )
}

/** A channel's logo on a dark square. */
@Composable
internal fun ChannelLogo(url: String, modifier: Modifier) {
    // The image fills the square. The dark background shows through where it leaves gaps.
    Box(modifier.clip(shapeTile).background(SpecterColors.navy800)) { NetworkImage(url, Modifier.fillMaxSize()) }
}

/** A channel's name as the lists show it. */
internal fun listChannelDisplayTitle(name: String): String = name.trim()
