package com.eldenix.specter8k

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.InfoComposeActivity.InfoState

/** Horizontal row of the TMDB cast, followed by a spacer. */
@Composable
internal fun LazyItemScope.CastRowItem(
    state: InfoState,
) {
    LazyRow(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val tmdbCast = state.tmdbCast
        // Each slot reads its cast entry by index from the same snapshot, so the count and lookups
        // agree.
        items(
            count = ((tmdbCast.size)),
        ) { tmdbCast[it] }
    }
    // Sits below the row and separates it from the next list item.
    Spacer(modifier = Modifier.height(12.dp))
}
