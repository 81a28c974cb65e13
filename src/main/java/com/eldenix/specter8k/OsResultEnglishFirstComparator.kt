/*
 * Compares swapped arguments so a result whose language starts with "en" sorts before one that
 * doesn't; ties return zero.
 */
package com.eldenix.specter8k

import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders OpenSubtitles results with English languages first. */
class OsResultEnglishFirstComparator : Comparator<FallbackSubs.OsResult> {
    override fun compare(a: FallbackSubs.OsResult, b: FallbackSubs.OsResult): Int =
        compareValues(b.language.startsWith("en"), a.language.startsWith("en"))
}
