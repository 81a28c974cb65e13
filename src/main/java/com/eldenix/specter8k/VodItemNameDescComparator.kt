/*
 * Swaps the arguments to reverse the lowercased name order, so "Banana" precedes "apple".
 */
package com.eldenix.specter8k

import java.util.Comparator

import kotlin.comparisons.compareValues

class VodItemNameDescComparator : Comparator<VodItem> {
    override fun compare(a: VodItem, b: VodItem) =
        compareValues(b.name.lowercase(), a.name.lowercase())
}
