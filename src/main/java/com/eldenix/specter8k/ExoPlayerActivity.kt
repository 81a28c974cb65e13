package com.eldenix.specter8k

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.SubtitleView

/**
 * Video player activity built on Media3.
 */
class ExoPlayerActivity : Activity() {
    private lateinit var cfg: PanelConfig
    private var urls: List<String> = emptyList()
    private var player: Player? = null
    private var playerListener: Player.Listener? = null
    private var appliedPortrait: Boolean? = null
    private var inPip = false
    private var resumeOnReturn = false
    private var resumeMs = 0
    private lateinit var trackKey: String
    private var adoptLive = false
    private var controlsLocked = false
    private var zoomMode = 0
    private var fbCtl: FallbackSubController? = null
    private lateinit var fbKey: String
    private var focusPoke: ViewTreeObserver.OnGlobalFocusChangeListener? = null

    // Episode navigation
    private lateinit var epIds: List<String>
    private lateinit var epExts: List<String>
    private lateinit var epNames: List<String>
    private lateinit var epLabels: List<String>
    private lateinit var epImages: List<String>
    private lateinit var epSeasons: List<Int>
    private lateinit var epNums: List<Int>
    private var epIndex = 0

    // Channel zapping
    private lateinit var zapIds: List<String>
    private lateinit var zapNames: List<String>
    private lateinit var zapIcons: List<String>
    private var zapIndex = 0
    private var zapQuiet = false

    private var trackMode = ""
    private var trackId = ""
    private var trackName = ""
    private var trackImage = ""
    private var trackExt = ""
    private var user = ""
    private var pass = ""
    private lateinit var liveId: String
    private var liveIcon = ""
    private var epSeriesTitle = ""

    private lateinit var surface: SurfaceView
    private lateinit var subView: SubtitleView
    private lateinit var seek: SeekBar
    private lateinit var tvCur: TextView
    private lateinit var tvTot: TextView
    private lateinit var btnPlay: Button
    private lateinit var progress: BufferingDotsView
    private lateinit var tvTitle: TextView
    private lateinit var tvChanName: TextView

    /** Last playback error detail, joined into [combinedDiag]. */
    private var lastExoError = ""
    private var ffmpegNote = ""
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every second, so it keeps running until removed from handler; each tick also
     * saves progress.
     */
    private val ticker = object : Runnable {
        override fun run() {
            updateSeekUi()
            saveProgressNow()
            keepChromeWhilePaused()
            handler.postDelayed(this, 1000)
        }
    }

    private val chromeDecel = DecelerateInterpolator()
    private val chromeAccel = AccelerateInterpolator()
    private lateinit var chrome: View
    private val hideChrome = Runnable {
        if (::chrome.isInitialized) {
            if (chrome.visibility == View.VISIBLE) {
                val bar = findViewById<View>(R.id.exoBar)
                // Fade the overlay out while the bar slides down; both snap back to rest once hidden.
                chrome.animate().cancel()
                // The end action resets alpha and translation so the next show starts from rest;
                // cancel() above stops an earlier end action from hiding it again.
                chrome.animate().alpha(0f).setDuration(180).setInterpolator(chromeAccel)
                    .withEndAction { chrome.visibility = View.GONE; chrome.alpha = 1f; bar.translationY = 0f; cancelScrub() }
                    .start()
                // Runs alongside the 180 ms fade so the bar finishes its slide as the overlay
                // disappears.
                bar.animate().translationY(barSlide()).setDuration(180).setInterpolator(chromeAccel).start()
            }
        }
    }
    /**
     * The slide distance is 26 dp in pixels; for example, density 2.0 gives 52 px.
     */
    private fun barSlide(): Float = resources.displayMetrics.density * 26f
    private val hideFlash = Runnable {
        if (::seekFlash.isInitialized) {
            seekFlash.animate().alpha(0f).setDuration(200).withEndAction {
                seekFlash.visibility = View.GONE; seekFlash.alpha = 1f
            }.start()
        }
    }
    private lateinit var seekFlash: TextView

    private fun flashSeek(txt: String) {
        if (!::seekFlash.isInitialized) return
        val t = seekFlash
        t.text = txt
        // Cancel first so a fade-out still running from hideFlash cannot hide the new text through
        // its end action.
        t.animate().cancel()
        t.alpha = 0f; t.scaleX = 0.9f; t.scaleY = 0.9f
        t.visibility = View.VISIBLE
        t.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(140).setInterpolator(chromeDecel).start()
        // Restarting the 700 ms timer keeps the flash visible while seeks arrive in quick
        // succession.
        handler.removeCallbacks(hideFlash)
        handler.postDelayed(hideFlash, 700)
    }

