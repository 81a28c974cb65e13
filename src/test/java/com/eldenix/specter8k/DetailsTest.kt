/*
 * Robolectric tests cover the details, favourites and search screens against a local PanelServer,
 * in both their Compose and legacy View forms. Each test signs in through Panel and seeds
 * LibraryStore when it needs saved progress or favourites. It then drives the screen with
 * Panel.waitText, Panel.tap and semantics actions, and checks the started Intent or the store's
 * state afterwards.
 */
package com.eldenix.specter8k

import android.content.Intent
import android.widget.Button
import android.widget.ListView
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasScrollAction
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
import org.robolectric.shadows.ShadowToast
import panel.PanelServer

/** Details, favourites, search. */
@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    @get:Rule val rule = createEmptyComposeRule().also { Panel.compose = it }
    private val server = PanelServer()

    @After fun stop() = server.close()

    /**
     * Builds the details Intent, carrying the mode and item_id extras that the screen loads from.
     */
    private fun info(mode: String, id: String) = Intent(Panel.ctx, InfoComposeActivity::class.java).putExtra("mode", mode).putExtra("item_id", id)

    @Test fun movieDetailsPlayFromTheSavedPositionAndToggleTheFavourite() {
        Panel.signIn(server)
        // The saved position is 120,000 ms of a 6,000,000 ms movie (2 of 100 minutes), so resume
        // must pass resume_ms 120000 along with the movie's .mp4 URL.
        LibraryStore.saveProgress(Panel.ctx, "VOD:1003", "VOD", "1003", "Quiet Harbour", "", "mp4", 120_000, 6_000_000)
        ActivityScenario.launch<InfoComposeActivity>(info("VOD", "1003"))
        Panel.waitText("Two sisters reopen their father's boatyard.")
        Panel.tap(Panel.ctx.getString(R.string.resume_watch))
        val play = Panel.nextStarted()
        assertTrue(play.getStringExtra("url")!!.endsWith("/movie/demo/demo123/1003.mp4"))
        assertEquals(120_000, play.getIntExtra("resume_ms", -1))
        // The favourite button must write straight to LibraryStore, which is checked right after
        // the tap.
        Panel.tap(Panel.ctx.getString(R.string.add_favorite))
        assertTrue(LibraryStore.isFavorite(Panel.ctx, "VOD", "1003"))
    }

    @Test fun seriesDetailsListSeasonsAndAnEpisodePlays() {
        Panel.signIn(server)
        ActivityScenario.launch<InfoComposeActivity>(info("SERIES", "501"))
        Panel.waitText("Fog Street")
        // Seasons load asynchronously, so the scroll of the first scrollable node is retried until
        // a "Return" node exists. The click then matches any clickable node whose text contains
        // "Return".
        Panel.waitFor { runCatching { rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Return")) }.isSuccess }
        rule.onNode(hasClickAction() and hasText("Return", substring = true)).performSemanticsAction(SemanticsActions.OnClick)
        val play = Panel.nextStarted()
        assertTrue(play.getStringExtra("url")!!.endsWith("/series/demo/demo123/50201.mp4"))
    }

    @Test fun legacyDetailsPlayTheMovie() {
        Panel.signIn(server)
        ActivityScenario.launch<InfoActivity>(Intent(Panel.ctx, InfoActivity::class.java).putExtra("mode", "VOD").putExtra("item_id", "1001")).onActivity { act ->
            val play = act.findViewById<Button>(R.id.btnPlay)
            // The legacy play button is used only after it turns visible, which means the item has
            // loaded.
            Panel.waitFor { play.visibility == View.VISIBLE }
            play.performClick()
        }
        assertTrue(Panel.nextStarted().getStringExtra("url")!!.endsWith("/movie/demo/demo123/1001.mp4"))
    }

    @Test fun favouritesPlayAChannelAndRemoveAnItem() {
        Panel.signIn(server)
        // Seeds one live and one VOD favourite. The live one must play by live_id, and a long
        // click on the VOD tile offers remove_favorite. The legacy list must then show a single
        // row, because both screens read the same store.
        LibraryStore.toggleFavorite(Panel.ctx, FavItem("LIVE", "201", "Arena Sport", "", ""))
        LibraryStore.toggleFavorite(Panel.ctx, FavItem("VOD", "1002", "Night Runner", "", "mkv"))
        ActivityScenario.launch(FavoritesComposeActivity::class.java)
        Panel.waitText("Arena Sport")
        Panel.tap("Arena Sport")
        assertEquals("201", Panel.nextStarted().getStringExtra("live_id"))
        rule.onNode(hasClickAction() and hasText("Night Runner")).performSemanticsAction(SemanticsActions.OnLongClick)
        Panel.tap(Panel.ctx.getString(R.string.remove_favorite))
        Panel.waitFor { !LibraryStore.isFavorite(Panel.ctx, "VOD", "1002") }
        ActivityScenario.launch(FavoritesActivity::class.java).onActivity { act ->
            val list = act.findViewById<ListView>(R.id.list)
            Panel.waitFor { list.adapter?.count == 1 }
        }
    }

    @Test fun searchNeedsTwoLettersThenFindsAndOpensAResult() {
        Panel.signIn(server)
        ActivityScenario.launch(SearchComposeActivity::class.java)
        Panel.waitText(Panel.ctx.getString(R.string.search_hint))
        // A single letter must be refused with the search_hint_min toast.
        rule.onAllNodesWithText(Panel.ctx.getString(R.string.search_hint))[0].performTextInput("f")
        Panel.tap(Panel.ctx.getString(R.string.search))
        Panel.waitFor { ShadowToast.getTextOfLatestToast() == Panel.ctx.getString(R.string.search_hint_min) }
        // The field now shows "f", so it is found by that text, and the input appends to make
        // "fog". Only "Fog Street" may match, and it must open the details in SERIES mode.
        rule.onAllNodesWithText("f")[0].performTextInput("og")
        Panel.tap(Panel.ctx.getString(R.string.search))
        Panel.waitText("Fog Street")
        assertFalse(rule.onAllNodesWithText("Iron Horizon").fetchSemanticsNodes().isNotEmpty())
        Panel.tap("Fog Street")
        val next = Panel.nextStarted()
        assertEquals(InfoComposeActivity::class.java.name, next.component?.className)
        assertEquals("SERIES", next.getStringExtra("mode"))
    }
}
