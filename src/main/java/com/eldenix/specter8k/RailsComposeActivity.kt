/*
 * Builds a Compose home screen of rails, each a titled horizontal row of posters, for one mode
 * read from the launching intent. RailsRoot keeps the specials, category rails and the loading and
 * failure flags in remembered state. It passes that state to railsRootEffect to fill and to
 * RailsRootContent to draw over IsoBackdrop. Taps on a category header, a poster or the footer
 * button go through the companion's openItems, openInfo and openAllCategories, which start the
 * next activity with the mode and ids as extras. RailsCache holds built rails in memory, keyed by
 * a hashed host-and-user scope plus the mode, and clearRailsCache empties it.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.eldenix.specter8k.ui.GlassButton
import com.eldenix.specter8k.ui.NetworkImage
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.shapePoster
import com.eldenix.specter8k.ui.specterFocus
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.IsoBackdrop
import com.eldenix.specter8k.ui.SectionHeader
import com.eldenix.specter8k.ui.SpecterTheme
import java.security.MessageDigest

/** Home screen: special rails and category rails over the iso-grid backdrop. */
class RailsComposeActivity : ComponentActivity() {

    /**
     * The base context is replaced by what Lang.wrap returns before onCreate runs, so resources
     * this activity resolves later come from the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Progress marks for the in-app step log.
        StepLog.mark(this, "rails:create")
        StepLog.mark(this, "rails:create:74")
        Ui.applyOrientation(this)
        // A missing "mode" extra falls back to "VOD", and the value stays fixed for this activity
        // instance.
        val mode = intent.getStringExtra("mode") ?: "VOD"
        setContent { SpecterTheme { RailsRoot(mode) } }
    }

    @Composable
    fun RailsRoot(mode: String) {
        val ctx = LocalContext.current
        // Every mode other than exactly "SERIES" counts as VOD, including the "VOD" default and
        // any unrecognised string.
        val isVod = mode != "SERIES"
        val specials = remember { mutableStateOf(emptyList<Rail>()) }
        val catRails = remember { mutableStateOf(emptyList<Rail>()) }
        val loading = remember { mutableStateOf(true) }
        val failed = remember { mutableStateOf(false) }
        // This is read from the state values on each recomposition, so it turns true as soon as
        // the effect stores a non-empty specials or category list.
        val hasContent = specials.value.isNotEmpty() || catRails.value.isNotEmpty()

        // Keyed on mode, so the load restarts only if mode changes. The state holders are passed
        // in, so the effect writes its results straight into what this composable reads.
        LaunchedEffect(mode) { railsRootEffect(ctx, mode, specials, catRails, loading, isVod, failed) }

        IsoBackdrop(Modifier.fillMaxSize(), true) {
            RailsRootContent(hasContent, ctx, mode, isVod, loading, failed, specials, catRails, ::openAllCategories)
        }

        // The Unit key makes this run once, when RailsRoot first enters composition, and not again
        // on later recompositions.
        LaunchedEffect(Unit) {
            StepLog.mark(ctx, "rails:composed")
        }
    }

    companion object {
        /** Drops every cached rail set, so a new session never sees the previous one's rails. */
        fun clearRailsCache() = RailsCache.clear()

        fun openInfo(ctx: Context, mode: String, id: String) {
            val i = Intent(ctx, InfoComposeActivity::class.java)
            i.putExtra("mode", mode)
            i.putExtra("item_id", id)
            ctx.startActivity(i)
        }

        fun openItems(ctx: Context, mode: String, rail: Rail) {
            // A rail with no category id opens nothing, which matches RailBlock giving such rails
            // no header click handler.
            val catId = rail.catId ?: return
            val i = Intent(ctx, ItemsComposeActivity::class.java)
            i.putExtra("mode", mode)
            i.putExtra("cat_id", catId)
            i.putExtra("cat_name", rail.title)
            ctx.startActivity(i)
        }

