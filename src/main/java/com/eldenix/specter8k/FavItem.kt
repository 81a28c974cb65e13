package com.eldenix.specter8k

/** A saved favourite; [mode] is "LIVE", "VOD" or another content mode. */
data class FavItem(
    val mode: String,
    val id: String,
    val name: String,
    val image: String,
    val ext: String,
    val au: String = "",
    val ah: String = ""
)
