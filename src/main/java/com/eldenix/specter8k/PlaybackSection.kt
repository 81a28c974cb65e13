/*
 * Builds the playback and general settings rows of the settings screen, drawing each row through
 * the hosting activity's SettingRow or SwitchRow helpers. Every row reads its current value from
 * SettingsStore while composing. Its handler writes the new value, shows a saved toast and passes
 * the shared tick to SettingsRoot.refresh. Multi-choice rows do not save directly: they place an
 * SDlg.Choice in the shared dlg state through settingsRootSetDlg, and the dialog's callback
 * receives the picked index. The WARP switch lives inside a key block tied to warpNonce and may
 * hand off to the VPN consent launcher before connecting.
 */
package com.eldenix.specter8k

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.res.stringResource
import com.eldenix.specter8k.SettingsComposeActivity.SDlg
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; dlg, tick and warpNonce are MutableState objects shared with the
 * caller, and warpConsent must already be registered by the caller before any switch toggles WARP
 * on.
 */
internal class PlaybackSection(
    private val activity: SettingsComposeActivity,
    private val lang: Int,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val warpConsent: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val dlg: MutableState<SDlg?>,
    private val tick: MutableState<Int>,
    private val warpNonce: MutableState<Int>,
) {
    /**
     * Declared as an operator so the owner can call an instance directly, like a composable
     * function.
     */
    @Composable
    operator fun invoke() {
        val s = stringResource(R.string.settings_change_language)
        // Falls back to the first name when lang is out of range, so with three names a stored
        // lang of 7 shows NAMES[0].
        val iL = Lang.NAMES.getOrElse(lang) { Lang.NAMES[0] }
        // Picking a language saves it and restarts the app from the splash screen.
        val onLang: () -> Unit = androidx.compose.runtime.remember(ctx, lang) {
            {
                settingsRootSetDlg(dlg, SDlg.Choice(ctx.getString(R.string.settings_change_language), Lang.NAMES, lang) { w ->
                    SettingsStore.setLang(ctx, w)
                    // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with NEW_TASK; it clears
                    // the current task, so the splash starts with an empty back stack.
                    val ri = Intent(ctx, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    ctx.startActivity(ri)
                    (ctx as? Activity)?.finish()
                })
            }
        }
        activity.SettingRow(R.drawable.ic_t_lang, s, iL, onClick = onLang)
        val liveFormatTitle = stringResource(R.string.settings_live_format)
        val iLive = if (SettingsStore.liveFormat(ctx) == 0) "MPEG (TS)" else "HLS (m3u8)"
        // Keyed only on ctx. The cached lambda still reads SettingsStore.liveFormat when clicked,
        // so the dialog preselects the value stored at that moment.
        val onLive: () -> Unit = androidx.compose.runtime.remember(ctx) {
            {
                settingsRootSetDlg(dlg, SDlg.Choice(ctx.getString(R.string.settings_live_format), listOf("MPEG (TS)", "HLS (m3u8)"), SettingsStore.liveFormat(ctx)) { w ->
                    SettingsStore.setLiveFormat(ctx, w); SettingsRoot.toast(ctx, R.string.saved); SettingsRoot.refresh(tick)
                })
            }
        }
        activity.SettingRow(R.drawable.ic_t_film, liveFormatTitle, iLive, onClick = onLive)
        val engineTitle = stringResource(R.string.engine_label)
        val iEng = stringResource(if (SettingsStore.engine(ctx) == 0) R.string.engine_fast else R.string.engine_compat)
        val onEng: () -> Unit = androidx.compose.runtime.remember(ctx) {
            {
                settingsRootSetDlg(dlg, SDlg.Choice(ctx.getString(R.string.engine_label), listOf(ctx.getString(R.string.engine_fast), ctx.getString(R.string.engine_compat)), SettingsStore.engine(ctx)) { w ->
                    SettingsStore.setEngine(ctx, w); SettingsRoot.toast(ctx, R.string.saved); SettingsRoot.refresh(tick)
                })
            }
        }
        activity.SettingRow(R.drawable.ic_t_engine, engineTitle, iEng, onClick = onEng)
        val subtitlesTitle = stringResource(R.string.settings_subtitles)
        // Subtitles are stored as an int; only 1 counts as on, and the toggle always writes back 1
        // or 0.
        val subs = SettingsStore.subtitles(ctx) == 1
        val onSubs: (Boolean) -> Unit = androidx.compose.runtime.remember(ctx) {
            { v -> SettingsStore.setSubtitles(ctx, if (v) 1 else 0); SettingsRoot.toast(ctx, R.string.saved); SettingsRoot.refresh(tick) }
        }
        activity.SwitchRow(R.drawable.ic_t_subtitle, subtitlesTitle, subs, onSubs)

        val audioPromptTitle = stringResource(R.string.settings_audio_prompt)
        val apromptOn = SettingsStore.audioPrompt(ctx)
        val onAprompt: (Boolean) -> Unit = androidx.compose.runtime.remember(ctx) {
            { v -> SettingsStore.setAudioPrompt(ctx, v); SettingsRoot.toast(ctx, R.string.saved); SettingsRoot.refresh(tick) }
        }
        activity.SwitchRow(R.drawable.ic_audio, audioPromptTitle, apromptOn, onAprompt)

        val autoPreviewTitle = stringResource(R.string.settings_auto_preview)
        val autoOn = SettingsStore.autoplayPreview(ctx)
        val onAuto: (Boolean) -> Unit = androidx.compose.runtime.remember(ctx) {
            { v -> SettingsStore.setAutoplayPreview(ctx, v); SettingsRoot.toast(ctx, R.string.saved); SettingsRoot.refresh(tick) }
        }
        activity.SwitchRow(R.drawable.ic_t_external, autoPreviewTitle, autoOn, onAuto)
        val sExt = stringResource(R.string.settings_external_player_tile)
        val extOn = SettingsStore.externalDefault(ctx)
        val onExt: (Boolean) -> Unit = androidx.compose.runtime.remember(ctx) {
            { v -> SettingsStore.setExternalDefault(ctx, v); SettingsRoot.toast(ctx, R.string.saved); SettingsRoot.refresh(tick) }
        }
        activity.SwitchRow(R.drawable.ic_t_external, sExt, extOn, onExt)
        // Keyed on the nonce so the switch is rebuilt when the nonce is bumped.
        key(warpNonce.value) {
            val sw = stringResource(R.string.warp_title)
            // The switch is on only while the tunnel reports UP; any other state, including one
            // still in transition, shows off.
            val wOn = WarpTunnel.state(ctx) == Tunnel.State.UP
            // The handler launches disconnect or connect in the passed scope and gives both calls
            // the nonce and tick, so they can rebuild this row when they finish.
            val onWarp: (Boolean) -> Unit = androidx.compose.runtime.remember(scope, ctx, warpConsent) {
                { v ->
                    if (!v) scope.launch { disconnectWarp(ctx, warpNonce, tick) }
                    else when {
                        // An unconfigured tunnel cannot be turned on. Bumping the nonce throws
                        // away the keyed block, so the switch is redrawn from the real state,
                        // which is not UP, and it shows off again.
                        !WarpTunnel.isConfigured(ctx) -> {
                            SettingsRoot.toast(ctx, R.string.warp_not_configured)
                            warpNonce.value++
                            SettingsRoot.refresh(tick)
                        }
                        else -> {
                            // A non-null intent means the user must first grant VPN consent.
                            val prep = VpnService.prepare(ctx)
                            // VpnService.prepare returns null when consent already exists, so the
                            // connection starts at once; otherwise the consent intent goes to the
                            // launcher and nothing is connected here.
                            if (prep != null) warpConsent.launch(prep) else scope.launch { connectWarp(ctx, warpNonce, tick) }
                        }
                    }
                }
            }
            activity.SwitchRow(R.drawable.ic_t_lock, sw, wOn, onWarp)
        }
        // Picture-in-picture is offered only when Ui.isTv reports a non-TV device.
        if (!Ui.isTv(ctx)) {
            val sPip = stringResource(R.string.settings_pip)
            val pipOn = SettingsStore.pipEnabled(ctx)
            val onPip: (Boolean) -> Unit = androidx.compose.runtime.remember(ctx) {
                { v -> SettingsStore.setPipEnabled(ctx, v); SettingsRoot.toast(ctx, R.string.saved); SettingsRoot.refresh(tick) }
            }
            activity.SwitchRow(R.drawable.ic_t_device, sPip, pipOn, onPip)
        }

        val timeFormatTitle = stringResource(R.string.settings_time_format)
        val iTime = if (SettingsStore.timeFormat(ctx) == 0) "12h" else "24h"
        val onTime: () -> Unit = androidx.compose.runtime.remember(ctx) {
            {
                settingsRootSetDlg(dlg, SDlg.Choice(ctx.getString(R.string.settings_time_format), listOf("12h", "24h"), SettingsStore.timeFormat(ctx)) { w ->
                    SettingsStore.setTimeFormat(ctx, w); SettingsRoot.toast(ctx, R.string.saved); SettingsRoot.refresh(tick)
                })
            }
        }
        activity.SettingRow(R.drawable.ic_t_clock, timeFormatTitle, iTime, onClick = onTime)

        // Device type: automatic, TV or mobile.
        val deviceTypeTitle = stringResource(R.string.settings_device_type)
        val iDev = when (SettingsStore.deviceType(ctx)) {
            1 -> stringResource(R.string.settings_tv)
            2 -> stringResource(R.string.settings_mobile)
            else -> stringResource(R.string.settings_automatic)
        }
        val onDev: () -> Unit = androidx.compose.runtime.remember(ctx) {
            {
                settingsRootSetDlg(dlg, SDlg.Choice(ctx.getString(R.string.settings_device_type),
                    listOf(ctx.getString(R.string.settings_automatic), ctx.getString(R.string.settings_tv), ctx.getString(R.string.settings_mobile)),
                    SettingsStore.deviceType(ctx)) { w ->
                    SettingsStore.setDeviceType(ctx, w); SettingsRoot.toast(ctx, R.string.saved); SettingsRoot.refresh(tick)
                })
            }
        }
        activity.SettingRow(R.drawable.ic_t_device, deviceTypeTitle, iDev, onClick = onDev)

        val sortTitle = stringResource(R.string.sort_order)
        val iSort = stringResource(when (SettingsStore.listSort(ctx)) { 1 -> R.string.sort_az; 2 -> R.string.sort_za; else -> R.string.sort_default })
        val onSort: () -> Unit = androidx.compose.runtime.remember(ctx) {
            {
                settingsRootSetDlg(dlg, SDlg.Choice(ctx.getString(R.string.sort_order),
                    listOf(ctx.getString(R.string.sort_default), ctx.getString(R.string.sort_az), ctx.getString(R.string.sort_za)),
                    SettingsStore.listSort(ctx)) { w ->
                    SettingsStore.setListSort(ctx, w); SettingsRoot.toast(ctx, R.string.saved); SettingsRoot.refresh(tick)
                })
            }
        }
        activity.SettingRow(R.drawable.ic_t_sort, sortTitle, iSort, onClick = onSort)
    }
}
