/*
 * Callback that hands openInfo the fixed mode SERIES with the series item's id.
 */
package com.eldenix.specter8k

internal class TvHomeRailsOpenSeries(
    private val openInfo: (String, String) -> Unit,
    private val sr: SeriesItem,
) : Function0<Unit> {
    override fun invoke() {
        openInfo("SERIES", sr.id)
    }
}