        fun openAllCategories(ctx: Context, mode: String) {
            val i = Intent(ctx, CategoriesComposeActivity::class.java)
            i.putExtra("mode", mode)
            ctx.startActivity(i)
        }
    }

    /** A (category-or-special-rail) block: a section header + a horizontal poster row. */
    data class Rail(val title: String, val catId: String?, val items: List<RailItem>)

    data class RailItem(val id: String, val name: String, val image: String, val rating: String)

    // In-memory rails cache, one entry per (server/account scope, mode), valid for TTL_MS.
    // Only non-empty entries are served.
    internal object RailsCache {
        /**
         * 10 × 60 × 1000 = 600,000 ms, which is ten minutes.
         */
        private const val TTL_MS = 10 * 60 * 1000L
        // Key "<scope>:<mode>" → (builtAtMillis, specials, category rails).
        private val store = LinkedHashMap<String, Triple<Long, List<Rail>, List<Rail>>>()

        /** First 16 hex chars of SHA-256("<primaryHost>|<username>"). */
        fun scopeKey(ctx: Context): String {
            val host = AppStore.loadConfig(ctx).primaryHost
            // A missing username hashes as an empty string, so every login without a username on
            // the same host shares one scope.
            val user = AppStore.username(ctx) ?: ""
            val d = MessageDigest.getInstance("SHA-256").digest((host + "|" + user).toByteArray(Charsets.UTF_8))
            // Masking with 0xff stops negative bytes from sign-extending, so byte -1 prints as
            // "ff". Taking 16 hex chars keeps the first 8 of the 32 digest bytes.
            return d.joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(16)
        }

        fun get(scope: String, mode: String): Pair<List<Rail>, List<Rail>>? {
            val e = store[scope + ":" + mode] ?: return null
            // Age is compared strictly: an entry built at t=0 is still served at t=600,000 and
            // refused at t=600,001. Expired entries stay in the map until they are overwritten or
            // cleared.
            if (System.currentTimeMillis() - e.first > TTL_MS) return null
            if (e.second.isEmpty() && e.third.isEmpty()) return null   // nothing worth serving
            return e.second to e.third
        }

        fun put(scope: String, mode: String, specials: List<Rail>, cats: List<Rail>) {
            // This overwrites any older entry for the same key and restamps its time, so putting
            // two empty lists makes later gets return null even while the entry is fresh.
            store[scope + ":" + mode] = Triple(System.currentTimeMillis(), specials, cats)
        }

        fun clear() = store.clear()
    }
}

/** A section header (clickable when the rail is a category) over a horizontal row of posters. */
@Composable
internal fun RailBlock(rail: RailsComposeActivity.Rail, ctx: Context, mode: String) {
    Column {
        // The header gets a click lambda only for category rails; rails without a catId pass null.
        SectionHeader(
            rail.title,
            Modifier.fillMaxWidth(),
            if (rail.catId != null) { { RailsComposeActivity.openItems(ctx, mode, rail) } } else null
        )
        Spacer(Modifier.height(10.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Appending the index keeps keys unique when a rail lists the same id twice. For
            // example, two items with id "42" at positions 0 and 3 become "42#0" and "42#3", and
            // LazyRow rejects duplicate keys.
            itemsIndexed(rail.items, key = { index, item -> item.id + "#" + index }) { _, item ->
                Column(Modifier.width(112.dp).clip(shapePoster).specterFocus(shapePoster).clickable { RailsComposeActivity.openInfo(ctx, mode, item.id) }) {
                    // The fixed 164 dp box keeps every poster the same height, and the navy
                    // background fills any part the image does not cover.
                    Box(Modifier.fillMaxWidth().height(164.dp).clip(shapePoster).background(SpecterColors.navy800)) { NetworkImage(item.image) }
                    Text(item.name, color = SpecterColors.textHigh, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/**
 * Special rails render through the same RailBlock as category rails, so they differ only by the
 * rail's catId.
 */
@Composable
internal fun SpecialRailItem(i: Int, rail: RailsComposeActivity.Rail, all: List<RailsComposeActivity.Rail>, ctx: Context, mode: String) = RailBlock(rail, ctx, mode)

@Composable
internal fun CategoryRailItem(i: Int, rail: RailsComposeActivity.Rail, all: List<RailsComposeActivity.Rail>, ctx: Context, mode: String) = RailBlock(rail, ctx, mode)

/** Below the rails: every category of the mode. */
@Composable
internal fun RailsFooter(ctx: Context, mode: String) {
    // Opens the full category list through openAllCategories, using the same mode as this screen.
    GlassButton(stringResource(R.string.rails_all_categories), R.drawable.ic_list, Modifier.fillMaxWidth(), onClick = { RailsComposeActivity.openAllCategories(ctx, mode) })
}

