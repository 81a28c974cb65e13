package com.eldenix.specter8k

import androidx.media3.exoplayer.ExoPlayer

/**
 * Keeps a single ExoPlayer alive across screens for live TV, together with the
 * id, name and icon of the stream it is playing.
 */
object LivePlayerHolder {
    /**
     * Changes only go through attach, update and clear.
     */
    var player: ExoPlayer? = null
        private set
    var streamId: String = ""
        private set
    var streamName: String = ""
        private set
    var streamIcon: String = ""
        private set

    fun attach(p: ExoPlayer, id: String, name: String, icon: String) {
        player = p; streamId = id; streamName = name; streamIcon = icon
    }

    /**
     * Switches the stream details while keeping the same player.
     */
    fun update(id: String, name: String, icon: String) {
        streamId = id; streamName = name; streamIcon = icon
    }

    /**
     * Drops the references without releasing the player. Use releaseAndClear when the player
     * should be released.
     */
    fun clear() { player = null; streamId = ""; streamName = ""; streamIcon = "" }

    fun releaseAndClear() {
        // A failing release is ignored, so the state is still cleared.
        try { player?.release() } catch (_: Throwable) {}
        clear()
    }
}
