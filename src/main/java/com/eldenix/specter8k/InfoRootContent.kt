/*
 * Builds the info screen for one title as a single scrolling list. While loading it shows animated
 * dots, and on failure it shows an error text. Otherwise it shows a LazyColumn with the header,
 * the action row, optional cast and plot entries and, for series, the season and episode rows.
 * InfoRootContent receives state, focus handles and account strings from the caller and passes
 * them down to the item composables. Each episode row reads its progress from the state and takes
 * continueFocus when it is the episode to continue.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.eldenix.specter8k.ui.GlassBox
import com.eldenix.specter8k.ui.NetworkImage
import com.eldenix.specter8k.ui.shapePoster
import com.eldenix.specter8k.ui.shapeTile
import com.eldenix.specter8k.ui.specterFocus
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.SpecterColors

/**
 * Holds everything the screen needs, so the caller builds it and calls it like a composable
 * function. The plot toggle and the focus requesters belong to the caller, which lets it read or
 * drive them from outside.
 */
internal class InfoRootContent(
    private val st: InfoComposeActivity.InfoState,
    private val listState: LazyListState,
    private val ctx: Context,
    private val mode: Mode,
    private val cfg: PanelConfig,
    private val playFocus: FocusRequester,
    private val dlAcc: String,
    private val user: String,
    private val pass: String,
    private val plotExpanded: MutableState<Boolean>,
    private val continueFocus: FocusRequester,
) {
    @Composable
    operator fun invoke() {
        // Loading is checked first, so the dots still show while both loading and failed are set.
        if (st.loading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                LoadingDots()
            }
            return
        }
        // The Box inside fills the rest of the Column, which centres the message in the space
        // below the 16dp spacer.
        if (st.failed) {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(16.dp))
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = stringResource(R.string.load_error),
                        style = MaterialTheme.typography.bodyLarge,
                        color = SpecterColors.textDim
                    )
                }
            }
            return
        }
        // The header and the action row always appear, and each later entry is added only when its
        // data is non-blank or non-empty.
        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            item { InfoHeader(st, ctx) }
            item {
                // A new InfoRootItemActions is built inside the item lambda and invoked with
                // itself as receiver, so it gets the current mode, state and account values.
                with(InfoRootItemActions(mode, st, ctx, cfg, playFocus, dlAcc, user, pass)) { invoke() }
            }
            if (st.castLine.isNotBlank()) item { with(InfoRootItemCast(st)) { invoke() } }
            if (st.plot.isNotBlank()) item { InfoPlotSection(st, plotExpanded) }
            if (st.tmdbCast.isNotEmpty()) item { CastRowItem(st) }
            // Episode rows appear only for series and only when there is something to list. They
            // sit between a title above and a bottom spacer below.
            if (mode == Mode.SERIES) {
                if (st.displayItems.isNotEmpty()) {
                    item { InfoSeasonTabs() }
                    // displayItems mixes Int season markers with Episode entries, and InfoRootItem
                    // tells them apart by type.
                    itemsIndexed(st.displayItems) { index, item ->
                        InfoRootItem(index, item, st, continueFocus, ctx, cfg, user, pass, dlAcc)
                    }
                    item { InfoSeasonTabs(isBottom = true) }
                }
            }
        }
    }
}

/** Backdrop with the poster, title and meta line of the item. */
@Composable
internal fun InfoHeader(st: InfoComposeActivity.InfoState, ctx: Context) {
    Box(Modifier.fillMaxWidth().height(260.dp)) {
        // The backdrop is decoded blurred when backdropReal is false.
        if (st.backdrop.isNotBlank()) NetworkImage(st.backdrop, Modifier.fillMaxSize(), blurDecode = !st.backdropReal)
        // The gradient starts transparent and ends in navy950, so the lower part where the poster
        // and title sit is darkest.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, SpecterColors.navy950))))
        Row(Modifier.align(Alignment.BottomStart).padding(20.dp), verticalAlignment = Alignment.Bottom) {
            Box(Modifier.size(96.dp, 144.dp).clip(shapePoster).background(SpecterColors.navy800)) { NetworkImage(st.poster) }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(st.title, color = SpecterColors.textHigh, style = MaterialTheme.typography.headlineSmall, maxLines = 2)
                if (st.meta.isNotBlank()) Text(st.meta, color = SpecterColors.textMid, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The plot: four lines, all of it after a tap. */
@Composable
internal fun InfoPlotSection(st: InfoComposeActivity.InfoState, plotExpanded: MutableState<Boolean>) {
    // Int.MAX_VALUE lifts the line limit when the plot is expanded, and each tap flips the
    // caller-owned state.
    Text(st.plot, color = SpecterColors.textHigh, style = MaterialTheme.typography.bodyMedium,
        maxLines = if (plotExpanded.value) Int.MAX_VALUE else 4, overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp).clickable { plotExpanded.value = !plotExpanded.value })
}

/** Above the episodes their title; below them the end of the list. */
@Composable
internal fun InfoSeasonTabs(isBottom: Boolean = false) {
    // The bottom variant draws no text, only 32dp of space after the last episode.
    if (isBottom) Spacer(Modifier.height(32.dp))
    else Text(stringResource(R.string.episodes), color = SpecterColors.textHigh, style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 4.dp))
}

/** A season header for an Int row; an episode row that plays its episode, its download on the right. */
@Composable
internal fun InfoRootItem(index: Int, item: Any, st: InfoComposeActivity.InfoState, continueFocus: FocusRequester, ctx: Context,
                          cfg: PanelConfig, user: String, pass: String, dlAcc: String) {
    if (item is Int) {
        Text(ctx.getString(R.string.season_n, item), color = SpecterColors.violetBright, style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(start = 20.dp, top = 10.dp))
        return
    }
    // An item that is neither an Int nor an Episode renders nothing.
    val ep = item as? Episode ?: return
    // Progress is keyed as "EP:" plus the episode id, so id 42 looks up "EP:42". A missing entry
    // counts as 0 percent.
    val pct = st.progressMap["EP:${ep.id}"]?.percent ?: 0
    val isContinue = ep == InfoComposeActivity.continueEpisode(st)
    // Only the row equal to the continue episode gets continueFocus, so focusing it from outside
    // lands on that row. A click starts this episode through StartEpisodeAction.
    GlassBox(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .then(if (isContinue) Modifier.focusRequester(continueFocus) else Modifier)
            .specterFocus(shapeTile, 1f).clickable(onClick = StartEpisodeAction(ep, st, ctx, cfg, user, pass)),
    ) {
        // pct >= 95 marks the episode as watched, so 95 counts and 94 does not. The returned
        // content is applied to this box scope.
        InfoEpisodeBoxContent(ep, ctx, st, cfg, ep.image.isNotBlank(), pct >= 95, pct, ep.title, dlAcc, user, pass)(this)
    }
}

