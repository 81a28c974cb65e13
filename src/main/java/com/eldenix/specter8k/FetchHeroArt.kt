/*
 * Wraps loadHeroArt in a suspending call that runs it on Dispatchers.IO, passing every argument
 * through unchanged.
 */
package com.eldenix.specter8k

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchHeroArt(
    d: HomeComposeActivity.HomeData,
    heroes: List<HomeComposeActivity.HeroItem>,
    heroTmdbKey: String,
    plots: MutableState<Map<String, String>>,
    tmdbArt: MutableState<Map<String, String>>,
) {
    // The caller suspends until loadHeroArt returns on an IO thread.
    withContext(Dispatchers.IO) {
        loadHeroArt(d, heroes, heroTmdbKey, plots, tmdbArt)
    }
}
