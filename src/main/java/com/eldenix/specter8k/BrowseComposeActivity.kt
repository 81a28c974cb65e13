/*
 * Runs a Compose browse screen whose mode and optional starting category come from the launching
 * intent. On first composition it polls Doctor once a minute until no catalogue refills are in
 * flight, then fills the categories, marks them loaded and starts the item load for the selected
 * category. The activity's mutable-state fields are the shared model: initBrowseCategories and
 * refreshBrowseHero receive the holders themselves and write into them, and the composables read
 * them, so they recompose when values change. Focus moves between the chip row and the posters
 * through key handlers that call back into FocusRequesters.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import com.eldenix.specter8k.ui.NetworkImage
import com.eldenix.specter8k.ui.shapePoster
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.SpecterBrushes
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.SpecterTheme
import com.eldenix.specter8k.ui.IsoBackdrop
import com.eldenix.specter8k.ui.specterFocus
import kotlinx.coroutines.delay

/**
 * Pure-Compose browse screen: category chips over an item grid, with a hero
 * panel for the focused item. The mode comes in as the "browse_mode" extra
 * and an optional starting category as "browse_cat_id".
 */
class BrowseComposeActivity : ComponentActivity() {

    /**
     * attachBaseContext runs before onCreate, so every resource lookup in this activity goes
     * through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(Lang.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val modeName = intent.getStringExtra("browse_mode") ?: "VOD"
        val mode = runCatching { Mode.valueOf(modeName) }
            .getOrDefault(Mode.VOD)
        // May be null, in which case initBrowseCategories receives no preferred category.
        val selectedCatId = intent.getStringExtra("browse_cat_id")
        // TVs are fixed to one landscape orientation, while other devices may rotate between both
        // landscape sides.
        requestedOrientation = if (Ui.isTv(this)) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        StepLog.mark(this, "browse2:create mode=$modeName")
        setContent { SpecterTheme { BrowseRoot(mode, selectedCatId) } }
    }

    /**
     * Assigned inside BrowseRoot on every composition, and read by loadItems and openItem, so both
     * must only run after the first composition.
     */
    private lateinit var mode: Mode
    /**
     * Coroutines run on the main dispatcher and are cancelled in onDestroy.
     */
    private val scope = MainScope()
    /**
     * Compose state read by the composables; it is written only through the holders passed to the
     * loading helpers.
     */
    private val cats = mutableStateOf<List<Category>>(emptyList())
    private val catsLoaded = mutableStateOf(false)
    private val selectedId = mutableStateOf<String?>(null)
    private val itemsByCat = mutableStateOf<Map<String, List<BItem>>>(emptyMap())
    private val hero = mutableStateOf<BItem?>(null)

    override fun onDestroy() {
        // Cancelling first stops pending loads before they can write state for a destroyed
        // activity.
        scope.cancel()
        super.onDestroy()
    }

    /** Loads the items of the selected category (once per category) and shows its first in the hero. */
    fun loadItems() {
        // The holders, not their values, are passed, so the helper reads the current selection and
        // writes items and hero back into the same state.
        scope.launch { refreshBrowseHero(selectedId, itemsByCat, hero, mode) }
    }

    fun openItem(item: BItem) {
        startActivity(Intent(this, InfoComposeActivity::class.java).apply {
            putExtra("mode", mode.name)
            putExtra("item_id", item.id)
        })
    }

