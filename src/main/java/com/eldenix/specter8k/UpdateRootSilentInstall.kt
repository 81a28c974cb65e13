/*
 * Installs the downloaded APK through a PackageInstaller session targeting this app's own package,
 * asking the system not to require user action. The file is streamed into a single session entry
 * and committed with a broadcast PendingIntent that the system uses to report the install status.
 * A successful commit only hands the request to the system. Phase writes and the installer
 * fallback then run on the main thread.
 */
package com.eldenix.specter8k

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.FileInputStream

suspend fun CoroutineScope.updateRootSilentInstall(ctx: Context, phase: MutableState<UpdateActivity.Phase>, activity: UpdateActivity, errorText: MutableState<String>) {
    // Any exception while creating, writing or committing the session yields false, which falls
    // back to the system installer; a session that was created is then abandoned.
    var id = -1
    val ok = runCatching {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        )
        params.setAppPackageName(ctx.packageName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // setRequireUserAction exists only from API 31 (S), so the call is guarded here too.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        id = installer.createSession(params)
        installer.openSession(id).use { session ->
            FileInputStream(UpdateActivity.apkFile(ctx)).use { input ->
                session.openWrite("specter", 0, UpdateActivity.apkFile(ctx).length()).use { out ->
                    input.copyTo(out)
                    // Forces the written bytes to storage before the session is committed.
                    session.fsync(out)
                }
            }
            // setPackage limits the status broadcast to this app.
            val cb = Intent("com.eldenix.specter8k.UPDATE_STATUS").setPackage(ctx.packageName)
            val pi = PendingIntent.getBroadcast(
                ctx,
                id,
                cb,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(pi.intentSender)
        }
        true
    }.getOrDefault(false)
    if (!ok && id >= 0) runCatching { ctx.packageManager.packageInstaller.abandonSession(id) }
    // Phase state and the installer launch are UI work, so they run on the main dispatcher.
    withContext(Dispatchers.Main) {
        if (ok) {
            // Only the commit is confirmed here, and the final install status arrives later
            // through the PendingIntent.
            StepLog.mark(ctx, "update:install:silent_committed")
        } else {
            // Silent install failed: fall back to the system installer.
            StepLog.mark(ctx, "update:install:silent_failed_fallback")
            UpdateActivity.writePhase(phase, UpdateActivity.Phase.READY)
            UpdateActivity.launchInstaller(ctx, activity, errorText, phase)
        }
    }
}
