package com.eldenix.specter8k

import androidx.compose.runtime.MutableState

// Publishes the rails loaded so far and ends the loading state.
internal suspend fun railsUpdateCoroutine(
    snapshot: List<RailsComposeActivity.Rail>,
    catRails: MutableState<List<RailsComposeActivity.Rail>>,
    loading: MutableState<Boolean>
) {
    // Rails are published before loading is cleared, so the list is in place when loading ends.
    catRails.value = snapshot
    loading.value = false
}