    @Composable
    private fun BrowseRoot(mode: Mode, initialCatId: String?) {
        val ctx = LocalContext.current
        // Effects run after composition, so mode is set before the category effect calls
        // loadItems.
        this.mode = mode
        StepLog.mark(ctx, "browse2:root")
        StepLog.armWatchdog(ctx, "browse2")
        val chipsFocus = remember { FocusRequester() }
        val gridFocus = remember { FocusRequester() }
        // Remembered, so the chip row is focused only once even when the category list is replaced
        // later.
        var initialFocused by remember { mutableStateOf(false) }

        // Periodic heartbeat while the screen is alive.
        LaunchedEffect(Unit) {
            logBrowse2Frame()
            // Runs until the effect is cancelled when BrowseRoot leaves composition, logging a
            // frame every 4 seconds.
            while (true) { delay(4_000); StepLog.frame(ctx, "browse2") }
        }

        // Categories — doctor-gated, then loaded with the requested one selected.
        LaunchedEffect(mode) {
            var left: Int
            // With 2 refills running it waits 60 seconds and checks again. While the count stays
            // above zero, categories never load and the screen keeps showing its loading state.
            while (true) {
                left = Doctor.get().malusCount()
                if (left == 0) break
                delay(60_000)
            }
            initBrowseCategories(cats, mode, initialCatId, selectedId)
            // Set only after initialisation, so the content receives null until then rather than
            // an empty list.
            catsLoaded.value = true
            // Called after initBrowseCategories has set selectedId, so the item load targets that
            // category.
            loadItems()
        }

        // Initial focus on the chip row once categories arrive.
        LaunchedEffect(cats.value) {
            if (!initialFocused && cats.value.isNotEmpty()) {
                initialFocused = true
                // requestFocus throws if the requester is not yet attached to a node, and
                // runCatching ignores that.
                runCatching { chipsFocus.requestFocus() }
            }
        }

        // Null means the selected category has not loaded yet and shows the loading dots.
        val currentItems = selectedId.value?.let { itemsByCat.value[it] }
        // Null when nothing is selected or the selected id is not in the current list.
        val selectedCat = cats.value.firstOrNull { it.id == selectedId.value }

        IsoBackdrop(modifier = Modifier.fillMaxSize()) {
            // Null versus a list lets the content tell "not loaded" apart from "loaded but empty".
            // The result of BrowseRootContent is invoked immediately.
            BrowseRootContent(hero.value, if (catsLoaded.value) cats.value else null, this@BrowseComposeActivity, selectedCat,
                currentItems, ctx, mode, chipsFocus, selectedId, gridFocus, hero)()
        }
    }

    /** Category chip — pill, primary brush when selected. */
    @Composable
    internal fun CategoryChip(name: String, isSel: Boolean, onClick: () -> Unit, onFirstRight: () -> Unit, modifier: Modifier = Modifier) {
        val selected = isSel
        // 50 percent corners on both ends give a pill shape.
        val shape = RoundedCornerShape(50)
        Box(
            modifier = modifier.clip(shape)
                .onPreviewKeyEvent { ev ->
                    // From a chip, Down goes to the first poster of the lane.
                    if (ev.type == KeyEventType.KeyDown && ev.key == Key.DirectionDown) { runCatching { onFirstRight() }; true } else false
                }
                .then(
                    if (selected) Modifier.background(SpecterBrushes.primary)
                    else Modifier.background(Color(0x14FFFFFF))
                )
                .border(1.dp, if (selected) Color.Transparent else Color(0x2EFFFFFF), shape)
                .specterFocus(shape, 1.06f)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = name,
                color = if (selected) Color.White else SpecterColors.textHigh,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }

    /** Unified browse item — one shape for every mode the screen renders. */
    data class BItem(val id: String, val name: String, val image: String, val rating: String)

    /** A poster of the lane: focus shows it in the hero, Up goes back to the chips. */
    @Composable
    internal fun PosterCard(it: BItem, onFocused: () -> Unit, onUp: () -> Unit, onOpen: () -> Unit, width: Dp, ratio: Float, title: Boolean, modifier: Modifier = Modifier) {
        /**
         * ratio is height over width, so 1f / ratio is the width-to-height aspect. With ratio 1.5
         * and a width of 120dp, the poster is 180dp tall.
         */
        Column(modifier.width(width)) {
            Box(
                Modifier.fillMaxWidth().aspectRatio(1f / ratio).clip(shapePoster).background(SpecterColors.navy800)
                    .onFocusChanged { f -> if (f.isFocused) onFocused() }
                    .onPreviewKeyEvent { ev -> if (ev.type == KeyEventType.KeyDown && ev.key == Key.DirectionUp) { runCatching { onUp() }; true } else false }
                    .specterFocus(shapePoster, 1.06f).clickable(onClick = onOpen),
            ) { NetworkImage(it.image) }
            // With title false the card is just the poster, at the same width.
            if (title) Text(it.name, color = SpecterColors.textHigh, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
    }
}

/**
 * The app's own health check before a heavy catalogue load: its malus is the number of catalog
 * refills still running in the background; the browse screen loads when there are none.
 */
object Doctor {
    /**
     * Returns the object itself, so callers always share one instance.
     */
    fun get(): Doctor = this
    /**
     * Read fresh on every call, so the one-minute polling loop sees the current refill count.
     */
    fun malusCount(): Int = ContentApi.refillsInFlight
}

