package com.eldenix.specter8k

import android.app.Activity
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.Player

// This part handles the side brightness and volume swipes, the on-screen chrome and
// channel name, seek scrubbing from key presses, and channel zapping.
// Members used here and declared in other parts:
//   private fun barSlide(): Float
//   private fun fmt(ms: Long): String
//   private fun playCurrent()
//   private fun flashUnlock()
class ExoPlayerActivity : Activity() {

    private lateinit var cfg: PanelConfig
    private var urls: List<String> = emptyList()
    private var attempt = 0  // index of current URL being tried
    private var trackName: String? = null
    private var user = ""
    private var pass = ""

    private var liveId: String? = null
    private var liveIcon: String? = null  // current channel's logo (zap switching)
    private var adoptLive = false          // adopted a mini-player's live session
    private var zapIds: List<String>? = null
    private var zapNames: List<String>? = null
    private var zapIcons: List<String>? = null
    private var zapIndex = 0
    private var prevZapIndex: Int? = null  // last channel, for recall
    private var zapQuiet = false
    private var zoomMode = 0

    private var player: Player? = null
    private var audioMan: AudioManager? = null
    private var swipeMode = 0
    private var controlsLocked = false

    private lateinit var chrome: View
    private lateinit var btnPlay: Button
    private lateinit var tvTitle: TextView
    private lateinit var tvChanName: TextView
    private lateinit var tvCur: TextView
    private lateinit var seek: SeekBar
    private lateinit var progress: BufferingDotsView
    private lateinit var brightBox: View
    private lateinit var volBox: View
    private var brightFill: View? = null
    private var volFill: View? = null

    // Hold-to-scrub: the seek is committed after a short delay, and repeated key input
    // feeds an accelerating delta, so a tap stays one jump and a held key widens the step.
    private var scrubbing = false      // virtual scrub of the seek bar in progress
    private var scrubDir = 0           // direction of the current scrub (-1/0/+1)
    private var scrubVirtualMs = 0L
    private var gestureInputs = 0
    private var scrubWasPlaying = false
    private var userSeeking = false
    // Key-state bookkeeping for scrubbing: DOWN records the press, REPEAT moves the
    // scrub, UP schedules the commit.
    private var pressDir = 0
    private var pressFromHidden = false  // press began while chrome was hidden
    private var pressDownMs = 0L
    private var armFired = false
    /**
     * Runs 400 ms after a press starts. A press that began with the chrome hidden made no jump on
     * DOWN, so this is where its scrub starts.
     */
    private val scrubArm = Runnable {
        armFired = true
        handler.removeCallbacks(holdGen)
        if (pressDir != 0 && !scrubbing) seekInput(pressDir, 0)  // enter virtual scrub
    }
    // Keeps moving the scrub while a key is held.
    private val holdGen = object : Runnable {
        override fun run() {
            if (pressDir == 0 || !scrubbing) return
            seekInput(pressDir, 0)
            handler.postDelayed(this, 130L)
        }
    }
    private val handler = Handler(Looper.getMainLooper())
    private val chromeDecel = DecelerateInterpolator()
    private val commitSeek = Runnable {
        val target = scrubVirtualMs
        seek.progress = target.toInt()
        handleSeekTo(target)
    }
    private val hideChrome    = Runnable { chrome.animate().alpha(0f).setDuration(220).setInterpolator(chromeDecel).withEndAction { chrome.visibility = View.GONE }.start() }
    private val hideName      = Runnable { tvChanName.visibility = View.GONE }

    private fun recordRecent() {
        // No channel: nothing to record.
        val id = liveId ?: return
        LibraryStore.addRecentChannel(this, id, trackName, liveIcon)
    }

    private fun setSideFill(fill: View?, level: Float) {
        val f = fill ?: return
        // The fill track is 200 dp tall, e.g. 400 px at density 2, so level 0.5 gives 200 px.
        val trackPx = resources.displayMetrics.density * 200f
        val lp = f.layoutParams
        lp.height = (level.coerceIn(0f, 1f) * trackPx).toInt()
        f.layoutParams = lp
    }

    private fun currentSwipeLevel(): Float {
        if (swipeMode == 1) {
            val cur = window.attributes.screenBrightness
            // A negative value means the window has no brightness override. In that case the
            // system setting (0..255) is scaled to 0..1, and 0.5 is used if it can't be read.
            if (cur >= 0f) return cur
            return try {
                Settings.System.getInt(contentResolver, "screen_brightness") / 255f
            } catch (e: Exception) {
                0.5f
            }
        }
        val am = audioMan ?: return 0.5f
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return if (max > 0) am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max else 0.5f
    }

