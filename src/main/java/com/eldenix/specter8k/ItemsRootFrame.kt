/*
 * Calls StepLog.frame with the given context and the fixed label "items".
 */
package com.eldenix.specter8k

import android.content.Context

suspend fun logItemsFrame(ctx: Context) {
    StepLog.frame(ctx, "items")
}
