package com.eldenix.specter8k

/** Loads the visible categories for [mode], with the pinned one first; a locked one stays only when it is
 *  [opened] (its PIN was given); any failure yields an empty list. */
internal suspend fun BrowseComposeActivity.loadBrowseCategories(mode: Mode, opened: String? = null): List<Category> =
    runCatching {
        val cfg = AppStore.loadConfig(this@loadBrowseCategories)
        // Missing credentials become empty strings, so the request is still made.
        val u = AppStore.username(this@loadBrowseCategories) ?: ""
        val p = AppStore.password(this@loadBrowseCategories) ?: ""
        val all = when (mode) {
            Mode.VOD    -> ContentApi.vodCategories(cfg.primaryHost, u, p)
            Mode.SERIES -> ContentApi.seriesCategories(cfg.primaryHost, u, p)
            // Live mode has no categories here, so it always yields an empty list.
            Mode.LIVE   -> emptyList()
        }
        val hidden = SettingsStore.hidden(this@loadBrowseCategories)
        val locked = SettingsStore.locked(this@loadBrowseCategories)
        // Hidden and locked entries are keyed as "<MODE>:<categoryId>".
        val visible = all.filterNot { hidden.contains("${mode.name}:${it.id}") || (locked.contains("${mode.name}:${it.id}") && it.id != opened) }
        // Pinning runs on the filtered list and is keyed by category name, not id.
        pinFirst(visible, cfg.pinnedCategory) { it.name }
    }.getOrDefault(emptyList())
