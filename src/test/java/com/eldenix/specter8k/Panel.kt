package com.eldenix.specter8k

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import panel.PanelServer

/** Test helpers: the app context and the cached panel config as PanelSync would have saved it. */
object Panel {
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    val app: android.app.Application get() = ApplicationProvider.getApplicationContext()

    fun useConfig(primary: String, backup: String = "") {
        // Process-wide state of an earlier test's app must not leak into this one.
        HomeComposeActivity.Prefetch.install(null)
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

    /** An address on this machine where nothing listens. */
    fun deadHost(): String = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { "http://127.0.0.1:${it.localPort}" }
}