    private fun applySwipeLevel(norm: Float) {
        val level = norm.coerceIn(0f, 1f)
        if (swipeMode == 1) {
            // Brightness never drops below 3% so the screen stays readable.
            val pct = (100 * level).toInt().coerceIn(3, 100)
            val lp = window.attributes
            lp.screenBrightness = pct / 100f
            window.attributes = lp
            setSideFill(brightFill, pct / 100f)
            volBox.visibility = View.GONE
            brightBox.alpha = 1f
            brightBox.visibility = View.VISIBLE
        } else if (swipeMode == 2) {
            val am = audioMan ?: return
            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Truncated to a whole volume step, e.g. max 15 at level 0.5 gives 7. The fill below
            // then shows 7/15, not the raw swipe level.
            val idx = (max * level).toInt().coerceIn(0, max)
            am.setStreamVolume(AudioManager.STREAM_MUSIC, idx, 0)
            setSideFill(volFill, if (max > 0) idx.toFloat() / max else 0f)
            brightBox.visibility = View.GONE
            volBox.alpha = 1f
            volBox.visibility = View.VISIBLE
        }
    }

    private fun showChanName() {
        tvChanName.text = trackName
        tvChanName.visibility = View.VISIBLE
        handler.removeCallbacks(hideName)
        handler.postDelayed(hideName, 3500L)
    }

    private fun showChrome() {
        if (controlsLocked) {
            flashUnlock()
            return
        }
        val bar = findViewById<View>(R.id.exoBar)
        chrome.animate().cancel()
        bar.animate().cancel()
        btnPlay.animate().cancel()
        // The start pose is reset only when the chrome was hidden. Re-showing visible chrome
        // animates from where it already is, without a jump.
        val wasHidden = chrome.visibility != View.VISIBLE
        if (wasHidden) {
            chrome.visibility = View.VISIBLE
            chrome.alpha = 0f
            bar.translationY = barSlide()
            btnPlay.scaleX = 0.85f
            btnPlay.scaleY = 0.85f
        }
        chrome.animate().alpha(1f).setDuration(200L).setInterpolator(chromeDecel).start()
        bar.animate().translationY(0f).setDuration(240L).setInterpolator(chromeDecel).start()
        btnPlay.animate().scaleX(1f).scaleY(1f).setDuration(280L)
            .setInterpolator(OvershootInterpolator(1.1f)).start()
        if (Ui.isTv(this) && wasHidden) {
            // On TV, move focus to the play button once the chrome is laid out.
            chrome.post {
                // The chrome may have been hidden again before this runs.
                if (chrome.visibility == View.VISIBLE) {
                    chrome.clearFocus()
                    btnPlay.requestFocus()
                }
            }
        }
        pokeChrome()
    }

    private fun seekInput(dir: Int, repeatIndex: Int) {
        // No seekable range, so there is nothing to scrub.
        if (!::seek.isInitialized || seek.max <= 0) return
        if (!scrubbing) {
            scrubbing = true
            scrubVirtualMs = seek.progress.toLong()
            scrubWasPlaying = player?.let { it.isPlaying || it.playWhenReady } == true
            userSeeking = true
        }
        // Takes the larger of the key's repeat count and the inputs so far, so the step keeps
        // growing across separate taps within one scrub. Five inputs give 4 × 10 s + 30 s = 70 s.
        val idx = maxOf(repeatIndex, gestureInputs)
        gestureInputs = idx + 1
        // Step grows with continued input: 10 s, then 30 s, then 60 s.
        val delta = when {
            idx <= 3 -> 10_000L
            idx <= 9 -> 30_000L
            else -> 60_000L
        }
        scrubDir = dir
        // Kept at least 500 ms before the end of the bar. The outer maxOf stops a bar shorter than
        // 500 ms from giving a negative bound.
        scrubVirtualMs = (scrubVirtualMs + dir * delta).coerceIn(0L, maxOf(0L, seek.max - 500L))
        seek.progress = scrubVirtualMs.toInt()
        tvCur.text = fmt(scrubVirtualMs)
        handler.removeCallbacks(commitSeek)
        // Every input restarts the timer, so only the last position is sought, 450 ms after input
        // stops.
        handler.postDelayed(commitSeek, 450L)
        pokeChrome()
    }

