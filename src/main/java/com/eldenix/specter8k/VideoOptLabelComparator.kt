package com.eldenix.specter8k

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Orders video options by the resolution in their label (the number before 'p'); labels without
 * one count as 0.
 */
internal class VideoOptLabelComparator : Comparator<ExoPlayerActivity.VideoOpt> {
    override fun compare(a: ExoPlayerActivity.VideoOpt, b: ExoPlayerActivity.VideoOpt): Int {
        // "1080p60" gives 1080; "Auto" has no 'p', so the whole label fails to parse and counts 0.
        fun res(label: String) = label.substringBefore('p').toIntOrNull() ?: 0
        // descending resolution (highest first)
        return compareValues(res(b.label), res(a.label))
    }
}
