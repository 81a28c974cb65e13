package com.eldenix.specter8k

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import okhttp3.Call

/**
 * Starts the download only when phase is DOWNLOADING and no job is held, so repeated calls cannot
 * launch a second download.
 */
fun updateRootDownloadGate(
    ctx: Context,
    phaseDelegate: MutableState<UpdateActivity.Phase>,
    jobDelegate: MutableState<Job?>,
    url: String,
    scope: CoroutineScope,
    errorTextDelegate: MutableState<String>,
    downloadedDelegate: MutableLongState,
    totalDelegate: MutableLongState,
    activity: UpdateActivity,
    callDelegate: MutableState<Call?>,
) {
    StepLog.mark(ctx, "update:root")
    StepLog.armWatchdog(ctx, "update")
    if (UpdateActivity.readPhase(phaseDelegate) == UpdateActivity.Phase.DOWNLOADING && UpdateActivity.readJob(jobDelegate) == null) {
        UpdateActivity.startDownload(url, ctx, scope, errorTextDelegate, phaseDelegate, downloadedDelegate, totalDelegate, activity, callDelegate, jobDelegate)
    }
}
