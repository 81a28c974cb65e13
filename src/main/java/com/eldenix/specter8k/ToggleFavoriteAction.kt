package com.eldenix.specter8k

import android.content.Context

/**
 * Ajoute ou retire l'élément des favoris, puis affiche le résultat.
 */
class ToggleFavoriteAction(
    private val ctx: Context,
    private val mode: Mode,
    private val item: com.eldenix.specter8k.ItemsComposeActivity.GridItem,
) : () -> Unit {
    override fun invoke() {
        // The returned flag is the new state: true means the item is now a favorite, which picks
        // the toast text.
        val now = com.eldenix.specter8k.LibraryStore.toggleFavorite(
            ctx,
            com.eldenix.specter8k.FavItem(mode.name, item.id, item.name, item.icon, item.ext),
        )
        com.eldenix.specter8k.ItemsComposeActivity.itemsRootToast(
            ctx,
            if (now) com.eldenix.specter8k.R.string.fav_added else com.eldenix.specter8k.R.string.fav_removed,
        )
    }
}
