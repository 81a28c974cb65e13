package com.eldenix.specter8k

import androidx.compose.runtime.MutableState

/**
 * Holds the arguments as given at construction; run() passes them unchanged, in order, to
 * handleLoginResult.
 */
class LoginComposeActivityLambda1(private val result: AuthResult, private val activity: LoginComposeActivity, private val text1: String, private val text2: String, private val text3: String, private val text4: String, private val text5: String, private val state: MutableState<*>, private val state1: MutableState<*>) :
    Runnable {
    override fun run() {
        LoginComposeActivity.handleLoginResult(result, activity, text1, text2, text3, text4, text5, state, state1)
    }
}
