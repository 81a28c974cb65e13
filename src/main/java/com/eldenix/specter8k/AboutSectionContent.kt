/*
 * Shows two rows in the About settings section, run inside the activity's scope so its SettingRow
 * is used. Neither row acts right away: each tap puts an SDlg into the shared dlg state describing
 * the dialog to open, and saving the key passes tick to SettingsRoot.refresh.
 */
package com.eldenix.specter8k

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.eldenix.specter8k.SettingsComposeActivity.SDlg

/** About section rows: TMDB key and app/account info. */
@Composable
internal fun AboutSectionContent(
    activity: SettingsComposeActivity,
    ctx: Context,
    version: String,
    username: String,
    expiry: String,
    tick: MutableState<Int>,
    dlg: MutableState<SettingsComposeActivity.SDlg?>,
) {
    with(activity) {
    // Any stored key shows as a fixed mask and never as its text, and a blank key, including one
    // of only whitespace, shows as not set.
    SettingRow(R.drawable.ic_t_key, stringResource(R.string.tmdb_label),
        value = if (SettingsStore.tmdbKey(ctx).isBlank()) stringResource(R.string.settings_not_set) else "••••••••") {
        // The dialog opens with the current key filled in, and its callback saves the new value,
        // shows a toast and then refreshes.
        dlg.value = SDlg.Text1(ctx.getString(R.string.tmdb_label), ctx.getString(R.string.tmdb_hint),
            SettingsStore.tmdbKey(ctx)) { v -> SettingsStore.setTmdbKey(ctx, v); SettingsRoot.toast(ctx, R.string.saved); SettingsRoot.refresh(tick) }
    }
    SettingRow(R.drawable.ic_t_info, stringResource(R.string.settings_about), value = version) {
        val info = buildString {
            append(ctx.getString(R.string.app_name)).append("  ").append(version)
            append("\n").append(ctx.getString(R.string.account_label)).append(": ").append(username)
            // The expiry line is added only when expiry is not empty, so an empty expiry gives
            // just the name/version line and the account line.
            if (expiry.isNotEmpty()) append("\n").append(ctx.getString(R.string.account_expiry, expiry))
        }
        dlg.value = SDlg.Message(ctx.getString(R.string.app_name), info,
            ctx.getString(R.string.app_name) + " " + version)
    }
    }
}