    private lateinit var volBox: View
    private lateinit var brightBox: View
    private lateinit var brightFill: View
    private lateinit var volFill: View
    private val hideSideBoxes = Runnable {
        if (::brightBox.isInitialized) brightBox.visibility = View.GONE
        if (::volBox.isInitialized) volBox.visibility = View.GONE
    }
    private val hideUnlock = Runnable {
        findViewById<View>(R.id.btnExoUnlock)?.visibility = View.GONE
    }
    private var attempt = 0

    // Hold-to-scrub: press-down timestamp, the held dir, and the active scrub
    // (a virtual target that is committed with a single seek).
    private var armFired = false
    private var pressDownMs = 0L
    private var pressDir = 0
    private var pressFromHidden = false
    private var audioChecked = false
    private lateinit var callPause: CallPause
    private var swipeStartLevel = 0f
    private var swipeMode = 0
    private var swipeEngaged = false
    private var scrubbing = false
    private var scrubDir = 0
    private var scrubVirtualMs = 0L
    private var scrubWasPlaying = false
    /** True while a key or scrub seek waits to be committed. */
    private var userSeeking = false
    private var prevZapIndex: Int? = null
    private lateinit var audioMan: AudioManager

    private val hideName = Runnable { tvChanName.visibility = View.GONE }

    // One-shot arm: (re)starts the hold generator, which reads gestureInputs live.
    private val scrubArm = Runnable { if (pressDir != 0) { armFired = true; handler.removeCallbacks(holdGen); handler.post(holdGen) } }
    private var gestureInputs = 0 // count of remote inputs merged into the current scrub impulse
    // One generator for the whole hold: it fires while armed and re-posts itself.
    private val holdGen = object : Runnable {
        override fun run() {
            // Returning without re-posting ends the loop once the press is released or disarmed.
            if (!armFired || pressDir == 0) return
            seekInput(pressDir, gestureInputs)
            handler.postDelayed(this, 150)
        }
    }
    // Commit the virtual scrub target (one seek).
    private val commitSeek = Runnable {
        if (scrubbing) {
            // The target is read before the scrub state is cleared, and userSeeking drops before
            // seekTo.
            val target = scrubVirtualMs
            scrubbing = false; scrubDir = 0
            gestureInputs = 0
            scrubWasPlaying = false
            userSeeking = false
            player?.seekTo(target)
            pokeChrome()
        }
    }
    // DPAD seek commit: lands the seek bar's current position.
    private val commitKeySeek = Runnable {
        if (userSeeking) {
            userSeeking = false
            scrubDir = 0
            // The seek bar progress is used directly as the seek position in milliseconds.
            player?.seekTo(seek.progress.toLong())
            pokeChrome()
        }
    }

    /**
     * The labels are lazy because getString needs the base context, which is not attached while
     * fields initialise.
     */
    private val subSizeLabels by lazy {
        arrayOf(
            getString(R.string.player_sub_size_small),
            getString(R.string.player_sub_size_medium),
            getString(R.string.player_sub_size_large),
            getString(R.string.player_sub_size_xlarge)
        )
    }
    /**
     * This array is index-aligned with subSizeLabels, so both must keep the same length and order.
     */
    private val subSizeSp = floatArrayOf(14f, 18f, 22f, 27f)
    private val subColorLabels by lazy {
        arrayOf(
            getString(R.string.player_sub_color_white),
            getString(R.string.player_sub_color_yellow),
            getString(R.string.player_sub_color_cyan),
            getString(R.string.player_sub_color_green),
            getString(R.string.player_sub_color_orange),
            getString(R.string.player_sub_color_pink)
        )
    }
    /**
     * These are opaque ARGB colours, index-aligned with subColorLabels.
     */
    private val subColorVals = intArrayOf(
        0xFFFFFFFF.toInt(), 0xFFFFFF00.toInt(), 0xFF00FFFF.toInt(),
        0xFF7CFC00.toInt(), 0xFFFFA500.toInt(), 0xFFFF69B4.toInt()
    )
    private val subBgLabels by lazy {
        arrayOf(
            getString(R.string.player_sub_bg_none),
            getString(R.string.player_sub_bg_light),
            getString(R.string.player_sub_bg_dark)
        )
    }
    /**
     * These are index-aligned with subBgLabels. 0 is fully transparent, 0x66 is about 40% black
     * and 0xCC about 80% black.
     */
    private val subBgVals = intArrayOf(0, 0x66000000, 0xCC000000.toInt())
    private val subPosLabels by lazy {
        arrayOf(
            getString(R.string.player_sub_pos_bottom),
            getString(R.string.player_sub_pos_raised),
            getString(R.string.player_sub_pos_top)
        )
    }

    override fun attachBaseContext(newBase: Context) {
        // The context is wrapped before super, so resources resolved later, including the subtitle
        // labels, come from the wrapped context.
        super.attachBaseContext(Lang.wrap(newBase))
    }

    // Non-blank diagnostic notes, one per line.
    private fun combinedDiag(): String =
        listOf(lastExoError, ffmpegNote).filter { !it.isBlank() }.joinToString("\n")

}
