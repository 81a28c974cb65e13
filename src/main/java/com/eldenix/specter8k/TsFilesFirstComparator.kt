package com.eldenix.specter8k

internal class TsFilesFirstComparator<T> : Comparator<T> {
    // Names ending in .ts sort before all others
    override fun compare(a: T, b: T): Int {
        // Any element that is not a String throws ClassCastException. Names in the same group
        // compare equal.
        val r1 = if (!(a as String).endsWith(".ts")) 1 else 0
        val r2 = if (!(b as String).endsWith(".ts")) 1 else 0
        return compareValues(r1, r2)
    }
}
