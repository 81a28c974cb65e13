/*
 * Looks up the stream at an index and returns key(index, stream).
 */
package com.eldenix.specter8k

class StreamItemKey(
    private val key: Function2<Int, LiveStream, Any>,
    private val items: List<LiveStream>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
