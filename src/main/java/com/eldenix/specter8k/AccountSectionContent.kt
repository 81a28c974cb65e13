/*
 * Shows the account section's three rows, run inside the activity's scope. Each row only puts an
 * SDlg menu or dialog into the shared dlg state. The chosen menu entry comes back as a zero-based
 * index, and a when block maps it to an action. The first row takes firstFocus so the caller can
 * move focus to it. Switching and adding get activity, while logout gets act.
 */
package com.eldenix.specter8k

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import com.eldenix.specter8k.SettingsComposeActivity.SDlg
import kotlinx.coroutines.CoroutineScope

/** Account section rows: playlist accounts, logout and M3U. */
@Composable
internal fun AccountSectionContent(
    activity: SettingsComposeActivity,
    firstFocus: FocusRequester,
    ctx: Context,
    scope: CoroutineScope,
    act: SettingsComposeActivity,
    dlg: MutableState<SettingsComposeActivity.SDlg?>,
    tick: MutableState<Int>,
) {
    with(activity) {
    SettingRow(R.drawable.ic_t_switch, stringResource(R.string.settings_change_playlist),
        modifier = Modifier.focusRequester(firstFocus)) {
        // The order of these labels must match the indices in accountMenuAction: 0 switches, 1
        // adds and 2 deletes.
        dlg.value = SDlg.Menu(ctx.getString(R.string.settings_playlist_accounts), listOf(
            ctx.getString(R.string.switch_account), ctx.getString(R.string.add_account),
            ctx.getString(R.string.delete_account),
        ), { which -> accountMenuAction(ctx, scope, dlg, activity, tick, which) })
    }
    SettingRow(R.drawable.ic_person, stringResource(R.string.settings_logout)) {
        logout(ctx, act, dlg)
    }
    SettingRow(R.drawable.ic_t_plus, "M3U") {
        // In this menu, 0 adds an M3U entry, 1 opens one and 2 deletes one, matching the order of
        // the labels.
        dlg.value = SDlg.Menu("M3U", listOf(
            ctx.getString(R.string.add_m3u), ctx.getString(R.string.open_m3u), ctx.getString(R.string.delete_m3u),
        ), { which ->
            when (which) {
                0 -> dlg.value = SDlg.Text2(ctx.getString(R.string.add_m3u),
                    ctx.getString(R.string.m3u_name_hint),
                    ctx.getString(R.string.m3u_url_hint),
                    false,
                    false,
                    ctx.getString(R.string.save)) { n0, u0 ->
                    val n = n0.trim(); val u = u0.trim()
                    // Both fields are trimmed first, so input of only spaces counts as empty: it
                    // shows login_empty and saves nothing.
                    if (n.isEmpty() || u.isEmpty()) SettingsRoot.toast(ctx, R.string.login_empty)
                    else { M3uStore.add(ctx, n, u); SettingsRoot.toast(ctx, R.string.saved) }
                }
                1 -> openM3u(ctx, dlg)
                2 -> deleteM3u(ctx, dlg)
            }
        })
    }
    }
}

/**
 * Indices outside 0..2 do nothing, because the when has no else branch.
 */
private fun accountMenuAction(
    ctx: Context,
    scope: CoroutineScope,
    dlg: MutableState<SettingsComposeActivity.SDlg?>,
    act: SettingsComposeActivity,
    tick: MutableState<Int>,
    which: Int
) {
    when (which) {
        0 -> switchAccount(ctx, scope, dlg, act)
        1 -> addAccount(ctx, scope, act, dlg)
        // Deletion is the only account action that gets tick.
        2 -> deleteAccount(ctx, scope, tick, dlg)
    }
}
