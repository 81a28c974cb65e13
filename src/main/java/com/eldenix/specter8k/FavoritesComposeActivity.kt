package com.eldenix.specter8k

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.IsoBackdrop
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.SpecterTheme

class FavoritesComposeActivity : ComponentActivity() {

    // Bumped in onResume so FavoritesRoot recomposes and reloads the favorites.
    private var resumeTick by mutableStateOf(0)

    @Composable
    private fun FavoritesRoot(tick: Int) {
        val ctx = LocalContext.current
        // mark and armWatchdog run on every recomposition; frame runs once, when the root first
        // enters composition.
        StepLog.mark(ctx, "favorites:root")
        StepLog.armWatchdog(ctx, "favorites")
        LaunchedEffect(Unit) { StepLog.frame(ctx, "favorites") }
        // Config and credentials are read once for this composition and are not refreshed on
        // resume; only favs reloads with tick.
        val cfg = remember { AppStore.loadConfig(ctx) }
        val user = remember { AppStore.username(ctx).orEmpty() }
        val pass = remember { AppStore.password(ctx).orEmpty() }
        var favs by remember { mutableStateOf<List<FavItem>>(emptyList()) }
        var removeFor by remember { mutableStateOf<FavItem?>(null) }
        val firstFocus = remember { FocusRequester() }
        // Reruns whenever tick changes, so every onResume reloads the list and picks up favorites
        // changed in other screens.
        LaunchedEffect(tick) { favs = LibraryStore.favorites(ctx) }
        IsoBackdrop(Modifier.fillMaxSize(), true) {
            FrostedTopBar(
                eyebrow = L("Categories"),
                title = L("Your Favorites"),
                back = true,
                onBack = { finish() },
                right = {
                    IsoBadge(
                        Lucide.Heart,
                        "${favs.size} ${L("Titles").lowercase(Lang.locale(ctx))}",
                        SpecterColors.ice,
                    )
                },
            )
            if (favs.isEmpty()) {
                SpecterBigEmpty(
                    Lucide.Heart,
                    L("Nothing Saved Yet"),
                    L("Browse Movies, Series Or Live TV And Tap The Heart Icon To Save The Ones You Love."),
                )
            } else {
                val items = favs
                LazyColumn(
                    Modifier.fillMaxSize().padding(horizontal = 48.dp),
                    contentPadding = PaddingValues(top = 28.dp, bottom = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(26.dp),
                ) {
                    itemsIndexed(
                        items,
                        key = { _, f -> "${f.mode}-${f.id}" },
                    ) { idx, f ->
                        val root = ContentApi.host(cfg.primaryHost)
                        SpecterRail(
                            title = "",
                            modifier = if (idx == 0) {
                                Modifier.focusRequester(firstFocus).focusProperties { canFocus = true }
                            } else {
                                Modifier
                            },
                            onAccent = {
                                CatMeta.isoAccent(
                                    (f.group.ifBlank { f.mode }),
                                    f.mode,
                                )
                            },
                            onSeeAll = { removeFor = f },
                        ) {
                            SpecterSavedTile(
                                card = CardData(
                                    key = "fav-${f.id}",
                                    title = f.name,
                                    sub = when (f.mode) {
                                        "MOVIE" -> L("Movie")
                                        "SERIES" -> L("Series")
                                        "LIVE" -> L("Live")
                                        else -> f.mode.lowercase(
                                            Lang.locale(ctx),
                                        ).replaceFirstChar { first ->
                                            first.titlecase(Lang.locale(ctx))
                                        }
                                    },
                                    poster = ContentApi.readUrl(f.group, root, cfg.username, cfg.password)
                                        ?: TmdbMeta.cachedPoster(f.name, root, cfg.username, cfg.password),
                                    icon = Lucide.Heart,
                                ),
                                isoAccent = CatMeta.isoAccent((f.group.ifBlank { f.mode }), f.mode),
                                onClick = {
                                    if (f.mode == "LIVE") {
                                        // Live playback builds its URLs from the stored username
                                        // and password, while poster lookups use the credentials
                                        // inside cfg.
                                        val urls = ContentApi.liveUrls(cfg.primaryHost, user, pass, f.id)
                                        PlayerActivity.start(ctx, urls, f.name)
                                    } else {
                                        val i = Intent(ctx, InfoComposeActivity::class.java)
                                        i.putExtra("mode", f.mode); i.putExtra("item_id", f.id)
                                        ctx.startActivity(i)
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
        LaunchedEffect(favs) {
            // Only row 0 carries firstFocus; requestFocus throws if that requester is not attached
            // yet, so a failure is swallowed instead of crashing.
            if (favs.isNotEmpty()) kotlin.runCatching { firstFocus.requestFocus() }
        }
        val rf = removeFor
        if (rf != null) {
            AlertDialog(
                onDismissRequest = { removeFor = null },
                containerColor = SpecterColors.navy850.copy(alpha = 0.97f),
                title = { Text(L("Remove %s?", rf.name)) },
                text = { Text(L("We'll Take It Off Your Favorites List. You Can Always Add It Back Later.")) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            LibraryStore.unfavorite(ctx, rf)
                            favs = LibraryStore.favorites(ctx).filterNot { it.id == rf.id && it.mode == rf.mode }
                            removeFor = null
                        },
                    ) { Text(L("Remove"), color = SpecterColors.danger, fontWeight = FontWeight.Bold) }
                },
                dismissButton = { TextButton(onClick = { removeFor = null }) { Text(L("Cancel"), color = SpecterColors.muted) } },
            )
        }
    }

    /**
     * Also runs on the first resume after onCreate, so tick is already 1 by then.
     */
    override fun onResume() { super.onResume(); resumeTick++ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.mark(this, "favorites:create")
        // TV devices are locked to landscape and everything else to portrait.
        requestedOrientation = if (Ui.isTv(this)) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContent { SpecterTheme { FavoritesRoot(resumeTick) } }
    }

    override fun attachBaseContext(newBase: Context) {
        // The activity's resources come from the context returned by Lang.wrap rather than the raw
        // base context.
        super.attachBaseContext(Lang.wrap(newBase))
    }
}
