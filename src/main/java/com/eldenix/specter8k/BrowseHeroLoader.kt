package com.eldenix.specter8k

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sets the hero to the first item of the selected category, loading and caching its items if needed. */
internal suspend fun BrowseComposeActivity.refreshBrowseHero(
    selectedId: androidx.compose.runtime.MutableState<String?>,
    itemsByCat: androidx.compose.runtime.MutableState<Map<String, List<BrowseComposeActivity.BItem>>>,
    hero: androidx.compose.runtime.MutableState<BrowseComposeActivity.BItem?>,
    mode: Mode,
) {
    // With no selection, the hero stays unchanged.
    val catId = selectedId.value ?: return
    // A cached empty list counts as loaded, so an empty category is not fetched again.
    val cached = itemsByCat.value[catId]
    if (cached != null) {
        hero.value = cached.firstOrNull()
        return
    }
    val items = withContext(Dispatchers.IO) { loadBrowseItems(mode, catId) }
    // Failed loads are cached as empty lists too, so they are not retried here.
    itemsByCat.value = itemsByCat.value + (catId to items)
    // The selection may have changed while loading.
    if (selectedId.value == catId) hero.value = items.firstOrNull()
}
