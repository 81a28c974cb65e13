/*
 * Builds the home screen in two layouts: a phone one with a swipeable hero pager, poster rows and
 * a bottom dock, and a TV one with a rotating hero, rails, a segment bar and a side rail. Data
 * comes from loadHome, which reads the stored config and session and asks homeSlices for up to 18
 * movies and 18 series. Prefetch can run loadHome on a background thread ahead of time, and
 * rememberHomeState takes that result once before its reload effect runs. Both layouts share one
 * HomeState, and heroes are keyed "mode:id" so TMDB overviews and backdrops can be laid over them.
 * resumeTick, bumped in onResume, makes the progress rows and the hidden-page checks read their
 * settings again.
 */
package com.eldenix.specter8k

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.bringIntoViewResponder
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.eldenix.specter8k.ui.DockDest
import com.eldenix.specter8k.ui.GlassBox
import com.eldenix.specter8k.ui.GlassButton
import com.eldenix.specter8k.ui.GlassIconButton
import com.eldenix.specter8k.ui.GradientButton
import com.eldenix.specter8k.ui.IsoBackdrop
import com.eldenix.specter8k.ui.NetworkImage
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.SpecterPopup
import com.eldenix.specter8k.ui.SpecterTheme
import com.eldenix.specter8k.ui.SpecterTvHeroInfo
import com.eldenix.specter8k.ui.SpecterTvRail
import com.eldenix.specter8k.ui.shapePoster
import com.eldenix.specter8k.ui.specterFocus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the two lists by calling ContentApi with force on every request. With 10 items in each of
 * the first three categories, the sampled path gives 6+6+6 = 18; an id in two categories is kept
 * once, giving 17.
 */
private fun homeSlices(ctx: Context, host: String, u: String, p: String, force: Boolean = false): Pair<List<VodItem>, List<SeriesItem>> {
    // A blank value means no home category was chosen, which selects the sampling branch below.
    val vCat = SettingsStore.homeVodCat(ctx); val sCat = SettingsStore.homeSeriesCat(ctx)
    // Without a chosen category, sample six items from each of the first three categories
    val v = if (vCat.isNotBlank()) ContentApi.vodStreams(host, u, p, vCat, force).take(18)
            else ContentApi.vodCategories(host, u, p, force).take(3).flatMap { ContentApi.vodStreams(host, u, p, it.id, force).take(6) }.distinctBy { it.id }.take(18)
    // Series follow the same rule as movies: a chosen category gives its first 18, otherwise six
    // from each of the first three categories.
    val s = if (sCat.isNotBlank()) ContentApi.seriesList(host, u, p, sCat, force).take(18)
            else ContentApi.seriesCategories(host, u, p, force).take(3).flatMap { ContentApi.seriesList(host, u, p, it.id, force).take(6) }.distinctBy { it.id }.take(18)
    // Leave out items whose category is hidden
    val vOut = v.filterNot { it.catId.isNotBlank() && SettingsStore.isHidden(ctx, "VOD", it.catId) }
    val sOut = s.filterNot { it.catId.isNotBlank() && SettingsStore.isHidden(ctx, "SERIES", it.catId) }
    // Hidden items are dropped after the 18-item cut, so the result can hold fewer than 18. Items
    // with a blank catId are never filtered.
    return vOut to sOut
}

/**
 * Bold display face used for the account name and the phone hero titles.
 */
private val OrbitronFamily = FontFamily(Font(R.font.orbitron_bold))

/**
 * Loads what home shows for the signed-in account: the config with the active host, the session
 * and the movie and series slices.
 */
internal fun loadHome(ctx: Context, bypassCache: Boolean): Result<HomeComposeActivity.HomeData> = runCatching {
    // Any exception thrown below becomes a failed Result instead of propagating.
    val cfg = AppStore.loadConfig(ctx)
    // Without a stored username, error() throws, so the Result fails with "no session".
    val u = AppStore.username(ctx) ?: error("no session")
    // A missing password is sent to the panel as an empty string.
    val p = AppStore.password(ctx) ?: ""
    // bypassCache is passed to homeSlices as force, which hands it to every ContentApi call.
    val (movies, series) = homeSlices(ctx, cfg.primaryHost, u, p, bypassCache)
    // The expiry stored at load time; rememberHomeState later replaces its copy with the value
    // read from the panel.
    HomeComposeActivity.HomeData(cfg, u, p, AppStore.expiry(ctx) ?: "", movies, series)
}


/**
 * TMDB overview and backdrop for each hero under its "mode:id" key; heroes without a match keep
 * the panel's own art.
 */
