package com.eldenix.specter8k

import android.app.ActivityManager
import android.media.AudioManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import panel.PanelServer

/** The Exo screen under test: a device with enough memory for it, and its player. */
object Exo {
    /** An activity of the app's to start a play from. */
    fun caller(): android.app.Activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()

    fun strongDevice() = shadowOf(Panel.ctx.getSystemService(ActivityManager::class.java)).setMemoryClass(512)

    fun player(a: ExoPlayerActivity): Player =
        ExoPlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(a) as Player

    fun player(sc: ActivityScenario<ExoPlayerActivity>): Player { var p: Player? = null; sc.onActivity { p = player(it) }; return p!! }

    /** Texts of the latest dialog's rows and buttons. */
    fun dialogTexts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) { if (v is android.widget.TextView) out.add(v.text.toString()); if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        walk(ShadowDialog.getLatestDialog().window!!.decorView)
        return out
    }

    /** Clicks row [which] of the latest list dialog. */
    fun pick(which: Int) {
        val d = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        d.listView.performItemClick(null, which, which.toLong())
        Panel.waitFor { true }
    }
}

/** Player controls, fallback subtitles, picture-in-picture and call pause. */
@RunWith(RobolectricTestRunner::class)
class PlayerControlsTest {
    private val server = PanelServer()

    @After fun stop() = server.close()

    private fun playMovie(id: String = "1001", ext: String = "mp4"): ActivityScenario<ExoPlayerActivity> {
        Panel.signIn(server)
        Exo.strongDevice()
        PlayerActivity.startTracked(Exo.caller(), ContentApi.movieUrl(server.host, server.user, server.pass, id, ext),
            "Movie $id", "VOD:$id", "VOD", id, "", ext, 0)
        val sc = ActivityScenario.launch<ExoPlayerActivity>(Panel.nextStarted())
        Panel.waitFor { Exo.player(sc).isPlaying }
        return sc
    }

