package com.eldenix.specter8k

import tv.danmaku.ijk.media.player.IjkMediaPlayer

/** Holds a player and its stream metadata so it can be shared between screens. */
object IjkPlayerHolder {
    var player: IjkMediaPlayer? = null; private set
    var streamId: String = ""; private set
    var streamName: String = ""; private set
    var streamIcon: String = ""; private set
    /**
     * attach, update and clear never change this flag.
     */
    var displayHandedBack: Boolean = false
    /**
     * A player that is already held is not released here.
     */
    fun attach(p: IjkMediaPlayer, id: String, name: String, icon: String) { player = p; streamId = id; streamName = name; streamIcon = icon }
    /** Switching stream on the same player: update metadata only. */
    fun update(id: String, name: String, icon: String) { streamId = id; streamName = name; streamIcon = icon }
    /** Drops the references without releasing the player. */
    fun clear() { player = null; streamId = ""; streamName = ""; streamIcon = "" }
    /**
     * Release errors are swallowed, so the references are always cleared.
     */
    fun releaseAndClear() {
        try { player?.release() } catch (_: Throwable) {}
        clear()
    }
}
