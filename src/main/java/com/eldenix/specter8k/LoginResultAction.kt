/*
 * Wraps one login attempt's result and its context in a Runnable, so it can be handed wherever a
 * Runnable is expected.
 */
package com.eldenix.specter8k

import androidx.compose.runtime.MutableState

class LoginResultAction(private val result: AuthResult, private val activity: LoginComposeActivity, private val winningHost: String, private val u: String, private val p: String, private val netMsg: String, private val failMsg: String, private val busy: MutableState<Boolean>, private val error: MutableState<String?>) :
    Runnable {
    override fun run() {
        // Forwards every field, in the same order, to the static handler; busy and error are
        // MutableStates, so its writes reach any composition reading them.
        LoginComposeActivity.handleLoginResult(result, activity, winningHost, u, p, netMsg, failMsg, busy, error)
    }
}
