/*
 * Wraps the visibility icon in a button that inverts the state the icon reads.
 */
package com.eldenix.specter8k

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun PasswordVisibilityToggle(passVisible: MutableState<Boolean>) {
    IconButton(
        onClick = remember { { passVisible.value = !passVisible.value } },
    ) {
        PasswordVisibilityIcon(passVisible)
    }
}
