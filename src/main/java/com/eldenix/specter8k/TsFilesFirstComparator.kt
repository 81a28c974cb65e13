package com.eldenix.specter8k

internal class TsFilesFirstComparator : Comparator<String> {
    // Names ending in .ts sort before all others
    override fun compare(a: String, b: String): Int {
        // Names in the same group compare equal.
        val r1 = if (!a.endsWith(".ts")) 1 else 0
        val r2 = if (!b.endsWith(".ts")) 1 else 0
        return compareValues(r1, r2)
    }
}
