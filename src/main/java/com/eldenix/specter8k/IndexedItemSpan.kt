package com.eldenix.specter8k

/**
 * Largeur (span) d'une cellule de la grille, calculée à partir de son index et de son élément.
 */
class IndexedItemSpan(
    private val span: (
        androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        Int,
        ItemsComposeActivity.GridItem?,
    ) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<ItemsComposeActivity.GridItem?>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    /**
     * Adapts the three-argument span function to the grid's (scope, index) form by looking the
     * item up; null entries in items are passed on as they are.
     */
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        i: Int,
    ): androidx.compose.foundation.lazy.grid.GridItemSpan =
        span(scope, i, items[i])
}
