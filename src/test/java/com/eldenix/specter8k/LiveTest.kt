/*
 * Robolectric tests of the live TV screens against a local PanelServer. Each test signs in,
 * launches a screen with ActivityScenario and waits for Compose text through Panel's helpers. It
 * then taps nodes and checks either the next started Intent's extras, LibraryStore or
 * LivePlayerHolder's shared player. The Compose rule is stored on Panel so its waitFor, waitText
 * and tap can reach whatever composition the scenario started.
 */
package com.eldenix.specter8k

import android.content.Intent
import android.widget.ListView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import org.junit.After
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import panel.PanelServer

/** Live TV, EPG and catch-up, TV guide. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    /**
     * An empty rule launches nothing itself; handing it to Panel.compose lets Panel.waitFor idle
     * compositions and lets waitText and tap search the activities that ActivityScenario opens.
     */
    @get:Rule val rule = createEmptyComposeRule().also { Panel.compose = it }
    /**
     * A fresh server per test; signIn saves its host and credentials as the app's config and
     * session.
     */
    private val server = PanelServer()

    /**
     * Runs after every test so the next test's server does not share this one's state.
     */
    @After fun stop() = server.close()


    @Test fun liveCategoriesCountTheirChannelsAndFullscreenZapsOverTheList() {
        Panel.signIn(server)
        // The extra chooses the category the screen opens on; the test waits for a channel name
        // before it touches the chips.
        val live = ActivityScenario.launch<LiveComposeActivity>(Intent(Panel.ctx, LiveComposeActivity::class.java).putExtra("live_cat_id", "2"))
        // Memory class 512 keeps the device from counting as light, so the fullscreen intent
        // targets the Exo screen and may adopt the preview player.
        live.onActivity { shadowOf(it.getSystemService(android.app.ActivityManager::class.java)).setMemoryClass(512) }
        Panel.waitText("Arena Sport", substring = true)
        // The chip label is the category name followed by its channel count.
        Panel.tap("News  2", substring = true)
        // The channel list is the second scrollable list, under the category chips.
        Panel.waitFor { runCatching { rule.onAllNodes(hasScrollToIndexAction())[1].performScrollToNode(hasText("World Report", substring = true)) }.isSuccess }
        // Two taps on the same row: the fullscreen intent is only read after the second one.
        Panel.tap("2.  World Report", substring = true)
        Panel.tap("2.  World Report", substring = true)
        val full = Panel.nextStarted()
        assertEquals("102", full.getStringExtra("live_id"))
        // zap_ids holds the category's channel ids in list order, and zap_index 1 points at "102"
        // within it, so fullscreen can step over the same list.
        assertEquals(listOf("101", "102"), full.getStringArrayListExtra("zap_ids"))
        assertEquals(1, full.getIntExtra("zap_index", -1))
        // adopt_live asks the Exo screen to take over the preview's player instead of opening a
        // new one.
        assertTrue(full.getBooleanExtra("adopt_live", false))
        // The last channel is already recorded when fullscreen starts, before that screen runs.
        assertEquals("102", LibraryStore.lastLiveId(Panel.ctx))
        // Zapped back to the first channel in fullscreen, then Back: the preview names that channel.
        ActivityScenario.launch<ExoPlayerActivity>(full).onActivity { it.findViewById<android.widget.Button>(R.id.btnExoPrev).performClick() }
        // STARTED then RESUMED replays the return to the live screen, where the preview must
        // follow the channel chosen in fullscreen.
        live.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        Panel.waitText("Specter News")
        assertTrue(LivePlayerHolder.player!!.playWhenReady)
    }

    /**
     * No memory class is set here, so the default device counts as light.
     */
    @Test fun onALightDeviceFullscreenStopsThePreviewWhichPlaysAgainOnReturn() {
        Panel.signIn(server)
        val live = ActivityScenario.launch(LiveComposeActivity::class.java)
        // The preview must be playing first, so that its stop can be observed.
        Panel.waitFor { LivePlayerHolder.player?.isPlaying == true }
        Panel.tap("1.  Specter News", substring = true)
        // The Ijk screen cannot adopt the preview's ExoPlayer: no hand-over, the preview stops.
        val full = Panel.nextStarted()
        assertEquals(IjkPlayerActivity::class.java.name, full.component?.className)
        assertFalse(full.getBooleanExtra("adopt_live", false))
        // STATE_IDLE shows the preview player was stopped, not merely paused, when the Ijk screen
        // opened.
        assertEquals(Player.STATE_IDLE, LivePlayerHolder.player!!.playbackState)
        live.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // Returning restarts the same held player.
        Panel.waitFor { LivePlayerHolder.player!!.isPlaying }
    }

    @Test fun anArchivedProgrammePlaysThroughTimeshiftAndOthersSayNoCatchup() {
        Panel.signIn(server)
        ActivityScenario.launch<LiveComposeActivity>(Intent(Panel.ctx, LiveComposeActivity::class.java).putExtra("live_cat_id", "1"))
        Panel.waitText("Specter News", substring = true)
        // A long click on the channel row opens the menu that holds the guide entry.
        rule.onNode(hasClickAction() and hasText("1.  Specter News")).performSemanticsAction(SemanticsActions.OnLongClick)
        Panel.tap(Panel.ctx.getString(R.string.epg_guide), substring = true)
        Panel.waitText("Morning Bulletin", substring = true)
        Panel.tap("Midday Desk", substring = true)
        // This programme has no archive, so the only outcome is the no_catchup toast.
        Panel.waitFor { ShadowToast.getTextOfLatestToast() == Panel.ctx.getString(R.string.no_catchup) }
        Panel.tap("Morning Bulletin", substring = true)
        val play = Panel.nextStarted()
        // The archived programme plays through a timeshift URL built from the server's
        // credentials, ending in the channel id "101".
        assertTrue(play.getStringExtra("url")!!.contains("/timeshift/demo/demo123/60/"))
        assertTrue(play.getStringExtra("url")!!.endsWith("/101"))
    }

    @Test fun theGuideListsEveryChannelAndARowPlaysIt() {
        Panel.signIn(server)
        ActivityScenario.launch(GuideActivity::class.java).onActivity { act ->
            val list = act.findViewById<ListView>(R.id.list)
            // Three rows: the guide lists channels from every category, not just one.
            Panel.waitFor { list.adapter?.count == 3 }
            // Row 2 belongs to channel "201".
            list.performItemClick(null, 2, 2L)
        }
        assertEquals("201", Panel.nextStarted().getStringExtra("live_id"))
        // The Compose guide is checked the same way, with a tap on a channel name instead of a
        // list click.
        ActivityScenario.launch(GuideComposeActivity::class.java)
        Panel.waitText("World Report", substring = true)
        Panel.tap("Specter News", substring = true)
        assertEquals("101", Panel.nextStarted().getStringExtra("live_id"))
    }
}
