/*
 * Draws the app-update screen as a Compose column: a fixed title and optional message, then
 * controls chosen by the current phase. The class keeps no state of its own. Every changing value
 * (phase, byte counts, the in-flight OkHttp call and coroutine job, error text) is a state holder
 * passed in by UpdateActivity, so when the download code writes to them, Content() recomposes.
 * Buttons pass those same holders back to the companion helpers startDownload, cancelDownload,
 * launchInstaller and openBrowser, which perform the transfer, cancellation, install and browser
 * hand-off. The forced flag hides the "later"/"close" exits in the permission, ready and error
 * phases.
 */
package com.eldenix.specter8k

import com.eldenix.specter8k.UpdateActivity.Companion.cancelDownload
import com.eldenix.specter8k.UpdateActivity.Companion.launchInstaller
import com.eldenix.specter8k.UpdateActivity.Companion.openBrowser
import com.eldenix.specter8k.UpdateActivity.Companion.startDownload
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.UpdateActivity.Phase
import com.eldenix.specter8k.ui.GlassButton
import com.eldenix.specter8k.ui.GradientButton
import com.eldenix.specter8k.ui.SpecterColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import okhttp3.Call

// Body of the update screen: title, optional message and the controls for the
// current [UpdateActivity.Phase].
internal class UpdateRootContent(
    private val message: String,
    private val ctx: Context,
    private val forced: Boolean,
    private val activity: UpdateActivity,
    private val scope: CoroutineScope,
    private val url: String,
    private val phaseState: MutableState<UpdateActivity.Phase>,
    private val totalState: MutableLongState,
    private val downloadedState: MutableLongState,
    private val callState: MutableState<Call?>,
    private val jobState: MutableState<Job?>,
    private val errorTextState: MutableState<String>,
) {
    @Composable
    fun Content() {
        // Delegating with `by` reads each holder's value during composition, so Compose subscribes
        // to it. Any write to the phase, total or downloaded count from outside redraws this
        // column.
        val phase by phaseState
        val total by totalState
        val downloaded by downloadedState

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(52.dp))
            // Title.
            Text(
                stringResource(R.string.update_title),
                color = SpecterColors.textHigh,
                style = MaterialTheme.typography.titleLarge,
            )
            // Optional message; shown only when it is not blank.
            if (message.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(
                    message,
                    color = SpecterColors.textMid,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(38.dp))

            // Each branch draws the text and buttons for one phase. The title and message above
            // stay the same whatever the phase is.
            when (phase) {
                Phase.NEED_PERMISSION -> {
                    Text(
                        stringResource(R.string.update_permission_explain),
                        color = SpecterColors.textMid, textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(22.dp))
                    // The user grants install-from-unknown-sources permission in system settings,
                    // not from inside this screen. Returning to a download after that is left to
                    // the retry path and the activity.
                    GradientButton(
                        text = stringResource(R.string.update_open_permission_settings),
                        iconRes = R.drawable.ic_gear,
                        onClick = {
                            try {
                                // The first attempt adds a "package:" URI so settings opens
                                // directly on this app's toggle. If that throws, the fallback
                                // below opens the general list without the URI. If that throws
                                // too, the click does nothing.
                                ctx.startActivity(
                                    Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + ctx.packageName)
                                    )
                                )
                            } catch (e: Throwable) {
                                try {
                                    ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
                                } catch (e1: Throwable) {}
                            }
                        },
                    )
                    // On a forced update the "later" exit is left out, so the only control offered
                    // here is the settings button.
                    if (!forced) {
                        Spacer(Modifier.height(12.dp))
                        GlassButton(
                            text = stringResource(R.string.later),
                            iconRes = R.drawable.ic_recall,
                            onClick = { activity.finish() },
                        )
                    }
                }

                Phase.DOWNLOADING -> {
                    // Multiplying before dividing keeps integer precision. For example, 3_500_000
                    // of 10_000_000 bytes gives 350_000_000 / 10_000_000 = 35, whereas dividing
                    // first would show 0 until completion. A total of zero or less (unknown
                    // length) yields -1, which selects the indeterminate dots below.
                    val pct = if (total > 0) ((downloaded * 100) / total).toInt() else -1
                    if (pct >= 0) {
                        Text("$pct%", color = SpecterColors.textHigh, style = MaterialTheme.typography.headlineLarge)
                        Spacer(Modifier.height(14.dp))
                        // The bar is fed the same whole-number percent as the label, so 35 becomes
                        // 0.35f and the two always agree.
                        LinearProgressIndicator(
                            progress = { pct / 100f },
                            color = SpecterColors.violetBright,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        LoadingDots()
                    }
                    Spacer(Modifier.height(12.dp))
                    // Sizes are shown in decimal megabytes as Double format arguments, so
                    // 3_500_000 bytes becomes 3.5. When the total is unknown, only the downloaded
                    // amount is formatted.
                    val sizeText = if (total > 0)
                        stringResource(R.string.update_size_progress, downloaded / 1_000_000.0, total / 1_000_000.0)
                    else
                        stringResource(R.string.update_size_downloaded, downloaded / 1_000_000.0)
                    Text(sizeText, color = SpecterColors.textDim, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(22.dp))
                    // Cancel receives the call and job holders alongside the error and phase
                    // holders, so cancelDownload can reach the running transfer that startDownload
                    // stored there.
                    GlassButton(
                        text = stringResource(R.string.cancel),
                        iconRes = R.drawable.ic_recall,
                        onClick = { cancelDownload(ctx, scope, callState, jobState, errorTextState, phaseState) },
                    )
                }

                // This phase has no buttons, so the screen offers no way to leave while the
                // installer step is in progress.
                Phase.INSTALLING -> {
                    LoadingDots()
                    Spacer(Modifier.height(16.dp))
                    Text(
                        stringResource(R.string.update_installing_msg),
                        color = SpecterColors.textMid,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                Phase.READY -> {
                    Text(
                        stringResource(R.string.update_ready_msg),
                        color = SpecterColors.textMid, textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(22.dp))
                    // The installer is launched through the companion helper, which receives the
                    // activity and the error and phase holders rather than results from this
                    // class.
                    GradientButton(
                        text = stringResource(R.string.update_open_installer),
                        iconRes = R.drawable.ic_play,
                        onClick = { launchInstaller(ctx, activity, errorTextState, phaseState) },
                    )
                    // As with the permission phase, a forced update offers no way to postpone once
                    // the file is ready.
                    if (!forced) {
                        Spacer(Modifier.height(12.dp))
                        GlassButton(
                            text = stringResource(R.string.later),
                            iconRes = R.drawable.ic_recall,
                            onClick = { activity.finish() },
                        )
                    }
                }

                // Unlike the permission, ready and error phases, this branch shows the close
                // button even when the update is forced.
                Phase.NOT_NEWER -> {
                    Text(
                        stringResource(R.string.update_not_newer_msg),
                        color = SpecterColors.textMid, textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(22.dp))
                    GlassButton(
                        text = stringResource(R.string.update_open_in_browser),
                        iconRes = R.drawable.ic_compass,
                        onClick = { openBrowser(ctx, url) },
                    )
                    Spacer(Modifier.height(12.dp))
                    GlassButton(
                        text = stringResource(R.string.close),
                        iconRes = R.drawable.ic_recall,
                        onClick = { activity.finish() },
                    )
                }

                Phase.ERROR -> {
                    // The error text is read from its holder during composition, so a message set
                    // by a failing helper appears at once. A blank message falls back to the
                    // generic error string.
                    Text(
                        errorTextState.value.ifBlank { stringResource(R.string.update_error_generic) },
                        color = SpecterColors.textMid,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(22.dp))
                    GradientButton(
                        text = stringResource(R.string.update_retry),
                        iconRes = R.drawable.ic_recall,
                        onClick = {
                            if (activity.needsInstallPermission()) {
                                phaseState.value = Phase.NEED_PERMISSION
                            } else {
                                // The same holders that this screen reads are handed to
                                // startDownload. That is how the byte counts it writes reach the
                                // percent and size text in the DOWNLOADING branch.
                                startDownload(
                                    url, ctx, scope, errorTextState, phaseState,
                                    downloadedState, totalState, activity, callState, jobState,
                                )
                            }
                        },
                    )
                    Spacer(Modifier.height(12.dp))
                    // Opening the same URL in a browser gives the user a way to get the update
                    // outside the in-app download.
                    GlassButton(
                        text = stringResource(R.string.update_open_in_browser),
                        iconRes = R.drawable.ic_compass,
                        onClick = { openBrowser(ctx, url) },
                    )
                    // Close is hidden on a forced update, so retry and the browser are the only
                    // choices left after an error.
                    if (!forced) {
                        Spacer(Modifier.height(12.dp))
                        GlassButton(
                            text = stringResource(R.string.close),
                            iconRes = R.drawable.ic_recall,
                            onClick = { activity.finish() },
                        )
                    }
                }
            }
        }
    }
}
