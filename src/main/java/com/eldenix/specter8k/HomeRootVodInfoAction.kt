package com.eldenix.specter8k

import android.content.Context

// Opens the info screen for a VOD item.
internal class HomeRootVodInfoAction(
    private val item: VodItem,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // Mode is always "VOD" here; series items pass "SERIES" instead.
        HomeComposeActivity.openInfo(ctx, "VOD", item.id)
    }
}
