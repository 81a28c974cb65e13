/*
 * Renders the body of the items screen: a single-line category title, then either a live-stream
 * list or a VOD/series poster grid, chosen by mode. Both branches read shared MutableState holders
 * during composition, so changes recompose the body. A null list shows LoadingBox and an empty
 * list shows EmptyBox. EmptyBox's retry lambda sets the list back to null, clears loadFailed and
 * increments loadTick, so the loading box returns on the next recomposition. Long-pressing a live
 * row stores that stream in menuFor through SetMenuForAction.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.lazy.grid.GridItemSpan
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.SpecterColors

/**
 * The body column composable: title, live list / vod-series grid, or the loading/empty
 * boxes.
 */
internal class ItemsRootContent(
    private val mode: Mode,
    private val activity: ItemsComposeActivity,
    private val context: Context,
    private val config: PanelConfig,
    private val catName: String,
    private val live: MutableState<List<LiveStream>?>,
    private val loadFailed: MutableState<Boolean>,
    private val loadTick: MutableState<Int>,
    private val firstFocus: FocusRequester,
    private val menuFor: MutableState<LiveStream?>,
    private val user: String,
    private val pass: String,
    private val grid: MutableState<List<ItemsComposeActivity.GridItem>?>,
) {
    /**
     * As an operator, invoke lets an instance be called like a composable function, for example
     * content(), from inside the activity's composition.
     */
    @Composable
    operator fun invoke() { Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(16.dp))
        // Title row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets a long category name end in "…" instead of overflowing the row.
            Text(catName, color = SpecterColors.textHigh,
                style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f),
                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        }
        // The title row above is shared by both modes. Only LIVE uses live, and every other mode
        // falls to the grid branch. Reading live.value once into l keeps the null check, the empty
        // check and the list consistent within one composition.
        Spacer(Modifier.height(18.dp)); if (mode == Mode.LIVE) run { val l = live.value
        // LIVE: plain list
                    if (l == null) activity.LoadingBox()
                    else if (l.isEmpty()) activity.EmptyBox(loadFailed.value) { live.value = null; loadFailed.value = false; loadTick.value++ }
                    else LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        itemsIndexed(l) { _, item ->
                            val logoUrl = ItemsActivity.posterUrlOrNull(null, item.icon)
                            // When posterRound is set, RoundedCornerShape(50) rounds the corners
                            // by 50 percent, which draws a circle or pill. Otherwise the logo gets
                            // fixed 8dp corners.
                            ItemsComposeActivity.LiveRow(
                                item = item, focusMemory = firstFocus, context = context, config = config,
                                user = user, pass = pass,
                                logoUrl = logoUrl,
                                logoShape = if (config.posterRound) RoundedCornerShape(50) else RoundedCornerShape(8.dp),
                                onLongPress = SetMenuForAction(item, menuFor)) } }
                }

                else run { val g = grid.value
                    // VOD/SERIES: poster grid.
                    if (g == null) activity.LoadingBox()
                    else if (g.isEmpty()) activity.EmptyBox(loadFailed.value) { grid.value = null; loadFailed.value = false; loadTick.value++ }
                    else LazyVerticalGrid(
                        columns = GridCells.Adaptive(108.dp), modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // GridCells.Adaptive(108.dp) fits as many columns as allow at least 108dp
                        // each. For example, 600dp of width with 12dp spacing gives
                        // (600+12)/(108+12), which truncates to 5 columns. Each item is keyed by
                        // item.id, so ids in g must be unique, because a lazy grid rejects
                        // duplicate keys. Every item spans exactly one cell.
                        items(g.size, key = IndexedItemKey({ _, item -> item.id }, g), span = IndexedItemSpan({ _, _, _ -> GridItemSpan(1) }, g),
                            contentType = IndexedItemContentType(g)) { i ->
                            with(IndexedItemContent(g, activity, firstFocus, context, mode)) { Content(i) } }
                    } }
    } }
}
