package com.eldenix.specter8k

internal class ThenByDownloadsComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    /**
     * Ties left by previous are broken by downloads, highest first, because b and a are swapped.
     */
    override fun compare(a: T, b: T): Int = previous.compare(a, b).takeIf { it != 0 }
        ?: compareValues((b as FallbackSubs.OsResult).downloads, (a as FallbackSubs.OsResult).downloads)
}
