package com.eldenix.specter8k

/** A saved M3U playlist of M3uStore. */
data class M3uPlaylist(val name: String, val url: String)
