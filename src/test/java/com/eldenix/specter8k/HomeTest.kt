/*
 * Robolectric tests cover the phone, TV and legacy home screens, the rails screen and the image
 * loader against a local PanelServer. Most tests sign in through Panel, set stores (hidden pages,
 * progress, device type) and launch a screen. They then check its text, the Intent it starts, or
 * state after a lifecycle change or a key press. The image test checks that a view shows the
 * picture requested last, even when an earlier download finishes later.
 */
package com.eldenix.specter8k

import android.view.KeyEvent
import android.widget.TextView
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import androidx.lifecycle.Lifecycle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import panel.PanelServer

/** Account details, home, legacy home, rails. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createEmptyComposeRule().also { Panel.compose = it }
    private val server = PanelServer()

    @After fun stop() = server.close()


    @Test fun phoneHomeShowsTheRowsAndTheSubscription() {
        Panel.signIn(server)
        ActivityScenario.launch(HomeComposeActivity::class.java)
        Panel.waitText("Fog Street")
        Panel.waitText("Iron Horizon")
        // Tapping the username opens the subscription details, and the screen's load must also
        // have stored the max connections ("2").
        rule.onNodeWithText(server.user).performClick()
        Panel.waitText(Panel.ctx.getString(R.string.sub_details_title))
        rule.onNodeWithText(Panel.ctx.getString(R.string.sub_active)).assertExists()
        assertEquals("2", AppStore.subMaxConn(Panel.ctx))
    }

    @Test fun prefetchedHomeDataServesOnlyTheSessionItWasLoadedFor() {
        Panel.signIn(server)
        HomeComposeActivity.Prefetch.start(Panel.ctx)
        Panel.waitFor { HomeComposeActivity.Prefetch.ready(Panel.ctx) }
        // Another account signs in before home opens: home loads its own data.
        AppStore.saveSession(Panel.ctx, "other", "secret", "")
        ActivityScenario.launch(HomeComposeActivity::class.java)
        // Home must ask the server for the new user, and none of the prefetched first account's
        // text may show.
        Panel.waitFor { server.requests.any { "username=other" in it } }
        Panel.waitText("other")
        assertTrue(rule.onAllNodesWithText(server.user).fetchSemanticsNodes().isEmpty())
        assertEquals("other", AppStore.username(Panel.ctx))
    }

    @Test fun phoneDockLeavesHiddenPagesOutAndTheResumeRowFollowsAReturn() {
        Panel.signIn(server)
        SettingsStore.setHiddenPages(Panel.ctx, setOf("SERIES"))
        val home = ActivityScenario.launch(HomeComposeActivity::class.java)
        Panel.waitText("Iron Horizon")
        Panel.waitText(Panel.ctx.getString(R.string.nav_search))
        // Neither the dock nor the home's rows show the hidden page.
        assertTrue(rule.onAllNodesWithText(Panel.ctx.getString(R.string.series)).fetchSemanticsNodes().isEmpty())
        // Back from a play saved in the library, the continue-watching row shows it.
        LibraryStore.saveProgress(Panel.ctx, "VOD:1003", "VOD", "1003", "Quiet Harbour", "", "mp4", 600_000, 5_400_000)
        // Going back through STARTED to RESUMED makes home read the library again, so the newly
        // saved progress shows as a resume row.
        home.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        Panel.waitText(Panel.ctx.getString(R.string.resume_watch))
    }

    @Test fun aResumeEntryOfAnEpisodePlaysThatEpisode() {
        Panel.signIn(server)
        // An "EP" entry 60,000 ms into a 2,520,000 ms episode must play that episode's own series
        // URL.
        LibraryStore.saveProgress(Panel.ctx, "EP:50102", "EP", "50102", "Low Tide", "", "mp4", 60_000, 2_520_000)
        ActivityScenario.launch(HomeComposeActivity::class.java)
        Panel.waitText("Low Tide")
        // The unmerged text node is scrolled into view first, so the merged clickable tile can
        // then receive the click.
        rule.onNodeWithText("Low Tide", useUnmergedTree = true).performScrollTo()
        rule.onNode(hasClickAction() and hasText("Low Tide")).performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(Panel.nextStarted().getStringExtra("url")!!.endsWith("/series/demo/demo123/50102.mp4"))
    }

    @Test fun legacyHomeFillsItsRowsAndOpensTheLiveScreen() {
        Panel.signIn(server)
        // The clock view is captured inside onActivity so it can still be checked after the
        // scenario closes.
        var clock: TextView? = null
        val sc = ActivityScenario.launch(HomeActivity::class.java).onActivity { home ->
            Panel.waitFor { (home.findViewById<android.widget.LinearLayout>(R.id.rowMovies).childCount) > 0 }
            assertTrue(home.findViewById<TextView>(R.id.tvAccount).text.contains(server.user))
            home.findViewById<android.view.View>(R.id.cardLive).performClick()
            clock = home.findViewById(R.id.tvClock)
        }
        assertEquals(LiveComposeActivity::class.java.name, shadowOf(Panel.app).nextStartedActivity.component?.className)
        // The clock stops with the screen.
        sc.close()
        // After close, the text is blanked and the main looper is idled for 31 s. Any clock update
        // still scheduled would refill the text, so "" proves the updates stopped.
        clock!!.text = ""
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        assertEquals("", clock!!.text.toString())
    }

    @Test fun aReusedImageViewKeepsItsLatestPicture() {
        // A cached picture set after a download for the same view: the late download is dropped.
        val cached = "${server.host}/img/a.png"; val late = "${server.host}/img/b.png"
        var bmp: android.graphics.Bitmap? = null
        // Loading the cached picture first leaves its Bitmap in bmp, so identity can be compared
        // later.
        ImageLoader.loadBitmap(cached) { bmp = it }
        Panel.waitFor { bmp != null }
        val view = android.widget.ImageView(Panel.ctx).also { Exo.caller().setContentView(it) }
        ImageLoader.load(late, view)
        ImageLoader.load(cached, view)
        // Waiting for the request to /img/b.png ensures the late download was really made.
        Panel.waitFor { server.requests.contains("/img/b.png") }
        // The late bitmap gets up to 2 s to replace the picture, and runCatching swallows the
        // timeout. The view must still hold the very same cached Bitmap instance.
        runCatching { Panel.waitFor(2_000) { (view.drawable as android.graphics.drawable.BitmapDrawable).bitmap !== bmp } }
        assertTrue((view.drawable as android.graphics.drawable.BitmapDrawable).bitmap === bmp)
    }

    @Test fun railsShowNewArrivalsAndCategoryRails() {
        Panel.signIn(server)
        ActivityScenario.launch<RailsComposeActivity>(android.content.Intent(Panel.ctx, RailsComposeActivity::class.java).putExtra("mode", "VOD"))
        Panel.waitText("Action")
        Panel.waitFor { runCatching { rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Drama")) }.isSuccess }
        // The "Drama" rail header must open that category's items with cat_id "11".
        rule.onNode(hasClickAction() and hasText("Drama")).performSemanticsAction(SemanticsActions.OnClick)
        val next = shadowOf(Panel.app).nextStartedActivity
        assertEquals(ItemsComposeActivity::class.java.name, next.component?.className)
        assertEquals("11", next.getStringExtra("cat_id"))
    }

    @Test fun tvHomeShowsTheHeroAndOpensALiveCategoryFromItsRail() {
        Panel.signIn(server)
        // Device type 1 with touch mode off sets up the TV home, and D-pad focus must be active
        // from the start.
        SettingsStore.setDeviceType(Panel.ctx, 1)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val home = ActivityScenario.launch(HomeComposeActivity::class.java)
        Panel.waitText("Iron Horizon")
        // With a remote (no touch mode) something holds focus at start and the D-pad moves it.
        val focused = { rule.onAllNodes(isFocused()).fetchSemanticsNodes().map { it.id } }
        Panel.waitFor { focused().size == 1 }
        val first = focused()
        // Sends a full DPAD_DOWN press (down then up). Exactly one node must then hold focus, and
        // it must differ from the first.
        home.onActivity { a -> listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { a.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_DPAD_DOWN)) } }
        Panel.waitFor { focused().let { it.size == 1 && it != first } }
        Panel.waitFor { runCatching { rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Sports")) }.isSuccess }
        rule.onNode(hasClickAction() and hasText("Sports")).performSemanticsAction(SemanticsActions.OnClick)
        val next = shadowOf(Panel.app).nextStartedActivity
        assertEquals(LiveComposeActivity::class.java.name, next.component?.className)
        // A live category in the TV rail must open the live screen under "live_cat_id", the extra
        // key that TvHomeRailsOpenLive writes.
        assertEquals("2", next.getStringExtra("live_cat_id"))
    }
}
