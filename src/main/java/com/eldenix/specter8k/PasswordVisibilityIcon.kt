/*
 * Draws the password visibility icon from a shared Boolean state, which it reads during
 * composition so that any change to the state redraws the icon.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.SpecterColors

@Composable
internal fun PasswordVisibilityIcon(passVisible: MutableState<Boolean>) {
    // True shows the eye-off drawable and false the plain eye, while the content description stays
    // the same in both cases.
    Icon(
        painter = painterResource(
            if (passVisible.value) R.drawable.ic_eye_off else R.drawable.ic_eye
        ),
        contentDescription = stringResource(R.string.password_hint),
        modifier = Modifier.size(20.dp),
        tint = SpecterColors.textDim,
    )
}
