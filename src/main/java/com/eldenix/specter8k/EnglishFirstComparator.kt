package com.eldenix.specter8k

/**
 * b and a are swapped so that true ("en") sorts before false. Two non-English results compare
 * equal.
 */
internal class EnglishFirstComparator<T> : Comparator<T> {
    // OpenSubtitles: English results first
    override fun compare(a: T, b: T): Int = compareValues(
        (b as FallbackSubs.OsResult).language.startsWith("en"),
        (a as FallbackSubs.OsResult).language.startsWith("en")
    )
}
