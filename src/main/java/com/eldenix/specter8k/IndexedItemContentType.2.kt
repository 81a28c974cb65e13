package com.eldenix.specter8k

/**
 * Type de contenu d'une cellule : toujours null, toutes les cellules sont du même type.
 */
class IndexedItemContentType(
    private val items: List<com.eldenix.specter8k.ItemsComposeActivity.GridItem?>,
) : (Int) -> Any? {
    /**
     * Null for every index, null items included; the let only discards the item.
     */
    override fun invoke(i: Int): Any? = items[i]?.let { null }
}
