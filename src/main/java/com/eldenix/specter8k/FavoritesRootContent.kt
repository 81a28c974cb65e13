/*
 * Draws the favorites screen as a padded column with a title, then either a centered empty-state
 * message or a lazy list of FavoriteItem rows spaced 8dp apart. The choice between these depends
 * on favs.value, which is a Compose MutableState, so replacing the list recomposes this content.
 * Each row gets its index plus the same firstFocus, removeFor state, context, config and
 * credentials, and FavoriteItem decides what to do with them.
 */
package com.eldenix.specter8k

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
 * Keeps the screen's inputs as fields, so a caller can build the object once and render it by
 * calling it like a function.
 */
internal class FavoritesRootContent(
    private val context: Context,
    private val config: PanelConfig,
    private val favs: MutableState<List<FavItem>>,
    private val firstFocus: FocusRequester,
    private val removeFor: MutableState<FavItem?>,
    private val user: String,
    private val pass: String,
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.favorites),
                    color = SpecterColors.textHigh,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Spacer(Modifier.height(18.dp))
            // With no favorites, no row is composed and firstFocus is never handed out. This
            // matches the emptiness check made before focus is requested.
            if (favs.value.isEmpty()) {
                // The column gives this child the height left below the title, so the message is
                // centered in that area.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        stringResource(R.string.no_favorites),
                        color = SpecterColors.textDim,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            } else {
                // Only the visible rows are composed, and each one receives its position in
                // favs.value as its index.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Reads the current favorites each time the list content is rebuilt
                    itemsIndexed(favs.value) { index, item ->
                        FavoriteItem(
                            index = index,
                            item = item,
                            firstFocus = firstFocus,
                            context = context,
                            config = config,
                            removeFor = removeFor,
                            user = user,
                            pass = pass,
                        )
                    }
                }
            }
        }
    }
}
