/*
 * Shows the saved favorites as a focusable list, reloads them each time the activity resumes, and
 * asks for confirmation before removing one on long press. onResume increments resumeTick, and
 * FavoritesRoot takes it as a parameter so an effect keyed on it reads the list from LibraryStore
 * again. A second effect, keyed on the list, requests focus for the first row. FavoriteItem builds
 * one row: a tap on a LIVE item starts playback, any other mode opens the details screen, and a
 * long press sets the shared removeFor state that shows the dialog.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.eldenix.specter8k.ui.GlassBox
import com.eldenix.specter8k.ui.shapeTile
import com.eldenix.specter8k.ui.specterFocus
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
        StepLog.mark(ctx, "favorites:root")
        StepLog.armWatchdog(ctx, "favorites")
        LaunchedEffect(Unit) { StepLog.frame(ctx, "favorites") }
        // These three remember calls have no keys, so the config and credentials are read once and
        // are not refreshed on resume. Only the favorites reload when tick changes.
        val cfg = remember { AppStore.loadConfig(ctx) }
        val user = remember { AppStore.username(ctx).orEmpty() }
        val pass = remember { AppStore.password(ctx).orEmpty() }
        val favs = remember { mutableStateOf<List<FavItem>>(emptyList()) }
        val removeFor = remember { mutableStateOf<FavItem?>(null) }
        val firstFocus = remember { FocusRequester() }
        // On first composition this effect starts with the empty list and then loads. Each later
        // tick value, such as 1 after the first onResume, runs the load again.
        LaunchedEffect(tick) { favs.value = LibraryStore.favorites(ctx) }
        IsoBackdrop(Modifier.fillMaxSize(), true) {
            // The value returned by FavoritesRootContent is invoked at once by the trailing
            // parentheses.
            FavoritesRootContent(ctx, cfg, favs, firstFocus, removeFor, user, pass)()
        }
        // Because this effect is keyed on the list value, it runs again after every reload or
        // removal, so focus returns to the new first row.
        LaunchedEffect(favs.value) { requestFirstFavoriteFocus(favs, firstFocus) }
        val rf = removeFor.value
        // The dialog stays shown only while removeFor holds an item. Dismiss, cancel and confirm
        // all reset it to null.
        if (rf != null) {
            AlertDialog(
                onDismissRequest = { removeFor.value = null },
                containerColor = SpecterColors.navy850.copy(alpha = 0.97f),
                title = { Text(rf.name) },
                text = { Text(stringResource(R.string.remove_favorite_q)) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            LibraryStore.removeFavorite(ctx, rf.mode, rf.id)
                            favs.value = LibraryStore.favorites(ctx).filterNot { it.id == rf.id && it.mode == rf.mode }
                            removeFor.value = null
                        },
                    ) { Text(stringResource(R.string.remove_favorite), color = SpecterColors.coral, fontWeight = FontWeight.Bold) }
                },
                dismissButton = { TextButton(onClick = { removeFor.value = null }) { Text(stringResource(R.string.cancel), color = SpecterColors.textDim) } },
            )
        }
    }

    /**
     * Every resume, including the first one at launch (0 to 1), changes the effect key in
     * FavoritesRoot.
     */
    override fun onResume() { super.onResume(); resumeTick++ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.mark(this, "favorites:create")
        // TV devices are locked to landscape and all other devices to portrait.
        requestedOrientation = if (Ui.isTv(this)) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContent { SpecterTheme { FavoritesRoot(resumeTick) } }
    }

    override fun attachBaseContext(newBase: Context) {
        // The context returned by Lang.wrap becomes the activity's base, so the stringResource
        // lookups in this screen resolve through it.
        super.attachBaseContext(Lang.wrap(newBase))
    }
}

/** A favourite row: a tap plays a channel or opens the details, a long press asks to remove it. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
internal fun FavoriteItem(index: Int, item: FavItem, firstFocus: FocusRequester, context: Context, config: PanelConfig,
                          removeFor: MutableState<FavItem?>, user: String, pass: String) {
    // Only the row at index 0 attaches firstFocus, so an empty list has no focus target.
    GlassBox(
        Modifier.fillMaxWidth().then(if (index == 0) Modifier.focusRequester(firstFocus) else Modifier)
            .specterFocus(shapeTile, 1f)
            .combinedClickable(onLongClick = { removeFor.value = item }, onClick = {
                if (item.mode == "LIVE") {
                    // Live URLs are built from the primary host and the stored credentials, which
                    // are empty strings when none are saved.
                    PlayerActivity.startLive(context, ContentApi.liveUrls(config.primaryHost, user, pass, item.id), item.name, item.id, item.image)
                } else {
                    // The details screen receives the item's mode and id as the "mode" and
                    // "item_id" extras.
                    context.startActivity(Intent(context, InfoComposeActivity::class.java).putExtra("mode", item.mode).putExtra("item_id", item.id))
                }
            }),
    ) { with(FavoriteItemContent(item)) { Content() } }
}

