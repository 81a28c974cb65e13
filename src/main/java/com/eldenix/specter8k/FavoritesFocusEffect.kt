/*
 * Requests focus through firstFocus only when the favorites list is non-empty.
 */
package com.eldenix.specter8k

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestFirstFavoriteFocus(
    favs: MutableState<List<FavItem>>,
    firstFocus: FocusRequester,
) {
    if (favs.value.isNotEmpty()) {
        // runCatching drops any exception the focus request throws.
        runCatching { firstFocus.requestFocus() }
    }
}
