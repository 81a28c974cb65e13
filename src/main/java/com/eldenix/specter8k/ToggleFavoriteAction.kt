/*
 * Flips an item's favourite status through LibraryStore, then shows a toast that reports the
 * outcome.
 */
package com.eldenix.specter8k

import android.content.Context

/**
 * Ajoute ou retire l'élément des favoris, puis affiche le résultat.
 */
class ToggleFavoriteAction(
    private val ctx: Context,
    private val mode: Mode,
    private val item: ItemsComposeActivity.GridItem,
) : () -> Unit {
    override fun invoke() {
        val now = LibraryStore.toggleFavorite(
            ctx,
            FavItem(mode.name, item.id, item.name, item.icon, item.ext),
        )
        // A true result from toggleFavorite shows fav_added and a false result shows fav_removed.
        ItemsComposeActivity.itemsRootToast(
            ctx,
            if (now) R.string.fav_added else R.string.fav_removed,
        )
    }
}