internal fun loadHeroArt(d: HomeComposeActivity.HomeData, heroes: List<HomeComposeActivity.HeroItem>, tmdbKey: String,
                         plots: MutableState<Map<String, String>>, tmdbArt: MutableState<Map<String, String>>) {
    // Without a key, neither state is touched and the maps keep their earlier entries.
    if (tmdbKey.isBlank()) return
    // Works on copies and assigns new maps at the end. Compose only sees a change when the state
    // gets a new value, not when an existing map is changed in place.
    val p = LinkedHashMap(plots.value); val a = LinkedHashMap(tmdbArt.value)
    for (h in heroes) {
        // A lookup that throws or returns null skips that hero, so one failure does not stop the
        // others.
        val info = runCatching { TmdbApi.enrich(tmdbKey, h.name, h.mode == "SERIES") }.getOrNull() ?: continue
        // Only non-blank text is stored, so an earlier entry for the same key is not overwritten
        // with blank.
        if (info.overview.isNotBlank()) p["${h.mode}:${h.id}"] = info.overview
        if (info.backdropUrl.isNotBlank()) a["${h.mode}:${h.id}"] = info.backdropUrl
    }
    // Both states are written once, after every hero, so the UI updates a single time.
    plots.value = p; tmdbArt.value = a
}

/**
 * Hosts both home layouts. The base context is wrapped by Lang before the activity uses its
 * resources, and each onResume bumps resumeTick.
 */
class HomeComposeActivity : ComponentActivity() {

    /**
     * Everything the home screens need from one load. user and pass are put into each stream and
     * catalogue request.
     */
    data class HomeData(
        val cfg: PanelConfig,
        val user: String,
        val pass: String,
        val expiry: String,
        val movies: List<VodItem>,
        val series: List<SeriesItem>,
    )

    /** A movie or series in the hero: mode is "VOD" or "SERIES". */
    data class HeroItem(val id: String, val name: String, val mode: String, val image: String, val ext: String = "")

    /** Home data loaded during the splash, so home opens with its rows filled. */
    object Prefetch {
        /**
         * Volatile because the prefetch thread writes it and the UI thread reads it.
         */
        @Volatile private var data: HomeData? = null
        @Volatile private var running = false

        /**
         * Clears any earlier result first, so ready stays false until the new load succeeds.
         */
        fun start(ctx: Context) {
            if (running) return
            data = null; running = true
            // On failure, onSuccess never runs and data stays null.
            Thread {
                // running is cleared whether or not the load succeeded, so a later start can try
                // again.
                try { loadHome(ctx, bypassCache = false).onSuccess { data = it } } finally { running = false }
            }.start()
        }

        /**
         * Only checks that data is present; whether it belongs to the current session is checked
         * in take.
         */
        fun ready(ctx: Context): Boolean = data != null

        /**
         * Replaces whatever is held; passing null discards it.
         */
        fun install(d: HomeData?) { data = d }

        /** Prefetched data is for one use, by the session it was loaded for. */
        internal fun take(ctx: Context): HomeData? = data?.takeIf { it.user == AppStore.username(ctx) }.also { data = null }
    }

    /**
     * Helpers shared by the layouts and by code outside the activity.
     */
    companion object {
        /**
         * Details open with the mode under the plain "mode" key and the id under
         * InfoComposeActivity.EXTRA_ID.
         */
        fun openInfo(ctx: Context, mode: String, id: String) {
            ctx.startActivity(Intent(ctx, InfoComposeActivity::class.java).putExtra("mode", mode).putExtra(InfoComposeActivity.EXTRA_ID, id))
        }

        /**
         * These three only write or read the state holder passed in.
         */
        internal fun setSlideIndex(slideIndex: MutableIntState, v: Int) { slideIndex.intValue = v }
        internal fun setBarFocus(barFocus: MutableState<Boolean>, hasFocus: Boolean) { barFocus.value = hasFocus }
        internal fun readBarShow(barShow: MutableState<Boolean>): Boolean = barShow.value
    }

    // Bumped in onResume so the resume rows are read again when the screen comes back.
    private var resumeTick by mutableStateOf(0)

