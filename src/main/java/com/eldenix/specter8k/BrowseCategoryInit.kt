package com.eldenix.specter8k

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the categories and selects [initialCatId] if present, otherwise the first category. */
internal suspend fun BrowseComposeActivity.initBrowseCategories(
    cats: androidx.compose.runtime.MutableState<List<Category>>,
    mode: Mode,
    initialCatId: String?,
    selectedId: androidx.compose.runtime.MutableState<String?>,
) {
    // Network and store reads run off the main thread.
    val loaded = withContext(Dispatchers.IO) { loadBrowseCategories(mode, initialCatId) }
    cats.value = loaded
    // A null or unknown initialCatId falls back to the first category, and an empty list selects
    // null.
    selectedId.value = loaded.firstOrNull { it.id == initialCatId }?.id ?: loaded.firstOrNull()?.id
}
