/*
 * Tests the app's service-side behaviour under Robolectric: host choice from the cached panel
 * config, the config's host, version and announcement rules, merging of synced watch progress, the
 * WARP switch, the notifications screen and the in-app updater. Each test instance gets its own
 * PanelServer, which is closed after the test. Most tests first call Panel.signIn(server) so the
 * stores hold a session on that server. The updater tests serve APK bytes from server.files and
 * follow UpdateActivity through toasts, a broadcast and the next started activity.
 */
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import panel.PanelServer

/** WARP, notifications, resume sync, panel config. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    @get:Rule val rule = createEmptyComposeRule().also { Panel.compose = it }
    private val server = PanelServer()

    /**
     * Closing the server after every test means no test sees another test's server or its request
     * log.
     */
    @After fun stop() = server.close()


    /**
     * The active host only replaces primaryHost while it is one of the config's hosts. The backup
     * host is listed, so loadConfig reports it as primary. An unlisted host is ignored: loadConfig
     * falls back to the saved primary, and activeHost reads null afterwards. loadRawConfig returns
     * the saved config exactly as written.
     */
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
        // The window opens an hour before now and closes an hour after, so the minute-precision
        // format still brackets now.
        val live = cfg.copy(announcement = "Maintenance tonight", announcementFrom = fmt.format(Date(now.time - 3_600_000)), announcementTo = fmt.format(Date(now.time + 3_600_000)))
        assertTrue(live.announcementActive(now))
        // The pattern drops seconds, so an end a minute before now formats to a time that is
        // already past.
        assertFalse(live.copy(announcementTo = fmt.format(Date(now.time - 60_000))).announcementActive(now))
        // A blank announcement is inactive even inside its window.
        assertFalse(live.copy(announcement = " ").announcementActive(now))
    }

    /**
     * A remote row replaces a local one only when its updatedAt is newer. The remote 1001 is 1 ms
     * older, so the local 60000 stays, while 1002 is new and is taken at 90000. A tombstone at +10
     * removes 1002 and then blocks the remote copy at +8, because that copy is older than the
     * tombstone. 1003 at +20 is added. A clear time of +30 with no tombstones empties the list,
     * because every row is older than +30.
     */
    @Test fun syncMergeKeepsNewerLocalRowsAndHonoursClearsAndTombstones() {
        Panel.signIn(server)
        val ctx = Panel.ctx
        // Saves a position of 60000 ms within a 6000000 ms duration.
        LibraryStore.saveProgress(ctx, "VOD:1001", "VOD", "1001", "Iron Horizon", "", "mp4", 60_000, 6_000_000)
        val local = LibraryStore.progressList(ctx).single()
        // Splits the key at ':' into type and id, uses the key as the title, and defaults the
        // position to 90000.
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
        // runCatching retries until the scrollable list exists and the WARP row has been scrolled
        // into the tree.
        Panel.waitFor { runCatching { rule.onAllNodes(androidx.compose.ui.test.hasScrollAction())[0].performScrollToNode(hasText(Panel.ctx.getString(R.string.warp_title))) }.isSuccess }
        rule.onNode(hasClickAction() and hasText(Panel.ctx.getString(R.string.warp_title))).performSemanticsAction(SemanticsActions.OnClick)
        Panel.waitFor { ShadowToast.getTextOfLatestToast() == Panel.ctx.getString(R.string.warp_not_configured) }
        assertFalse(WarpTunnel.isConfigured(Panel.ctx))
    }

    /**
     * With an empty store the screen shows no_items, and nothing counts as unseen.
     */
    @Test fun notificationsShowWhatTheStoreHolds() {
        Panel.signIn(server)
        ActivityScenario.launch(NotificationsComposeActivity::class.java)
        Panel.waitText(Panel.ctx.getString(R.string.notifications))
        Panel.waitText(Panel.ctx.getString(R.string.no_items))
        assertFalse(NotificationsStore.hasUnseen(Panel.ctx))
    }

    /**
     * The build's own resource package has the running versionCode, so UpdateActivity downloads it
     * and reports update_not_newer_msg instead of installing it. The request log confirms that the
     * file was fetched.
     */
    @Test fun theUpdaterDownloadsTheApkAndSaysWhenItIsNotNewer() {
        Panel.signIn(server)
        // The app's own resource package: an APK of this very version.
        server.files["/app.apk"] = java.io.File("target/aapt/resources.ap_").readBytes()
        // Lets the app request package installs under Robolectric.
        shadowOf(Panel.app.packageManager).setCanRequestPackageInstalls(true)
        ActivityScenario.launch<UpdateActivity>(Intent(Panel.ctx, UpdateActivity::class.java)
            .putExtra(UpdateActivity.EXTRA_URL, server.host + "/app.apk").putExtra(UpdateActivity.EXTRA_MESSAGE, "New build"))
        Panel.waitText(Panel.ctx.getString(R.string.update_not_newer_msg))
        assertTrue(server.requests.any { it.startsWith("/app.apk") })
    }

    /**
     * Builds a versionCode 2 APK with aapt against the host's framework resources, so the download
     * counts as newer and is committed to the installer. After the host's failure toast, a
     * hand-made STATUS_SUCCESS broadcast stands in for a successful install and must make the app
     * start SplashActivity.
     */
    @Test fun aNewerApkIsHandedToThePackageInstallerAndItsSuccessRestartsTheApp() {
        Panel.signIn(server)
        // A newer build of this package: version 2, made with the same aapt the build uses.
        val dir = java.nio.file.Files.createTempDirectory("apk").toFile()
        java.io.File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="com.eldenix.specter8k" android:versionCode="2" android:versionName="2.0"><application/></manifest>""")
        val apk = java.io.File(dir, "new.apk")
        // waitFor blocks until aapt exits, so the APK is complete before its bytes are read.
        ProcessBuilder("aapt", "package", "-f", "-M", java.io.File(dir, "AndroidManifest.xml").path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path).inheritIO().start().waitFor()
        server.files["/new.apk"] = apk.readBytes()
        shadowOf(Panel.app.packageManager).setCanRequestPackageInstalls(true)
        ActivityScenario.launch<UpdateActivity>(Intent(Panel.ctx, UpdateActivity::class.java).putExtra(UpdateActivity.EXTRA_URL, server.host + "/new.apk"))
        // The session is committed; this host's installer answers it with a failure, which the
        // receiver the manifest registers reports.
        Panel.waitFor { ShadowToast.getTextOfLatestToast() == Panel.ctx.getString(R.string.update_install_failed) }
        // setPackage makes the broadcast explicit to this app's own receiver.
        val status = Intent("com.eldenix.specter8k.UPDATE_STATUS").setPackage(Panel.ctx.packageName)
            .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_SUCCESS)
        Panel.app.sendBroadcast(status)
        var next: Intent? = null
        // nextStartedActivity removes each intent as it is read, so the loop polls until the one
        // for SplashActivity appears.
        Panel.waitFor { next = shadowOf(Panel.app).nextStartedActivity; next?.component?.className == SplashActivity::class.java.name }
    }

    /**
     * A wgConfig with Interface and Peer sections makes isConfigured true. Enabling the tunnel
     * then reaches the native backend, which fails on this JVM host.
     */
    @Test fun warpWithAConfigRunsUpToTheBackendWhoseLibraryThisHostLacks() {
        Panel.signIn(server)
        AppStore.saveConfig(Panel.ctx, AppStore.loadRawConfig(Panel.ctx).copy(wgConfig =
            "[Interface]\nPrivateKey = aGCohA6wx35hxSNvpPlfvyDaypQmPUDcd1Lka7B8TMW=\nAddress = 172.16.0.2/32\nDNS = 127.0.0.53\n" +
            "[Peer]\nPublicKey = aGCohA6wx35hxSNvpPlfvyDaypQmPUDcd1Lka7B8TMW=\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:2408\n"))
        assertTrue(WarpTunnel.isConfigured(Panel.ctx))
        val r = kotlinx.coroutines.runBlocking { WarpTunnel.setEnabled(Panel.ctx, true) }
        // The Result carries the failure the Settings switch reports.
        assertTrue(generateSequence(r.exceptionOrNull()) { it.cause }.any { it is UnsatisfiedLinkError })
    }
}
