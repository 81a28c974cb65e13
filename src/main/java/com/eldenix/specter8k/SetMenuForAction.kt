/*
 * When invoked, it stores its captured stream in menuFor, replacing any earlier value.
 */
package com.eldenix.specter8k

import androidx.compose.runtime.MutableState

class SetMenuForAction(
    private val stream: LiveStream,
    private val menuFor: MutableState<LiveStream?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = stream
    }
}
