package com.eldenix.specter8k.ui

/**
 * Globális átlátszóság ("glass") kapcsoló, alapból bekapcsolva.
 */
object GlassState {
    /**
     * Volatile for cross-thread visibility; a plain field, so changes trigger no recomposition.
     */
    @Volatile
    var enabled: Boolean = true
}
