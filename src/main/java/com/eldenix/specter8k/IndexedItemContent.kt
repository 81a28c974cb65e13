package com.eldenix.specter8k

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Contenu d'une cellule de la grille : l'affiche, avec ses actions d'info et de favori
 * mémorisées tant que le contexte, le mode et l'élément ne changent pas.
 * La première cellule reçoit le FocusRequester initial.
 */
class IndexedItemContent(
    private val items: List<ItemsComposeActivity.GridItem>,
    private val activity: ItemsComposeActivity,
    private val firstFocus: androidx.compose.ui.focus.FocusRequester,
    private val ctx: Context,
    private val mode: Mode,
) {
    @Composable
    fun androidx.compose.foundation.lazy.grid.LazyGridItemScope.Content(i: Int) {
        val item = items[i]
        // Only index 0 is flagged first, so a single cell takes the initial focus. The remembered
        // actions stay the same instances across recompositions until one of their keys changes.
        activity.PosterCell(
            item = item,
            focusFirst = (i == 0),
            firstFocus = firstFocus,
            onClick = remember(ctx, mode, item, activity) { OpenInfoAction(ctx, mode, item, activity) },
            onLongClick = remember(ctx, mode, item) { ToggleFavoriteAction(ctx, mode, item) },
        )
    }
}
