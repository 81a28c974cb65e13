package com.eldenix.specter8k

/**
 * Key of a lazy-grid cell, computed from its index and its item; the index must be in range and
 * keys must stay unique.
 */
class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
