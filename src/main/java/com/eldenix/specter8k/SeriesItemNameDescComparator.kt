/*
 * Swaps the arguments to reverse the lowercased name order, so "Banana" comes before "apple".
 */
package com.eldenix.specter8k

import java.util.Comparator

import kotlin.comparisons.compareValues

class SeriesItemNameDescComparator : Comparator<SeriesItem> {
    override fun compare(a: SeriesItem, b: SeriesItem) =
        compareValues(b.name.lowercase(), a.name.lowercase())
}
