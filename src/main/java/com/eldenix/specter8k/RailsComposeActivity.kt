package com.eldenix.specter8k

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

    override fun attachBaseContext(newBase: Context) {
        // The locale wrapper must be applied before the activity's resources are created.
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Progress marks for the in-app step log.
        StepLog.mark(this, "rails:create")
        StepLog.mark(this, "rails:create:74")
        Ui.applyOrientation(this)
        val mode = intent.getStringExtra("mode") ?: "VOD"
        setContent { SpecterTheme { RailsRoot(mode) } }
    }

    @Composable
    fun RailsRoot(mode: String) {
        val ctx = LocalContext.current
        // Any mode other than "SERIES", including the "VOD" default, is treated as movies.
        val isVod = mode != "SERIES"
        var specials by remember { mutableStateOf(emptyList<Rail>()) }
        var catRails by remember { mutableStateOf(emptyList<Rail>()) }
        var loading by remember { mutableStateOf(true) }
        var failed by remember { mutableStateOf(false) }
        val hasContent = specials.isNotEmpty() || catRails.isNotEmpty()

        fun openInfo(id: String) {
            val i = Intent(ctx, InfoComposeActivity::class.java)
            i.putExtra("mode", mode)
            i.putExtra("item_id", id)
            ctx.startActivity(i)
        }

        fun openItems(rail: Rail) {
            // Special rails have no catId, so they have no items screen to open.
            val catId = rail.catId ?: return
            val i = Intent(ctx, ItemsComposeActivity::class.java)
            i.putExtra("mode", mode)
            i.putExtra("cat_id", catId)
            i.putExtra("cat_name", rail.title)
            ctx.startActivity(i)
        }

        fun openAllCategories() {
            val i = Intent(ctx, CategoriesComposeActivity::class.java)
            i.putExtra("mode", mode)
            ctx.startActivity(i)
        }

        /** A section header (clickable when the rail is a category) over a horizontal row of items. */
        @Composable
        fun RailBlock(rail: Rail) {
            Column {
                SectionHeader(
                    rail.title,
                    Modifier.fillMaxWidth(),
                    if (rail.catId != null) { { openItems(rail) } } else null
                )
                Spacer(Modifier.height(10.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keys combine id and position because the same item can appear twice in one
                    // rail, and LazyRow rejects duplicate keys.
                    itemsIndexed(rail.items, key = { index, item -> item.id + "#" + index }) { _, item ->
                        Text(item.name, Modifier.clickable { openInfo(item.id) })
                    }
                }
            }
        }

        LaunchedEffect(mode) {
            loading = true
            failed = false
            val cached = RailsCache.get(RailsCache.scopeKey(ctx), mode)
            if (cached != null) {
                specials = cached.first
                catRails = cached.second
            }
            loading = false
            // A cache miss, an expired entry or an all-empty entry all end up here as failed,
            // since get returns null for each.
            failed = specials.isEmpty() && catRails.isEmpty()
        }

        IsoBackdrop(Modifier.fillMaxSize(), true) {
            when {
                // Content is checked first, so cached rails show even while loading is true; the
                // spinner and fallback header appear only when there is nothing to show.
                hasContent -> LazyColumn(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    item {
                        SectionHeader(
                            if (isVod) "Movies" else "Series",
                            Modifier.fillMaxWidth(),
                            { openAllCategories() }
                        )
                    }
                    // Special rails always come before category rails.
                    items(specials + catRails) { rail -> RailBlock(rail) }
                }
                loading -> CircularProgressIndicator()
                // With no rails, the title header is still shown so the user can reach the full
                // category list.
                failed -> SectionHeader(
                    if (isVod) "Movies" else "Series",
                    Modifier.fillMaxWidth(),
                    { openAllCategories() }
                )
            }
        }

        // Keyed on Unit, so it runs once when RailsRoot first enters composition.
        LaunchedEffect(Unit) {
            StepLog.mark(ctx, "rails:composed")
        }
    }

    companion object {
        /** Drops every cached rail set, so a new session never sees the previous one's rails. */
        fun clearRailsCache() = RailsCache.clear()
    }

    /** A (category-or-special-rail) block: a section header + a horizontal poster row. */
    internal data class Rail(val title: String, val catId: String?, val items: List<RailItem>)

    internal data class RailItem(val id: String, val name: String, val image: String, val rating: String)

    // In-memory rails cache, one entry per (server/account scope, mode), valid for TTL_MS.
    // Only non-empty entries are served.
    internal object RailsCache {
        private const val TTL_MS = 10 * 60 * 1000L
        // Key "<scope>:<mode>" → (builtAtMillis, specials, category rails).
        private val store = LinkedHashMap<String, Triple<Long, List<Rail>, List<Rail>>>()

        /** First 16 hex chars of SHA-256("<primaryHost>|<username>"). */
        fun scopeKey(ctx: Context): String {
            val host = AppStore.loadConfig(ctx).primaryHost
            // With no username the scope still differs per host, hashed as "<host>|".
            val user = AppStore.username(ctx) ?: ""
            val d = MessageDigest.getInstance("SHA-256").digest((host + "|" + user).toByteArray(Charsets.UTF_8))
            // Masking with 0xff keeps negative bytes as two hex digits; taking 16 chars keeps the
            // first 8 digest bytes.
            return d.joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(16)
        }

        fun get(scope: String, mode: String): Pair<List<Rail>, List<Rail>>? {
            val e = store[scope + ":" + mode] ?: return null
            // TTL_MS is 600,000 ms (10 minutes); an older entry is ignored here but stays in the
            // store until overwritten or cleared.
            if (System.currentTimeMillis() - e.first > TTL_MS) return null
            // Empty entries are treated as absent, so the caller reports failure instead of
            // showing a blank screen.
            if (e.second.isEmpty() && e.third.isEmpty()) return null   // nothing worth serving
            return e.second to e.third
        }

        fun put(scope: String, mode: String, specials: List<Rail>, cats: List<Rail>) {
            // Overwrites any earlier entry for this scope and mode and restarts its TTL.
            store[scope + ":" + mode] = Triple(System.currentTimeMillis(), specials, cats)
        }

        fun clear() = store.clear()
    }
}
