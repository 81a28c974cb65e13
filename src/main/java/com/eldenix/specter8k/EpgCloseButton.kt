/*
 * Renders a Close text button whose click sets the shared EPG state holder to null, which
 * recomposes whatever reads that state.
 */
package com.eldenix.specter8k

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EpgCloseButton(
    private val epgState: MutableState<ItemsComposeActivity.EpgState?>
) {
    @Composable
    fun Content() {
        TextButton(onClick = { epgState.value = null }) { Text("Close") }
    }
}
