/*
 * Renders settings rows that open downloads or clear channel, movie and series history; each clear
 * action calls LibraryStore and then shows the same cleared toast.
 */
package com.eldenix.specter8k

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// === Downloads, Clear history ===
@Composable
internal fun SettingsHistorySection(activity: SettingsComposeActivity, ctx: Context) {
    // Opens the downloads screen with an explicit Intent built from the given context.
    activity.SettingRow(R.drawable.ic_download, stringResource(R.string.downloads), onClick = {
        ctx.startActivity(Intent(ctx, DownloadsComposeActivity::class.java))
    })
    activity.SettingRow(R.drawable.ic_t_history, stringResource(R.string.settings_clear_channel_history), onClick = {
        LibraryStore.clearRecentChannels(ctx); SettingsRoot.toast(ctx, R.string.cleared)
    })
    // Movie progress is cleared under the "VOD" mode key, which leaves series progress stored
    // under "EP" untouched.
    activity.SettingRow(R.drawable.ic_t_history, stringResource(R.string.settings_clear_movie_history), onClick = {
        LibraryStore.clearProgressByMode(ctx, "VOD"); SettingsRoot.toast(ctx, R.string.cleared)
    })
    activity.SettingRow(R.drawable.ic_t_history, stringResource(R.string.settings_clear_series_history), onClick = {
        LibraryStore.clearProgressByMode(ctx, "EP"); SettingsRoot.toast(ctx, R.string.cleared)
    })
}
