package com.eldenix.specter8k.ui

import androidx.compose.runtime.DisposableEffectResult

/** Üres dispose-eredmény a GlassDialogWindow effektjéhez. */
class GlassDialogWindowDispose : DisposableEffectResult {
    /**
     * There is nothing to release when the effect leaves composition.
     */
    override fun dispose() {}
}
