package com.eldenix.specter8k

import androidx.compose.runtime.MutableState

// Helper method to encapsulate the coroutine logic with delegated properties
internal suspend fun railsUpdateCoroutine(
    snapshot: List<RailsComposeActivity.Rail>,
    catRailsDelegate: MutableState<List<RailsComposeActivity.Rail>>,
    loadingDelegate: MutableState<Boolean>
) {
    // Rails are published before loading is cleared, so the list is in place when loading ends.
    catRailsDelegate.value = snapshot
    loadingDelegate.value = false
}
