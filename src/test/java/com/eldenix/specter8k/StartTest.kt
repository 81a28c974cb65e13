/*
 * Tests how SplashActivity routes a start. Without a chosen language it opens the language gate;
 * without a session it opens login; with a session it opens home after prefetching its data. A
 * forced update is handled before maintenance, and maintenance stops the start. The file also
 * checks that choosing Arabic restarts the app right-to-left, and that a recorded crash is shown
 * on the next start. Routes are read from Panel.nextStarted or from the latest dialog.
 */
package com.eldenix.specter8k

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import panel.PanelServer

/** Start and route, the language gate, the crash report. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule().also { Panel.compose = it }
    private val server = PanelServer()

    @After fun stop() = server.close()


    /**
     * Waits until any dialog has been recorded, then treats it as an AlertDialog.
     */
    private fun latestDialog(): AlertDialog {
        Panel.waitFor { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * No language has been chosen yet, so the gate comes before login.
     */
    @Test fun firstStartOpensTheLanguageGate() {
        Panel.useConfig(server.host)
        ActivityScenario.launch(SplashActivity::class.java)
        assertEquals(LanguageGateActivity::class.java.name, Panel.nextStarted().component?.className)
    }

    @Test fun withoutSessionTheLoginOpens() {
        Panel.useConfig(server.host)
        // Choosing a language here skips the gate.
        Lang.choose(Panel.ctx, 1)
        ActivityScenario.launch(SplashActivity::class.java)
        assertEquals(LoginComposeActivity::class.java.name, Panel.nextStarted().component?.className)
    }

    /**
     * The prefetch flag and a get_vod_streams request show that home data was loaded before home
     * opened.
     */
    @Test fun withSessionHomeOpensWithItsDataPrefetched() {
        Panel.signIn(server)
        ActivityScenario.launch(SplashActivity::class.java)
        assertEquals(HomeComposeActivity::class.java.name, Panel.nextStarted().component?.className)
        assertTrue(HomeComposeActivity.Prefetch.ready(Panel.ctx))
        assertTrue(server.requests.any { "action=get_vod_streams" in it })
    }

    /**
     * The config sets both maintenance and a forced update with minimum version 99. The update
     * dialog with its own message must win, and its positive button must open UpdateActivity with
     * EXTRA_FORCED set.
     */
    @Test fun forcedUpdateComesBeforeMaintenanceAndOpensTheUpdater() {
        AppStore.saveConfig(Panel.ctx, PanelConfig.DEFAULT.copy(primaryHost = server.host, appEnabled = false,
            forceUpdate = true, minVersionCode = 99, updateUrl = server.host + "/app.apk", updateMessage = "Please update"))
        ActivityScenario.launch(SplashActivity::class.java)
        val dialog = latestDialog()
        assertEquals("Please update", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val next = Panel.nextStarted()
        assertEquals(UpdateActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra(UpdateActivity.EXTRA_FORCED, false))
    }

    /**
     * The default maintenance message is shown and no activity is started.
     */
    @Test fun maintenanceStopsTheStart() {
        AppStore.saveConfig(Panel.ctx, PanelConfig.DEFAULT.copy(primaryHost = server.host, appEnabled = false))
        ActivityScenario.launch(SplashActivity::class.java)
        assertEquals(Panel.ctx.getString(R.string.maintenance_default), shadowOf(latestDialog()).message)
        assertNull(shadowOf(Panel.app).nextStartedActivity)
    }

    @Test fun choosingArabicRestartsAtSplashRightToLeft() {
        ActivityScenario.launch(LanguageGateActivity::class.java)
        rule.onNodeWithText("العربية").performClick()
        val next = Panel.nextStarted()
        assertEquals(SplashActivity::class.java.name, next.component?.className)
        // FLAG_ACTIVITY_CLEAR_TASK means the restart drops the old task instead of stacking on it.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("ar", Lang.code(Panel.ctx))
        // Lang.wrap applies the chosen locale, so Arabic gives a right-to-left layout direction.
        assertEquals(View.LAYOUT_DIRECTION_RTL, Lang.wrap(Panel.ctx).resources.configuration.layoutDirection)
    }

    /**
     * After CrashLog.install, calling the default handler directly does what the runtime does with
     * an uncaught exception. runCatching keeps the test running if the handler rethrows. The
     * written log routes the next start to CrashActivity, whose first button opens HomeActivity
     * and deletes the log.
     */
    @Test fun aCrashIsShownOnTheNextStartAndOpensTheOldHome() {
        Panel.signIn(server)
        CrashLog.install(Panel.ctx)
        // What the runtime does with an exception no code catches.
        runCatching { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom in worker")) }
        assertTrue(CrashLog.file(Panel.ctx).readText().contains("boom in worker"))

        ActivityScenario.launch(SplashActivity::class.java)
        assertEquals(CrashActivity::class.java.name, Panel.nextStarted().component?.className)
        ActivityScenario.launch(CrashActivity::class.java).onActivity { crash ->
            val root = crash.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
            val buttons = root.getChildAt(2) as LinearLayout
            (buttons.getChildAt(0) as Button).performClick()
        }
        assertEquals(HomeActivity::class.java.name, Panel.nextStarted().component?.className)
        assertFalse(CrashLog.file(Panel.ctx).exists())
    }
}
