package com.eldenix.specter8k

/** Loads up to 60 items of category [catId], sorted by the list-sort setting; any failure yields an empty list. */
internal fun BrowseComposeActivity.loadBrowseItems(mode: Mode, catId: String): List<BrowseComposeActivity.BItem> = runCatching {
    val cfg = AppStore.loadConfig(this@loadBrowseItems)
    val u = AppStore.username(this@loadBrowseItems) ?: ""
    val p = AppStore.password(this@loadBrowseItems) ?: ""
    val raw = when (mode) {
        Mode.VOD    -> ContentApi.vodStreams(cfg.primaryHost, u, p, catId).map { BrowseComposeActivity.BItem(it.id, it.name, it.icon, it.rating) }
        Mode.SERIES -> ContentApi.seriesList(cfg.primaryHost, u, p, catId).map { BrowseComposeActivity.BItem(it.id, it.name, it.cover, it.rating) }
        // Live mode always yields no items here.
        Mode.LIVE   -> emptyList()
    }
    // 1 = name ascending, 2 = name descending, anything else keeps the server order.
    val ordered = when (SettingsStore.listSort(this@loadBrowseItems)) {
        // Case is ignored, so "apple" sorts before "Banana".
        1 -> raw.sortedBy { it.name.lowercase() }
        2 -> raw.sortedByDescending { it.name.lowercase() }
        else -> raw
    }
    // The cap applies after sorting, so a sorted list keeps its first 60 by name rather than the
    // server's first 60.
    ordered.take(60)
}.getOrDefault(emptyList())
