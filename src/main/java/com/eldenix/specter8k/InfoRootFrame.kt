package com.eldenix.specter8k

import android.content.Context

/** Logs the "info" step frame through StepLog. */
internal suspend fun infoRootFrame(ctx: Context) {
    // The "info" tag labels this screen's frame in StepLog.
    StepLog.frame(ctx, "info")
}
