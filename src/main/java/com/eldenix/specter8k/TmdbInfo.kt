package com.eldenix.specter8k

data class TmdbInfo(
    val overview: String,
    val rating: String,
    val backdropUrl: String,     // high-res wide image
    val cast: List<Pair<String, String>> // (name, photoUrl)
)
