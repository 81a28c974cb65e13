package com.eldenix.specter8k

import android.content.Context

// Opens the info screen for a series item.
internal class HomeRootSeriesInfoAction(
    private val item: SeriesItem,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // This is the same mode tag the art lookup checks to search as a series.
        HomeComposeActivity.openInfo(ctx, "SERIES", item.id)
    }
}
