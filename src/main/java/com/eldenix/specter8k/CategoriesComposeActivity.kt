/*
 * Shows VOD or Series categories in Compose, with a per-category count, and opens the chosen
 * category in another activity. onCreate reads the mode extra, sends LIVE (or a missing mode) to
 * LiveComposeActivity, locks the orientation and sets CategoriesRoot as content. CategoriesRoot
 * keeps the category list and count map in remembered state and lets CategoriesRootLoader fill
 * them. It then marks the data loaded, hands it to CategoriesRootContent and moves focus to the
 * first item.
 */
package com.eldenix.specter8k

import android.content.Context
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
        StepLog.mark(ctx, "categories:root")
        StepLog.armWatchdog(ctx, "categories")
        LaunchedEffect(Unit) { StepLog.frame(ctx, "categories") }
        // These are handed to the loader as mutable holders, not as plain values.
        val cats = remember { mutableStateOf<List<Category>>(emptyList()) }
        val counts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
        var loaded by remember { mutableStateOf(false) }
        val loadTick by remember { mutableStateOf(0) }
        val forceNext = remember { mutableStateOf(false) }
        val firstFocus = remember { FocusRequester() }

        // Keyed on mode and loadTick. loadTick is never set in this function, so a new load only
        // follows a change of mode.
        LaunchedEffect(mode, loadTick) {
            CategoriesRootLoader(ctx, forceNext, mode, cats, counts).load()
            StepLog.mark(ctx, "categories:loaded n=${cats.value.size}")
            loaded = true
        }

        IsoBackdrop(Modifier.fillMaxSize()) {
            // Passing null until loaded lets the content tell an unfinished load from an empty
            // result.
            CategoriesRootContent(if (loaded) cats.value else null, ctx, mode, this@CategoriesComposeActivity, firstFocus, counts)()
        }
        // This also runs on first composition, when the list is still empty and no focus is
        // requested. runCatching absorbs the exception requestFocus throws if the requester is not
        // yet attached.
        LaunchedEffect(loaded) {
            if (cats.value.isNotEmpty()) { runCatching { firstFocus.requestFocus() } }
        }
    }

    /** Portrait phones get the item list; landscape and TV get the browse screen; live goes to the channels. */
    fun categoriesRootOpen(ctx: Context, mode: Mode, cat: Category) {
        // Example: a portrait phone opens ItemsComposeActivity, while a TV opens
        // BrowseComposeActivity whatever its orientation.
        val intent = when {
            mode == Mode.LIVE -> android.content.Intent(ctx, LiveComposeActivity::class.java).putExtra("live_cat_id", cat.id)
            !resources.configuration.let {
                it.orientation == Configuration.ORIENTATION_LANDSCAPE
            } && !Ui.isTv(ctx) -> {
                android.content.Intent(ctx, ItemsComposeActivity::class.java)
                    .putExtra("mode", mode.name).putExtra("cat_id", cat.id).putExtra("cat_name", cat.name)
            }
            else -> android.content.Intent(ctx, BrowseComposeActivity::class.java)
                .putExtra("browse_mode", mode.name).putExtra("browse_cat_id", cat.id)
        }
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing mode extra counts as LIVE and is redirected as well.
        val modeName = intent.getStringExtra("mode") ?: "LIVE"
        if (modeName == "LIVE") {
            startActivity(android.content.Intent(this, LiveComposeActivity::class.java))
            // The return keeps the rest of onCreate, including setContent, from running on the
            // finishing activity.
            finish(); return
        }
        requestedOrientation = if (Ui.isTv(this)) {
        android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    } else {
        android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
        StepLog.mark(this, "categories:create mode=$modeName")
        // Mode.valueOf throws for a name that is not a Mode constant.
        setContent { SpecterTheme { CategoriesRoot(Mode.valueOf(modeName)) } }
    }

    /**
     * Wrapping here makes Lang's context the base before onCreate reads any resources.
     */
    override fun attachBaseContext(newBase: android.content.Context) { super.attachBaseContext(Lang.wrap(newBase)) }
}
