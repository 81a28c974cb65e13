package com.eldenix.specter8k

/** One episode. */
data class Episode(
    val id: String,
    val title: String,
    val ext: String,
    val season: Int,
    val duration: String,
    val image: String = "",
    val number: Int = 0,
)
