/*
 * Callback that starts LiveComposeActivity from ctx, passing the category's id under the
 * live_cat_id extra on each invocation.
 */
package com.eldenix.specter8k

import android.content.Context
import android.content.Intent

internal class TvHomeRailsOpenLive(
    private val ctx: Context,
    private val cat: Category,
) : Function0<Unit> {
    override fun invoke() {
        ctx.startActivity(
            Intent(ctx, LiveComposeActivity::class.java).putExtra("live_cat_id", cat.id),
        )
    }
}