    private fun touch(v: View, action: Int, x: Float, y: Float, down: Long, at: Long = down) =
        v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0))

    @Test fun theControlsDriveThePlayer() {
        val sc = playMovie()
        val p = Exo.player(sc)
        sc.onActivity { a ->
            a.findViewById<Button>(R.id.btnExoPlay).performClick()
            assertFalse(p.playWhenReady)
            a.findViewById<Button>(R.id.btnExoPlay).performClick()
            assertTrue(p.playWhenReady)
            val at = p.currentPosition
            a.findViewById<Button>(R.id.btnExoFwd).performClick()
            assertTrue(p.currentPosition >= at + 10_000)
            a.findViewById<Button>(R.id.btnExoRew).performClick()
            a.findViewById<Button>(R.id.btnExoRew).performClick()
            assertEquals(0L, p.currentPosition / 1000)
        }
        // Double-tap on the right half: +10 s.
        sc.onActivity { a ->
            val s = a.findViewById<View>(R.id.exoSurface)
            val x = s.width * 0.75f; val y = s.height / 2f
            val t = SystemClock.uptimeMillis()
            for (at in listOf(t, t + 100)) { touch(s, MotionEvent.ACTION_DOWN, x, y, at); touch(s, MotionEvent.ACTION_UP, x, y, at, at + 10) }
            assertTrue(p.currentPosition >= 10_000)
        }
        // A vertical swipe on the right half sets the volume, on the left half the brightness.
        sc.onActivity { a ->
            val s = a.findViewById<View>(R.id.exoSurface)
            val am = a.getSystemService(AudioManager::class.java)
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
            val t = SystemClock.uptimeMillis()
            touch(s, MotionEvent.ACTION_DOWN, s.width * 0.75f, s.height * 0.9f, t)
            touch(s, MotionEvent.ACTION_MOVE, s.width * 0.75f, s.height * 0.1f, t)
            touch(s, MotionEvent.ACTION_UP, s.width * 0.75f, s.height * 0.1f, t)
            assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC))
            touch(s, MotionEvent.ACTION_DOWN, s.width * 0.25f, s.height * 0.1f, t)
            touch(s, MotionEvent.ACTION_MOVE, s.width * 0.25f, s.height * 0.9f, t)
            touch(s, MotionEvent.ACTION_UP, s.width * 0.25f, s.height * 0.9f, t)
            // Brightness never drops below 3 %.
            assertEquals(0.03f, a.window.attributes.screenBrightness, 0.001f)
            // Zoom "fill" stretches the picture to the screen.
            a.findViewById<Button>(R.id.btnExoZoom).performClick()
            assertEquals(a.findViewById<View>(R.id.exoRoot).width, s.layoutParams.width)
        }
        // Hold-to-scrub: a held right key moves the bar, the seek lands once the key is let go.
        Panel.waitFor { var max = 0; sc.onActivity { max = it.findViewById<SeekBar>(R.id.seekExo).max }; max == 40_000 }
        var target = 0
        sc.onActivity { a ->
            // A hidden chrome comes back with Center first; the bar then takes the focus.
            if (a.findViewById<View>(R.id.exoChrome).visibility != View.VISIBLE)
                a.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_CENTER))
            val from = a.findViewById<SeekBar>(R.id.seekExo).apply { isFocusableInTouchMode = true; requestFocus() }.progress
            a.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT))
            a.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_RIGHT))
            target = a.findViewById<SeekBar>(R.id.seekExo).progress
            assertTrue(target >= from + 10_000)
        }
        Panel.waitFor { p.currentPosition >= target }
        // This stream has one audio track and no video variants: both pickers say so.
        sc.onActivity { it.findViewById<Button>(R.id.btnExoAudio).performClick() }
        assertEquals(Panel.ctx.getString(R.string.player_audio_single), ShadowToast.getTextOfLatestToast())
        sc.onActivity { it.findViewById<Button>(R.id.btnExoQuality).performClick() }
        assertEquals(Panel.ctx.getString(R.string.player_quality_single), ShadowToast.getTextOfLatestToast())
        // Subtitles → appearance → size: the choice is stored for both engines.
        sc.onActivity { it.findViewById<Button>(R.id.btnExoSubs).performClick() }
        Exo.pick(1); Exo.pick(0)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.performItemClick(null, 2, 2)
        assertEquals(2, SettingsStore.subSize(Panel.ctx))
    }

    @Test fun twoAudioLanguagesAskOnceAndTheTracksCanBeChosen() {
        // Subtitles off: the stream's text track stays unselected until one is chosen.
        SettingsStore.setSubtitles(Panel.ctx, 0)
        val sc = playMovie("1002", "mkv")
        fun textOn() = Exo.player(sc).currentTracks.isTypeSelected(C.TRACK_TYPE_TEXT)
        assertFalse(textOn())
        // Two tagged audio languages and no stored preference: the prompt lists both.
        Panel.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val rows = Exo.dialogTexts().filter { it.contains("AC3") }
        assertEquals(rows.toString(), 2, rows.size)
        // The Arabic text track is offered after "off" (so no fallback entry), is stored and shown
        // when chosen, and "Off" in the subtitle menu hides it again.
        sc.onActivity { it.findViewById<Button>(R.id.btnExoSubs).performClick() }
        Exo.pick(0)
        assertEquals(2, (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.count)
        Exo.pick(1)
        assertEquals(1, SettingsStore.subtitles(Panel.ctx))
        assertEquals("ar", SettingsStore.subLang(Panel.ctx))
        Panel.waitFor { textOn() }
        sc.onActivity { it.findViewById<Button>(R.id.btnExoSubs).performClick() }
        Exo.pick(2)
        Panel.waitFor { !textOn() }
        sc.onActivity { it.findViewById<Button>(R.id.btnExoAudio).performClick() }
        Exo.pick(1)
        assertEquals("ar", SettingsStore.audioLang(Panel.ctx))
    }

    @Test fun aStandaloneStreamThatFailsOffersOtherPlayers() {
        Panel.signIn(server)
        Exo.strongDevice()
        PlayerActivity.start(Exo.caller(), server.host + "/nothing/here.m3u8", "Link")
        val sc = ActivityScenario.launch<ExoPlayerActivity>(Panel.nextStarted())
        Panel.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(Panel.ctx.getString(R.string.external_player), d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).text)
        d.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick()
        Panel.waitFor { true }
        assertEquals(PlayerActivity::class.java.name, Panel.nextStarted().component?.className)
        sc.onActivity { assertTrue(it.isFinishing) }
    }

    @Test fun aSavedFallbackSubtitleShowsAndItsTimingMovesWhileWithoutAKeyTheSearchIsAHint() {
        // A saved subtitle as FallbackSubs keeps it: SRT text under the track's key. The SRT is
        // written here because the app's own writer (SubTextParse.toSrt) has its time format blanked.
        Panel.signIn(server)
        SettingsStore.setSubtitles(Panel.ctx, 1)
        FallbackSubs.save(Panel.ctx, "VOD:1001", "Arabic · OS", "os", "1\n00:00:00,000 --> 00:00:30,000\nمرحبا\n")
        val sc = playMovie()
        sc.onActivity { it.findViewById<Button>(R.id.btnExoSubs).performClick() }
        // The stream has no text track, so the saved subtitle went on by itself (✓), and
        // "subtitles" goes straight to the fallback dialog: the saved one, its timing, stop,
        // remove, and the hint instead of the search.
        Exo.pick(0)
        val rows = Exo.dialogTexts()
        assertTrue(rows.toString(), rows.contains("Arabic · OS ✓") && rows.contains(Panel.ctx.getString(R.string.subs_fallback_need_key)))
        Exo.pick(1)
        Exo.pick(0)
        assertEquals(500L, FallbackSubs.saved(Panel.ctx, "VOD:1001")!!.offsetMs)
    }

    @Test fun leavingEntersPictureInPictureAndACallPausesPlayback() {
        val sc = playMovie()
        sc.onActivity { a ->
            val am = shadowOf(a.getSystemService(AudioManager::class.java))
            val focus = am.lastAudioFocusRequest.audioFocusRequest.onAudioFocusChangeListener
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            assertFalse(Exo.player(a).playWhenReady)
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
            assertTrue(Exo.player(a).playWhenReady)
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(a)
            assertTrue(a.isInPictureInPictureMode)
        }
        // With the setting off, leaving does not enter PiP.
        SettingsStore.setPipEnabled(Panel.ctx, false)
        val again = playMovie()
        again.onActivity { a -> androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(a); assertFalse(a.isInPictureInPictureMode) }
    }
}