    /**
     * resumeTick is Compose state, so every remember keyed on it (progress rows and hidden
     * destinations) is recomputed after returning from another screen.
     */
    override fun onResume() { super.onResume(); resumeTick++ }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping here, before the activity resolves any resources, makes them follow the
        // language chosen through Lang.
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Records the step before orientation and content are set up.
        StepLog.mark(this, "home:create")
        // Orientation is applied before setContent, so the first composition already uses it.
        Ui.applyOrientation(this)
        setContent { SpecterTheme { HomeComposeContent(this) } }
    }

    /**
     * Up to ten heroes, movies first. With 3 movies and 8 series there are 3 + 5 = 8 heroes.
     * Series heroes have no ext and keep the default "".
     */
    private fun heroesOf(d: HomeData): List<HeroItem> =
        d.movies.take(5).map { HeroItem(it.id, it.name, "VOD", it.icon, it.ext) } +
            d.series.take(5).map { HeroItem(it.id, it.name, "SERIES", it.cover) }

    /** Play a movie hero at its saved position; a series hero opens its episodes. */
    private fun playHero(d: HomeData, hi: HeroItem) {
        // Anything not "VOD" goes to the details screen and the function returns there.
        if (hi.mode != "VOD") return openInfo(this, hi.mode, hi.id)
        // A blank container extension falls back to mp4 for both the stream URL and the player.
        val ext = hi.ext.ifBlank { "mp4" }
        // The "VOD:id" key is used both for tracking and to look up saved progress, so playback
        // resumes where it stopped.
        PlayerActivity.startTracked(this, ContentApi.movieUrl(d.cfg.primaryHost, d.user, d.pass, hi.id, ext), hi.name,
            "VOD:${hi.id}", "VOD", hi.id, hi.image, ext, LibraryStore.progressFor(this, "VOD:${hi.id}"))
    }

    private fun toggleFav(hi: HeroItem, favSet: MutableState<Set<String>>) {
        LibraryStore.toggleFavorite(this, FavItem(hi.mode, hi.id, hi.name, hi.image, hi.ext))
        // The set is rebuilt from the full favourites list after the toggle, with keys in the same
        // "mode:id" form as the hero keys.
        favSet.value = LibraryStore.favorites(this).map { "${it.mode}:${it.id}" }.toSet()
    }

    /** The screens the dock and the TV rail lead to. */
    private fun openDest(dest: DockDest) {
        // Maps each destination to the activity that shows it.
        val i = when (dest) {
            // Already on home, so nothing is started.
            DockDest.HOME -> return
            DockDest.LIVE -> Intent(this, LiveComposeActivity::class.java)
            // Movies and series share one activity and are told apart by the Mode name in the
            // "mode" extra.
            DockDest.MOVIES -> Intent(this, RailsComposeActivity::class.java).putExtra("mode", Mode.VOD.name)
            DockDest.SERIES -> Intent(this, RailsComposeActivity::class.java).putExtra("mode", Mode.SERIES.name)
            DockDest.SEARCH -> Intent(this, SearchComposeActivity::class.java)
            DockDest.FAVORITES -> Intent(this, FavoritesComposeActivity::class.java)
            DockDest.DOWNLOADS -> Intent(this, DownloadsComposeActivity::class.java)
            DockDest.SETTINGS -> Intent(this, SettingsComposeActivity::class.java)
        }
        // Starts the screen without finishing home, so back returns here.
        startActivity(i)
    }

    /** Home data, the favourites and the account expiry, shared by the phone and TV homes. */
    private class HomeState(
        val data: MutableState<HomeData?>,
        val favSet: MutableState<Set<String>>,
        val expiry: MutableState<String>,
        val reloadKey: MutableIntState,
        val forceNextLoad: MutableState<Boolean>,
        val failed: MutableState<Boolean>,
        val refreshing: MutableState<Boolean>,
    )

    /**
     * Creates the shared state once per composition and starts the effects that fill it.
     */
    @Composable
    private fun rememberHomeState(): HomeState {
        /**
         * Taken inside remember so it happens once. take also clears Prefetch, so any later call
         * returns null.
         */
        val prefetched = remember { Prefetch.take(this) }
        val st = remember {
            // Starts with the prefetched data (or null), no favourites, the stored expiry,
            // reloadKey 0 and every flag off.
            HomeState(mutableStateOf(prefetched), mutableStateOf(emptySet()), mutableStateOf(AppStore.expiry(this) ?: ""),
                mutableIntStateOf(0), mutableStateOf(false), mutableStateOf(false), mutableStateOf(false))
        }
        /**
         * Keyed on reloadKey, so each increment cancels the running load and starts a new one.
         */
        LaunchedEffect(st.reloadKey.intValue) {
            HomeRootLoadEffect(prefetched, this@HomeComposeActivity, st.reloadKey, st.favSet, st.forceNextLoad, st.data, st.failed, st.refreshing).run()
        }
        // The account expiry is checked against the panel once the data is there.
        LaunchedEffect(st.data.value) {
            // Nothing is fetched until data exists.
            val d = st.data.value ?: return@LaunchedEffect
            // The panel is queried off the main thread, and only a non-null answer replaces the
            // shown expiry.
            withContext(Dispatchers.IO) { fetchHomeExpiry(d, this@HomeComposeActivity) }?.let { st.expiry.value = it }
        }
        return st
    }

    /**
     * Phone layout: hero pager, account line, resume, movie and series rows, with the dock fixed
     * underneath.
     */
    @Composable
    fun HomeRoot() {
        // Logs the first frame once per composition.
        LaunchedEffect(Unit) { StepLog.frame(this@HomeComposeActivity, "home") }
        val st = rememberHomeState()
        val d = st.data.value
        var showSub by remember { mutableStateOf(false) }
        // Rebuilt only when the data object changes.
        val heroes = remember(d) { d?.let { heroesOf(it) } ?: emptyList() }
        // Empty until data exists, which also keys the art effect below.
        val phoneTmdbKey = remember(d) { d?.let { SettingsStore.effectiveTmdbKey(this, it.cfg) } ?: "" }
        val phoneArt = remember { mutableStateOf<Map<String, Tmdb.Hit>>(emptyMap()) }
        // Restarts whenever the key or the hero list changes.
        LaunchedEffect(phoneTmdbKey, heroes) { HomeRootPhoneArt(phoneTmdbKey, heroes, phoneArt).run() }
        // Counts as landscape only when width exceeds height; a square screen uses the portrait
        // sizes.
        val landscape = LocalConfiguration.current.screenWidthDp > LocalConfiguration.current.screenHeightDp
        // Fades from clear to the page colour and is passed to each hero page.
        val melt = Brush.verticalGradient(listOf(Color.Transparent, SpecterColors.navy950))
        IsoBackdrop(Modifier.fillMaxSize(), hazeSource = true) {
            Column(Modifier.fillMaxSize()) {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // The hero area is 300dp tall in landscape and 460dp in portrait.
                    Box(Modifier.fillMaxWidth().height(if (landscape) 300.dp else 460.dp)) {
                        // Heroes win, then the failure text, then loading dots. Loaded data with
                        // no movies or series also shows the dots while failed is unset.
                        if (heroes.isNotEmpty()) {
                            // The page count is read from the remembered heroes.
                            val pager = rememberPagerState { heroes.size }
                            // d!! in onPlay holds because heroes is only non-empty when d is
                            // non-null.
                            HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
                                HeroPageContent(heroes, st.favSet.value, phoneArt.value, landscape, melt, this@HomeComposeActivity,
                                    onPlay = { playHero(d!!, it) }, onDetails = { openInfo(this@HomeComposeActivity, it.mode, it.id) },
                                    onToggleFav = { toggleFav(it, st.favSet) })(this, page)
                            }
                        } else if (st.failed.value) {
                            // A tap forces the next load to skip the cache and bumps reloadKey,
                            // restarting the load effect.
                            Text(stringResource(R.string.load_error), color = SpecterColors.textDim, modifier = Modifier.align(Alignment.Center)
                                .clickable { st.forceNextLoad.value = true; st.reloadKey.intValue++ })
                        } else Box(Modifier.align(Alignment.Center)) { LoadingDots() }
                        // Account: the user name with the expiry below; a tap opens the subscription.
                        Column(Modifier.padding(16.dp).clickable { showSub = true }) {
                            // Before data arrives the stored username is shown, or an empty string
                            // without a session.
                            Text(d?.user ?: AppStore.username(this@HomeComposeActivity).orEmpty(), color = SpecterColors.textHigh, fontFamily = OrbitronFamily, fontSize = 15.sp)
                            // The expiry line is shown only when an expiry is known.
                            if (st.expiry.value.isNotBlank()) Text(getString(R.string.account_expiry, st.expiry.value), color = SpecterColors.textMid, fontSize = 12.sp)
                        }
                    }
                    // Recomputed on reload, on new data and on resume. Only 1..94 percent
                    // inclusive is kept, so unstarted (0) and nearly finished (95 or more) entries
                    // are left out.
                    val progress = remember(st.reloadKey.intValue, d, resumeTick) { LibraryStore.progressList(this@HomeComposeActivity).filter { it.percent in 1..94 } }
                    // Rows pass the item key back, which is matched again here. TvHomeRailsResume
                    // returns an action that is invoked at once.
                    if (d != null && progress.isNotEmpty()) PosterRow(stringResource(R.string.resume_watch), progress.map { Triple(it.key, it.name, it.image) }) { key ->
                        progress.firstOrNull { it.key == key }?.let { TvHomeRailsResume(it, this@HomeComposeActivity, d) { m, id -> openInfo(this@HomeComposeActivity, m, id) }() }
                    }
                    // Read again on resume so a page hidden in settings disappears without
                    // recreating the activity.
                    val hidden = remember(resumeTick) { hiddenDests() }
                    // The movie row needs data, at least one movie and the movies page not hidden.
                    if (d != null && d.movies.isNotEmpty() && DockDest.MOVIES !in hidden) PosterRow(stringResource(R.string.movies), d.movies.map { Triple(it.id, it.name, it.icon) }) { id ->
                        d.movies.firstOrNull { it.id == id }?.let { HomeRootVodInfoAction(it, this@HomeComposeActivity)() }
                    }
                    // The series row follows the same rule as the movie row.
                    if (d != null && d.series.isNotEmpty() && DockDest.SERIES !in hidden) PosterRow(stringResource(R.string.series), d.series.map { Triple(it.id, it.name, it.cover) }) { id ->
                        d.series.firstOrNull { it.id == id }?.let { HomeRootSeriesInfoAction(it, this@HomeComposeActivity)() }
                    }
                    Spacer(Modifier.height(16.dp))
                }
                // The dock sits outside the scrolling column, which takes all the remaining height
                // through weight(1f), so it stays at the bottom.
                Dock()
            }
        }
        // The dialog is only composed while data exists.
        if (showSub && d != null) SubscriptionDialog(d, st.expiry.value) { showSub = false }
    }

    /**
     * Each Triple is id or key, name and image, and onOpen receives the first one.
     */
    @Composable
    private fun PosterRow(title: String, items: List<Triple<String, String, String>>, onOpen: (String) -> Unit) {
        Text(title, color = SpecterColors.textHigh, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 8.dp))
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items.forEach { (id, name, image) ->
                Column(Modifier.width(108.dp).clip(shapePoster).specterFocus(shapePoster).clickable { onOpen(id) }) {
                    Box(Modifier.fillMaxWidth().height(156.dp).clip(shapePoster).background(SpecterColors.navy800)) { NetworkImage(image) }
                    Text(name, color = SpecterColors.textHigh, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }

    @Composable
    private fun Dock() {
        // Dock order and icons; hidden entries are filtered out below.
        val dests = listOf(DockDest.HOME to R.drawable.ic_home, DockDest.LIVE to R.drawable.ic_tv, DockDest.MOVIES to R.drawable.ic_film,
            DockDest.SERIES to R.drawable.ic_series, DockDest.SEARCH to R.drawable.ic_search_b, DockDest.FAVORITES to R.drawable.ic_heart,
            DockDest.DOWNLOADS to R.drawable.ic_download, DockDest.SETTINGS to R.drawable.ic_gear)
        // Keyed on resumeTick so returning from settings rebuilds the dock.
        val hidden = remember(resumeTick) { hiddenDests() }
        Row(Modifier.fillMaxWidth().background(SpecterColors.navy900.copy(alpha = 0.92f)).padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // The remaining entries share the width equally through weight(1f).
            dests.filterNot { it.first in hidden }.forEach { (dest, icon) ->
                Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).specterFocus(RoundedCornerShape(12.dp)).clickable { openDest(dest) }.padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // Home is tinted as the current screen.
                    val tint = if (dest == DockDest.HOME) SpecterColors.violetBright else SpecterColors.textHigh
                    androidx.compose.material3.Icon(painterResource(icon), contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
                    Text(segmentLabel(dest), color = tint, fontSize = 8.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }

    /** The pages hidden in settings ("LIVE", "VOD", "SERIES"), left out of the dock, the TV bar and the home's rows as HomeActivity does. */
    private fun hiddenDests(): Set<DockDest> = SettingsStore.hiddenPages(this).mapNotNull {
        // Settings names VOD for movies; unknown names are dropped.
        when (it) { "LIVE" -> DockDest.LIVE; "VOD" -> DockDest.MOVIES; "SERIES" -> DockDest.SERIES; else -> null }
    }.toSet()

    /** Back asks before leaving the app. */
    @Composable
    fun ExitConfirmGate() {
        // The back press is always consumed while this is composed; only the confirm button
        // finishes the activity.
        var ask by remember { mutableStateOf(false) }
        BackHandler { ask = true }
        if (ask) SpecterPopup(
            onDismissRequest = { ask = false }, title = stringResource(R.string.app_name), body = stringResource(R.string.exit_confirm),
            confirmText = stringResource(R.string.ok), onConfirm = { finish() },
            dismissText = stringResource(R.string.cancel), onDismiss = { ask = false },
        )
    }

    @Composable
    fun HeroTitleMeta(hi: HeroItem, portrait: Boolean) {
        // Portrait centres the text; landscape aligns it to the start.
        Column(horizontalAlignment = if (portrait) Alignment.CenterHorizontally else Alignment.Start) {
            // Larger in landscape (30sp against 24sp) and cut after two lines.
            Text(hi.name, color = SpecterColors.textHigh, fontFamily = OrbitronFamily, fontSize = if (portrait) 24.sp else 30.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(stringResource(if (hi.mode == "SERIES") R.string.series else R.string.movies), color = SpecterColors.textMid, fontSize = 13.sp)
        }
    }

    @Composable
    fun HeroActions(hi: HeroItem, isFav: Boolean, portrait: Boolean, onPlay: (HeroItem) -> Unit, onDetails: (HeroItem) -> Unit, onToggleFav: (HeroItem) -> Unit) {
        // Play, details and favourite, in that order; the star shows filled and selected when
        // isFav is set.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            GradientButton(stringResource(R.string.play), R.drawable.ic_play, onClick = { onPlay(hi) })
            GlassButton(stringResource(R.string.info_details), R.drawable.ic_list, onClick = { onDetails(hi) })
            GlassIconButton(if (isFav) R.drawable.ic_star_fill else R.drawable.ic_star, isFav, onClick = { onToggleFav(hi) })
        }
    }

    @Composable
    fun SubRow(label: String, value: String, color: Color = SpecterColors.textHigh) {
        // The label takes the free width through weight, which pushes the value to the end of the
        // row.
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Text(label, color = SpecterColors.textDim, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(value, color = color, fontSize = 13.sp)
        }
    }

    @Composable
    private fun SubscriptionDialog(d: HomeData, expiry: String, onDismiss: () -> Unit) {
        // These six values are read from AppStore once per dialog showing.
        val status = remember { mutableStateOf(AppStore.subStatus(this)) }
        val trial = remember { mutableStateOf(AppStore.subTrial(this)) }
        // Reset whenever the expiry passed in changes.
        val exp = remember(expiry) { mutableStateOf(expiry) }
        val maxConn = remember { mutableStateOf(AppStore.subMaxConn(this)) }
        val activeCons = remember { mutableStateOf(AppStore.subActiveCons(this)) }
        val createdAt = remember { mutableStateOf(AppStore.subCreated(this)) }
        // Parses yyyy-MM-dd in the default time zone and truncates whole days toward zero. 36
        // hours ahead gives 129,600,000 / 86,400,000 = 1; 12 hours past gives 0; text that does
        // not parse gives null.
        val daysLeft = remember(expiry) {
            runCatching { java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(expiry)!!.time }.getOrNull()
                ?.let { ((it - System.currentTimeMillis()) / 86_400_000L).toInt() }
        }
        Dialog(onDismissRequest = onDismiss) {
            GlassBox(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
                // The content is built as a function of the GlassBox scope and applied to it at
                // once.
                SubscriptionDialogContent(this@HomeComposeActivity, d, daysLeft, this@HomeComposeActivity, onDismiss, status, trial, exp, maxConn, activeCons, createdAt)(this)
            }
        }
    }

    /** The segments of the TV bar, in order. */
    private val segments = listOf(DockDest.HOME, DockDest.LIVE, DockDest.MOVIES, DockDest.SERIES, DockDest.FAVORITES)

    /** The TV segment pill: one chip per segment, with a highlight that slides to the focused one. */
    @Composable
    fun TvSegPill(focused: Boolean, onClick: (String) -> Unit) {
        // Left and right edges of the highlight in pixels, animated separately.
        val leftAnim = remember { Animatable(0f) }
        val rightAnim = remember { Animatable(0f) }
        // Gates drawing of the highlight; it is reset through tvSegPillResetEntered when the
        // pill's focus changes.
        val entered = remember { mutableStateOf(false) }
        val pillHasFocus = remember { mutableStateOf(false) }
        val focusDest = remember { mutableStateOf<String?>(null) }
        // Bounds of each chip keyed by destination name, filled as the chips are placed.
        val rects = remember { mutableStateOf<Map<String, Rect>>(emptyMap()) }
        // Null until a chip has taken focus and its bounds are known, so no highlight is drawn
        // before that.
        val drawRect = focusDest.value?.let { rects.value[it] }
        // Restarts whenever the focused chip's rectangle changes.
        LaunchedEffect(drawRect) { pillEntryEffect(drawRect, leftAnim, rightAnim, this@HomeComposeActivity, entered, pillHasFocus, focusDest) }
        LaunchedEffect(pillHasFocus.value) { tvSegPillResetEntered(pillHasFocus, entered) }
        val density = LocalDensity.current
        // hasFocus is true while any chip inside holds focus; the pill is brighter (0.3 against
        // 0.15) when focused is set.
        Box(Modifier.clip(RoundedCornerShape(24.dp)).background(SpecterColors.glass.copy(alpha = if (focused) 0.3f else 0.15f))
            .onFocusChanged { pillHasFocus.value = it.hasFocus }) {
            // Width is right minus left, clamped at zero; left 100 and right 80 during an
            // animation gives 0, not a negative width.
            if (drawRect != null && entered.value) Box(
                Modifier.padding(start = with(density) { leftAnim.value.toDp() }).width(with(density) { (rightAnim.value - leftAnim.value).coerceAtLeast(0f).toDp() })
                    .height(40.dp).clip(RoundedCornerShape(20.dp)).background(SpecterColors.violet.copy(alpha = 0.45f)),
            )
            Row(Modifier.padding(4.dp)) {
                val hidden = remember(resumeTick) { hiddenDests() }
                // Each chip rewrites its own entry on every placement, and a click passes the
                // destination name as a string.
                segments.filterNot { it in hidden }.forEach { dest ->
                    Box(Modifier.onGloballyPositioned { c -> rects.value = rects.value + (dest.name to c.boundsInParent()) }
                        .onFocusChanged { if (it.isFocused) focusDest.value = dest.name }
                        .focusable().clip(RoundedCornerShape(20.dp)).clickable { onClick(dest.name) }.padding(horizontal = 16.dp, vertical = 9.dp)) {
                        Text(segmentLabel(dest), color = SpecterColors.textHigh, fontSize = 14.sp)
                    }
                }
            }
        }
    }

    /**
     * The when covers every DockDest, so a new destination needs a label here to compile.
     */
    @Composable
    private fun segmentLabel(dest: DockDest): String = stringResource(when (dest) {
        DockDest.LIVE -> R.string.live_tv; DockDest.MOVIES -> R.string.movies; DockDest.SERIES -> R.string.series
        DockDest.FAVORITES -> R.string.favorites; DockDest.SEARCH -> R.string.nav_search; DockDest.DOWNLOADS -> R.string.downloads
        DockDest.SETTINGS -> R.string.settings; DockDest.HOME -> R.string.dock_home
    })

    /**
     * TV layout: a 400dp hero stage, rails for resume, live categories, movies, series and
     * favourites, a segment bar and a side rail.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun TvHomeRoot() {
        // Logs the first frame once per composition.
        LaunchedEffect(Unit) { TvHomeFrameLog(this@HomeComposeActivity)(this) }
        val st = rememberHomeState()
        val d = st.data.value
        val scope = rememberCoroutineScope()
        val scrollState = rememberScrollState()
        // Focus targets for the hero's Play button and for the first live category chip.
        val watchFr = remember { FocusRequester() }
        val liveChipFr = remember { FocusRequester() }
        val slideIndex = remember { mutableIntStateOf(0) }
        val barFocus = remember { mutableStateOf(false) }
        val barUp = remember { mutableStateOf(false) }
        val barShow = remember { mutableStateOf(false) }
        var railExpanded by remember { mutableStateOf(false) }
        val heroes = remember(d) { d?.let { heroesOf(it) } ?: emptyList() }
        val plots = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
        val tmdbArt = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
        // Art is fetched once per data object with the effective TMDB key.
        LaunchedEffect(d) { if (d != null) fetchHeroArt(d, heroes, SettingsStore.effectiveTmdbKey(this@HomeComposeActivity, d.cfg), plots, tmdbArt) }
        val density = LocalDensity.current
        // Bar visibility is judged against a 360dp scroll threshold converted to pixels.
        val barPinPx = with(density) { 360.dp.toPx() }
        LaunchedEffect(scrollState) { barVisibilityEffect(scrollState, barPinPx, barUp, barFocus, barShow) }
        // Visibility is checked again whenever the bar gains or loses focus, not only on scroll.
        LaunchedEffect(barFocus.value) { barVisibilityCheck(scrollState, barPinPx, barUp, barFocus, barShow) }
        // The hero changes every eight seconds.
        LaunchedEffect(heroes) { while (heroes.isNotEmpty()) { kotlinx.coroutines.delay(8000); slideIndex.intValue = (slideIndex.intValue + 1) % heroes.size } }
        // Holds the hero's top and height, written on placement and read by the bring-into-view
        // responder.
        val stageGeom = remember { TvHeroStageGeom() }
        val windowHPx = with(density) { LocalConfiguration.current.screenHeightDp.dp.toPx() }
        val openInfo: (String, String) -> Unit = { m, id -> openInfo(this@HomeComposeActivity, m, id) }
        // The device profile is read once and then kept.
        val light = remember { DeviceProfile.isLight(this@HomeComposeActivity) }
        // The modulo wraps the counter, and coerceAtLeast(1) avoids dividing by zero. Index 12
        // with 10 heroes shows hero 2; no heroes gives null.
        val hero = heroes.getOrNull(slideIndex.intValue % heroes.size.coerceAtLeast(1))
        Box(Modifier.fillMaxSize().background(SpecterColors.navy950)) {
            // 64dp start padding leaves room for the collapsed side rail.
            Column(Modifier.fillMaxSize().padding(start = 64.dp).verticalScroll(scrollState)) {
                Box(Modifier.fillMaxWidth().height(400.dp)
                    .onGloballyPositioned { stageGeom.topPx = it.boundsInParent().top - scrollState.value; stageGeom.heightPx = it.size.height }
                    .bringIntoViewResponder(TvHeroStageResponder(stageGeom, windowHPx, scrollState))) {
                    if (hero != null) {
                        // Same "mode:id" key that the art and plot maps use.
                        val key = "${hero.mode}:${hero.id}"
                        // A TMDB backdrop replaces the panel image when one was found.
                        TvHeroCardImageSlot(light, 1280)(tmdbArt.value[key] ?: hero.image)
                        Column(Modifier.align(Alignment.BottomStart).padding(28.dp)) {
                            // The plot is null when TMDB had no overview.
                            SpecterTvHeroInfo(hero.name, stringResource(if (hero.mode == "SERIES") R.string.series else R.string.movies), plots.value[key])
                            Spacer(Modifier.height(12.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // watchFr marks Play as the target focus returns to when leaving
                                // the side rail.
                                GradientButton(stringResource(R.string.play), R.drawable.ic_play, Modifier.focusRequester(watchFr), onClick = { playHero(d!!, hero) })
                                GlassButton(stringResource(R.string.info_details), R.drawable.ic_list, onClick = { openInfo(hero.mode, hero.id) })
                            }
                        }
                    } else if (!st.failed.value) Box(Modifier.align(Alignment.Center)) { LoadingDots() }
                }
                // All rails below need loaded data.
                if (d != null) {
                    val resume = remember(d, resumeTick) { LibraryStore.progressList(this@HomeComposeActivity).filter { it.percent in 1..94 } }
                    if (resume.isNotEmpty()) TvRail(stringResource(R.string.resume_watch)) {
                        resume.forEach { e ->
                            TvCard(e.name, e.image, TvHomeRailsResume(e, this@HomeComposeActivity, d, openInfo),
                                TvHomeRailsRemove({ LibraryStore.clearProgress(this@HomeComposeActivity, it.key); st.reloadKey.intValue++ }, e))
                        }
                    }
                    val hidden = remember(resumeTick) { hiddenDests() }
                    // Reset to empty for each new data object, then filled by the effect below.
                    val liveCats = remember(d) { mutableStateOf<List<Category>>(emptyList()) }
                    // Fetched on the IO dispatcher; categories hidden under LIVE are removed.
                    LaunchedEffect(d) { liveCats.value = withContext(Dispatchers.IO) { ContentApi.liveCategories(d.cfg.primaryHost, d.user, d.pass).filter { !SettingsStore.isHidden(this@HomeComposeActivity, "LIVE", it.id) } } }
                    if (liveCats.value.isNotEmpty() && DockDest.LIVE !in hidden) TvRail(stringResource(R.string.live_categories)) {
                        // Only the first chip gets liveChipFr, the target when the LIVE segment is
                        // chosen.
                        liveCats.value.forEachIndexed { i, c ->
                            Box(Modifier.then(if (i == 0) Modifier.focusRequester(liveChipFr) else Modifier).clip(RoundedCornerShape(20.dp))
                                .background(SpecterColors.glass).specterFocus(RoundedCornerShape(20.dp))
                                .combinedClickable(onClick = TvHomeRailsOpenLive(this@HomeComposeActivity, c), onLongClick = TvHomeRailsNoop).padding(horizontal = 18.dp, vertical = 10.dp)) {
                                Text(c.name, color = SpecterColors.textHigh)
                            }
                        }
                    }
                    // Movie and series rails are shown whenever their page is not hidden.
                    if (DockDest.MOVIES !in hidden) TvRail(stringResource(R.string.movies)) { d.movies.forEach { TvCard(it.name, it.icon, TvHomeRailsOpenVod(openInfo, it), TvHomeRailsNoop) } }
                    if (DockDest.SERIES !in hidden) TvRail(stringResource(R.string.series)) { d.series.forEach { TvCard(it.name, it.cover, TvHomeRailsOpenSeries(openInfo, it), TvHomeRailsNoop) } }
                    // Reread whenever the favourite key set changes.
                    val favs = remember(st.favSet.value) { LibraryStore.favorites(this@HomeComposeActivity) }
                    if (favs.isNotEmpty()) TvRail(stringResource(R.string.favorites)) {
                        favs.forEach { f ->
                            // A live favourite plays its channel; the others open their details.
                            val open: () -> Unit = if (f.mode == "LIVE") ({
                                // Live favourites start playback of the channel at once instead of
                                // opening details.
                                PlayerActivity.startLive(this@HomeComposeActivity, ContentApi.liveUrls(d.cfg.primaryHost, d.user, d.pass, f.id), f.name, f.id, f.image)
                            }) else TvHomeRailsOpenFav(openInfo, f)
                            TvCard(f.name, f.image, open, TvHomeRailsNoop)
                        }
                    }
                    Spacer(Modifier.height(40.dp))
                }
            }
            AnimatedVisibility(barShow.value, Modifier.align(Alignment.TopStart)) {
                // HOME scrolls back to the top and LIVE moves focus toward the live chips; any
                // other name is turned back into a DockDest and opened.
                TvSegmentBarContent(scope, scrollState, barFocus, watchFr, this@HomeComposeActivity, { dest ->
                    when (dest) {
                        DockDest.HOME.name -> scope.launch { TvScrollToStart(scrollState)(this) }
                        DockDest.LIVE.name -> scope.launch { TvLiveChipFocusRetry(slideIndex, liveChipFr)(this) }
                        else -> openDest(DockDest.valueOf(dest))
                    }
                }, barShow)(this)
            }
            // requestFocus throws when the requester is not attached, so runCatching keeps leaving
            // the rail from crashing when no Play button is composed.
            SpecterTvRail(
                expanded = railExpanded, bellBadge = NotificationsStore.hasUnseen(this@HomeComposeActivity),
                onFocusChanged = { railExpanded = it }, onExitRail = { runCatching { watchFr.requestFocus() } },
                onAccount = { startActivity(Intent(this@HomeComposeActivity, SettingsComposeActivity::class.java)) },
                onNotifications = { startActivity(Intent(this@HomeComposeActivity, NotificationsComposeActivity::class.java)) },
                onSearch = { openDest(DockDest.SEARCH) }, onHome = { scope.launch { TvScrollToStart(scrollState)(this) } },
                onLive = { openDest(DockDest.LIVE) }, onMovies = { openDest(DockDest.MOVIES) }, onSeries = { openDest(DockDest.SERIES) },
                onFavorites = { openDest(DockDest.FAVORITES) }, onSettings = { openDest(DockDest.SETTINGS) },
            )
        }
    }

    /**
     * Titled, horizontally scrolling rail used by every TV row.
     */
    @Composable
    private fun TvRail(title: String, content: @Composable () -> Unit) {
        Text(title, color = SpecterColors.textHigh, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(start = 28.dp, top = 18.dp, bottom = 8.dp))
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) { content() }
    }

    /**
     * 132dp cards with a 190dp poster that grow to 1.06 scale when focused.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun TvCard(name: String, image: String, onClick: () -> Unit, onLongClick: () -> Unit) {
        Column(Modifier.width(132.dp).clip(shapePoster).specterFocus(shapePoster, 1.06f).combinedClickable(onClick = onClick, onLongClick = onLongClick)) {
            Box(Modifier.fillMaxWidth().height(190.dp).clip(shapePoster).background(SpecterColors.navy800)) { NetworkImage(image) }
            Text(name, color = SpecterColors.textHigh, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
