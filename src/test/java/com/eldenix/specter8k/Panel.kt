package com.eldenix.specter8k

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import panel.PanelServer

/** Test helpers: the app context and the cached panel config as PanelSync would have saved it. */
object Panel {
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    val app: android.app.Application get() = ApplicationProvider.getApplicationContext()

    fun useConfig(primary: String, backup: String = "") {
        // Process-wide state of an earlier test's app must not leak into this one.
        HomeComposeActivity.Prefetch.install(null)
        PlaybackBus.streaming = false
        LivePlayerHolder.releaseAndClear()
        AppStore.saveConfig(ctx, PanelConfig.DEFAULT.copy(primaryHost = primary, backupHost = backup))
    }

    fun signIn(server: PanelServer) {
        useConfig(server.host)
        AppStore.saveSession(ctx, server.user, server.pass, "2030-01-01")
    }

    /** Set by tests with a Compose rule: coroutines of compositions run when it idles. */
    var compose: androidx.compose.ui.test.junit4.ComposeTestRule? = null

    /** Runs the main looper until [cond] holds: worker threads post their results there. */
    fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            compose?.let { runCatching { it.waitForIdle() } }
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (cond()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /** Waits until a node shows [text] (any composition of the running activities). */
    fun waitText(text: String, substring: Boolean = false) =
        waitFor { compose!!.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks the clickable node that shows [text], wherever it lies on the screen. */
    fun tap(text: String, substring: Boolean = false) =
        compose!!.onNode(hasClickAction() and hasText(text, substring)).performSemanticsAction(SemanticsActions.OnClick)

    /** The next activity the app starts. */
    fun nextStarted(): android.content.Intent {
        var next: android.content.Intent? = null
        waitFor { next = org.robolectric.Shadows.shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    /** An address on this machine where nothing listens. */
    fun deadHost(): String = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { "http://127.0.0.1:${it.localPort}" }
}
