package com.eldenix.specter8k

import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders `.ts` URLs before all others. */
class ExoPlayerActivityTsLastComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int =
        compareValues(
            if (!(a as String).endsWith(".ts")) 1 else 0,
            if (!(b as String).endsWith(".ts")) 1 else 0
        )
}
