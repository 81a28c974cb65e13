/*
 * Fetches one category's entries from ContentApi for the given mode and writes the result into
 * Compose state. Live streams go into live; VOD and series entries are sorted, mapped to GridItem
 * and go into grid. Afterwards it sets loadFailed and logs the count and the last list error.
 */
package com.eldenix.specter8k

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun loadItems(
    mode: Mode,
    ctx: Context,
    catId: String,
    config: PanelConfig,
    user: String,
    pass: String,
    force: Boolean,
    live: MutableState<List<LiveStream>?>,
    grid: MutableState<List<ItemsComposeActivity.GridItem>?>,
    loadFailed: MutableState<Boolean>,
) {
    // Any exception from fetching, sorting or mapping is caught here. The target state is then set
    // to an empty list rather than keeping its previous value.
    runCatching {
        if (mode == Mode.LIVE) {
            val items = ContentApi.liveStreams(config.primaryHost, user, pass, catId, force)
            live.value = items
        } else {
            // 1 sorts by name ascending, 2 by name descending, anything else keeps server order
            val sort = SettingsStore.listSort(ctx)
            // Every mode other than LIVE and VOD takes the series branch below.
            if (mode == Mode.VOD) {
                var items = ContentApi.vodStreams(config.primaryHost, user, pass, catId, force)
                items = when (sort) {
                    1 -> items.sortedWith(VodItemNameAscComparator())
                    2 -> items.sortedWith(VodItemNameDescComparator())
                    else -> items
                }
                grid.value = items.map { ItemsComposeActivity.GridItem(it.id, it.name, it.icon, it.rating, it.ext) }
            } else {
                var items = ContentApi.seriesList(config.primaryHost, user, pass, catId, force)
                items = when (sort) {
                    1 -> items.sortedWith(SeriesItemNameAscComparator())
                    2 -> items.sortedWith(SeriesItemNameDescComparator())
                    else -> items
                }
                grid.value = items.map { ItemsComposeActivity.GridItem(it.id, it.name, it.cover, it.rating, "") }
            }
        }
    }.onFailure {
        if (mode == Mode.LIVE) live.value = emptyList()
        else grid.value = emptyList()
    }
    // The count is -1 when the target state is still null. For example, if live.value is null, the
    // count is -1 and not 0.
    val outcomeCount = if (mode == Mode.LIVE) live.value?.size ?: -1 else grid.value?.size ?: -1
    val err = ContentApi.lastListError
    // An empty result alone is not a failure. With count 0 and no error text, loadFailed stays
    // false, and with count -1 it is false too.
    loadFailed.value = outcomeCount == 0 && err.isNotEmpty()
    StepLog.mark(
        ctx,
        "items:result mode=$mode cat=$catId count=$outcomeCount err=$err"
    )
}
