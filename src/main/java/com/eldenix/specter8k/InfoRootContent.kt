package com.eldenix.specter8k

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

private class InfoRootContent(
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
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Loading is checked before failure, so the dots show if both flags are set. The early
        // return keeps the list from composing.
        if (st.loading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                LoadingDots()
            }
            return
        }
        if (st.failed) {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(16.dp))
                // Inside the column this box fills only the height left after the 16dp spacer, so
                // the error text centers in that remaining area.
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
        // The scroll position lives in the caller's listState. Header and details always appear,
        // and the rows after them are optional.
        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            item { InfoHeader(st, ctx) }
            item {
                InfoDetailsSection(
                    st = st,
                    ctx = ctx,
                    mode = mode,
                    cfg = cfg,
                    playFocus = playFocus,
                    dlAcc = dlAcc,
                    user = user,
                    pass = pass
                )
            }
            // Blank or empty data adds no item at all, so the list never holds empty rows.
            if (st.castLine.isNotBlank()) item { InfoCastLine(st) }
            if (st.plot.isNotBlank()) item { InfoPlotSection(st, plotExpanded) }
            if (st.tmdbCast.isNotEmpty()) item { InfoTmdbCastRow(st) }
            // Episode rows need series mode and at least one item. Season tabs sit above and below
            // them and never frame an empty list.
            if (mode == Mode.SERIES) {
                if (st.displayItems.isNotEmpty()) {
                    item { InfoSeasonTabs() }
                    itemsIndexed(st.displayItems) { index, item ->
                        InfoRootItem(index, item, st, continueFocus, ctx, cfg, user, pass, dlAcc)
                    }
                    item { InfoSeasonTabs(isBottom = true) }
                }
            }
        }
    }
}
