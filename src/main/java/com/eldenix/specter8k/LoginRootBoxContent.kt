/*
 * Draws a login form: username and password fields, an optional error line, a login button, and a
 * progress indicator that appears while busy. All values come from MutableState holders passed in.
 * Reading them during composition makes the form recompose whenever the fields, the click handler
 * or the login call write to them. A click checks the input and passes the trimmed username, the
 * password and the three message strings to LoginComposeActivity.loginRootAttemptLogin. The busy
 * flag disables both fields, blocks further clicks and shows the loading dots.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.GradientButton
import com.eldenix.specter8k.ui.SpecterColors

/**
 * The three messages arrive as ready strings, so the click lambda can use them outside
 * composition, where stringResource cannot be called. The five state holders are shared with
 * whoever creates this class and are also handed on to the login call.
 */
internal class LoginRootBoxContent(
    private val emptyMsg: String,
    private val activity: LoginComposeActivity,
    private val netMsg: String,
    private val failMsg: String,
    private val user: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val pass: MutableState<String>,
    private val passVisible: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        Column(
            modifier = Modifier
                .padding(22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // One color set is built per composition and used by both fields, so they look alike.
            // Focus switches the border, cursor and label to the bright violet.
            val fieldColors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = SpecterColors.textHigh,
                unfocusedTextColor = SpecterColors.textHigh,
                focusedContainerColor = SpecterColors.glass,
                unfocusedContainerColor = SpecterColors.glass,
                focusedBorderColor = SpecterColors.violetBright,
                unfocusedBorderColor = SpecterColors.glassBorder,
                cursorColor = SpecterColors.violetBright,
                focusedLabelColor = SpecterColors.violetBright,
                unfocusedLabelColor = SpecterColors.textDim,
            )

            // Each edit is written straight into user. While busy is true the field is disabled,
            // so its value cannot change mid-login.
            OutlinedTextField(
                value = user.value,
                onValueChange = { user.value = it },
                label = { Text(stringResource(R.string.username_label)) },
                singleLine = true,
                enabled = !busy.value,
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(14.dp))

            // Setting passVisible to true swaps the masking transformation for none and shows the
            // typed characters. The Password keyboard type applies in both states.
            OutlinedTextField(
                value = pass.value,
                onValueChange = { pass.value = it },
                label = { Text(stringResource(R.string.password_label)) },
                singleLine = true,
                enabled = !busy.value,
                visualTransformation = if (passVisible.value) VisualTransformation.None
                else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = { PasswordVisibilityToggle(passVisible) },
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth(),
            )

            // The value is copied to a local val so the null check can smart-cast it, because a
            // property read through the State interface cannot be smart-cast directly.
            val errStr = error.value
            if (errStr != null) {
                Spacer(Modifier.height(12.dp))
                Text(errStr, color = SpecterColors.coral, style = MaterialTheme.typography.bodyMedium)
            }

            Spacer(Modifier.height(20.dp))

            val loginLabel = stringResource(R.string.login_button)
            // Ignores clicks while a login is running; blank fields only show the empty-input message.
            val onLoginClick = remember(emptyMsg, activity, netMsg, failMsg) {
                {
                    if (!busy.value) {
                        // Only the username is trimmed. A username of "  " becomes empty and shows
                        // emptyMsg, while a password of " " is non-empty and is sent exactly as
                        // typed.
                        val u = user.value.trim()
                        val p = pass.value
                        if (u.isEmpty() || p.isEmpty()) {
                            error.value = emptyMsg
                        } else {
                            // The busy and error holders go along with both messages, so the login
                            // step gets the same state that this form reads and displays.
                            LoginComposeActivity.loginRootAttemptLogin(
                                activity,
                                busy,
                                error,
                                netMsg,
                                failMsg,
                                u,
                                p,
                            )
                        }
                    }
                }
            }
            // The button itself is never disabled. Repeat presses during a login are absorbed by
            // the busy check in onLoginClick.
            GradientButton(
                text = loginLabel,
                iconRes = R.drawable.ic_play,
                modifier = Modifier.fillMaxWidth(),
                onClick = onLoginClick,
            )

            // This block appears only while busy is true: the dots and the localized in-progress
            // text, centered under the button. It disappears on the recomposition after busy
            // returns to false.
            if (busy.value) {
                Spacer(Modifier.height(14.dp))
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    LoadingDots(dotSize = 7.dp)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        stringResource(R.string.logging_in),
                        color = SpecterColors.textDim,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
