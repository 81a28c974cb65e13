package com.eldenix.specter8k

/**
 * Content type is always null, but items[index] still throws for an out-of-range index.
 */
class StreamItemContentType(
    private val items: List<LiveStream>
) : Function1<Int, Any?> {
    // No content type; the item is only looked up
    override fun invoke(index: Int): Any? = null.also { items[index] }
}
