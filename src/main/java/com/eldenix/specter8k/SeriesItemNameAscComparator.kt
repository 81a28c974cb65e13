/*
 * Orders SeriesItem values by lowercased name, so "apple" comes before "Banana".
 */
package com.eldenix.specter8k

import java.util.Comparator

import kotlin.comparisons.compareValues

class SeriesItemNameAscComparator : Comparator<SeriesItem> {
    override fun compare(a: SeriesItem, b: SeriesItem) =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
