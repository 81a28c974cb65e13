/*
 * Invoking it records a frame tagged "tvhome" through StepLog, using the held Context.
 */
package com.eldenix.specter8k

import android.content.Context

import kotlinx.coroutines.CoroutineScope

internal class TvHomeFrameLog(
    private val ctx: Context,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        StepLog.frame(ctx, "tvhome")
    }
}
