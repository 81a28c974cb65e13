/*
 * Hosts a search screen whose orientation is fixed once per creation (landscape on a TV, portrait
 * otherwise) and whose Compose content is SearchRoot inside SpecterTheme. SearchRoot creates the
 * remembered state (query, tab index, busy flag, hits, searched flag and two focus requesters),
 * derives the tab-filtered hit list and passes all of it to SearchRootContent. doSearch works on
 * the same kind of MutableState objects: it checks the trimmed query, runs SearchSources.search on
 * the IO dispatcher and publishes the mapped hits. It then moves focus to the first result once a
 * frame has passed.
 */
package com.eldenix.specter8k

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldenix.specter8k.ui.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Compose search screen: a query field, category tabs and a grid of
 * results rendered by SpecterCard with the appropriate kind per category.
 */
class SearchComposeActivity : ComponentActivity() {

    /**
     * One search result tagged with its Mode, which is the only field the tab filter in SearchRoot
     * looks at; doSearch builds one per raw SearchSources result, copying mode, id, name and image
     * field for field.
     */
    data class Hit(
        val mode: Mode,
        val id: String,
        val name: String,
        val image: String
    )

    /**
     * Resources looked up through this activity, such as stringResource text and the toast hint,
     * come from whatever context Lang.wrap returns for the base.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.mark(this, "search:create")
        requestedOrientation = if (Ui.isTv(this)) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContent {
            SpecterTheme { SearchRoot() }
        }
    }

    @Composable
    private fun SearchRoot() {
        val ctx = LocalContext.current
        // These two calls sit in the composable body, so they run again on every recomposition of
        // SearchRoot; the LaunchedEffect mark below runs only on first composition.
        StepLog.mark(ctx, "search:root")
        StepLog.armWatchdog(ctx, "search")
        LaunchedEffect(Unit) {
            StepLog.mark(ctx, "search:effect")
        }
        val scope = rememberCoroutineScope()
        // remember without keys reads config and credentials once while SearchRoot stays composed;
        // orEmpty turns a missing username or password into an empty string.
        val cfg = remember { AppStore.loadConfig(ctx) }
        val user = remember { AppStore.username(ctx).orEmpty() }
        val pass = remember { AppStore.password(ctx).orEmpty() }

        // Each holder is created once and handed on by reference, so writes made elsewhere, as in
        // doSearch, trigger recomposition here.
        val query = remember { mutableStateOf("") }
        // 0 = ALL · 1 = LIVE · 2 = VOD · 3 = SERIES
        val tabIndex = remember { mutableStateOf(0) }
        val searching = remember { mutableStateOf(false) }
        val hits = remember { mutableStateOf<List<Hit>>(emptyList()) }
        // Becomes true only after a search finishes, so an empty hit list with this still false
        // means no search has completed yet.
        val searched = remember { mutableStateOf(false) }
        val fieldFocus = remember { FocusRequester() }
        val resultsFirstFocus = remember { FocusRequester() }

        // Recomputed only when the hit list or tab changes: with 3 LIVE and 2 VOD hits, tab 2
        // yields the 2 VOD hits, while tab 0 or any index outside 1–3 yields all 5.
        val tabbed = remember(hits.value, tabIndex.value) {
            when (tabIndex.value) {
                1 -> hits.value.filter { it.mode == Mode.LIVE }
                2 -> hits.value.filter { it.mode == Mode.VOD }
                3 -> hits.value.filter { it.mode == Mode.SERIES }
                else -> hits.value
            }
        }

        IsoBackdrop(Modifier.fillMaxSize(), true) {
            SearchRootContent(tabbed, ctx, cfg, fieldFocus, scope, query, searching, user, pass, hits, searched, resultsFirstFocus, tabIndex)()
        }
        // Park initial focus on the search field so the user can
        // start typing immediately with the D-pad.
        LaunchedEffect(Unit) {
            // requestFocus can throw before the field's requester is attached; runCatching drops
            // that failure and leaves focus where it is.
            runCatching { fieldFocus.requestFocus() }
        }
    }
}

// ── Search dispatch ──────────────────────────────────────────────────
internal fun doSearch(
    ctx: Context,
    scope: CoroutineScope,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    cfg: PanelConfig,
    user: String,
    pass: String,
    hits: MutableState<List<SearchComposeActivity.Hit>>,
    searched: MutableState<Boolean>,
    resultsFirstFocus: FocusRequester,
) {
    // Trimming comes before the length check, so "  a " becomes "a" (length 1) and is rejected
    // with a toast; searching, hits and searched stay untouched.
    val q = query.value.trim()
    if (q.length < 2) {
        Toast.makeText(ctx, R.string.search_hint_min, Toast.LENGTH_SHORT).show()
        return
    }
    // Set before the coroutine starts, so the busy state shows at once rather than after the
    // search is dispatched.
    searching.value = true
    scope.launch {
        // The source query and mapping to Hit run on the IO dispatcher; the state writes below run
        // back on the scope's own context.
        val out = withContext(Dispatchers.IO) {
            val raw = SearchSources.search(cfg, user, pass, q)
            raw.mapTo(ArrayList()) { SearchComposeActivity.Hit(it.mode, it.id, it.name, it.image) }
        }
        // Hits and searched are published before searching is cleared, so the results are already
        // in place when the busy state ends.
        hits.value = out
        searched.value = true
        searching.value = false
        // Move focus to the first result so a TV user can immediately
        // D-pad down through the grid.
        if (out.isNotEmpty()) {
            // requestFocus throws if the requester is not yet attached, so it waits for a frame
            // that lays the grid out. It also stays unattached when the current tab filters
            // every hit out, so failures are swallowed.
            withFrameNanos {}
            runCatching { resultsFirstFocus.requestFocus() }
        }
    }
}

