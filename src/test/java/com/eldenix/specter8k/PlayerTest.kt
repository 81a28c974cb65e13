/*
 * Robolectric tests of PlayerActivity's start methods against a local PanelServer. Each test
 * starts a play from Exo.caller() and reads the resulting Intent, either through Panel.nextStarted
 * or the application shadow. It then often launches that Intent with ActivityScenario and drives
 * the screen's buttons. Exo.strongDevice raises the memory class so the device is not light; the
 * choice of Ijk, Exo or the compat PlayerActivity hangs on that, on the kind of play and on the
 * settings. The failure test follows a chain in which each engine that fails starts the next one
 * and passes its error in an extra.
 */
package com.eldenix.specter8k

import android.widget.Button
import android.view.View
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import panel.PanelServer

/** Play: the engine a play goes to, hand-over, resume, episodes, live zapping, local files. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * A fresh server per test, closed after it by stop.
     */
    private val server = PanelServer()

    @After fun stop() = server.close()

    /**
     * The checks run in order because the stronger memory class and the external setting both
     * persist for the rest of the test.
     */
    @Test fun theEngineFollowsTheDeviceAndTheSettings() {
        Panel.signIn(server)
        val url = ContentApi.movieUrl(server.host, server.user, server.pass, "1001", "mp4")
        PlayerActivity.startTracked(Exo.caller(), url, "Iron Horizon", "VOD:1001", "VOD", "1001", "", "mp4", 0)
        // With the default memory class this host counts as light, so a movie goes to the Ijk
        // engine.
        assertEquals(IjkPlayerActivity::class.java.name, Panel.nextStarted().component?.className)
        Exo.strongDevice()
        PlayerActivity.startTracked(Exo.caller(), url, "Iron Horizon", "VOD:1001", "VOD", "1001", "", "mp4", 0)
        assertEquals(ExoPlayerActivity::class.java.name, Panel.nextStarted().component?.className)
        // Other tracked plays follow the engine setting (default: the compat engine).
        PlayerActivity.startTracked(Exo.caller(), url, "Catch-up", "CU:1", "CU", "1", "", "mp4", 0)
        assertEquals(PlayerActivity::class.java.name, Panel.nextStarted().component?.className)
        // With external playback as the default, even a VOD play on a strong device becomes a
        // chooser Intent.
        SettingsStore.setExternalDefault(Panel.ctx, true)
        PlayerActivity.startTracked(Exo.caller(), url, "Iron Horizon", "VOD:1001", "VOD", "1001", "", "mp4", 0)
        assertEquals(android.content.Intent.ACTION_CHOOSER, Panel.nextStarted().action)
    }

    @Test fun aFailedEngineHandsThePlayOverWithItsError() {
        Panel.signIn(server)
        // Id 9999 does not exist on the server, so every engine gets an HTTP 404.
        val missing = ContentApi.movieUrl(server.host, server.user, server.pass, "9999", "mp4")
        PlayerActivity.startTracked(Exo.caller(), missing, "Gone", "VOD:9999", "VOD", "9999", "", "mp4", 0)
        // Launching the Ijk screen makes it try the URL; its failure starts the Exo screen with
        // IJK_ERROR.
        ActivityScenario.launch<IjkPlayerActivity>(Panel.nextStarted())
        val toExo = Panel.nextStarted()
        assertEquals(ExoPlayerActivity::class.java.name, toExo.component?.className)
        assertTrue(toExo.getStringExtra("IJK_ERROR")!!.contains("404"))
        // Exo fails the same way and starts the compat PlayerActivity with EXO_ERROR, which holds
        // an "Exo:" prefix.
        ActivityScenario.launch<ExoPlayerActivity>(toExo)
        val toCompat = Panel.nextStarted()
        assertEquals(PlayerActivity::class.java.name, toCompat.component?.className)
        assertTrue(toCompat.getStringExtra("EXO_ERROR")!!.contains("Exo:"))
        // The compat engine gets no picture either: its dialog carries Exo's error beside its own.
        ActivityScenario.launch<PlayerActivity>(toCompat)
        Panel.waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        val msg = org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog).message.toString()
        // The dialog joins Exo's error code with the compat engine's own "VV: what=" text.
        assertTrue(msg, msg.contains("Exo: ERROR_CODE_IO_BAD_HTTP_STATUS") && msg.contains("VV: what="))
    }

    @Test fun aMovieResumesWhereItStoppedAndSavesItsProgress() {
        Panel.signIn(server)
        Exo.strongDevice()
        val url = ContentApi.movieUrl(server.host, server.user, server.pass, "1001", "mp4")
        // The last argument is the start position in milliseconds, so playback resumes at 16 s.
        PlayerActivity.startTracked(Exo.caller(), url, "Iron Horizon", "VOD:1001", "VOD", "1001", "", "mp4", 16_000)
        val sc = ActivityScenario.launch<ExoPlayerActivity>(Panel.nextStarted())
        Panel.waitFor { Exo.player(sc).currentPosition >= 16_000 }
        // Dropping from RESUMED to STARTED runs onPause, where the progress check below expects
        // the position to be saved.
        sc.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        assertTrue(LibraryStore.progressFor(Panel.ctx, "VOD:1001") >= 16_000)
        // The saved progress entry carries the play's title as its name.
        assertEquals("Iron Horizon", LibraryStore.progressList(Panel.ctx).first().name)
    }

    @Test fun theNextEpisodeButtonPlaysTheFollowingEpisode() {
        Panel.signIn(server)
        Exo.strongDevice()
        // The lists run in parallel by index (ids, titles, extensions, labels); index 0 marks the
        // current episode and "Fog Street" is the series name.
        PlayerActivity.startEpisode(Exo.caller(), ContentApi.episodeUrl(server.host, server.user, server.pass, "50101", "mp4"), "Fog Street — Arrival",
            "EP:50101", "50101", "", "mp4", 0, listOf("50101", "50102"), listOf("Arrival", "Low Tide"), List(2) { "mp4" },
            listOf("S1 E1", "S1 E2"), 0, "Fog Street")
        val sc = ActivityScenario.launch<ExoPlayerActivity>(Panel.nextStarted())
        Panel.waitFor { Exo.player(sc).isPlaying }
        sc.onActivity { it.findViewById<Button>(R.id.btnExoNextEp).performClick() }
        // The switch is confirmed by the player's current URI, which holds the next episode id.
        Panel.waitFor { Exo.player(sc).currentMediaItem?.localConfiguration?.uri.toString().contains("50102") }
        sc.onActivity {
            // The title is the series name and episode title joined by " — ".
            assertEquals("Fog Street — Low Tide", it.findViewById<android.widget.TextView>(R.id.tvExoTitle).text.toString())
            // The last episode has no next button.
            assertEquals(View.GONE, it.findViewById<View>(R.id.btnExoNextEp).visibility)
        }
    }

    @Test fun liveZappingRecordsRecentsAndTheLastChannel() {
        Panel.signIn(server)
        Exo.strongDevice()
        val channels = ContentApi.liveStreams(server.host, server.user, server.pass, "1")
        // Zapping starts at channel index 0 of category "1".
        PlayerActivity.startZap(Exo.caller(), channels, 0)
        val sc = ActivityScenario.launch<ExoPlayerActivity>(Panel.nextStarted())
        Panel.waitFor { Exo.player(sc).isPlaying }
        sc.onActivity { it.findViewById<Button>(R.id.btnExoNext).performClick() }
        // The last channel is updated at once on Next, with no wait for playback.
        assertEquals(channels[1].id, LibraryStore.lastLiveId(Panel.ctx))
        // Compared as sets, so the order of recents is not checked.
        assertEquals(setOf(channels[0].id, channels[1].id), LibraryStore.recentChannels(Panel.ctx).map { it.id }.toSet())
        sc.onActivity {
            assertEquals(channels[1].name, it.findViewById<android.widget.TextView>(R.id.tvExoTitle).text.toString())
            // Recall goes back to the channel before.
            it.findViewById<Button>(R.id.btnExoRecall).performClick()
        }
        // Recall returns to channel 0 and records it as the last channel again.
        assertEquals(channels[0].id, LibraryStore.lastLiveId(Panel.ctx))
        Panel.waitFor { Exo.player(sc).isPlaying }
    }

    @Test fun aTrackedMovieOpensThePlayerOfTheDeviceWhichLocksItsControls() {
        Panel.signIn(server)
        val url = ContentApi.movieUrl(server.host, server.user, server.pass, "1001", "mp4")
        PlayerActivity.startTracked(Exo.caller(), url, "Iron Horizon", "VOD:1001", "VOD", "1001", "", "mp4", 0)
        val intent = shadowOf(Panel.app).nextStartedActivity
        // A light device (this host reports little memory) plays with the Ijk engine, others with Exo.
        val engine = if (DeviceProfile.isLight(Panel.ctx)) IjkPlayerActivity::class.java else ExoPlayerActivity::class.java
        assertEquals(engine.name, intent.component?.className)
        // Launched as a plain Activity because the Ijk or Exo screen may answer; both are driven
        // through the same view ids.
        ActivityScenario.launch<android.app.Activity>(intent).onActivity { exo ->
            exo.findViewById<Button>(R.id.btnExoLock).performClick()
            assertEquals(View.VISIBLE, exo.findViewById<View>(R.id.btnExoUnlock).visibility)
            assertTrue(exo.findViewById<android.widget.TextView>(R.id.tvExoTitle).text.contains("Iron Horizon"))
        }
    }

    @Test fun aLocalFileOpensTheExoScreen() {
        Panel.signIn(server)
        // The server's own media bytes are written to a file, so a local play needs no network.
        val file = java.io.File(Panel.ctx.filesDir, "local.mp4").apply { writeBytes(server.media("movie", "1001")) }
        // No strongDevice call: a local file goes to the Exo screen even on a light device.
        PlayerActivity.startLocal(Exo.caller(), file.absolutePath, "Iron Horizon", "VOD:1001", "VOD", "1001", "", "mp4", 0)
        val intent = shadowOf(Panel.app).nextStartedActivity
        assertEquals(ExoPlayerActivity::class.java.name, intent.component?.className)
        ActivityScenario.launch<ExoPlayerActivity>(intent).onActivity { exo ->
            assertTrue(exo.findViewById<android.widget.TextView>(R.id.tvExoTitle).text.contains("Iron Horizon"))
            exo.findViewById<Button>(R.id.btnExoLock).performClick()
            assertEquals(View.VISIBLE, exo.findViewById<View>(R.id.btnExoUnlock).visibility)
        }
    }

    @Test fun theEpisodeListShowsTheSeasonsAndMarksTheCurrentEpisode() {
        Panel.signIn(server)
        val ids = listOf("50101", "50102", "50201", "50202")
        PlayerActivity.startEpisode(Exo.caller(), ContentApi.episodeUrl(server.host, server.user, server.pass, "50102", "mp4"), "Low Tide",
            "EP:50102", "50102", "", "mp4", 0, ids, listOf("Arrival", "Low Tide", "Return", "The Lamp"), List(4) { "mp4" },
            listOf("S1 E1", "S1 E2", "S2 E1", "S2 E2"), 1, "Fog Street", epNums = listOf(1, 2, 1, 2), epSeasons = listOf(1, 1, 2, 2))
        val intent = shadowOf(Panel.app).nextStartedActivity
        ActivityScenario.launch<android.app.Activity>(intent).onActivity { it.findViewById<Button>(R.id.btnExoEpisodes).performClick() }
        Panel.waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        val texts = Exo.dialogTexts()
        // Two season headers; the current episode (S1 E2) carries the play mark.
        assertEquals(texts.toString(), 2, texts.count { it.startsWith("Season") })
        // In a row the texts run mark, one more view, then label, so the current episode's label
        // sits two places after "▶".
        assertEquals("S1 E2", texts[texts.indexOf("▶") + 2])
    }
}
