/*
 * Tests sign-in through LoginComposeActivity and the View-based LoginActivity against a
 * PanelServer. Good credentials save the session, expiry and account, record the host and open
 * home. An empty field is rejected before any request, and a wrong password or an unreachable host
 * shows its own message. With a dead primary, the backup that answers becomes active. submit
 * launches the Compose screen, types only the values that are not empty, and presses login.
 */
package com.eldenix.specter8k

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import panel.PanelServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val rule = createEmptyComposeRule().also { Panel.compose = it }
    private val server = PanelServer()

    @After fun stop() = server.close()

    /**
     * Leaving a field untouched when its value is empty lets the empty-field check run on a truly
     * blank field.
     */
    private fun submit(user: String, pass: String): ActivityScenario<LoginComposeActivity> {
        val scenario = ActivityScenario.launch(LoginComposeActivity::class.java)
        if (user.isNotEmpty()) rule.onNodeWithText(Panel.ctx.getString(R.string.username_label)).performTextInput(user)
        if (pass.isNotEmpty()) rule.onNodeWithText(Panel.ctx.getString(R.string.password_label)).performTextInput(pass)
        rule.onNodeWithText(Panel.ctx.getString(R.string.login_button)).performClick()
        return scenario
    }

    private fun waitForText(res: Int) {
        val text = Panel.ctx.getString(res)
        Panel.waitText(text)
    }

    @Test fun goodAccountSavesSessionAndOpensHome() {
        Panel.useConfig(server.host)
        val scenario = submit(server.user, server.pass)
        Panel.waitFor { AppStore.hasSession(Panel.ctx) }
        assertEquals(server.user, AppStore.username(Panel.ctx))
        assertEquals(server.host, AppStore.activeHost(Panel.ctx))
        // The expiry stored is the one the panel returns for its account.
        assertEquals("2030-01-01", AppStore.expiry(Panel.ctx))
        assertTrue(AccountsStore.accounts(Panel.ctx).any { it.user == server.user })
        scenario.onActivity { assertEquals(HomeComposeActivity::class.java.name, shadowOf(it).nextStartedActivity.component?.className) }
    }

    @Test fun emptyFieldShowsLoginEmpty() {
        Panel.useConfig(server.host)
        submit(server.user, "")
        waitForText(R.string.login_empty)
        // An empty request log shows that the empty-field check happens before any network call.
        assertTrue(server.requests.isEmpty())
    }

    @Test fun wrongPasswordShowsLoginFailed() {
        Panel.useConfig(server.host)
        submit(server.user, "wrong")
        waitForText(R.string.login_failed)
        assertFalse(AppStore.hasSession(Panel.ctx))
    }

    /**
     * Nothing answers at deadHost, so the message is the network error rather than login_failed.
     */
    @Test fun panelDownShowsNetworkError() {
        Panel.useConfig(Panel.deadHost())
        submit(server.user, server.pass)
        waitForText(R.string.login_network_error)
    }

    /**
     * The winning backup is stored as the active host, and loadConfig then reports it as the
     * primary.
     */
    @Test fun hostsAreTriedInOrderAndTheWinnerBecomesActive() {
        Panel.useConfig(Panel.deadHost(), backup = server.host)
        submit(server.user, server.pass)
        Panel.waitFor { AppStore.hasSession(Panel.ctx) }
        assertEquals(server.host, AppStore.activeHost(Panel.ctx))
        assertEquals(server.host, AppStore.loadConfig(Panel.ctx).primaryHost)
    }

    @Test fun legacyLoginSignsInOnThePrimaryHost() {
        Panel.useConfig(server.host)
        // onActivity fills the fields and clicks on the main thread, before nextStarted is read.
        ActivityScenario.launch(LoginActivity::class.java).onActivity {
            it.findViewById<android.widget.EditText>(R.id.etUsername).setText(server.user)
            it.findViewById<android.widget.EditText>(R.id.etPassword).setText(server.pass)
            it.findViewById<android.widget.Button>(R.id.btnLogin).performClick()
        }
        assertEquals(HomeComposeActivity::class.java.name, Panel.nextStarted().component?.className)
        assertEquals(server.user, AppStore.username(Panel.ctx))
    }
}
