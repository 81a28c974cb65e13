package com.eldenix.specter8k

import androidx.compose.runtime.MutableState

// Helper method to encapsulate the specials coroutine logic with delegated properties
internal suspend fun specialsUpdateCoroutine(
    sp: List<RailsComposeActivity.Rail>,
    specialsDelegate: MutableState<List<RailsComposeActivity.Rail>>
) {
    // Replaces the whole list, so an empty list clears the specials.
    specialsDelegate.value = sp
}
