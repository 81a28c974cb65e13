/*
 * Handles the PackageInstaller status broadcast for the app's self-update and branches on the
 * reported status. Pending user action starts the confirmation intent the installer supplied,
 * success relaunches SplashActivity in a new task, and every other status logs the code and
 * message and posts a long toast on the main looper. Outcomes are recorded with StepLog.mark, and
 * any exception thrown while starting an activity is swallowed.
 */
package com.eldenix.specter8k

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Self-update: receives the status callback from PackageInstaller.
 *
 * On failure a toast is shown so the user learns the install did not go through.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so such an intent takes the failure
        // branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    try {
                        // This flag is needed because a receiver's context is not an Activity.
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        ctx.startActivity(confirm)
                        StepLog.mark(ctx, "update:install:user_action")
                    } catch (_: Throwable) {}
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                StepLog.mark(ctx, "update:install:success")
                // Relaunch the app after a successful install.
                try {
                    val launch = Intent(ctx, SplashActivity::class.java)
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    ctx.startActivity(launch)
                } catch (_: Throwable) {}
            }
            else -> {
                // A null message becomes empty, so the marker ends with a colon, for example
                // update:install:fail:1:.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
                StepLog.mark(ctx, "update:install:fail:$status:$msg")
                // Surface the failure to the user.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(ctx, ctx.getString(R.string.update_install_failed),
                        Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
