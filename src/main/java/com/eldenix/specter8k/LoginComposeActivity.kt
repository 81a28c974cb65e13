/*
 * Runs the login screen: the device type fixes the orientation, a layered gradient backdrop is
 * drawn behind the form, and the form's fields live in Compose MutableState objects handed to
 * LoginRootBoxContent together with the activity. attemptLogin reads the raw config, tries each
 * saved host on a background thread, picks one result and hands it back to the main thread through
 * runOnUiThread and LoginResultAction. handleLoginResult clears the busy flag. On success it
 * stores the host, session and account, starts the home screen and closes this one. On failure it
 * puts the matching error text into errorState. busyState is set before the thread starts, which
 * keeps two attempts from overlapping.
 */
package com.eldenix.specter8k

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.LocalHazeState
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.SpecterTheme
import com.eldenix.specter8k.ui.specterSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

class LoginComposeActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The base context is passed through Lang.wrap before the activity uses it, so every later
        // resource lookup in this activity goes through the wrapped context.
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.mark(this, "login:create")
        // TV devices are locked to landscape and all other devices to portrait.
        requestedOrientation = if (Ui.isTv(this))
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContent {
            SpecterTheme {
                LoginRoot()
            }
        }
    }

    @Composable
    private fun AuroraBackdrop(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
        // The backdrop registers itself with specterSource only when a haze state is provided
        // through LocalHazeState. Without one, it stays a plain background.
        val hazeOn = LocalHazeState.current != null
        Box(modifier) {
            Box(
                Modifier.fillMaxSize()
                    .background(SpecterColors.navy950)
                    .then(if (hazeOn) Modifier.specterSource() else Modifier),
            ) {
                // Each glow is a radial gradient fading to transparent and pushed partly past an
                // edge. This first one is 560dp square and shifted 190dp left and 190dp up from
                // the top-start corner, so about a third of it lies off screen.
                Box(Modifier.align(Alignment.TopStart).size(560.dp).offset(x = (-190).dp, y = (-190).dp).background(Brush.radialGradient(listOf(SpecterColors.violet.copy(alpha = 0.40f), Color.Transparent))))
                Box(Modifier.align(Alignment.CenterEnd).size(520.dp).offset(x = 240.dp, y = 60.dp).background(Brush.radialGradient(listOf(SpecterColors.violetDeep.copy(alpha = 0.34f), Color.Transparent))))
                Box(Modifier.align(Alignment.BottomStart).size(600.dp).offset(x = (-220).dp, y = 220.dp).background(Brush.radialGradient(listOf(SpecterColors.mint.copy(alpha = 0.16f), Color.Transparent))))
            }
            // content is drawn after the backdrop Box, so it sits on top of the glows.
            content()
        }
    }

    @Composable
    private fun LoginRoot() {
        // These calls run on every composition of LoginRoot. The LaunchedEffect keyed on Unit runs
        // only once while the composable stays in composition.
        StepLog.mark(this, "login:root")
        StepLog.armWatchdog(this, "login")
        LaunchedEffect(Unit) { StepLog.frame(this@LoginComposeActivity, "login") }
        // remember keeps these values across recompositions. They start again from empty when the
        // composable leaves composition.
        val userState = remember { mutableStateOf("") }
        val passState = remember { mutableStateOf("") }
        val passVisibleState = remember { mutableStateOf(false) }
        val errorState = remember { mutableStateOf<String?>(null) }
        val busyState = remember { mutableStateOf(false) }

        // The strings are resolved here, inside composition, so the background login thread and
        // handleLoginResult can use them as plain text.
        val emptyMsg = stringResource(R.string.login_empty)
        val netMsg = stringResource(R.string.login_network_error)
        val failMsg = stringResource(R.string.login_failed)
        val brandCfg = remember { AppStore.loadConfig(this) }

        AuroraBackdrop(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                // LoginRootBoxContent returns a function, which is called right away with the
                // Box's scope as its receiver.
                LoginRootBoxContent(emptyMsg, this@LoginComposeActivity, netMsg, failMsg, userState, busyState, passState, passVisibleState, errorState)(this)
            }
        }
    }

    private fun attemptLogin(busyState: MutableState<Boolean>, errorState: MutableState<String?>, netMsg: String, failMsg: String, u: String, p: String) {
        // A second tap during an attempt returns here, because busyState is set on the main thread
        // before the worker thread starts.
        if (busyState.value) return
        errorState.value = null
        busyState.value = true
        // The config is read on the calling thread before the worker starts.
        val cfg = AppStore.loadRawConfig(this)
        thread {
            // Connexion automatique : on essaie tous les serveurs sauvegardés
            // (hosts()) jusqu'au premier qui répond et accepte les identifiants.
            val hosts = cfg.hosts().ifEmpty { listOf(cfg.primaryHost) }
            // result keeps the first answer seen or the first success. authAnswer keeps the first
            // failure that was not a network error.
            var result: AuthResult? = null
            var usedHost = hosts.first()
            var authAnswer: AuthResult? = null
            for (host in hosts) {
                val r = XtreamApi.authenticate(host, u, p)
                StepLog.mark(this, "auth:login $host -> ${if (r.ok) "OK" else r.message}")
                if (r.ok) { result = r; usedHost = host; break }
                // Réseau (serveur injoignable) : on essaie le suivant. Tout autre échec
                // (mauvais identifiants) on NOTE mais on poursuit : un autre serveur enregistré
                // a peut-être les bons identifiants (cas multi-serveurs / comptes différents).
                if (r.message != "network" && authAnswer == null) authAnswer = r
                // For example, hosts A (network error), B (credentials rejected) and C (network
                // error) leave result as A's answer and authAnswer as B's. The check after the
                // loop then swaps in B, so the user sees failMsg rather than netMsg.
                if (result == null) result = r
            }
            // Une vraie réponse du serveur prime sur une erreur réseau.
            if (result?.ok != true && authAnswer != null) result = authAnswer
            // hosts always has at least one entry because of the primaryHost fallback. The loop
            // therefore sets result at least once, and the !! cannot fail.
            val r = result!!
            val winningHost = usedHost
            // The UI state is only changed on the main thread.
            runOnUiThread(LoginResultAction(r, this, winningHost, u, p, netMsg, failMsg, busyState, errorState))
        }
    }

    companion object {
        /**
         * Lets code outside the class reach the private attemptLogin.
         */
        internal fun loginRootAttemptLogin(activity: LoginComposeActivity, busy: MutableState<Boolean>, error: MutableState<String?>, netMsg: String, failMsg: String, u: String, p: String) =
            activity.attemptLogin(busy, error, netMsg, failMsg, u, p)

        /** The main-thread end of attemptLogin: the session on success, the message otherwise. */
        fun handleLoginResult(r: AuthResult, activity: LoginComposeActivity, winningHost: String, u: String, p: String, netMsg: String, failMsg: String, busyState: MutableState<Boolean>, errorState: MutableState<String?>) {
            with(activity) {
                // busyState is cleared before branching, so a failed attempt leaves the form ready
                // to be submitted again.
                busyState.value = false
                if (r.ok) {
                    AppStore.setActiveHost(this, winningHost)
                    // expiryUnix is in seconds and is multiplied by 1000 for Date. It is formatted
                    // in the device's default time zone. A value of zero or below gives an empty
                    // expiry string.
                    val expiryDate = if (r.expiryUnix > 0) {
                        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(r.expiryUnix * 1000))
                    } else ""
                    // Session active, puis liste des comptes.
                    AppStore.saveSession(this, u, p, expiryDate)
                    AccountsStore.addOrUpdate(this, u, p, expiryDate)
                    // Synchronisation des comptes en arrière-plan.
                    SyncStore.pullAsync(this)
                    // finish() removes the login screen, so Back from the home screen does not
                    // return to it.
                    startActivity(Intent(this, HomeComposeActivity::class.java))
                    finish()
                } else {
                    // Messages distincts selon la cause : réseau ou identifiants refusés.
                    errorState.value = if (r.message == "network") netMsg else failMsg
                }
            }
        }
    }
}
