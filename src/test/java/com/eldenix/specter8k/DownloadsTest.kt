/*
 * Robolectric tests follow downloads from start to finish against a local PanelServer. One test
 * enqueues a movie from its details screen, then plays and deletes it from the Downloads screen.
 * The other seeds a paused row and its part file by hand, then resumes it. Both compare the bytes
 * on disk with server.media, and they share the global PlaybackBus.streaming flag, which is reset
 * after each test.
 */
package com.eldenix.specter8k

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import panel.PanelServer

/** Downloads: enqueue from the details, the Downloads screen, play, delete; Range resume. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    @get:Rule val rule = createEmptyComposeRule().also { Panel.compose = it }
    private val server = PanelServer()

    /**
     * PlaybackBus.streaming is global, so it is cleared here as well, keeping a failed test from
     * leaving later downloads held back.
     */
    @After fun stop() { PlaybackBus.streaming = false; server.close() }

    private fun s(id: Int) = Panel.ctx.getString(id)

    @Test fun aMovieDownloadedFromItsDetailsPlaysLocallyAndIsDeleted() {
        Panel.signIn(server)
        val info = ActivityScenario.launch<InfoComposeActivity>(Intent(Panel.ctx, InfoComposeActivity::class.java).putExtra("mode", "VOD").putExtra("item_id", "1001"))
        Panel.waitText("Iron Horizon")
        Panel.tap(s(R.string.download))
        // Waits up to 30 s for the first row to reach "DONE". The saved file must then equal the
        // server's media byte for byte.
        Panel.waitFor(30_000) { DownloadsStore.items(Panel.ctx).firstOrNull()?.status == "DONE" }
        val item = DownloadsStore.items(Panel.ctx).single()
        assertArrayEquals(server.media("movie", "1001"), DownloadsStore.fileFor(Panel.ctx, item).readBytes())
        // The details screen is closed before the Downloads screen opens, so node lookups only see
        // one screen.
        info.close()

        ActivityScenario.launch(DownloadsComposeActivity::class.java)
        Panel.waitText("Iron Horizon")
        Panel.tap(s(R.string.play))
        // A finished download plays in ExoPlayerActivity from the local file, whose URL ends with
        // the row's fileName.
        val play = shadowOf(Panel.app).nextStartedActivity
        assertEquals(ExoPlayerActivity::class.java.name, play.component?.className)
        assertTrue(play.getStringExtra("url")!!.endsWith(item.fileName))
        Panel.tap(s(R.string.download_delete))
        // The confirm button is looked up only inside a dialog, so it can't match another node
        // with the same "delete" text.
        rule.onNode(hasClickAction() and hasText(s(R.string.delete)) and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        Panel.waitFor { DownloadsStore.items(Panel.ctx).isEmpty() }
        assertFalse(DownloadsStore.fileFor(Panel.ctx, item).exists())
        Panel.waitText(s(R.string.no_downloads))
        // The storage total is read again with the list.
        assertTrue(rule.onAllNodesWithText(s(R.string.storage_used).substringBefore("%"), substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test fun aPausedDownloadResumesFromItsPartFile() {
        Panel.signIn(server)
        val media = server.media("series", "50101")
        val acc = DownloadsStore.currentAcc(Panel.ctx)
        // A hand-built PAUSED row records 1000 of media.size bytes done. Its key is "EP:50101@"
        // plus the account's prefix, so it belongs to the signed-in account.
        val item = DownloadItem("EP:50101@" + DownloadsStore.accPrefix(acc), "EP", "50101", "Arrival", "", "mp4",
            ContentApi.episodeUrl(server.host, server.user, server.pass, "50101", "mp4"), "ep_50101.mp4", 1000, media.size.toLong(), "PAUSED", 1L, acc)
        DownloadsStore.upsert(Panel.ctx, item)
        // The part file holds exactly the first 1000 bytes, so resuming has to continue from byte
        // 1000 and not start again.
        DownloadsStore.partFileFor(Panel.ctx, item).apply { parentFile?.mkdirs(); writeBytes(media.copyOf(1000)) }
        ActivityScenario.launch(DownloadsComposeActivity::class.java)
        // A play holds the resumed row back: it waits longer than the screen's one-second refresh.
        PlaybackBus.streaming = true
        Panel.tap(s(R.string.download_resume))
        Panel.waitText(s(R.string.download_queued))
        // The compose clock moves 3 s while streaming is on, which is longer than the screen's
        // one-second refresh, before the flag is cleared.
        rule.mainClock.advanceTimeBy(3_000)
        PlaybackBus.streaming = false
        // The open screen follows the row to its end (its refresh waits a second).
        Panel.waitFor(30_000) { DownloadsStore.item(Panel.ctx, item.key)?.status == "DONE" }
        rule.mainClock.advanceTimeBy(1_000)
        Panel.waitText(s(R.string.play))
        // The final file must equal the whole media: the 1000 seeded bytes plus the resumed
        // remainder.
        assertArrayEquals(media, DownloadsStore.fileFor(Panel.ctx, item).readBytes())
    }
}
