package com.eldenix.specter8k

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Key is computed from the index and its item; index must be in range.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
