/*
 * Clears entered after a 220 ms delay, but skips the reset entirely if the pill has focus when
 * called.
 */
package com.eldenix.specter8k

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun tvSegPillResetEntered(
    pillHasFocus: MutableState<Boolean>,
    entered: MutableState<Boolean>
) {
    if (pillHasFocus.value) return
    delay(220L)
    entered.value = false
}
