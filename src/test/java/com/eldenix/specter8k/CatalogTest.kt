/*
 * Robolectric tests drive the category, browse and items screens against a local PanelServer. Each
 * test signs in through Panel, then writes the stores the screen reads (hidden, locked and pinned
 * categories, pin, sort order, language) before launching the activity. It then waits for text,
 * taps nodes and checks the Intent the screen started. Panel's helpers find nodes through the
 * compose rule that each test class hands to Panel.compose.
 */
package com.eldenix.specter8k

import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import panel.PanelServer

/** Categories, browse a category, items of a category. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    /**
     * The rule goes into Panel.compose as it is created, so Panel.waitText and Panel.tap search
     * this test's compose tree.
     */
    @get:Rule val rule = createEmptyComposeRule().also { Panel.compose = it }
    private val server = PanelServer()

    /**
     * Closes the local panel server after each test.
     */
    @After fun stop() = server.close()


    /**
     * Waits until the newest dialog is showing. It types the pin into android.R.id.edit, or into
     * the first EditText found in the dialog's views when that id is missing, and then presses the
     * positive button.
     */
    private fun answerPin(pin: String) {
        Panel.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.findViewById<EditText>(android.R.id.edit)?.setText(pin) ?: run {
            // Depth-first search: a view that is an EditText is returned, otherwise its children
            // are searched in order and the first match wins.
            fun find(v: android.view.View): EditText? = (v as? EditText) ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            find(d.window!!.decorView)!!.setText(pin)
        }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Hiding "SERIES:21" must keep "Comedy" off the list. "SERIES:20" is locked, so the wrong pin
     * "0000" gives the pin_wrong toast and starts nothing, while "1234" opens the items screen
     * with cat_id "20".
     */
    @Test fun composeCategoriesLeaveHiddenOutAndAskThePinForLockedOnes() {
        Panel.signIn(server)
        SettingsStore.setHidden(Panel.ctx, setOf("SERIES:21"))
        SettingsStore.setPin(Panel.ctx, "1234")
        SettingsStore.setLocked(Panel.ctx, setOf("SERIES:20"))
        ActivityScenario.launch<CategoriesComposeActivity>(Intent(Panel.ctx, CategoriesComposeActivity::class.java).putExtra("mode", "SERIES"))
        Panel.waitText("Mystery")
        assertTrue(rule.onAllNodesWithText("Comedy").fetchSemanticsNodes().isEmpty())
        Panel.tap("Mystery")
        answerPin("0000")
        Panel.waitFor { ShadowToast.getTextOfLatestToast() == Panel.ctx.getString(R.string.pin_wrong) }
        assertNull(shadowOf(Panel.app).nextStartedActivity)
        Panel.tap("Mystery")
        answerPin("1234")
        val next = Panel.nextStarted()
        assertEquals(ItemsComposeActivity::class.java.name, next.component?.className)
        assertEquals("20", next.getStringExtra("cat_id"))
    }

    @Test fun thePinnedCategoryComesFirst() {
        Panel.signIn(server)
        AppStore.saveConfig(Panel.ctx, AppStore.loadRawConfig(Panel.ctx).copy(pinnedCategory = "Drama"))
        ActivityScenario.launch<CategoriesComposeActivity>(Intent(Panel.ctx, CategoriesComposeActivity::class.java).putExtra("mode", "VOD"))
        Panel.waitText("Action")
        // Sorts by reading order by weighting y by 10,000: a node at y=0, x=500 scores 500, and
        // one at y=1, x=0 scores 10,000. This holds while x stays below 10,000.
        fun pos(t: String) = rule.onNodeWithText(t).fetchSemanticsNode().positionInRoot.let { it.y * 10_000 + it.x }
        assertTrue(pos("Drama") < pos("Action"))
    }

    /**
     * The category "VOD:11" is locked, yet a browse opened directly with that id must list its two
     * items in order, with no pin prompt.
     */
    @Test fun browseKeepsTheLockedCategoryOpenedWithThePin() {
        Panel.signIn(server)
        SettingsStore.setLocked(Panel.ctx, setOf("VOD:11"))
        ActivityScenario.launch<BrowseActivity>(Intent(Panel.ctx, BrowseActivity::class.java)
            .putExtra("browse_mode", "VOD").putExtra(BrowseActivity.EXTRA_CAT_ID, "11")).onActivity { act ->
            val row = act.findViewById<android.widget.LinearLayout>(R.id.browseRow)
            Panel.waitFor { row.childCount > 0 }
            val names = (0 until row.childCount).map { row.getChildAt(it).findViewById<android.widget.TextView>(R.id.cellName).text.toString() }
            assertEquals(listOf("Quiet Harbour", "Paper Lanterns"), names)
        }
    }

    /**
     * Category "10" shows its hero "Iron Horizon", and tapping "Drama" must load that category's
     * item "Quiet Harbour".
     */
    @Test fun composeBrowseShowsTheHeroOfTheCategory() {
        Panel.signIn(server)
        ActivityScenario.launch<BrowseComposeActivity>(Intent(Panel.ctx, BrowseComposeActivity::class.java).putExtra("browse_mode", "VOD").putExtra("browse_cat_id", "10"))
        Panel.waitText("Iron Horizon")
        Panel.tap("Drama")
        Panel.waitText("Quiet Harbour")
    }

    @Test fun composeItemsSortTheGridAndASeriesTileOpensItsDetails() {
        Panel.signIn(server)
        SettingsStore.setListSort(Panel.ctx, 2)
        Lang.choose(Panel.ctx, 1) // English, so the grid runs left to right
        ActivityScenario.launch<ItemsComposeActivity>(Intent(Panel.ctx, ItemsComposeActivity::class.java)
            .putExtra("mode", "VOD").putExtra("cat_id", "10").putExtra("cat_name", "Action"))
        Panel.waitText("Night Runner")
        // Z–A: Night Runner comes before Iron Horizon.
        fun pos(t: String) = rule.onNodeWithText(t).fetchSemanticsNode().positionInRoot.let { it.y * 10_000 + it.x }
        assertTrue(pos("Night Runner") < pos("Iron Horizon"))
        // The second clickable node is expected to open the details screen for item "1001".
        rule.onAllNodes(hasClickAction())[1].performSemanticsAction(SemanticsActions.OnClick)
        val next = Panel.nextStarted()
        assertEquals(InfoComposeActivity::class.java.name, next.component?.className)
        assertEquals("1001", next.getStringExtra("item_id"))
    }

    /**
     * A channel tapped on the LIVE items screen must start playback with its live_id and a live
     * URL that contains the signed-in credentials.
     */
    @Test fun aLiveChannelOfTheItemsScreenPlaysInLiveMode() {
        Panel.signIn(server)
        ActivityScenario.launch<ItemsComposeActivity>(Intent(Panel.ctx, ItemsComposeActivity::class.java)
            .putExtra("mode", "LIVE").putExtra("cat_id", "1").putExtra("cat_name", "News"))
        Panel.waitText("Specter News")
        Panel.tap("Specter News")
        val next = Panel.nextStarted()
        assertEquals("101", next.getStringExtra("live_id"))
        assertTrue(next.getStringExtra("url")!!.contains("/live/demo/demo123/101"))
    }
}
