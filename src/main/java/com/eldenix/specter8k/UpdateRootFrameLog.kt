/*
 * Records a frame for the update screen through StepLog.
 */
package com.eldenix.specter8k

import android.content.Context

fun updateRootFrameLog(ctx: Context) {
    StepLog.frame(ctx, "update")
}
