/*
 * Tests the settings screens in both forms, the Compose SettingsComposeActivity and the View-based
 * SettingsActivity: parental PIN checks, account switches that record the host that answered, M3U
 * group and channel browsing, the channel-sort tile, and keeping the locks of a section whose
 * categories fail to load. Compose screens are driven through semantics finders by tap and
 * typeTwo. The View screen is driven by finding a tile in tilesGrid by its text and clicking items
 * in the AlertDialogs that ShadowDialog records. Results are checked in the stores, in the latest
 * toast text or in the next started activity.
 */
package com.eldenix.specter8k

import android.app.AlertDialog
import android.content.Intent
import android.widget.GridLayout
import android.widget.ListView
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import panel.PanelServer

/** Accounts, settings, parental PIN, M3U playlists. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule().also { Panel.compose = it }
    private val server = PanelServer()

    @After fun stop() = server.close()

    private fun s(id: Int) = Panel.ctx.getString(id)
    private fun tap(text: String) {
        // The text counts as reachable once scrolling the first scrollable node to it succeeds, or
        // once the text already exists without a scroll, as in a dialog. hasClickAction then picks
        // the clickable node rather than a plain label with the same text.
        Panel.waitFor { runCatching { rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text)) }.isSuccess || rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasClickAction() and hasText(text)).performSemanticsAction(SemanticsActions.OnClick)
    }
    private fun typeTwo(a: String, b: String) {
        // Waits for at least two editable fields and fills the first and second in tree order.
        // Each field is found again before typing, because typing can recompose the tree.
        Panel.waitFor { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size >= 2 }
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(a)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(b)
    }
    /**
     * Waits until the latest toast shows the given string.
     */
    private fun toast(id: Int) = Panel.waitFor { ShadowToast.getTextOfLatestToast() == s(id) }

    /**
     * Runs three rounds on one screen. "12" fails the length check with pin_short, 1234 against
     * 1235 fails the repeat with pin_mismatch, and 1234 twice is saved. verifyPin then accepts
     * 1234.
     */
    @Test fun composePinIsCheckedForLengthAndRepeatBeforeItIsSaved() {
        Panel.signIn(server)
        ActivityScenario.launch(SettingsComposeActivity::class.java)
        for ((a, b, msg) in listOf(Triple("12", "12", R.string.pin_short), Triple("1234", "1235", R.string.pin_mismatch), Triple("1234", "1234", R.string.pin_saved))) {
            tap(s(R.string.parental_lock))
            rule.onNode(hasClickAction() and hasText(s(R.string.pin_set))).performSemanticsAction(SemanticsActions.OnClick)
            typeTwo(a, b)
            rule.onNode(hasClickAction() and hasText(s(R.string.ok))).performSemanticsAction(SemanticsActions.OnClick)
            toast(msg)
        }
        assertTrue(SettingsStore.verifyPin(Panel.ctx, "1234"))
    }

    /**
     * The primary host is dead and the backup is live. Adding an account tries the hosts in order,
     * the backup answers, and it becomes the active host while the new user becomes the session
     * and home opens.
     */
    @Test fun anAccountAddedOnTheBackupHostRecordsThatHost() {
        Panel.useConfig(Panel.deadHost(), backup = server.host)
        // An existing session makes this an account switch rather than a first sign-in.
        AppStore.saveSession(Panel.ctx, "old", "x", "")
        ActivityScenario.launch(SettingsComposeActivity::class.java)
        tap(s(R.string.settings_change_playlist))
        rule.onNode(hasClickAction() and hasText(s(R.string.add_account))).performSemanticsAction(SemanticsActions.OnClick)
        typeTwo(server.user, server.pass)
        rule.onNode(hasClickAction() and hasText(s(R.string.login_button))).performSemanticsAction(SemanticsActions.OnClick)
        toast(R.string.account_switched)
        assertEquals(server.host, AppStore.activeHost(Panel.ctx))
        assertEquals(server.user, AppStore.username(Panel.ctx))
        assertEquals(HomeComposeActivity::class.java.name, shadowOf(Panel.app).nextStartedActivity.component?.className)
    }

    /**
     * The playlist has two entries in two groups, so the list first shows 2 rows. Clicking
     * position 1 opens the "Kids" group with its single channel, and clicking that channel starts
     * playback with the channel's stream address in the "url" extra.
     */
    @Test fun anM3uPlaylistListsItsGroupsThenChannelsAndPlaysOne() {
        server.files["/list.m3u"] = ("#EXTM3U\n#EXTINF:-1 tvg-logo=\"\" group-title=\"Docs\",Deep Sea\n${server.host}/live/demo/demo123/101\n" +
            "#EXTINF:-1 group-title=\"Kids\",Cartoon Hour\n${server.host}/live/demo/demo123/102\n").toByteArray()
        Panel.signIn(server)
        M3uStore.add(Panel.ctx, "Mine", server.host + "/list.m3u")
        ActivityScenario.launch<M3uActivity>(Intent(Panel.ctx, M3uActivity::class.java).putExtra("m3u_url", server.host + "/list.m3u").putExtra("m3u_name", "Mine")).onActivity { act ->
            val list = act.findViewById<ListView>(R.id.list)
            Panel.waitFor { list.adapter?.count == 2 }
            list.performItemClick(null, 1, 1L)
            assertEquals(1, list.adapter.count)
            list.performItemClick(null, 0, 0L)
        }
        val play = shadowOf(Panel.app).nextStartedActivity
        assertEquals(server.host + "/live/demo/demo123/102", play.getStringExtra("url"))
    }

    @Test fun viewSettingsSortTileSavesTheOrder() {
        Panel.signIn(server)
        ActivityScenario.launch(SettingsActivity::class.java).onActivity { act ->
            val grid = act.findViewById<GridLayout>(R.id.tilesGrid)
            // Collects the texts of every TextView inside each tile, however deeply nested, and
            // takes the first tile whose texts include the sort label.
            val tile = (0 until grid.childCount).map { grid.getChildAt(it) }.first { v ->
                fun texts(x: android.view.View): List<String> = (x as? TextView)?.let { listOf(it.text.toString()) }
                    ?: (x as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()
                texts(v).contains(s(R.string.settings_channel_sort))
            }
            tile.performClick()
        }
        Panel.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // Choosing item 2 must store sort 2 and close the dialog.
        d.listView.performItemClick(null, 2, 2L)
        Panel.waitFor { SettingsStore.listSort(Panel.ctx) == 2 }
        assertFalse(d.isShowing)
    }

    /**
     * Uses the same recursive text search as the sort test, so a tile is found by its visible
     * label wherever that label sits inside it.
     */
    private fun clickTile(act: SettingsActivity, label: String) {
        val grid = act.findViewById<GridLayout>(R.id.tilesGrid)
        fun texts(x: android.view.View): List<String> = (x as? TextView)?.let { listOf(it.text.toString()) }
            ?: (x as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()
        (0 until grid.childCount).map { grid.getChildAt(it) }.first { texts(it).contains(label) }.performClick()
    }

    /**
     * Waits until a dialog is showing, because the latest recorded dialog can still be one that an
     * earlier step dismissed.
     */
    private fun latestDialog(): AlertDialog {
        Panel.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * The panel fixture lacks series_categories, so that request fails while the VOD and live
     * sections load. The preset locks SERIES:20 and VOD:10 must both survive a save on the View
     * screen and on the Compose screen, even though the series categories never appeared.
     */
    @Test fun lockingKeepsTheLocksOfASectionWhoseCategoriesFailToLoad() {
        // The panel answers the series categories with an error; the other sections load.
        PanelServer(PanelServer.load().apply { remove("series_categories") }).use { panel ->
            Panel.signIn(panel)
            SettingsStore.setPin(Panel.ctx, "1234")
            SettingsStore.setLocked(Panel.ctx, setOf("SERIES:20", "VOD:10"))
            ActivityScenario.launch(SettingsActivity::class.java).onActivity { clickTile(it, s(R.string.parental_lock)) }
            // Item 2 of the parental menu opens category locking. Its dialog is told apart from
            // the menu by a positive button labelled save.
            latestDialog().listView.performItemClick(null, 2, 2L)
            Panel.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.text == s(R.string.save) }
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            toast(R.string.saved)
            assertEquals(setOf("SERIES:20", "VOD:10"), SettingsStore.locked(Panel.ctx))
            // The same on the Compose screen.
            ActivityScenario.launch(SettingsComposeActivity::class.java)
            tap(s(R.string.parental_lock))
            tap(s(R.string.lock_cats))
            tap(s(R.string.save))
            assertEquals(setOf("SERIES:20", "VOD:10"), SettingsStore.locked(Panel.ctx))
        }
    }

    /**
     * On the View screen, item 0 of the parental menu opens the PIN dialog. Every EditText in it,
     * entry and repeat alike, gets 4321, so the PIN is saved. Then two dialogs from the playlist
     * tile, with the first entry chosen in each, switch to the saved account. Because the primary
     * host is dead, the backup becomes the active host.
     */
    @Test fun viewPinIsSetAndAViewAccountSwitchRecordsItsHost() {
        Panel.useConfig(Panel.deadHost(), backup = server.host)
        AppStore.saveSession(Panel.ctx, server.user, server.pass, "")
        AccountsStore.addOrUpdate(Panel.ctx, server.user, server.pass, "")
        ActivityScenario.launch(SettingsActivity::class.java).onActivity { clickTile(it, s(R.string.parental_lock)) }
        latestDialog().listView.performItemClick(null, 0, 0L)
        val pin = latestDialog()
        fun fields(v: android.view.View): List<android.widget.EditText> = (v as? android.widget.EditText)?.let { listOf(it) }
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { fields(g.getChildAt(it)) } } ?: emptyList()
        fields(pin.window!!.decorView).forEach { it.setText("4321") }
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast(R.string.pin_saved)
        assertTrue(SettingsStore.verifyPin(Panel.ctx, "4321"))

        ActivityScenario.launch(SettingsActivity::class.java).onActivity { clickTile(it, s(R.string.settings_change_playlist)) }
        latestDialog().listView.performItemClick(null, 0, 0L)
        latestDialog().listView.performItemClick(null, 0, 0L)
        toast(R.string.account_switched)
        assertEquals(server.host, AppStore.activeHost(Panel.ctx))
    }
}
