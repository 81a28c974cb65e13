/*
 * Serves as a (KeyEvent) -> Boolean callback for the TV home root and acts only on D-pad up
 * key-down events. The scroll is launched in scope, so focus is requested at once without waiting
 * for the animation.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TvHomeRootKeyHandler(
    private val scope: CoroutineScope,
    private val boxScope: BoxScope,
    private val scrollState: ScrollState,
    private val watchFr: FocusRequester,
) : (KeyEvent) -> Boolean {
    // On D-pad up: scroll back to the top and move focus to watchFr; the event is consumed.
    override fun invoke(ev: KeyEvent): Boolean {
        if (ev.key != Key.DirectionUp || ev.type != KeyEventType.KeyDown) return false
        scope.launch { scrollToTopFromKey(scrollState) }
        // Any exception from requestFocus is caught and dropped, and the event is still consumed.
        boxScope.runCatching { watchFr.requestFocus() }
        return true
    }
}
