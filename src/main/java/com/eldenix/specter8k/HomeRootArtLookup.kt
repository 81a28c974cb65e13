package com.eldenix.specter8k

import java.util.LinkedHashMap

// Phone-side TMDB art lookup: look up each hero item by name, dropping failed lookups and hits
// that have neither a backdrop nor a poster.
internal class HomeRootArtLookup(
    private val heroItems: List<HomeComposeActivity.HeroItem>,
    private val phoneTmdbKey: String,
) {
    fun run(): Map<String, Tmdb.Hit> {
        val found = LinkedHashMap<String, Tmdb.Hit>()
        for (h in heroItems) {
            // A throwing lookup counts as a miss, so one bad title does not stop the rest.
            val hit = runCatching { Tmdb.lookup(phoneTmdbKey, h.name, h.mode == "SERIES") }.getOrNull()
            if (hit != null && (hit.backdrop.isNotBlank() || hit.poster.isNotBlank())) {
                // Keys use the "mode:id" form, and LinkedHashMap keeps hero order.
                found["${h.mode}:${h.id}"] = hit
            }
        }
        return found
    }
}
