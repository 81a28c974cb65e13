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

/** J19 play: the engine a play goes to, and the Exo screen with its controls. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val server = PanelServer()

    @After fun stop() = server.close()

    @Test fun aTrackedMovieOpensThePlayerOfTheDeviceWhichLocksItsControls() {
        Panel.signIn(server)
        val url = ContentApi.movieUrl(server.host, server.user, server.pass, "1001", "mp4")
        val caller = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        PlayerActivity.startTracked(caller, url, "Iron Horizon", "VOD:1001", "VOD", "1001", "", "mp4", 0)
        val intent = shadowOf(Panel.app).nextStartedActivity
        // A light device (this host reports little memory) plays with the Ijk engine, others with Exo.
        val engine = if (DeviceProfile.isLight(Panel.ctx)) IjkPlayerActivity::class.java else ExoPlayerActivity::class.java
        assertEquals(engine.name, intent.component?.className)
        ActivityScenario.launch<android.app.Activity>(intent).onActivity { exo ->
            exo.findViewById<Button>(R.id.btnExoLock).performClick()
            assertEquals(View.VISIBLE, exo.findViewById<View>(R.id.btnExoUnlock).visibility)
            assertTrue(exo.findViewById<android.widget.TextView>(R.id.tvExoTitle).text.contains("Iron Horizon"))
        }
    }

    @Test fun aLocalFileOpensTheExoScreen() {
        Panel.signIn(server)
        val file = java.io.File(Panel.ctx.filesDir, "local.mp4").apply { writeBytes(server.media("movie", "1001")) }
        val caller = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        PlayerActivity.startLocal(caller, file.absolutePath, "Iron Horizon", "VOD:1001", "VOD", "1001", "", "mp4", 0)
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
        val caller = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val ids = listOf("50101", "50102", "50201", "50202")
        PlayerActivity.startEpisode(caller, ContentApi.episodeUrl(server.host, server.user, server.pass, "50102", "mp4"), "Low Tide",
            "EP:50102", "50102", "", "mp4", 0, ids, listOf("Arrival", "Low Tide", "Return", "The Lamp"), List(4) { "mp4" },
            listOf("S1 E1", "S1 E2", "S2 E1", "S2 E2"), 1, "Fog Street", epNums = listOf(1, 2, 1, 2), epSeasons = listOf(1, 1, 2, 2))
        val intent = shadowOf(Panel.app).nextStartedActivity
        ActivityScenario.launch<android.app.Activity>(intent).onActivity { it.findViewById<Button>(R.id.btnExoEpisodes).performClick() }
        Panel.waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        val texts = mutableListOf<String>()
        fun walk(v: View) { if (v is android.widget.TextView) texts.add(v.text.toString()); if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        walk(org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView)
        // Two season headers; the current episode (S1 E2) carries the play mark.
        assertEquals(texts.toString(), 2, texts.count { it.startsWith("Season") })
        assertEquals("S1 E2", texts[texts.indexOf("▶") + 2])
    }
}
