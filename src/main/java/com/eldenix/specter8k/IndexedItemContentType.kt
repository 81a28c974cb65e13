/*
 * Gives each index a null content type after reading the item at that index.
 */
package com.eldenix.specter8k

class IndexedItemContentType(private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
