/*
 * Orders rail items by numeric rating, highest first.
 */
package com.eldenix.specter8k

internal class RailRatingDescComparator : Comparator<RailsComposeActivity.RailItem> {
    /**
     * Unparseable ratings count as 0, so "abc" comes after "7.5".
     */
    override fun compare(a: RailsComposeActivity.RailItem, b: RailsComposeActivity.RailItem): Int {
        // descending
        return (b.rating.toFloatOrNull() ?: 0f).compareTo(a.rating.toFloatOrNull() ?: 0f)
    }
}