    private fun seekKeyDown(dir: Int, fromHidden: Boolean, repeatCount: Int) {
        // Reversing mid-scrub keeps the scrub and its step count but rearms the press for the new
        // direction.
        if (scrubbing && dir != scrubDir) {
            // Direction reversed mid-scrub: restart the press in the new direction.
            pressDir = dir
            pressFromHidden = false
            pressDownMs = SystemClock.uptimeMillis()
            armFired = false
            handler.removeCallbacks(holdGen)
            handler.removeCallbacks(scrubArm)
            handler.postDelayed(scrubArm, 400L)
            seekInput(dir, repeatCount)
            return
        }
        if (pressDir == dir) {
            // A press that began with the chrome hidden does not move the bar on repeats until the
            // arm has started a scrub. A short press from hidden never seeks.
            if (!pressFromHidden || scrubbing) seekInput(dir, repeatCount)
            return
        }
        // A second direction pressed while another key is held, with no scrub running, is ignored.
        if (pressDir != 0) return
        pressDir = dir
        pressFromHidden = fromHidden
        pressDownMs = SystemClock.uptimeMillis()
        armFired = false
        handler.removeCallbacks(scrubArm)
        handler.postDelayed(scrubArm, 400L)
        if (!fromHidden) seekInput(dir, repeatCount)
    }

    private fun seekKeyUp(dir: Int) {
        if (pressDir != dir) return
        handler.removeCallbacks(scrubArm)
        handler.removeCallbacks(holdGen)
        armFired = false
        pressDir = 0
        pressFromHidden = false
        if (scrubbing) {
            handler.removeCallbacks(commitSeek)
            handler.postDelayed(commitSeek, 420L)
        }
    }

    private fun cancelScrub() {
        handler.removeCallbacks(scrubArm)
        handler.removeCallbacks(holdGen)
        handler.removeCallbacks(commitSeek)
        // userSeeking is cleared only when a scrub was running. A value set while no scrub ran is
        // left as it is.
        if (scrubbing) userSeeking = false
        scrubbing = false
        scrubDir = 0
        gestureInputs = 0
        scrubWasPlaying = false
        armFired = false
        pressDir = 0
        pressFromHidden = false
    }

    private fun pokeChrome() {
        handler.removeCallbacks(hideChrome)
        handler.postDelayed(hideChrome, 4000L)
    }

    private fun chromeHidden(): Boolean =
        !::chrome.isInitialized || chrome.visibility != View.VISIBLE

    private fun keepChromeWhilePaused() {
        if (!::chrome.isInitialized || controlsLocked) return
        val p = player ?: return
        // Only non-live playback that is paused, ready and showing its chrome gets its hide timer
        // pushed back 4 s on each call.
        if (liveId == null && !p.isPlaying && p.playbackState == Player.STATE_READY &&
            chrome.visibility == View.VISIBLE) {
            pokeChrome()
        }
    }

    private fun toggleChrome() {
        if (chrome.visibility == View.VISIBLE) {
            // The pending hide is removed first so it does not run a second time after this
            // immediate hide.
            handler.removeCallbacks(hideChrome)
            hideChrome.run()
        } else {
            showChrome()
        }
    }

    private fun zap(delta: Int) {
        val ids = zapIds ?: return
        val next = zapIndex + delta
        // Out-of-range steps are ignored, with no wrap-around.
        if (next >= 0 && next < ids.size) zapTo(next)
    }

    private fun zapTo(next: Int) {
        val ids = zapIds ?: return
        // Re-selecting the current channel returns early, so the recall slot is not overwritten
        // with the current channel.
        if (next < 0 || next >= ids.size || next == zapIndex) return
        prevZapIndex = zapIndex
        zapIndex = next
        liveId = ids[next]
        trackName = zapNames?.getOrNull(next) ?: ""
        liveIcon = zapIcons?.getOrNull(next) ?: ""
        tvTitle.text = trackName
        // A new URL list for the new channel, tried again from its first entry.
        urls = ContentApi.liveUrls(cfg.primaryHost, user, pass, liveId!!)
        attempt = 0
        zoomMode = 0
        recordRecent()
        LibraryStore.setLastLive(this, liveId!!)
        showChanName()
        val favBtn = findViewById<Button>(R.id.btnExoFav)
        favBtn.setCompoundDrawablesWithIntrinsicBounds(
            if (LibraryStore.isFavorite(this, "LIVE", liveId!!)) R.drawable.ic_star_fill else R.drawable.ic_star,
            0, 0, 0)
        findViewById<View>(R.id.btnExoRecall)?.visibility = View.VISIBLE
        zapQuiet = true
        progress.visibility = View.GONE
        playCurrent()
        // Only an adopted session passes the new channel on to the holder.
        if (adoptLive) LivePlayerHolder.update(liveId!!, trackName, liveIcon)
    }

}
