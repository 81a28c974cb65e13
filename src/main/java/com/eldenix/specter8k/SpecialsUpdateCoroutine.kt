package com.eldenix.specter8k

import androidx.compose.runtime.MutableState

// Publishes the special rails (new arrivals, top rated).
internal suspend fun specialsUpdateCoroutine(
    sp: List<RailsComposeActivity.Rail>,
    specials: MutableState<List<RailsComposeActivity.Rail>>
) {
    // Replaces the whole list, so an empty list clears the specials.
    specials.value = sp
}
