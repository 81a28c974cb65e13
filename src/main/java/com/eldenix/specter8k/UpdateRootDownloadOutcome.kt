/*
 * Turns a finished download's result into the next update phase. A true result leads to
 * installation, false records NOT_NEWER, and a failure sets an error message and ERROR. Results
 * that arrive after the phase has left DOWNLOADING are dropped.
 */
package com.eldenix.specter8k

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

fun updateRootDownloadOutcome(outcome: Result<Boolean>, phase: MutableState<UpdateActivity.Phase>, ctx: Context, scope: CoroutineScope, activity: UpdateActivity, errorText: MutableState<String>) {
    // Dropping late outcomes keeps a stale result from overwriting a phase that has already moved
    // on.
    if (UpdateActivity.readPhase(phase) != UpdateActivity.Phase.DOWNLOADING) return
    outcome.onSuccess { newer ->
        if (newer) {
            StepLog.mark(ctx, "update:verify:ok")
            // Android 12+: install in place via PackageInstaller. Below 12 the
            // confirm-dialog installer path is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // INSTALLING is written before the install starts, so a repeated outcome is then
                // rejected by the guard above.
                UpdateActivity.writePhase(phase, UpdateActivity.Phase.INSTALLING)
                UpdateActivity.installSilently(scope, ctx, phase, activity, errorText)
            } else {
                UpdateActivity.writePhase(phase, UpdateActivity.Phase.READY)
                // Immediate handoff to the system installer.
                UpdateActivity.launchInstaller(ctx, activity, errorText, phase)
            }
        } else {
            // The download itself succeeded, but the file is not an upgrade, so no install is
            // attempted.
            UpdateActivity.writePhase(phase, UpdateActivity.Phase.NOT_NEWER)
            StepLog.mark(ctx, "update:verify:not_newer")
        }
    }
    outcome.onFailure {
        // The exception is discarded, so the user sees only the localized generic message.
        UpdateActivity.writeErrorText(errorText, ctx.getString(R.string.update_download_failed))
        UpdateActivity.writePhase(phase, UpdateActivity.Phase.ERROR)
        StepLog.mark(ctx, "update:download:fail")
    }
}
