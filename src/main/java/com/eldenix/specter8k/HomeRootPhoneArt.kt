package com.eldenix.specter8k

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Phone-side TMDB art fallback for HomeComposeRootScreen's LaunchedEffect(phoneTmdbKey, heroItems):
// no-op while the phone TMDB key is blank; otherwise run the lookups on Dispatchers.IO and only
// install the hits map if it produced anything.
internal class HomeRootPhoneArt(
    private val phoneTmdbKey: String,
    private val heroItems: List<HomeComposeActivity.HeroItem>,
    private val phoneTmdbArt: MutableState<Map<String, Tmdb.Hit>>,
) {
    suspend fun run() {
        // With no key, no lookups run and any existing art stays as is.
        if (phoneTmdbKey.isBlank()) return
        val found = withContext(Dispatchers.IO) {
            HomeRootArtLookup(heroItems, phoneTmdbKey).run()
        }
        // An empty result leaves earlier art in place rather than clearing it.
        if (found.isNotEmpty()) phoneTmdbArt.value = found
    }
}
