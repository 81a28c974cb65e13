package com.eldenix.specter8k

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import panel.PanelServer

/** J27 WARP, J29 notifications, J30 resume sync, J31 panel config. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    @get:Rule val rule = createEmptyComposeRule().also { Panel.compose = it }
    private val server = PanelServer()

    @After fun stop() = server.close()

    private fun waitText(text: String) = Panel.waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun theCachedConfigKeepsTheActiveHostOnlyWhileThePanelListsIt() {
        val cfg = PanelConfig.DEFAULT.copy(primaryHost = "http://127.0.0.2:1", backupHost = "http://127.0.0.3:1", appName = "Specter Test")
        AppStore.saveConfig(Panel.ctx, cfg)
        assertEquals(cfg, AppStore.loadRawConfig(Panel.ctx))
        AppStore.setActiveHost(Panel.ctx, "http://127.0.0.3:1")
        assertEquals("http://127.0.0.3:1", AppStore.loadConfig(Panel.ctx).primaryHost)
        AppStore.setActiveHost(Panel.ctx, "http://127.0.0.9:1")
        assertEquals("http://127.0.0.2:1", AppStore.loadConfig(Panel.ctx).primaryHost)
        assertNull(AppStore.activeHost(Panel.ctx))
        // Without a panel config fetch (its address is hidden) the cache is what the start uses.
        assertNull(PanelSync.fetch())
    }

    @Test fun panelConfigRules() {
        val cfg = PanelConfig.DEFAULT.copy(primaryHost = " http://a ", backupHost = "http://b", backupHost2 = "http://a", extraHosts = listOf("", "http://c"))
        assertEquals(listOf("http://a", "http://b", "http://c"), cfg.hosts())
        assertTrue(cfg.copy(latestVersionCode = 6).publishedNewerThan("", 5))
        assertFalse(cfg.copy(latestVersionCode = 5).publishedNewerThan("", 5))
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        val now = Date()
        val live = cfg.copy(announcement = "Maintenance tonight", announcementFrom = fmt.format(Date(now.time - 3_600_000)), announcementTo = fmt.format(Date(now.time + 3_600_000)))
        assertTrue(live.announcementActive(now))
        assertFalse(live.copy(announcementTo = fmt.format(Date(now.time - 60_000))).announcementActive(now))
        assertFalse(live.copy(announcement = " ").announcementActive(now))
    }

    @Test fun syncMergeKeepsNewerLocalRowsAndHonoursClearsAndTombstones() {
        Panel.signIn(server)
        val ctx = Panel.ctx
        LibraryStore.saveProgress(ctx, "VOD:1001", "VOD", "1001", "Iron Horizon", "", "mp4", 60_000, 6_000_000)
        val local = LibraryStore.progressList(ctx).single()
        fun remote(key: String, at: Long, pos: Int = 90_000) = ProgressEntry(key, key.substringBefore(':'), key.substringAfter(':'), key, "", "mp4", pos, 6_000_000, at)
        LibraryStore.mergeRemote(ctx, listOf(remote("VOD:1001", local.updatedAt - 1), remote("VOD:1002", local.updatedAt + 5)))
        assertEquals(60_000, LibraryStore.progressFor(ctx, "VOD:1001"))
        assertEquals(90_000, LibraryStore.progressFor(ctx, "VOD:1002"))
        LibraryStore.applySyncDeletions(ctx, 0L, mapOf("VOD:1002" to local.updatedAt + 10))
        assertEquals(0, LibraryStore.progressFor(ctx, "VOD:1002"))
        // A tombstoned row does not come back from the cloud, a newer watch does.
        LibraryStore.mergeRemote(ctx, listOf(remote("VOD:1002", local.updatedAt + 8), remote("VOD:1003", local.updatedAt + 20)))
        assertEquals(0, LibraryStore.progressFor(ctx, "VOD:1002"))
        assertEquals(90_000, LibraryStore.progressFor(ctx, "VOD:1003"))
        LibraryStore.applySyncDeletions(ctx, local.updatedAt + 30, emptyMap())
        assertTrue(LibraryStore.progressList(ctx).isEmpty())
    }

    @Test fun warpWithoutAPanelConfigSaysSoAndStaysOff() {
        Panel.signIn(server)
        ActivityScenario.launch(SettingsComposeActivity::class.java)
        Panel.waitFor { runCatching { rule.onAllNodes(androidx.compose.ui.test.hasScrollAction())[0].performScrollToNode(hasText(Panel.ctx.getString(R.string.warp_title))) }.isSuccess }
        rule.onNode(hasClickAction() and hasText(Panel.ctx.getString(R.string.warp_title))).performSemanticsAction(SemanticsActions.OnClick)
        Panel.waitFor { ShadowToast.getTextOfLatestToast() == Panel.ctx.getString(R.string.warp_not_configured) }
        assertFalse(WarpTunnel.isConfigured(Panel.ctx))
    }

    @Test fun notificationsShowWhatTheStoreHolds() {
        Panel.signIn(server)
        ActivityScenario.launch(NotificationsComposeActivity::class.java)
        waitText(Panel.ctx.getString(R.string.notifications))
        waitText(Panel.ctx.getString(R.string.no_items))
        assertFalse(NotificationsStore.hasUnseen(Panel.ctx))
    }
}
