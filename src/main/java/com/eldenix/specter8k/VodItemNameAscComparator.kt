/*
 * Orders VodItem values by lowercased name, so "apple" sorts before "Banana".
 */
package com.eldenix.specter8k

import java.util.Comparator

import kotlin.comparisons.compareValues

class VodItemNameAscComparator : Comparator<VodItem> {
    override fun compare(a: VodItem, b: VodItem) =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
