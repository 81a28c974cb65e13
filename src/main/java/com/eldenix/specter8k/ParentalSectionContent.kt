/*
 * Builds the parental-control rows of the settings screen. Each row's click handler either calls a
 * SettingsRoot helper directly or puts a dialog descriptor into the shared dlg state. Choices made
 * in those dialogs are written to SettingsStore and then passed to SettingsRoot.refresh with tick.
 * PIN-protected actions run only inside the callback given to PinGate.ask, which receives act,
 * while activity is used to draw the rows.
 */
package com.eldenix.specter8k

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.eldenix.specter8k.SettingsComposeActivity.SDlg
import kotlinx.coroutines.CoroutineScope

/**
 * "Parental" section of the settings screen: category hiding, parental lock (PIN),
 * page hiding and the home section categories.
 *
 * [invoke] renders the seven rows of this section. The pickers, PIN prompts, toasts
 * and refreshes are delegated to the SettingsRoot helpers.
 */
internal class ParentalSectionContent(
    private val activity: SettingsComposeActivity,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val cfg: PanelConfig,
    private val act: SettingsComposeActivity,
    private val dlg: MutableState<SDlg?>,
    private val tick: MutableState<Int>,
) {
    /**
     * Click lambdas are remembered, keyed on ctx, scope and cfg (plus act for the lock row), so
     * recomposition reuses them; dlg and tick are captured but are not keys.
     */
    @Composable
    operator fun invoke() {
        // The three hide rows pass false and one mode each, while the lock menu passes true with
        // all three modes.
        activity.SettingRow(R.drawable.ic_t_eyeoff, stringResource(R.string.settings_hide_live_cats),
            onClick = remember(ctx, scope, cfg) { { SettingsRoot.pickCategories(ctx, scope, dlg, cfg, tick, false, listOf(Mode.LIVE)) } })
        activity.SettingRow(R.drawable.ic_t_eyeoff, stringResource(R.string.settings_hide_movie_cats),
            onClick = remember(ctx, scope, cfg) { { SettingsRoot.pickCategories(ctx, scope, dlg, cfg, tick, false, listOf(Mode.VOD)) } })
        activity.SettingRow(R.drawable.ic_t_eyeoff, stringResource(R.string.settings_hide_series_cats),
            onClick = remember(ctx, scope, cfg) { { SettingsRoot.pickCategories(ctx, scope, dlg, cfg, tick, false, listOf(Mode.SERIES)) } })
        activity.SettingRow(R.drawable.ic_t_lock, stringResource(R.string.parental_lock),
            onClick = remember(ctx, act, scope, cfg) {
        {
                // The labels are built at click time, so the first item reads "change" or "set"
                // depending on whether a PIN exists when the row is clicked.
                val title = ctx.getString(R.string.parental_lock)
                val items = listOf(
                    ctx.getString(if (SettingsStore.hasPin(ctx)) R.string.pin_change else R.string.pin_set),
                    ctx.getString(R.string.pin_remove_btn),
                    ctx.getString(R.string.lock_cats),
                )
                // The index given to onPick is the position in items, so reordering items means
                // reordering these branches.
                val onPick: (Int) -> Unit = { which ->
                    when (which) {
                        0 -> {
                            // Changing an existing PIN requires entering the current one through
                            // PinGate first, while a first PIN is set directly.
                            if (SettingsStore.hasPin(ctx)) {
                                PinGate.ask(act) { SettingsRoot.askNewPin(ctx, tick, dlg) }
                            } else {
                                SettingsRoot.askNewPin(ctx, tick, dlg)
                            }
                        }
                        1 -> {
                            // When no PIN is stored there is nothing to verify, so only a toast is
                            // shown.
                            if (!SettingsStore.hasPin(ctx)) {
                                SettingsRoot.toast(ctx, R.string.pin_none)
                            } else {
                                PinGate.ask(act) {
                                    SettingsStore.clearPin(ctx)
                                    // Removing the PIN also empties the locked-category set, so no
                                    // category stays locked without a PIN.
                                    SettingsStore.setLocked(ctx, emptySet())
                                    SettingsRoot.toast(ctx, R.string.pin_removed)
                                    SettingsRoot.refresh(tick)
                                }
                            }
                        }
                        2 -> {
                            SettingsRoot.pickCategories(
                                ctx, scope, dlg, cfg, tick, true,
                                listOf(Mode.LIVE, Mode.VOD, Mode.SERIES)
                            )
                        }
                    }
                }
                dlg.value = SDlg.Menu(title, items, onPick)
            }
        })
        // The shown value is the count of hidden pages, read from SettingsStore during
        // composition.
        activity.SettingRow(R.drawable.ic_t_pages, stringResource(R.string.settings_hide_pages), value = SettingsStore.hiddenPages(ctx).size.toString(),
            onClick = remember(ctx) {
        {
                // The keys match the Mode enum names and line up by index with the labels and the
                // flags. For example, flags [true, false, true] save {"LIVE", "SERIES"}.
                val pageKeys = listOf("LIVE", "VOD", "SERIES")
                val current = SettingsStore.hiddenPages(ctx)
                dlg.value = SDlg.Multi(
                    ctx.getString(R.string.settings_hide_pages),
                    listOf(ctx.getString(R.string.live_tv), ctx.getString(R.string.movies), ctx.getString(R.string.series)),
                    pageKeys.map { it in current },
                ) { flags ->
                    val hidden = pageKeys.filterIndexed { index, _ -> flags[index] }.toSet()
                    SettingsStore.setHiddenPages(ctx, hidden)
                    SettingsRoot.toast(ctx, R.string.saved)
                    SettingsRoot.refresh(tick)
                }
            }
        })
        // The final argument is true for the movie home category and false for the series one on
        // the next row.
        activity.SettingRow(R.drawable.ic_t_home, stringResource(R.string.settings_home_movie_cat),
            onClick = remember(ctx, scope, cfg) { { SettingsRoot.pickHomeCat(ctx, scope, dlg, cfg, tick, true) } })
        activity.SettingRow(R.drawable.ic_t_home, stringResource(R.string.settings_home_series_cat),
            onClick = remember(ctx, scope, cfg) { { SettingsRoot.pickHomeCat(ctx, scope, dlg, cfg, tick, false) } })
    }
}
