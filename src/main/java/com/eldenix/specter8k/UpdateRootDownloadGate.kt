/*
 * Starts the update download when the update screen's root runs, but only while the phase reads
 * DOWNLOADING and no download job is stored yet.
 */
package com.eldenix.specter8k

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import okhttp3.Call

fun updateRootDownloadGate(
    ctx: Context,
    phase: MutableState<UpdateActivity.Phase>,
    job: MutableState<Job?>,
    url: String,
    scope: CoroutineScope,
    errorText: MutableState<String>,
    downloaded: MutableLongState,
    total: MutableLongState,
    activity: UpdateActivity,
    call: MutableState<Call?>,
) {
    StepLog.mark(ctx, "update:root")
    StepLog.armWatchdog(ctx, "update")
    // The null-job check means repeated calls while a download is already running do not start a
    // second one.
    if (UpdateActivity.readPhase(phase) == UpdateActivity.Phase.DOWNLOADING && UpdateActivity.readJob(job) == null) {
        UpdateActivity.startDownload(url, ctx, scope, errorText, phase, downloaded, total, activity, call, job)
    }
}
