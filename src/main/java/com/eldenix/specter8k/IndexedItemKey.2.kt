package com.eldenix.specter8k

/**
 * Clé d'une cellule de la grille, calculée à partir de son index et de son élément.
 */
class IndexedItemKey(
    private val key: (Int, com.eldenix.specter8k.ItemsComposeActivity.GridItem?) -> Any,
    private val items: List<com.eldenix.specter8k.ItemsComposeActivity.GridItem?>,
) : (Int) -> Any {
    /**
     * The grid must pass an index within items; keys must stay unique.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
