/*
 * Reads the one-shot forceNext flag and clears it before loading, so later calls get false unless
 * it is set again. The flag is then passed as force to loadItems, which runs on the IO dispatcher.
 */
package com.eldenix.specter8k

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun forceLoadItems(
    forceNext: MutableState<Boolean>,
    mode: Mode,
    ctx: Context,
    catId: String,
    config: PanelConfig,
    user: String,
    pass: String,
    live: MutableState<List<LiveStream>?>,
    grid: MutableState<List<ItemsComposeActivity.GridItem>?>,
    loadFailed: MutableState<Boolean>,
) {
    val force = forceNext.value
    forceNext.value = false
    withContext(Dispatchers.IO) {
        loadItems(mode, ctx, catId, config, user, pass, force, live, grid, loadFailed)
    }
}
