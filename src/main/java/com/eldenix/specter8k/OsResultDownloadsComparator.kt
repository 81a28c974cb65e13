package com.eldenix.specter8k

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Applies [previous] first, then orders ties by download count, highest first.
 */
class OsResultDownloadsComparator(
    private val previous: Comparator<FallbackSubs.OsResult>,
) : Comparator<FallbackSubs.OsResult> {
    override fun compare(a: FallbackSubs.OsResult, b: FallbackSubs.OsResult): Int {
        // A non-zero result from previous always decides the order.
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        // Swapped arguments sort descending, e.g. 900 downloads before 40.
        return compareValues(b.downloads, a.downloads)
    }
}
