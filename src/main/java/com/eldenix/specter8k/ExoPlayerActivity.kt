package com.eldenix.specter8k

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Rational
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Video player activity built on Media3.
 */
class ExoPlayerActivity : Activity() {
    /**
     * Loaded in onCreate; primaryHost builds live and episode URLs, and osApiKey gates the
     * OpenSubtitles search entries.
     */
    private lateinit var cfg: PanelConfig
    /**
     * Candidate URLs for the current item, tried in order: attempt indexes into this list, and
     * tryNextOrFail moves to the next entry on a player error. It is replaced wholesale by zapTo
     * and switchEpisode.
     */
    private var urls: List<String> = emptyList()
    /**
     * Nullable so callbacks that fire after onDestroy, which sets it to null, fall through their
     * null checks. It is assigned once in onCreate, to either an adopted or a newly created
     * player.
     */
    private var player: Player? = null
    private var playerListener: Player.Listener? = null
    /**
     * Axis last requested by applyOrientationFor. It stays null until the first usable video size,
     * so that first size always sets an orientation, and later sizes on the same axis leave it
     * alone.
     */
    private var appliedPortrait: Boolean? = null
    private var inPip = false
    /**
     * Set in onPause when playback was running or about to run, and consumed once by onResume to
     * start it again.
     */
    private var resumeOnReturn = false
    /**
     * Resume position in milliseconds, from the intent or, after an episode switch, from
     * LibraryStore. The READY handler applies it only above 5000 ms and then zeroes it, so later
     * READY states (after rebuffering, for example) don't jump back.
     */
    private var resumeMs = 0
    /**
     * True only when the intent asks for it and LivePlayerHolder already holds a player. The
     * activity then reuses that player, skips playCurrent at start, and never releases it in
     * onPause or onDestroy.
     */
    private var adoptLive = false
    private var controlsLocked = false
    /**
     * 0 fits the video inside the screen, 1 stretches it to the screen, 2 covers the screen with a
     * centred crop. The zoom button cycles it, and zapTo and switchEpisode reset it to 0.
     */
    private var zoomMode = 0
    private var fbCtl: FallbackSubController? = null
    private var focusPoke: ViewTreeObserver.OnGlobalFocusChangeListener? = null
    /**
     * Index into the parallel ep* lists for the episode now playing.
     */
    private var epIndex = 0
    /**
     * Index into zapIds, and into zapNames and zapIcons, for the channel now playing.
     */
    private var zapIndex = 0
    /**
     * Set by zapTo and cleared by the first STATE_READY that follows. While it is set, neither
     * BUFFERING nor playCurrent shows the spinner, so a channel switch does not flash the loading
     * dots.
     */
    private var zapQuiet = false

    /**
     * Identity of the playing item, passed as-is to LibraryStore.saveProgress. trackMode "VOD"
     * also keeps tryNextOrFail from showing its error dialog.
     */
    private var trackMode = ""
    private var trackId = ""
    private var trackName = ""
    private var trackImage = ""
    private var trackExt = ""
    /**
     * Account credentials read from AppStore, used to build live and episode URLs. Missing values
     * become empty strings.
     */
    private var user = ""
    private var pass = ""
    private var liveIcon = ""
    /**
     * Series title. When set, it prefixes episode names in switchEpisode and takes priority over
     * trackName as the subtitle search query.
     */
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
    /**
     * Diagnostic text copied from ExoFactory.ffmpegDiag right after the player is created. Joined
     * with lastExoError when playback finally fails.
     */
    private var ffmpegNote = ""
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs once per second from onCreate until onDestroy removes it: it refreshes the seek bar,
     * saves progress, and keeps the chrome up while paused. It re-posts itself, so it is never
     * queued more than once.
     */
    private val ticker = object : Runnable {
        override fun run() {
            updateSeekUi()
            saveProgressNow()
            keepChromeWhilePaused()
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Shared by the show and hide animations: decelerate for things entering, accelerate for
     * things leaving.
     */
    private val chromeDecel = DecelerateInterpolator()
    private val chromeAccel = AccelerateInterpolator()
    private lateinit var chrome: View
    /**
     * Posted 4 s after every pokeChrome, and also run directly by toggleChrome and lockControls.
     * It does nothing if the chrome is already hidden.
     */
    private val hideChrome = Runnable {
        if (::chrome.isInitialized) {
            if (chrome.visibility == View.VISIBLE) {
                val bar = findViewById<View>(R.id.exoBar)
                // Fade the overlay out while the bar slides down; both snap back to rest once hidden.
                chrome.animate().cancel()
                chrome.animate().alpha(0f).setDuration(180).setInterpolator(chromeAccel)
                    .withEndAction { chrome.visibility = View.GONE; chrome.alpha = 1f; bar.translationY = 0f; cancelScrub() }
                    .start()
                bar.animate().translationY(barSlide()).setDuration(180).setInterpolator(chromeAccel).start()
            }
        }
    }
    /**
     * 26 dp converted to pixels, e.g. 52 px at density 2.0. The bar starts this far down when
     * shown and slides this far down when hidden.
     */
    private fun barSlide(): Float = resources.displayMetrics.density * 26f
    /**
     * Fades the seek flash out over 200 ms, then restores alpha to 1 so the next flashSeek starts
     * from a known state.
     */
    private val hideFlash = Runnable {
        if (::seekFlash.isInitialized) {
            seekFlash.animate().alpha(0f).setDuration(200).withEndAction {
                seekFlash.visibility = View.GONE; seekFlash.alpha = 1f
            }.start()
        }
    }
    private lateinit var seekFlash: TextView

    /**
     * Shows a short label such as "+10" with a fade and a scale-in. Each call cancels the pending
     * hide and restarts the 700 ms timer, so repeated double taps keep the flash visible.
     */
    private fun flashSeek(txt: String) {
        if (!::seekFlash.isInitialized) return
        val t = seekFlash
        t.text = txt
        t.animate().cancel()
        t.alpha = 0f; t.scaleX = 0.9f; t.scaleY = 0.9f
        t.visibility = View.VISIBLE
        t.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(140).setInterpolator(chromeDecel).start()
        handler.removeCallbacks(hideFlash)
        handler.postDelayed(hideFlash, 700)
    }

    /**
     * Brightness and volume level boxes shown during vertical swipes. Each fill view's height
     * encodes the level.
     */
    private lateinit var volBox: View
    private lateinit var brightBox: View
    private lateinit var brightFill: View
    private lateinit var volFill: View
    /**
     * Posted 800 ms after a swipe ends; an earlier copy is removed when a new swipe engages, so
     * the boxes stay up while the user keeps adjusting.
     */
    private val hideSideBoxes = Runnable {
        if (::brightBox.isInitialized) brightBox.visibility = View.GONE
        if (::volBox.isInitialized) volBox.visibility = View.GONE
    }
    /**
     * Posted 2500 ms after flashUnlock, hiding the unlock button again unless it was pressed.
     */
    private val hideUnlock = Runnable {
        findViewById<View>(R.id.btnExoUnlock)?.visibility = View.GONE
    }
    /**
     * Index of the URL in urls being played. Reset to 0 whenever urls is replaced.
     */
    private var attempt = 0

    // Hold-to-scrub: press-down timestamp, the held dir, and the active scrub
    // (a virtual target that is committed with a single seek).
    private var armFired = false
    private var pressDownMs = 0L
    /**
     * Direction of the DPAD key currently held: -1 left, 1 right, 0 none. seekKeyUp only acts on
     * the release of this same direction.
     */
    private var pressDir = 0
    /**
     * True when the press started with the chrome hidden. That first press only reveals the
     * controls, and its key repeats don't seek until a scrub is running.
     */
    private var pressFromHidden = false
    /**
     * Makes maybeAudioPrompt run once per item. switchEpisode resets it to false.
     */
    private var audioChecked = false
    /**
     * Level captured when a swipe engages. The new level is this value plus the total drag
     * fraction, so the result follows the whole drag, not each step.
     */
    private var swipeStartLevel = 0f
    /**
     * 1 while a swipe adjusts brightness (left half), 2 while it adjusts volume (right half), 0
     * when no swipe is engaged.
     */
    private var swipeMode = 0
    /**
     * Set once a drag passes the dead zone and the direction test, and cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    private var swipeEngaged = false
    /**
     * True while seekInput is moving a virtual target that commitSeek has not yet applied.
     */
    private var scrubbing = false
    private var scrubDir = 0
    /**
     * Virtual target in milliseconds, kept between 0 and the seek bar maximum minus 500 ms.
     * Mirrored into the seek bar and time label on each step.
     */
    private var scrubVirtualMs = 0L
    private var scrubWasPlaying = false
    /** True while a key or scrub seek waits to be committed. */
    private var userSeeking = false
    /**
     * Channel index before the last zapTo. The recall button returns to it, and each zap then
     * swaps the two indices.
     */
    private var prevZapIndex: Int? = null

    /**
     * Posted 3500 ms after showChanName to hide the channel name overlay.
     */
    private val hideName = Runnable { tvChanName.visibility = View.GONE }

    // One-shot arm: (re)starts the hold generator, which reads gestureInputs live.
    private val scrubArm = Runnable { if (pressDir != 0) { armFired = true; handler.removeCallbacks(holdGen); handler.post(holdGen) } }
    /**
     * seekInput uses the larger of this and the key repeat count as its step index, so step growth
     * keeps going whether key repeats or holdGen drive the input.
     */
    private var gestureInputs = 0 // count of remote inputs merged into the current scrub impulse
    // One generator for the whole hold: it fires while armed and re-posts itself.
    private val holdGen = object : Runnable {
        override fun run() {
            if (!armFired || pressDir == 0) return
            seekInput(pressDir, gestureInputs)
            handler.postDelayed(this, 150)
        }
    }
    // Commit the virtual scrub target (one seek).
    private val commitSeek = Runnable {
        if (scrubbing) {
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
            player?.seekTo(seek.progress.toLong())
            pokeChrome()
        }
    }

    /**
     * Lazy so getString runs after the activity is set up. Each label array lines up by index with
     * its value array, and stored indices are clamped with coerceIn before lookup.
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
     * Fixed caption sizes in sp for SettingsStore.subSize indices 0–3.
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
     * Opaque ARGB text colours, in the same order as subColorLabels.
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
     * Caption backgrounds: fully transparent, black at alpha 0x66 (102/255, about 40 %), and black
     * at alpha 0xCC (204/255, about 80 %).
     */
    private val subBgVals = intArrayOf(0, 0x66000000, 0xCC000000.toInt())
    /**
     * Index 0 is the bottom, 1 is raised and 2 is the top. applySubtitleStyle maps these to the
     * view's height and gravity.
     */
    private val subPosLabels by lazy {
        arrayOf(
            getString(R.string.player_sub_pos_bottom),
            getString(R.string.player_sub_pos_raised),
            getString(R.string.player_sub_pos_top)
        )
    }

    /**
     * Every later resource and string lookup in this activity goes through the context returned by
     * Lang.wrap.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    // Non-blank diagnostic notes, one per line.
    private fun combinedDiag(): String =
        listOf(lastExoError, ffmpegNote).filter { !it.isBlank() }.joinToString("\n")

    /**
     * Progress key for the item. When it is null, no progress is saved or cleared and no fallback
     * subtitles are offered. switchEpisode sets it to "EP:" plus the episode id.
     */
    private var trackKey: String? = null

    /**
     * Non-null marks live playback: it hides the scrubber, disables double-tap and DPAD seeking,
     * keeps orientation, and skips the audio prompt and fallback subtitles.
     */
    private var liveId: String? = null
    /**
     * When present, channel zapping is on. zapNames and zapIcons are read by the same index, and
     * getOrNull falls back to empty strings when they are shorter.
     */
    private var zapIds: List<String>? = null
    private var zapNames: List<String>? = null
    private var zapIcons: List<String>? = null

    /**
     * Parallel episode lists, indexed by epIndex. epIds alone decides whether the episode buttons
     * appear.
     */
    private var epIds: List<String>? = null
    private var epNames: List<String>? = null
    private var epExts: List<String>? = null
    private var epLabels: List<String>? = null
    private var epImages: List<String>? = null
    private var epNums: List<Int>? = null
    private var epSeasons: List<Int>? = null
    private var audioMan: AudioManager? = null
    /**
     * Created in onCreate, started in onResume, stopped in onPause and onDestroy.
     */
    private var callPause: CallPause? = null

    /**
     * The order matters: window flags and layout first, then config and extras, URL choice, view
     * lookup, player creation or adoption, listener, button and gesture wiring. Only after all of
     * that do the ticker and playback start, so every view and the player exist before any
     * callback can run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.mark(this, "exo:create")
        // Keeps the screen on during playback and asks for immersive full screen with sticky
        // system bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        setContentView(R.layout.activity_player_exo)

        cfg = AppStore.loadConfig(this)
        user = AppStore.username(this).orEmpty()
        pass = AppStore.password(this).orEmpty()
        val title = intent.getStringExtra("title") ?: ""

        trackKey = intent.getStringExtra("track_key")
        trackMode = intent.getStringExtra("track_mode") ?: ""
        trackId = intent.getStringExtra("track_id") ?: ""
        trackName = title
        trackImage = intent.getStringExtra("track_image") ?: ""
        trackExt = intent.getStringExtra("track_ext") ?: ""
        // Resume offset for the first item. Values of 5000 ms or less are ignored by the READY
        // handler.
        resumeMs = intent.getIntExtra("resume_ms", 0)
        liveId = intent.getStringExtra("live_id")
        liveIcon = intent.getStringExtra("live_icon") ?: ""
        zapIds = intent.getStringArrayListExtra("zap_ids")
        // If the holder has no player, adoptLive stays false and a new player is built below.
        adoptLive = intent.getBooleanExtra("adopt_live", false) && LivePlayerHolder.player != null
        zapNames = intent.getStringArrayListExtra("zap_names")
        zapIcons = intent.getStringArrayListExtra("zap_icons")
        zapIndex = intent.getIntExtra("zap_index", 0)
        epIds = intent.getStringArrayListExtra("ep_ids")
        epNames = intent.getStringArrayListExtra("ep_names")
        epExts = intent.getStringArrayListExtra("ep_exts")
        epLabels = intent.getStringArrayListExtra("ep_labels")
        epImages = intent.getStringArrayListExtra("ep_images")
        epNums = intent.getIntegerArrayListExtra("ep_nums")
        epSeasons = intent.getIntegerArrayListExtra("ep_seasons")
        epIndex = intent.getIntExtra("ep_index", 0)
        epSeriesTitle = intent.getStringExtra("ep_series") ?: ""
        // Zap mode ignores any "urls" extra and builds the candidates from the channel id at
        // zap_index. Title and icon come from the parallel lists.
        if (zapIds != null) {
            val z = zapIndex
            urls = ContentApi.liveUrls(cfg.primaryHost, user, pass, zapIds!![z])
            liveId = zapIds!![z]
            trackName = zapNames?.getOrNull(z) ?: ""
            liveIcon = zapIcons?.getOrNull(z) ?: ""
        } else {
            // Otherwise it uses the "urls" list, or wraps the single "url" extra. With neither
            // present, the list holds one empty string.
            urls = intent.getStringArrayListExtra("urls") ?: listOf(intent.getStringExtra("url") ?: "")
        }
        // For live content, HLS candidates are tried first. For example [a.ts, b.m3u8, c.ts]
        // becomes [b.m3u8, a.ts, c.ts]; sortedWith is stable, so the rest keep their order.
        if (liveId != null || zapIds != null) urls = urls.sortedWith(compareBy { if (it.contains(".m3u8")) 0 else 1 })

        progress = findViewById(R.id.exoProgress)
        chrome = findViewById(R.id.exoChrome)
        brightBox = findViewById(R.id.brightBox)
        volBox = findViewById(R.id.volBox)
        tvChanName = findViewById(R.id.exoChanName)
        tvTitle = findViewById(R.id.tvExoTitle)
        btnPlay = findViewById(R.id.btnExoPlay)
        seek = findViewById(R.id.seekExo)
        tvCur = findViewById(R.id.tvTimeCur)
        tvTot = findViewById(R.id.tvTimeTot)
        surface = findViewById(R.id.exoSurface)
        subView = findViewById(R.id.exoSubView)
        seekFlash = findViewById(R.id.exoSeekFlash)
        tvTitle.text = trackName

        // An adopted player is reused as-is. Otherwise ExoFactory.create receives true for live or
        // zap content.
        val p: ExoPlayer = if (adoptLive) {
            LivePlayerHolder.player!!
        } else try {
            ExoFactory.create(this, liveId != null || zapIds != null)
        } catch (t: Throwable) {
            // Exo-Erstellung gescheitert → PlayerActivity übernimmt die Wiedergabe statt aufzugeben.
            val i = Intent(this, PlayerActivity::class.java)
            // The fallback activity gets every original extra plus EXO_ERROR. The return right
            // after finish stops the rest of onCreate from running without a player.
            i.putExtras(intent)
            i.putExtra("EXO_ERROR", "Exo start failed: ${t.javaClass.simpleName}: ${t.message.orEmpty()}")
            startActivity(i); finish(); return
        }
        // Read only after create, so it reflects the player just built.
        ffmpegNote = ExoFactory.ffmpegDiag
        player = p
        // Style is set before the first cues arrive. ExoFactory.applySubtitleFlag is called again
        // in onResume.
        applySubtitleStyle()
        ExoFactory.applySubtitleFlag(p, this)

        // Eingehender Anruf / zweite Audio-Quelle ⇒ Wiedergabe PAUSIEREN.
        callPause = CallPause(this, { player?.isPlaying == true },
            { player?.pause() }, { player?.play() })
        // The player renders into this SurfaceView. applyZoom later resizes the SurfaceView's
        // layout params.
        p.setVideoSurfaceView(surface)
        val exoListener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // Buffern nur zeigen, wenn KEIN stiller Kanal-Wechsel läuft (siehe zapQuiet).
                    Player.STATE_BUFFERING -> if (!zapQuiet) setLoadingUi(true)
                    // Each READY runs this block, including after rebuffering. resumeMs being
                    // zeroed, audioChecked, and the fbKey check in maybeApplyFallback keep the
                    // one-time steps from repeating.
                    Player.STATE_READY -> {
                        // Der schwarze Übergang ist fertig – Zapping VISUELL wieder anmelden.
                        zapQuiet = false
                        setLoadingUi(false)
                        // For example, resumeMs 3000 starts from the beginning, while 90000 seeks
                        // to 1:30. Either way the value is cleared.
                        if (resumeMs > 5000) {
                            try { p.seekTo(resumeMs.toLong()) } catch (_: Exception) {}
                            resumeMs = 0
                        }
                        p.play()
                        applyZoom()
                        maybeAudioPrompt()
                        maybeApplyFallback()
                    }
                    // End of item: its saved progress is dropped. For an episode that is not the
                    // last one, for example index 2 of 5, the next episode starts after 600 ms; at
                    // index 4 nothing follows.
                    Player.STATE_ENDED -> {
                        trackKey?.let { LibraryStore.clearProgress(this@ExoPlayerActivity, it) }
                        val ids = epIds
                        if (ids != null && epIndex < ids.size - 1)
                            handler.postDelayed({ switchEpisode(epIndex + 1) }, 600)
                    }
                }
            }

            // The error text is kept for the diagnostics, then the next URL candidate is tried, or
            // the failure is handled.
            override fun onPlayerError(error: PlaybackException) {
                // Bevor wir aufgeben, den nächsten Stream-Kandidaten probieren.
                lastExoError = "Exo: ${error.errorCodeName} (${error.errorCode}) ${error.message.orEmpty()}"
                tryNextOrFail()
            }

            // Stream cues are shown only when no fallback controller is drawing and the subtitles
            // setting is not 0. Otherwise the view is cleared.
            override fun onCues(cueGroup: CueGroup) {
                val sv = subView ?: return
                if (fbCtl?.active == true) return // Fallback rendert selbst (kein Exo-Sub)
                if (SettingsStore.subtitles(this@ExoPlayerActivity) == 0) { sv.setCues(emptyList()); return }   // „Aus“
                sv.setCues(cueGroup.cues)
            }

            // Each new size can change orientation (phones, VOD only), surface size and the
            // resolution badge.
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                applyOrientationFor(videoSize)
                applyZoom()
                updateQualityBadge(videoSize) // Qualitäts-Badge aus der Video-Größe
            }

            // A track change may add or remove video variants, so the quality button's visibility
            // is rechecked.
            override fun onTracksChanged(tracks: Tracks) {
                refreshQualityBtn()
            }

            // Publishes play state through PlaybackBus and swaps the centre glyph. onDestroy
            // resets PlaybackBus.streaming to false.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                PlaybackBus.streaming = isPlaying   // nur Wiedergabe-Zustand (Pause/Abspielen)
                // Play/Pause-Glyph im Mittel-Button direkt am Zustand.
                btnPlay.setCompoundDrawablesWithIntrinsicBounds(
                    if (isPlaying) R.drawable.ic_pause_xl else R.drawable.ic_play_xl, 0, 0, 0)
            }
        }
        // Kept so onDestroy can detach exactly this listener from an adopted player that lives on.
        playerListener = exoListener
        p.addListener(exoListener)

        // Adopted a running LIVE player → its first frame is already up.
        if (adoptLive) progress.visibility = View.GONE

        // Live mode hides seeking controls and shows the live badge. Play and pause stay
        // available.
        val isLive = liveId != null
        // Live: kein Scrubber, aber Play/Pause bleibt;
        // Rückspulen/Vorspulen entfallen.
        findViewById<View>(R.id.exoSeekRow).visibility = if (isLive) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnExoRew).visibility = if (isLive) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnExoFwd).visibility = if (isLive) View.GONE else View.VISIBLE
        findViewById<View>(R.id.tvLiveBadge).visibility = if (isLive) View.VISIBLE else View.GONE

        // Episoden-Untertitel + Folgen-Buttons.
        epLabels?.getOrNull(epIndex)?.takeIf { it.isNotBlank() }?.let {
            // Episode label under the title, shown only when present and not blank for the current
            // index.
            findViewById<TextView>(R.id.tvExoSub).apply { text = it; visibility = View.VISIBLE }
        }
        findViewById<View>(R.id.btnExoEpisodes).visibility =
            if (epIds != null) View.VISIBLE else View.GONE
        // Shows the next-episode button only when a later episode exists.
        refreshNextEp()
        findViewById<Button>(R.id.btnExoEpisodes).setOnClickListener { showEpisodesPicker(); pokeChrome() }
        findViewById<Button>(R.id.btnExoNextEp).setOnClickListener {
            // Does nothing on the last episode, but still restarts the auto-hide timer.
            if (epIds != null && epIndex < epIds!!.size - 1) switchEpisode(epIndex + 1)
            pokeChrome()
        }

        findViewById<Button>(R.id.btnExoQuality).setOnClickListener { showQualityPicker(); pokeChrome() }
        // Locking hides the chrome and routes all touch and key input to flashUnlock until
        // unlockControls runs.
        findViewById<Button>(R.id.btnExoLock).setOnClickListener { lockControls() }
        // Android-TV: Sperre ausgeblendet.
        if (Ui.isTv(this)) findViewById<View>(R.id.btnExoLock).visibility = View.GONE
        // Entsperren ist ein eigener sichtbarer Button.
        findViewById<Button>(R.id.btnExoUnlock).setOnClickListener { unlockControls() }

        // TV-Fokus-Feedback: vergrößern-beim-Fokus auf allen Chrome-Buttons.
        for (rid in listOf(R.id.btnExoPlay, R.id.btnExoPrev, R.id.btnExoNext, R.id.btnExoRew,
            R.id.btnExoFwd, R.id.btnExoNextEp, R.id.btnExoEpisodes, R.id.btnExoAudio,
            R.id.btnExoSubs, R.id.btnExoQuality, R.id.btnExoLock, R.id.btnExoRecall,
            R.id.btnExoFav, R.id.btnExoZoom)) {
            // Focus zoom per button: the centre play button grows 7 %, the small toolbar buttons 6
            // %, and the previous, next, rewind and forward buttons 13 %. Buttons absent from the
            // layout are skipped.
            findViewById<View>(rid)?.let { focusFx(it, when (rid) {
                R.id.btnExoPlay -> 1.07f
                R.id.btnExoAudio, R.id.btnExoSubs, R.id.btnExoQuality, R.id.btnExoLock,
                R.id.btnExoNextEp, R.id.btnExoEpisodes, R.id.btnExoFav, R.id.btnExoRecall,
                R.id.btnExoZoom -> 1.06f
                else -> 1.13f })
            } }
        // Jeder Fokuswechsel bei sichtbarer Chrome verlängert das Auto-Hide.
        focusPoke = ViewTreeObserver.OnGlobalFocusChangeListener { _, _ ->
            if (chrome.visibility == View.VISIBLE) pokeChrome()
        }
        // Registered on the chrome's tree observer and removed in onDestroy.
        chrome.viewTreeObserver.addOnGlobalFocusChangeListener(focusPoke)

        // Previous and next channel buttons appear only when a zap list exists.
        val notInWall = zapIds != null
        findViewById<View>(R.id.btnExoPrev).visibility = if (notInWall) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btnExoNext).visibility = if (notInWall) View.VISIBLE else View.GONE

        // Gesten: senkrechtes Wischen = Pegel (linke/rechte Bildhälfte),
        // Doppeltipp = spulen, Einzeltipp = Chrome.
        val gestures = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown is needed for the detector to deliver the later tap,
            // double-tap and scroll events of the same gesture.
            override fun onDown(e: MotionEvent) = true
            // Fires only once the double-tap window has passed, so a double tap doesn't also
            // toggle the chrome.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean { toggleChrome(); return true }
            // The left half seeks back 10 s, the right half forward, and the back seek is clamped
            // at 0 (at 4 s, a left double tap lands on 0). On live content the tap is consumed and
            // nothing happens.
            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (liveId != null || zapIds != null) return true
                val dir = if (e.x < surface.width / 2) -1 else 1
                p.seekTo((p.currentPosition + dir * 10000).coerceAtLeast(0))
                flashSeek("${if (dir < 0) "-" else "+"}10")
                pokeChrome(); return true
            }
            // Works from the total displacement since the first event (e1), not the per-event dx
            // and dy.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                // TV skips swipe levels, and the event is left unconsumed.
                if (e1 == null || Ui.isTv(this@ExoPlayerActivity)) return false
                val totalDy = e1.y - e2.y
                val totalDx = e2.x - e1.x
                if (!swipeEngaged) {
                    // Dead zone of 24 dp, e.g. 72 px at density 3. Vertical movement must also be
                    // at least 1.4 times the horizontal movement: dy 100 with dx 80 fails (100 <
                    // 112).
                    val dead = 24f * resources.displayMetrics.density
                    if (abs(totalDy) < dead) return false            // unter Deadzone: kein Tap-Raub
                    if (abs(totalDy) < abs(totalDx) * 1.4f) return false  // Schräg/horizontal → ignorieren
                    swipeEngaged = true
                    // The side is chosen once, from where the finger first landed, and kept for
                    // the whole swipe.
                    swipeMode = if (e1.x < surface.width / 2) 1 else 2
                    swipeStartLevel = currentSwipeLevel()
                    handler.removeCallbacks(hideSideBoxes)
                }
                // A drag of 0.6 of the surface height covers the full range. With a height of 1000
                // px and a start level of 0.3, 300 px upward gives 0.3 + 0.5 = 0.8.
                val frac = totalDy / (surface.height * 0.6f)       // ~0.6 Bildhöhe = Vollbereich
                applySwipeLevel(swipeStartLevel + frac)
                return true
            }
        })
        // Every touch on the video surface passes through here before the gesture detector.
        surface.setOnTouchListener { _, ev ->
            if (controlsLocked) {
                // Sperre gilt für JEDE Eingabe: zeigt den einzig erlaubten
                // Button und schluckt den Tipp.
                if (ev.action == MotionEvent.ACTION_DOWN) flashUnlock()
                true
            } else {
                // When a swipe ends, the level boxes are hidden after 800 ms. The gesture detector
                // still sees the UP event for tap detection.
                if ((ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL)
                    && swipeEngaged) {
                    swipeEngaged = false; swipeMode = 0
                    handler.removeCallbacks(hideSideBoxes)
                    handler.postDelayed(hideSideBoxes, 800)
                }
                gestures.onTouchEvent(ev)
            }
        }

        // The centre button toggles play state, and the glyph follows through onIsPlayingChanged.
        btnPlay.setOnClickListener { if (p.isPlaying) p.pause() else p.play(); pokeChrome() }
        // Rewind is clamped at 0. Fast forward passes the raw position plus 10 s to the player.
        findViewById<Button>(R.id.btnExoRew).setOnClickListener {
            p.seekTo((p.currentPosition - 10_000).coerceAtLeast(0)); pokeChrome() }
        findViewById<Button>(R.id.btnExoFwd).setOnClickListener {
            p.seekTo(p.currentPosition + 10_000); pokeChrome() }
        findViewById<Button>(R.id.btnExoPrev).setOnClickListener { zap(-1) }
        findViewById<Button>(R.id.btnExoNext).setOnClickListener { zap(1) }
        // Jumps back to the previous channel. zapTo then stores the current channel as the new
        // previous one, so repeated presses alternate between two channels.
        findViewById<Button?>(R.id.btnExoRecall)?.setOnClickListener {
            prevZapIndex?.let { zapTo(it) } // zurück auf den vorherigen Kanal
        }
        // Hidden until the first zap, because zapTo is the only place that shows it.
        findViewById<View?>(R.id.btnExoRecall)?.visibility = View.GONE // anfangs ausgeblendet
        // Cycles 0 → 1 → 2 → 0 and applies the new mode at once.
        findViewById<Button>(R.id.btnExoZoom).setOnClickListener {
            zoomMode = (zoomMode + 1) % 3 // drei Zoom-Modi reihum
            applyZoom(); pokeChrome()
        }
        val favBtn = findViewById<Button>(R.id.btnExoFav)
        if (liveId != null) { // Kanal favorisieren (nur Live)
            // Sets the star glyph from the favourite state. toggleFavorite's return value is
            // treated as the new state.
            fun restar(fav: Boolean) = favBtn.setCompoundDrawablesWithIntrinsicBounds(
                if (fav) R.drawable.ic_star_fill else R.drawable.ic_star, 0, 0, 0)
            restar(LibraryStore.isFavorite(this, "LIVE", liveId!!))
            favBtn.setOnClickListener {
                restar(LibraryStore.toggleFavorite(this, FavItem("LIVE", liveId!!, trackName, liveIcon, "")))
            }
        } else favBtn.visibility = View.GONE                       // VOD-Leiste bleibt aufgeräumt
        findViewById<Button>(R.id.btnExoSubs).setOnClickListener { showSubtitleMenu(); pokeChrome() }
        findViewById<Button>(R.id.btnExoAudio).setOnClickListener { showAudioPicker(); pokeChrome() }

        // Only touch or user changes start a commit. Programmatic updates from updateSeekUi and
        // seekInput arrive with fromUser false.
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, pr: Int, fromUser: Boolean) {
                if (fromUser) {
                    tvCur.text = fmt(pr.toLong())
                    // Erst nach kurzer Ruhe wirklich seeken,
                    // damit Wischen nicht tausende Segmente anfordert.
                    userSeeking = true
                    handler.removeCallbacks(commitKeySeek)
                    handler.postDelayed(commitKeySeek, 600)
                }
            }
            // Dragging starts: any pending commit is dropped, and the bar stays frozen until the
            // finger lifts.
            override fun onStartTrackingTouch(sb: SeekBar) { handler.removeCallbacks(commitKeySeek); userSeeking = true }
            // Lifting the finger seeks at once. A commitKeySeek queued by the last progress change
            // later finds userSeeking false and does nothing.
            override fun onStopTrackingTouch(sb: SeekBar) { userSeeking = false; p.seekTo(seek.progress.toLong()) }
        })

        // Used by the volume swipe. currentSwipeLevel returns 0.5 if it is missing.
        audioMan = getSystemService(AUDIO_SERVICE) as AudioManager
        brightFill = findViewById(R.id.brightFill)
        volFill = findViewById(R.id.volFill)

        // A live start is recorded as recent and last watched, and the channel name is flashed.
        if (liveId != null) {
            recordRecent(); LibraryStore.setLastLive(this, liveId!!); showChanName()
        }

        // Chrome shows first, then the ticker starts a second later. A fresh player loads urls[0]
        // via playCurrent, and an adopted one is already playing.
        showChrome()
        handler.postDelayed(ticker, 1000)
        if (urls.isNotEmpty() && !adoptLive) playCurrent()
        // Posted so the adopted surface is laid out and root has a size when applyZoom reads it.
        if (adoptLive) surface.post { applyZoom() } // adoptierte Live-Surface: anwenden, sobald sie Rahmen+Größe hat
    }

    /**
     * Called on live start and on each zap, with the current name and icon.
     */
    private fun recordRecent() {
        // No channel: nothing to record.
        val id = liveId ?: return
        LibraryStore.addRecentChannel(this, id, trackName, liveIcon)
    }

    /**
     * Fill height is the level times a 200 dp track, e.g. level 0.5 at density 2.0 gives 200 px.
     * The level is clamped to 0–1 first.
     */
    private fun setSideFill(fill: View?, level: Float) {
        val f = fill ?: return
        val trackPx = resources.displayMetrics.density * 200f
        val lp = f.layoutParams
        lp.height = (level.coerceIn(0f, 1f) * trackPx).toInt()
        f.layoutParams = lp
    }

    /**
     * Brightness: a non-negative window override is used as-is. A negative value means the window
     * follows the system, so the system setting is read and scaled from 0–255. Errors give 0.5.
     */
    private fun currentSwipeLevel(): Float {
        if (swipeMode == 1) {
            val cur = window.attributes.screenBrightness
            if (cur >= 0f) return cur
            return try {
                Settings.System.getInt(contentResolver, "screen_brightness") / 255f
            } catch (e: Exception) {
                0.5f
            }
        }
        // Volume mode returns the music stream volume as a fraction of its maximum, e.g. 7 of 15
        // gives 0.467. A maximum of 0 or a missing manager gives 0.5.
        val am = audioMan ?: return 0.5f
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return if (max > 0) am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max else 0.5f
    }

    /**
     * The level is clamped to 0–1. Brightness applies only to this window, and volume changes the
     * music stream for the whole device.
     */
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
            // The index is truncated, e.g. max 15 at level 0.5 gives 7. A flags value of 0 asks
            // for no system volume UI.
            val idx = (max * level).toInt().coerceIn(0, max)
            am.setStreamVolume(AudioManager.STREAM_MUSIC, idx, 0)
            setSideFill(volFill, if (max > 0) idx.toFloat() / max else 0f)
            brightBox.visibility = View.GONE
            volBox.alpha = 1f
            volBox.visibility = View.VISIBLE
        }
    }

    /**
     * Each call restarts the 3.5 s timer, so quick zaps keep the name visible.
     */
    private fun showChanName() {
        tvChanName.text = trackName
        tvChanName.visibility = View.VISIBLE
        handler.removeCallbacks(hideName)
        handler.postDelayed(hideName, 3500L)
    }

    /**
     * While controls are locked, only the unlock button is flashed and the chrome stays hidden.
     */
    private fun showChrome() {
        if (controlsLocked) {
            flashUnlock()
            return
        }
        val bar = findViewById<View>(R.id.exoBar)
        // Running animations are cancelled first. A cancelled ViewPropertyAnimator skips its
        // withEndAction, so a half-finished hide won't set the chrome to GONE after this show.
        chrome.animate().cancel()
        bar.animate().cancel()
        btnPlay.animate().cancel()
        // Starting values are set only when coming from hidden. An already visible chrome just
        // animates back to rest from where it is.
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
        // Focus moves to play only on the hidden-to-visible transition, and only if the chrome is
        // still visible when the post runs.
        if (Ui.isTv(this) && wasHidden) {
            // On TV, move focus to the play button once the chrome is laid out.
            chrome.post {
                if (chrome.visibility == View.VISIBLE) {
                    chrome.clearFocus()
                    btnPlay.requestFocus()
                }
            }
        }
        // Every show restarts the 4 s auto-hide.
        pokeChrome()
    }

    /**
     * Moves a virtual target instead of the player. The first call copies the seek bar position
     * and sets userSeeking, and each later call adds one step and restarts the 450 ms commit
     * timer.
     */
    private fun seekInput(dir: Int, repeatIndex: Int) {
        // Needs a known duration: seek.max is set only by updateSeekUi once the duration is
        // positive.
        if (!::seek.isInitialized || seek.max <= 0) return
        if (!scrubbing) {
            scrubbing = true
            scrubVirtualMs = seek.progress.toLong()
            scrubWasPlaying = player?.let { it.isPlaying || it.playWhenReady } == true
            userSeeking = true
        }
        // Step index 0–3 gives 10 s, 4–9 gives 30 s, and 10 or more gives 60 s. A steady hold
        // therefore covers 40 s in its first four steps, then 180 s in the next six.
        val idx = maxOf(repeatIndex, gestureInputs)
        gestureInputs = idx + 1
        // Step grows with continued input: 10 s, then 30 s, then 60 s.
        val delta = when {
            idx <= 3 -> 10_000L
            idx <= 9 -> 30_000L
            else -> 60_000L
        }
        scrubDir = dir
        // The target is kept 500 ms short of the end: with max 3,600,000 and a target of
        // 3,595,000, +10 s lands on 3,599,500.
        scrubVirtualMs = (scrubVirtualMs + dir * delta).coerceIn(0L, maxOf(0L, seek.max - 500L))
        seek.progress = scrubVirtualMs.toInt()
        tvCur.text = fmt(scrubVirtualMs)
        handler.removeCallbacks(commitSeek)
        handler.postDelayed(commitSeek, 450L)
        pokeChrome()
    }

    /**
     * Handles one DPAD press or repeat for seeking: a reversal mid-scrub, a repeat of the held
     * key, or a fresh press. Any other direction during a press is ignored.
     */
    private fun seekKeyDown(dir: Int, fromHidden: Boolean, repeatCount: Int) {
        // Reversal: the press restarts in the new direction with a fresh 400 ms arm, and one step
        // is applied at once.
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
        // Repeat of the held key: a press that began with the chrome hidden only seeks once a
        // scrub is already running (started by holdGen).
        if (pressDir == dir) {
            if (!pressFromHidden || scrubbing) seekInput(dir, repeatCount)
            return
        }
        // A different key is held and no scrub is running, so the press is dropped.
        if (pressDir != 0) return
        pressDir = dir
        pressFromHidden = fromHidden
        pressDownMs = SystemClock.uptimeMillis()
        armFired = false
        handler.removeCallbacks(scrubArm)
        handler.postDelayed(scrubArm, 400L)
        // From a visible chrome the first press seeks at once. From hidden, it only reveals the
        // controls; holding past 400 ms starts the scrub.
        if (!fromHidden) seekInput(dir, repeatCount)
    }

    /**
     * Only the held key's release counts. It stops the generator and commits after 420 ms,
     * replacing the pending 450 ms commit.
     */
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

    /**
     * Drops a scrub without seeking and clears all press and hold state. It is called from
     * onPause, Back, the hideChrome end action, and updateSeekUi when the chrome is gone.
     */
    private fun cancelScrub() {
        handler.removeCallbacks(scrubArm)
        handler.removeCallbacks(holdGen)
        handler.removeCallbacks(commitSeek)
        // userSeeking is cleared only if a scrub owned it, so a pending seek bar commit from touch
        // is left alone.
        if (scrubbing) userSeeking = false
        scrubbing = false
        scrubDir = 0
        gestureInputs = 0
        scrubWasPlaying = false
        armFired = false
        pressDir = 0
        pressFromHidden = false
    }

    /**
     * The single place that schedules the auto-hide. Removing the old copy first means only the
     * latest 4 s timer counts.
     */
    private fun pokeChrome() {
        handler.removeCallbacks(hideChrome)
        handler.postDelayed(hideChrome, 4000L)
    }

    /**
     * Also true before the chrome view is assigned.
     */
    private fun chromeHidden(): Boolean =
        !::chrome.isInitialized || chrome.visibility != View.VISIBLE

    /**
     * Called every tick. For VOD that is paused, ready and showing, it keeps pushing back the
     * auto-hide, so the chrome never hides while paused. Locked or live playback is excluded.
     */
    private fun keepChromeWhilePaused() {
        if (!::chrome.isInitialized || controlsLocked) return
        val p = player ?: return
        if (liveId == null && !p.isPlaying && p.playbackState == Player.STATE_READY &&
            chrome.visibility == View.VISIBLE) {
            pokeChrome()
        }
    }

    /**
     * Hiding runs hideChrome immediately instead of waiting for its timer. Showing goes through
     * showChrome, which handles the lock.
     */
    private fun toggleChrome() {
        if (chrome.visibility == View.VISIBLE) {
            handler.removeCallbacks(hideChrome)
            hideChrome.run()
        } else {
            showChrome()
        }
    }

    /**
     * No wrap-around: at index 0, a delta of -1 does nothing, and the same holds past the last
     * channel.
     */
    private fun zap(delta: Int) {
        val ids = zapIds ?: return
        val next = zapIndex + delta
        if (next >= 0 && next < ids.size) zapTo(next)
    }

    /**
     * Switches in place without rebuilding the player. Identity and URLs are updated first, then
     * zapQuiet is set and the spinner hidden before playCurrent, so the switch shows no loading
     * dots.
     */
    private fun zapTo(next: Int) {
        val ids = zapIds ?: return
        // Out-of-range or same-channel requests are ignored, so prevZapIndex is never set to the
        // current channel.
        if (next < 0 || next >= ids.size || next == zapIndex) return
        prevZapIndex = zapIndex
        zapIndex = next
        liveId = ids[next]
        trackName = zapNames?.getOrNull(next) ?: ""
        liveIcon = zapIcons?.getOrNull(next) ?: ""
        tvTitle.text = trackName
        urls = ContentApi.liveUrls(cfg.primaryHost, user, pass, liveId!!)
        // Candidate index and zoom restart for the new channel's URL list.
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
        // Keeps the holder's record of the channel in step when this activity drives a shared
        // player.
        if (adoptLive) LivePlayerHolder.update(liveId!!, trackName, liveIcon)
    }

    /**
     * Key routing. Releases of the held seek direction are consumed first. When locked, everything
     * except Back is swallowed. Left and right seek on VOD, up and down zap or reveal the chrome
     * when it is hidden, and media keys act directly. Unhandled keys go to the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP) {
            val dir = when (event.keyCode) { KeyEvent.KEYCODE_DPAD_LEFT -> -1; KeyEvent.KEYCODE_DPAD_RIGHT -> 1; else -> 0 }
            // Only the release of the held direction is consumed. Other key releases reach normal
            // dispatch.
            if (dir != 0 && pressDir == dir) { seekKeyUp(dir); return true }
        }
        if (event.action == KeyEvent.ACTION_DOWN) {
            // While locked, only centre or Enter reveal the unlock button. All other keys except
            // Back are consumed with no effect.
            if (controlsLocked && event.keyCode != KeyEvent.KEYCODE_BACK) {
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) flashUnlock()
                return true
            }
            // Back abandons a scrub in progress before the normal Back handling.
            if (event.keyCode == KeyEvent.KEYCODE_BACK && (scrubbing || pressDir != 0)) cancelScrub()
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // From hidden, the chrome is shown and focus moves to the seek bar after
                    // layout, so later presses take the focused-bar path. The press itself is
                    // registered with fromHidden set.
                    if (liveId == null && chromeHidden()) { showChrome(); if (::seek.isInitialized) { seek.post { if (!chromeHidden()) seek.requestFocus() }; seekKeyDown(-1, true, event.repeatCount) }; return true }
                    // With the seek bar focused, left and right are taken from the bar's own key
                    // handling and fed into the scrub logic.
                    if (liveId == null && ::seek.isInitialized && seek.hasFocus()) { seekKeyDown(-1, false, event.repeatCount); return true }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (liveId == null && chromeHidden()) { showChrome(); if (::seek.isInitialized) { seek.post { if (!chromeHidden()) seek.requestFocus() }; seekKeyDown(1, true, event.repeatCount) }; return true }
                    if (liveId == null && ::seek.isInitialized && seek.hasFocus()) { seekKeyDown(1, false, event.repeatCount); return true }
                }
                // With the chrome hidden, up (or channel up) zaps to the next channel, and down to
                // the previous one. Without a zap list they only reveal the chrome. When the
                // chrome is visible, these keys move focus as usual.
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_CHANNEL_UP -> if (chromeHidden()) { if (zapIds != null) zap(1) else showChrome(); return true }
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_CHANNEL_DOWN -> if (chromeHidden()) { if (zapIds != null) zap(-1) else showChrome(); return true }
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> showChrome()
                // From hidden, the press only reveals the chrome. When visible, it restarts the
                // auto-hide and falls through, so the focused button still receives the click.
                KeyEvent.KEYCODE_DPAD_CENTER -> if (chromeHidden()) { showChrome(); return true } else showChrome()
                KeyEvent.KEYCODE_ENTER -> if (chromeHidden()) { showChrome(); return true } else showChrome()
                // Rewind is clamped at 0. On live content both seek keys fall through to the
                // default dispatch.
                KeyEvent.KEYCODE_MEDIA_REWIND -> { if (liveId == null) { player?.let { it.seekTo(max(0L, it.currentPosition - 10_000)) }; showChrome(); return true } }
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { if (liveId == null) { player?.let { it.seekTo(it.currentPosition + 10_000) }; showChrome(); return true } }
                KeyEvent.KEYCODE_MEDIA_PLAY -> { player?.play(); showChrome(); return true }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> { player?.pause(); showChrome(); return true }
            }
        }
        // Keys not consumed above, including Back, get the default Activity handling.
        return super.dispatchKeyEvent(event)
    }

    /** True display size with PAR and rotation applied (width > height = landscape). */
    private fun displaySize(vs: VideoSize): Pair<Float, Float> {
        // A non-positive aspect ratio is treated as 1. For example, 720×576 with ratio 1.4222
        // displays as about 1024×576.
        val par = if (vs.pixelWidthHeightRatio > 0f) vs.pixelWidthHeightRatio else 1f
        var w = vs.width * par; var h = vs.height.toFloat()
        // A pending 90° or 270° rotation swaps the axes: 1920×1080 rotated 90° gives 1080×1920,
        // which counts as portrait.
        if (vs.unappliedRotationDegrees == 90 || vs.unappliedRotationDegrees == 270) { val t = w; w = h; h = t }
        return w to h
    }

    /** Rotate phones to the video's native axis. TV and live keep their orientation.
     *  Only ever *acts* on phone when the axis changes. */
    private fun applyOrientationFor(vs: VideoSize) {
        // Sizes not yet known (0×0) are skipped, so a later real size still counts as the first.
        if (vs.width <= 0 || vs.height <= 0) return
        if (Ui.isTv(this)) return                 // golden rule: TV never rotates
        if (liveId != null) return
        val (w, h) = displaySize(vs)
        val portrait = h > w
        // Same axis as last time: requestedOrientation is left as is, so the sensor can still flip
        // within that axis.
        if (appliedPortrait == portrait) return
        appliedPortrait = portrait
        requestedOrientation = if (portrait) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    /**
     * Sizes the SurfaceView inside exoRoot for the current zoomMode. It runs on size changes, zoom
     * clicks, READY, configuration changes and PiP exit. It returns early before layout, when root
     * is still 0×0, and the posted calls retry it later.
     */
    fun applyZoom() {
        val exo = player ?: return
        val root = findViewById<android.widget.FrameLayout>(R.id.exoRoot) ?: return
        val pw = root.width; val ph = root.height
        if (pw == 0 || ph == 0) return
        val vs = exo.videoSize
        // Stretch mode needs no video size. Fit and cover do, unless they fall back to full size.
        if (zoomMode != 1 && (vs.width <= 0 || vs.height <= 0)) return
        val lp = surface.layoutParams as android.widget.FrameLayout.LayoutParams
        when (zoomMode) {
            1 -> { lp.width = pw; lp.height = ph }   // fill: stretch to the screen
            2 -> if (vs.width > 0 && vs.height > 0) {   // cover: fill the screen, center-cropped
                // Cover uses the larger scale. A 640×480 video in a 1920×1080 root gets s = max(3,
                // 2.25) = 3, so the surface is 1920×1440 and overflows vertically.
                val (vw, vh) = displaySize(vs); val s = max(pw / vw, ph / vh)
                lp.width = (vw * s).toInt(); lp.height = (vh * s).toInt()
            } else { lp.width = pw; lp.height = ph }
            else -> if (vs.width > 0 && vs.height > 0) {   // fit: largest PAR-correct size inside the screen
                // Fit uses the smaller scale: the same 640×480 video gets s = 2.25, so 1440×1080
                // with side bars. For 1280×720, both scales are 1.5, giving exactly 1920×1080.
                val (vw, vh) = displaySize(vs); val s = min(pw / vw, ph / vh)
                lp.width = (vw * s).toInt(); lp.height = (vh * s).toInt()
            } else { lp.width = ViewGroup.LayoutParams.MATCH_PARENT; lp.height = ViewGroup.LayoutParams.MATCH_PARENT }
        }
        // Centre gravity splits any overflow or bars evenly on both sides.
        lp.gravity = android.view.Gravity.CENTER
        surface.layoutParams = lp
        StepLog.mark(this, "exo:zoom m=$zoomMode root=${pw}x$ph vs=${vs.width}x${vs.height} par=${vs.pixelWidthHeightRatio} rot=${vs.unappliedRotationDegrees} -> ${lp.width}x${lp.height}")
    }

    /**
     * Formats whole seconds: 65,000 ms gives "01:05", and 3,725,000 ms gives "1:02:05". Hours
     * appear only when non-zero.
     */
    private fun fmt(ms: Long): String {
        val s = (ms / 1000).toInt(); val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
    }

    /**
     * Once per tick it syncs the bar and labels with the player. A scrub is cancelled if the
     * chrome has gone. Live playback or a pending user seek leaves the bar untouched, and an
     * unknown duration (not positive) leaves it unchanged.
     */
    private fun updateSeekUi() {
        val exo = player ?: return
        // A scrub can't continue once the chrome is hidden.
        if (scrubbing && chromeHidden()) cancelScrub()
        if (liveId != null || userSeeking) return
        val d = exo.duration
        if (d > 0) {
            seek.max = d.toInt()
            seek.progress = exo.currentPosition.toInt()
            tvCur.text = fmt(exo.currentPosition)
            tvTot.text = fmt(d)
        }
    }

    // HLS live: hold playback about 5 s behind the live edge, nudging the speed slightly
    // to keep it there. Other URLs get a plain item.
    private fun liveItem(url: String): MediaItem {
        // Only live URLs that end in .m3u8 get the live configuration. Everything else, including
        // live streams in other formats, gets a plain URI item.
        val b = MediaItem.Builder().setUri(Uri.parse(url))
        if (liveId != null && url.endsWith(".m3u8"))
            b.setLiveConfiguration(MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(5_000L).setMinPlaybackSpeed(0.98f).setMaxPlaybackSpeed(1.02f).build())
        return b.build()
    }

    // Single source of truth for the loading indicator. Centre play button
    // is mutually exclusive with the loading indicator (never both).
    private fun setLoadingUi(loading: Boolean) {
        // The play button turns INVISIBLE rather than GONE, so the centre row keeps its layout
        // while the dots show.
        if (::progress.isInitialized) progress.visibility = if (loading) View.VISIBLE else View.GONE
        if (::btnPlay.isInitialized) btnPlay.visibility = if (loading) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Loads urls[attempt] into the player, which starts once it is ready. Old captions are cleared
     * first. zapQuiet keeps the spinner off during a channel switch.
     */
    private fun playCurrent() {
        val exo = player ?: return
        if (!zapQuiet) setLoadingUi(true)
        if (::subView.isInitialized) subView.setCues(emptyList())   // no stale captions on the next item
        exo.setMediaItem(liveItem(urls[attempt]))
        exo.prepare()
        exo.playWhenReady = true
    }

    /**
     * Saves only with a track key and a positive position and duration, so nothing is stored
     * before the first frame or while the duration is unknown. Any exception is swallowed.
     */
    private fun saveProgressNow() {
        val key = trackKey ?: return
        val exo = player ?: return
        try {
            val pos = exo.currentPosition; val dur = exo.duration
            if (pos > 0 && dur > 0) {
                LibraryStore.saveProgress(this, key, trackMode, trackId, trackName, trackImage, trackExt, pos.toInt(), dur.toInt())
                // Cross-device resume: push the progress (throttled).
                SyncStore.pushThrottled(this)
            }
        } catch (_: Exception) { }
    }

    /**
     * Replaces any earlier focus listener on the view. It scales up on focus and back to 1 on blur
     * over 130 ms.
     */
    private fun focusFx(v: View, scale: Float) {
        v.setOnFocusChangeListener { view, hasFocus ->
            view.animate().scaleX(if (hasFocus) scale else 1f).scaleY(if (hasFocus) scale else 1f).setDuration(130).start()
        }
    }

    /**
     * Shows the unlock button for 2.5 s, restarting the timer on each call. On TV it also takes
     * focus so the centre key can press it.
     */
    private fun flashUnlock() {
        val b = findViewById<View>(R.id.btnExoUnlock) ?: return
        b.visibility = View.VISIBLE
        b.alpha = 1f
        handler.removeCallbacks(hideUnlock)
        handler.postDelayed(hideUnlock, 2500)
        if (Ui.isTv(this)) b.requestFocus()
    }

    /**
     * The lock is set before hiding, so later showChrome calls only flash the unlock button. The
     * chrome is hidden at once instead of after the usual timer.
     */
    private fun lockControls() {
        controlsLocked = true
        handler.removeCallbacks(hideChrome)
        hideChrome.run()
        Toast.makeText(this, R.string.player_controls_locked, Toast.LENGTH_SHORT).show()
        flashUnlock()
    }

    /**
     * Unlocking clears the lock first, so showChrome brings the full controls back.
     */
    private fun unlockControls() {
        controlsLocked = false
        handler.removeCallbacks(hideUnlock)
        findViewById<View>(R.id.btnExoUnlock)?.visibility = View.GONE
        showChrome()
    }

    /** Small resolution badge. */
    private fun updateQualityBadge(vs: VideoSize) {
        // The label depends on height only: 2160 gives 4K, 1080 gives FHD, 720 gives HD, 576 gives
        // SD, and 0 hides the badge.
        val tv = findViewById<TextView>(R.id.tvQuality) ?: return
        val label = when {
            vs.height >= 2000 -> "4K"
            vs.height >= 1000 -> "FHD"
            vs.height >= 700 -> "HD"
            vs.height > 0 -> "SD"
            else -> ""
        }
        if (label.isBlank()) tv.visibility = View.GONE
        else { tv.text = label; tv.visibility = View.VISIBLE }
    }

    /** Distinct video variants the current tracks expose, best first. */
    private fun videoOptions(exo: ExoPlayer): List<VideoOpt> {
        // Walks every video group and collects one entry per width×height@bitrate key, so a
        // variant listed in two groups shows once. Tracks without a height are skipped. Labels
        // look like "1080p · 5.0 Mbps ✓", and the list is ordered by VideoOptLabelComparator.
        val opts = ArrayList<VideoOpt>()
        val seen = LinkedHashSet<String>()
        for (g in exo.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }) {
            for (i in 0 until g.length) {
                val f = g.getTrackFormat(i)
                if (f.height <= 0) continue
                val key = "${f.width}x${f.height}@${f.bitrate}"
                if (!seen.add(key)) continue
                val br = if (f.bitrate > 0) " · " + String.format(Locale.US, "%.1f Mbps", f.bitrate / 1e6) else ""
                val mark = if (g.isTrackSelected(i)) " ✓" else ""
                opts.add(VideoOpt("${f.height}p$br$mark", g, i))
            }
        }
        return opts.sortedWith(VideoOptLabelComparator())
    }

    /**
     * null clears video overrides, returning to adaptive choice, while an option forces that exact
     * track. Players without a DefaultTrackSelector are left unchanged.
     */
    private fun applyVideo(exo: ExoPlayer, o: VideoOpt?) {
        val sel = (exo.trackSelector as? DefaultTrackSelector) ?: return
        sel.setParameters(sel.buildUponParameters().apply {
            if (o == null) clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            else setOverrideForType(TrackSelectionOverride(o.group.mediaTrackGroup, o.index))
        }.build())
    }

    /** Show the ⚙ quality button only once the manifest reveals ≥2 variants. */
    private fun refreshQualityBtn() {
        // The button appears only with more than one distinct variant. It is rechecked on every
        // track change.
        val exo = player as? ExoPlayer ?: return
        findViewById<View>(R.id.btnExoQuality)?.visibility =
            if (videoOptions(exo).size > 1) View.VISIBLE else View.GONE
    }

    /**
     * Row 0 is "auto", so a chosen row n maps to opts[n - 1].
     */
    private fun showQualityPicker() {
        val exo = player as? ExoPlayer ?: return
        val opts = videoOptions(exo)
        if (opts.size <= 1) {
            Toast.makeText(this, R.string.player_quality_single, Toast.LENGTH_SHORT).show()
            return
        }
        val labels = mutableListOf(getString(R.string.player_quality_auto))
        labels.addAll(opts.map { it.label })
        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.player_quality)
            .setItems(labels.toTypedArray()) { _, which ->
                applyVideo(exo, if (which == 0) null else opts[which - 1])
            }.create()
        Ui.glassify(dlg); dlg.show()
    }

    // ── Sıradaki bölüm düğmesi + bölüm geçişi ──
    private fun refreshNextEp() {
        // The button shows only when a later episode exists, mirroring the check in the ENDED
        // handler.
        val btn = findViewById<Button>(R.id.btnExoNextEp) ?: return
        val ids = epIds
        if (ids != null && epIndex < ids.size - 1) {
            btn.text = getString(R.string.player_next_label); btn.visibility = View.VISIBLE
        } else btn.visibility = View.GONE
    }

    /**
     * Swaps to episode i in place. Progress is saved while trackKey still names the old episode,
     * then identity, resume offset and URL are rebuilt and playback restarts. Out-of-range or
     * current indices are ignored.
     */
    private fun switchEpisode(i: Int) {
        val ids = epIds ?: return
        if (i !in ids.indices || i == epIndex) return
        saveProgressNow()                       // ayrılmadan önceki bölümün konumunu kaydet
        epIndex = i
        trackId = ids[i]
        val n = epNames?.getOrNull(i) ?: ""
        // For example, series "Show" with name "Pilot" gives "Show — Pilot". If either part is
        // blank, only the name is used.
        trackName = if (epSeriesTitle.isNotBlank() && n.isNotBlank()) "$epSeriesTitle — $n" else n
        trackExt = epExts?.getOrNull(i) ?: ""
        if (trackExt.isBlank()) trackExt = "mp4"
        trackKey = "EP:${ids[i]}"
        // The saved position for the new key becomes resumeMs, so the next READY seeks there when
        // it is above 5 s.
        resumeMs = trackKey?.let { LibraryStore.progressFor(this, it) } ?: 0
        urls = listOf(ContentApi.episodeUrl(cfg.primaryHost, user, pass, ids[i], trackExt))
        attempt = 0
        zoomMode = 0
        tvTitle.text = trackName
        // The episode label is updated only when the list has an entry for i, and it is hidden
        // when that entry is blank.
        epLabels?.getOrNull(i)?.let { lbl ->
            findViewById<TextView>(R.id.tvExoSub).apply {
                text = lbl; visibility = if (lbl.isNotBlank()) View.VISIBLE else View.GONE
            }
        }
        refreshNextEp()
        // Lets the next READY run the audio-language check for the new file.
        audioChecked = false
        playCurrent()
        pokeChrome()
    }

    /**
     * Builds one entry per episode name and hands them to EpisodesUi. Picking one calls
     * switchEpisode, which ignores the current index.
     */
    private fun showEpisodesPicker() {
        val names = epNames ?: return
        if (names.isEmpty()) return
        // Bölüm numarası: önce panelin değeri (>0), yoksa etiketteki ya da addaki E..,
        // o da yoksa sıra numarası.
        val epRe = Regex("[Ee](\\d+)")
        // Precedence: a positive panel number, then E-digits in the label, then in the name, then
        // the position. For example, number 0 with label "S01E07" gives 7; with nothing usable,
        // index 3 gives 4.
        fun epNo(i: Int): Int {
            epNums?.getOrNull(i)?.takeIf { it > 0 }?.let { return it }
            val lbl = epLabels?.getOrNull(i).orEmpty()
            epRe.find(lbl)?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
            epRe.find(names[i])?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
            return i + 1
        }
        val items = names.indices.map { i ->
            EpEntry(epNo(i), epSeasons?.getOrNull(i) ?: 0, epLabels?.getOrNull(i).orEmpty(),
                names[i], epImages?.getOrNull(i).orEmpty())
        }
        EpisodesUi.show(this, items, epIndex, trackImage) { i -> switchEpisode(i) }
    }

    // ── Alt yazı appearance — live-apply (etki anlık) ──
    private fun applySubtitleStyle() {
        if (!::subView.isInitialized) return
        val sv = subView
        sv.setApplyEmbeddedStyles(false)
        sv.setApplyEmbeddedFontSizes(false)
        sv.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP,
            subSizeSp[SettingsStore.subSize(this).coerceIn(0, subSizeSp.lastIndex)])
        sv.setStyle(CaptionStyleCompat(
            subColorVals[SettingsStore.subColor(this).coerceIn(0, subColorVals.lastIndex)],
            subBgVals[SettingsStore.subBg(this).coerceIn(0, subBgVals.lastIndex)],
            Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE,
            Color.BLACK,
            if (SettingsStore.subBold(this)) Typeface.DEFAULT_BOLD else Typeface.DEFAULT))
        // pozisyonu post'ta uygula (üst görünümün yüksekliği ölçüldükten sonra)
        sv.post {
            // Runs after layout, because the parent height is 0 before that. If it is still 0, the
            // height falls back to -1 (MATCH_PARENT).
            val parentH = (sv.parent as? View)?.height ?: 0
            val lp = sv.layoutParams as? FrameLayout.LayoutParams ?: return@post
            when (SettingsStore.subPos(this)) {
                // Raised: the view is limited to the top 80 % of the parent, e.g. 800 px of 1000.
                // Top: it is limited to the top 32 %.
                1 -> { lp.height = if (parentH > 0) (parentH * 0.8).toInt() else -1; lp.gravity = Gravity.TOP }
                2 -> { lp.height = if (parentH > 0) (parentH * 0.32).toInt() else -1; lp.gravity = Gravity.TOP }
                else -> { lp.height = -1; lp.gravity = Gravity.BOTTOM } // alt (varsayılan)
            }
            sv.layoutParams = lp
        }
    }

    /**
     * Single-choice list marked at the current index. Choosing applies the value and closes the
     * dialog.
     */
    private fun styleChoice(title: String, labels: Array<String>, current: Int, apply: (Int) -> Unit) {
        val d = AlertDialog.Builder(this).setTitle(title)
            .setSingleChoiceItems(labels, current) { dd, w -> apply(w); dd.dismiss() }
            .create()
        Ui.glassify(d); d.show()
    }

    /**
     * Each row shows the setting's current value. A pick opens styleChoice, whose callback
     * persists the value and reapplies the style, so changes show on the captions at once.
     */
    private fun showAppearancePanel() {
        val items = arrayOf(
            getString(R.string.player_appear_size, subSizeLabels[SettingsStore.subSize(this).coerceIn(0, subSizeLabels.lastIndex)]),
            getString(R.string.player_appear_color, subColorLabels[SettingsStore.subColor(this).coerceIn(0, subColorLabels.lastIndex)]),
            getString(R.string.player_appear_bg, subBgLabels[SettingsStore.subBg(this).coerceIn(0, subBgLabels.lastIndex)]),
            getString(R.string.player_appear_pos, subPosLabels[SettingsStore.subPos(this).coerceIn(0, subPosLabels.lastIndex)]),
            getString(R.string.player_appear_bold, if (SettingsStore.subBold(this)) getString(R.string.player_state_on) else getString(R.string.player_state_off))
        )
        val d = AlertDialog.Builder(this).setTitle(R.string.player_sub_appearance)
            .setItems(items) { _, w ->
                when (w) {
                    0 -> styleChoice(getString(R.string.player_sub_size_title), subSizeLabels, SettingsStore.subSize(this)) { SettingsStore.setSubSize(this, it); applySubtitleStyle() }
                    1 -> styleChoice(getString(R.string.player_sub_color_title), subColorLabels, SettingsStore.subColor(this)) { SettingsStore.setSubColor(this, it); applySubtitleStyle() }
                    2 -> styleChoice(getString(R.string.player_sub_bg_title), subBgLabels, SettingsStore.subBg(this)) { SettingsStore.setSubBg(this, it); applySubtitleStyle() }
                    3 -> styleChoice(getString(R.string.player_sub_pos_title), subPosLabels, SettingsStore.subPos(this)) { SettingsStore.setSubPos(this, it); applySubtitleStyle() }
                    4 -> styleChoice(getString(R.string.player_sub_bold_title),
                            arrayOf(getString(R.string.player_state_on), getString(R.string.player_state_off)),
                            if (SettingsStore.subBold(this)) 0 else 1) { SettingsStore.setSubBold(this, it == 0); applySubtitleStyle() }
                }
            }.create()
        Ui.glassify(d); d.show()
    }

    /**
     * Three entries: the track picker, the appearance panel, and turning subtitles off.
     */
    private fun showSubtitleMenu() {
        val labels = arrayOf<CharSequence>(
            getString(R.string.subs_title),
            getString(R.string.player_sub_appearance),
            getString(R.string.subs_off),
        )
        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.subs_title)
            .setItems(labels) { _, which ->
                when (which) {
                    0 -> showSubtitlePicker()
                    1 -> showAppearancePanel()
                    2 -> {
                        // Off also stops any fallback subtitles, disables text tracks, stores 0 so
                        // onCues clears new captions, and empties what is shown now.
                        detachFallback()
                        val sel = (player as? ExoPlayer)?.trackSelector as? DefaultTrackSelector
                        // Also drops any forced text-track override along with disabling text
                        // tracks.
                        sel?.setParameters(
                            sel.buildUponParameters().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                                .clearOverridesOfType(C.TRACK_TYPE_TEXT).build()
                        )
                        SettingsStore.setSubtitles(this, 0)
                        if (::subView.isInitialized) subView.setCues(emptyList())
                    }
                }
            }.create()
        Ui.glassify(dlg); dlg.show()
    }

    /* ===== Audio-track selection ===== */

    /** One selectable audio track, already labelled for display. */
    private class AudioOpt(val label: String, val group: Tracks.Group, val index: Int, val lang: String?)

    /**
     * One entry per audio track, in track order. The name is the format label, then the language
     * display name, then the raw code, then the codec; "und" counts as no language. Codec and
     * channel count are added in brackets, e.g. "German (AC3 · 6ch) ✓".
     */
    private fun audioOptions(exo: ExoPlayer): List<AudioOpt> {
        val out = ArrayList<AudioOpt>()
        val groups = exo.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        for (g in groups) for (i in 0 until g.length) {
            val f = g.getTrackFormat(i)
            val lang = f.language?.takeIf { it.isNotBlank() && it != "und" }
            val langName = lang?.let {
                runCatching { Locale(it).getDisplayLanguage(Lang.locale(this)) }.getOrNull()
            }.orEmpty()
            val codec = f.sampleMimeType?.substringAfter('/')?.uppercase(Locale.ROOT).orEmpty()
            val base = f.label?.takeIf { it.isNotBlank() } ?: langName.takeIf { it.isNotBlank() } ?: lang ?: codec
            val extra = listOf(codec, if (f.channelCount > 0) "${f.channelCount}ch" else "")
                .filter { it.isNotBlank() }.joinToString(" · ")
            val sel = if (g.isTrackSelected(i)) " ✓" else ""
            out.add(AudioOpt(base + (if (extra.isNotBlank()) " ($extra)" else "") + sel, g, i, lang))
        }
        return out
    }

    /**
     * Forces the track and remembers its language, so maybeAudioPrompt can pick it automatically
     * in later files.
     */
    private fun applyAudio(exo: ExoPlayer, o: AudioOpt) {
        val sel = exo.trackSelector as? DefaultTrackSelector ?: return
        sel.setParameters(
            sel.buildUponParameters()
                .setOverrideForType(TrackSelectionOverride(o.group.mediaTrackGroup, o.index)).build()
        )
        o.lang?.let { SettingsStore.setAudioLang(this, it) }
    }

    /**
     * With zero or one audio track there is nothing to choose, and a toast says so.
     */
    private fun showAudioPicker() {
        val exo = player as? ExoPlayer ?: return
        val opts = audioOptions(exo)
        if (opts.size <= 1) { Toast.makeText(this, R.string.player_audio_single, Toast.LENGTH_SHORT).show(); return }
        val dlg = AlertDialog.Builder(this).setTitle(R.string.player_audio)
            .setItems(opts.map { it.label }.toTypedArray()) { _, w -> applyAudio(exo, opts[w]) }
            .create()
        Ui.glassify(dlg); dlg.show()
    }

    /** When a media file opens with multiple audio languages: auto-pick the preferred
     *  language if present, else (if enabled) prompt once. Live streams and single-language files skip. */
    private fun maybeAudioPrompt() {
        // Runs at READY. audioChecked is set on every path that gets past the first guards, so a
        // later READY won't prompt again for the same item.
        if (liveId != null || audioChecked) return
        val exo = player as? ExoPlayer ?: return
        val opts = audioOptions(exo)
        val langs = opts.mapNotNull { it.lang }.distinct()
        if (langs.size < 2) { audioChecked = true; return }        // fewer than two languages
        val hint = SettingsStore.audioLang(this)
        audioChecked = true
        if (!hint.isNullOrBlank() && hint in langs) {              // preferred exists → auto, no dialog
            opts.firstOrNull { it.lang == hint }?.let { if (!it.group.isTrackSelected(it.index)) applyAudio(exo, it) }
            return
        }
        if (!SettingsStore.audioPrompt(this)) return               // preferred absent + prompt off → keep
        // The prompt waits 700 ms and is skipped if the activity is finishing or destroyed by
        // then.
        handler.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            showAudioPrompt(opts)
        }, 700L)
    }

    /**
     * Builds a custom panel: a title and message, one row per option that applies that track and
     * closes, and a last row that only closes. Blur is added after show on API 31 and above unless
     * DeviceProfile marks the device as light. The width is 86 % of the screen, e.g. 928 px of
     * 1080.
     */
    private fun showAudioPrompt(opts: List<AudioOpt>) {
        val exo = player as? ExoPlayer ?: return
        val dp = resources.displayMetrics.density
        val dlg = Dialog(this)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (18 * dp).toInt(), (20 * dp).toInt(), (14 * dp).toInt())
            setBackgroundResource(R.drawable.bg_glass_bar)
        }
        box.addView(TextView(this).apply {
            text = getString(R.string.player_audio_multi_title); setTextColor(Color.WHITE)
            textSize = 17f; typeface = Typeface.DEFAULT_BOLD
        })
        box.addView(TextView(this).apply {
            text = getString(R.string.player_audio_multi_msg); setTextColor(Color.rgb(210, 210, 220))
            textSize = 13f; setPadding(0, (6 * dp).toInt(), 0, (12 * dp).toInt())
        })
        opts.forEach { o ->
            box.addView(TextView(this).apply {
                text = o.label; setTextColor(Color.WHITE); textSize = 15f
                setBackgroundResource(R.drawable.bg_pill)
                setPadding((14 * dp).toInt(), (10 * dp).toInt(), (14 * dp).toInt(), (10 * dp).toInt())
                isFocusable = true; isClickable = true
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = (8 * dp).toInt() }
                setOnClickListener { applyAudio(exo, o); dlg.dismiss() }
            })
        }
        box.addView(TextView(this).apply {
            text = getString(R.string.player_audio_keep_current); setTextColor(Color.rgb(170, 170, 185))
            textSize = 13f; gravity = Gravity.CENTER; setPadding(0, (6 * dp).toInt(), 0, (2 * dp).toInt())
            isFocusable = true; isClickable = true; setOnClickListener { dlg.dismiss() }
        })
        dlg.setContentView(box)
        dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        Ui.glassify(dlg)
        dlg.show()
        // Blur the content behind the panel; light device profiles keep it solid.
        if (Build.VERSION.SDK_INT >= 31 && !DeviceProfile.isLight(this)) {
            dlg.window?.apply {
                addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                setBackgroundBlurRadius((36 * resources.displayMetrics.density).toInt())
            }
        }
        dlg.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.86).toInt(), WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    /** Subtitle picker built from the player's text tracks, with an "off" entry on top and,
     *  for non-live content without an Arabic track, an entry for the fallback subtitles. */
    private fun showSubtitlePicker() {
        // Builds the list for every text track, puts "off" at index 0 and may add a fallback entry
        // at the end. Rows use group null with index -1 for off, and index -2 for the fallback
        // entry.
        val exo = player as? ExoPlayer ?: return
        val textGroups = exo.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
        // No text tracks: non-live content goes to the fallback dialog, live just reports none.
        if (textGroups.isEmpty()) {
            if (liveId == null) showFallbackSubsDialog()
            else Toast.makeText(this, R.string.subs_none, Toast.LENGTH_SHORT).show()
            return
        }
        val opts = ArrayList<SubtitlePickerOpt>()
        var anyTextSelected = false
        for (g in textGroups) {
            for (i in 0 until g.length) {
                val f = g.getTrackFormat(i)
                val lang = f.language?.takeIf { it.isNotBlank() && it != "und" }
                val langName = lang?.let { runCatching { Locale(it).getDisplayLanguage(Lang.locale(this)) }.getOrNull() } ?: ""
                val base = f.label?.takeIf { it.isNotBlank() } ?: langName.ifBlank { lang ?: "?" }
                if (g.isTrackSelected(i)) anyTextSelected = true
                val mark = if (g.isTrackSelected(i)) " ✓" else ""
                opts.add(SubtitlePickerOpt("$base$mark", g, i, lang))
            }
        }
        // "Off" is ticked when the setting is 0 or no text track is selected.
        val subsOff = SettingsStore.subtitles(this) == 0 || !anyTextSelected
        opts.add(0, SubtitlePickerOpt(getString(R.string.subs_off) + if (subsOff) " ✓" else "", null, -1, null))
        // Counts as Arabic when the language code starts with "ar" or the label mentions Arabic.
        // Only without such a track do non-live items get the fallback entry.
        val hasArabic = opts.any { o ->
            val l = (o.lang ?: "").lowercase()
            l.startsWith("ar") || o.label.contains("arab", true) || o.label.contains("عربي")
        }
        if (liveId == null && !hasArabic) {
            opts.add(SubtitlePickerOpt("✦ " + getString(R.string.subs_fallback_entry), null, -2, null))
        }
        val labels = opts.map { it.label }.toTypedArray()
        val dlg = android.app.AlertDialog.Builder(this)
            .setTitle(R.string.subs_title)
            .setItems(labels) { _, which ->
                val o = opts[which]
                // -2 is the fallback entry: open the fallback dialog instead of selecting a track.
                if (o.index == -2) { showFallbackSubsDialog(); return@setItems }
                // Track changes need a DefaultTrackSelector; otherwise the pick is ignored.
                val selector = exo.trackSelector as? DefaultTrackSelector ?: return@setItems
                // The "off" row (null group) disables text tracks and clears any override. Any
                // other row re-enables text and forces that track.
                if (o.group == null) {
                    // "Off": stop the fallback, disable text tracks and clear what is shown.
                    detachFallback()
                    selector.setParameters(
                        selector.buildUponParameters()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT).build()
                    )
                    SettingsStore.setSubtitles(this, 0)
                    if (::subView.isInitialized) subView.setCues(emptyList())
                } else {
                    selector.setParameters(
                        selector.buildUponParameters()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setOverrideForType(TrackSelectionOverride(o.group.mediaTrackGroup, o.index))
                            .build()
                    )
                    // Stores "on" and the language, so onCues starts passing stream cues again.
                    SettingsStore.setSubtitles(this, 1)
                    o.lang?.let { SettingsStore.setSubLang(this, it) }
                }
            }
            .create()
        Ui.glassify(dlg)
        dlg.show()
    }

    /** Re-attaches the saved fallback subtitles for this track when subtitles are on and the
     *  stream itself has no text tracks. Not used for live channels. */
    private fun maybeApplyFallback() {
        // Guard order: no key or a live item exits. The same key already attached exits, and a
        // different key is detached. Subtitles off, nothing saved, or a stream with its own text
        // tracks all exit. Only then are the saved cues loaded and attached.
        val key = trackKey ?: return
        if (liveId != null) return
        if (fbCtl?.active == true && fbKey == key) return
        if (fbCtl?.active == true) detachFallback()
        if (SettingsStore.subtitles(this) == 0) return
        val saved = FallbackSubs.saved(this, key) ?: return
        val exo = player as? ExoPlayer ?: return
        val hasText = exo.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT }
        if (hasText) return
        val cues = FallbackSubs.loadCues(this, key) ?: return
        attachFallback(cues, saved)
        StepLog.mark(this, "s1:autoapply:$key")
    }
    /** Track key the fallback controller is currently attached for. */
    private var fbKey: String? = null

    /**
     * The controller is created once and reused. Its render callback turns each text into a single
     * cue, or clears the view on null or blank text, and its clock is the player position.
     * Attaching also turns the subtitles setting on.
     */
    private fun attachFallback(cues: List<SubCue>, saved: FallbackSubs.SavedSub) {
        val key = trackKey ?: return
        if (fbCtl == null) {
            fbCtl = FallbackSubController({ txt ->
                if (::subView.isInitialized) {
                    subView.setCues(if (txt.isNullOrBlank()) emptyList()
                                    else listOf(Cue.Builder().setText(txt).build()))
                }
            }) { (player as? ExoPlayer)?.currentPosition ?: 0L }
        }
        fbCtl?.attach(cues, saved.offsetMs)
        fbKey = key
        SettingsStore.setSubtitles(this, 1)
    }

    /**
     * Clearing fbKey makes the next maybeApplyFallback treat the item as unattached.
     */
    private fun detachFallback() { fbCtl?.detach(); fbKey = null }

    /** Query for subtitle search: the series title when this is an episode, otherwise the
     *  track name, cleaned. */
    private fun fallbackQuery() = specterCleanTitle(if (epSeriesTitle.isNotBlank()) epSeriesTitle else trackName)

    /** Fallback subtitles menu: controls for the saved subtitles of this track (apply, timing,
     *  stop, remove), then OpenSubtitles search and AI translation, or a hint when no API key is set. */
    private fun showFallbackSubsDialog() {
        // items and actions are parallel lists, so a tap at row n runs actions[n]. The "key
        // needed" row gets an empty action to keep the indices aligned.
        val key = trackKey ?: return
        val saved = FallbackSubs.saved(this, key)
        val apiKey = cfg.osApiKey
        val items = ArrayList<String>()
        val actions = ArrayList<() -> Unit>()
        if (saved != null) {
            // The tick appears only when the controller is attached for this exact key.
            val on = if (fbCtl?.active == true && fbKey == key) " ✓" else ""
            items.add(saved.label + on)
            actions.add { FallbackSubs.loadCues(this, key)?.let { attachFallback(it, saved) } }
            items.add(getString(R.string.subs_fallback_timing) + " (${fmtOffset(saved.offsetMs)})")
            actions.add { showTimingDialog(key) }
            if (fbCtl?.active == true && fbKey == key) {
                items.add(getString(R.string.subs_fallback_stop)); actions.add { detachFallback() }
            }
            items.add(getString(R.string.subs_fallback_remove))
            actions.add { detachFallback(); FallbackSubs.remove(this, key) }
        }
        if (apiKey.isBlank()) {
            items.add(getString(R.string.subs_fallback_need_key)); actions.add {}
        } else {
            items.add(getString(R.string.subs_fallback_search_os))
            actions.add { runOsSearch(false) }
            items.add("ترجمة بالذكاء الاصطناعي")
            actions.add { runOsSearch(true) }
        }
        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.subs_fallback_title)
            .setItems(items.toTypedArray()) { _, which -> actions[which]() }
            .create()
        Ui.glassify(dlg)
        dlg.show()
    }

    /**
     * Tenths are truncated: -1250 gives "−1.2s", and 500 gives "+0.5s".
     */
    private fun fmtOffset(ms: Long): String {
        val s = if (ms < 0) "−" else "+"
        val a = Math.abs(ms)
        return "$s${a / 1000}.${(a % 1000) / 100}s"
    }

    /** Timing dialog for the saved fallback subtitles: shift by ±0.5s / ±0.1s or reset to 0.
     *  Applies at once when the fallback for this track is active. */
    private fun showTimingDialog(key: String) {
        // Long.MIN_VALUE marks the reset row. Other rows add their delta to the offset saved when
        // the dialog opened, e.g. +300 with −0.5 s gives −200.
        val saved = FallbackSubs.saved(this, key) ?: return
        val deltas = longArrayOf(500L, -500L, 100L, -100L, Long.MIN_VALUE) // MIN = reset 0
        val actions = arrayOf("+0.5s", "\u22120.5s", "+0.1s", "\u22120.1s", "0")
        val dlg = AlertDialog.Builder(this)
            .setTitle(getString(R.string.subs_fallback_timing) + " — " + fmtOffset(saved.offsetMs))
            .setItems(actions) { _, which ->
                val next = if (deltas[which] == Long.MIN_VALUE) 0L else saved.offsetMs + deltas[which]
                FallbackSubs.setOffset(this, key, next)
                // An attached controller for this key takes the new offset at once; otherwise it
                // only takes effect on the next attach.
                if (fbCtl?.active == true && fbKey == key) fbCtl?.offsetMs = next   // live preview
                Toast.makeText(this, getString(R.string.subs_fallback_timing) + ": " + fmtOffset(next),
                    Toast.LENGTH_SHORT).show()
            }
            .create()
        Ui.glassify(dlg); dlg.show()
    }

    /** Non-cancelable progress dialog, shown at once; the caller dismisses it. */
    private fun progressDialog(titleRes: Int): AlertDialog {
        // Cannot be cancelled, so the worker thread's UI callback is what dismisses it.
        val dlg = AlertDialog.Builder(this).setTitle(titleRes).setMessage("\u2026").setCancelable(false).create()
        Ui.glassify(dlg)
        dlg.show()
        return dlg
    }

    internal class VideoOpt(val label: String, val group: Tracks.Group, val index: Int)

    // ---- Subtitle fallback search (OpenSubtitles) + AI translate ---------------------

    /** Search OpenSubtitles for the playing title; AI mode searches any language and translates. */
    private fun runOsSearch(ai: Boolean) {
        /**
         * The search runs on a worker thread, and the results are shown on the UI thread only if
         * the activity is still alive. Normal mode asks for Arabic. AI mode asks for any language,
         * ordered by the two OsResult comparators.
         */
        if (trackKey == null) return
        val apiKey = cfg.osApiKey
        if (apiKey.isBlank()) {
            Toast.makeText(this, R.string.subs_fallback_need_key, Toast.LENGTH_LONG).show()
            return
        }
        val q = fallbackQuery()
        /**
         * A blank cleaned title means there is nothing to search for.
         */
        if (q.isBlank()) return
        val dlg = progressDialog(R.string.subs_fallback_searching)
        thread {
            // Normal mode searches Arabic directly; AI mode searches without a language filter
            // and ranks the results before translating.
            val results = if (ai) {
                FallbackSubs.osSearch(apiKey, fallbackQuery(), null).sortedWith(
                    OsResultDownloadsComparator(OsResultEnglishFirstComparator())
                )
            } else {
                FallbackSubs.osSearch(apiKey, fallbackQuery(), "ar")
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                dlg.dismiss()
                if (results.isEmpty()) {
                    Toast.makeText(this, R.string.subs_fallback_none, Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                // At most ten rows are shown. take keeps the order, so row n is still results[n].
                val labels = results.take(10).map { "${it.fileName}  ·  ${it.language}  ·  ⬇ ${it.downloads}" }
                runCatching {
                    AlertDialog.Builder(this)
                        .setTitle(if (ai) R.string.subs_fallback_ai_pick else R.string.subs_fallback_search_os)
                        .setItems(labels.toTypedArray()) { _, which ->
                            val picked = results[which]
                            if (ai) runAiTranslate(picked) else runOsDownload(picked)
                        }
                        .create().also { Ui.glassify(it) }.show()
                }
            }
        }
    }

    /** Download an OpenSubtitles Arabic result, attach + persist it. */
    private fun runOsDownload(r: FallbackSubs.OsResult) {
        // Downloads and parses on a worker thread. On the UI thread, a null or empty result gives
        // a failure toast; otherwise the cues are saved as SRT under this key, read back to get
        // the stored offset, and attached.
        val key = trackKey ?: return
        val apiKey = cfg.osApiKey
        val dlg = progressDialog(R.string.subs_fallback_searching)
        thread {
            val text = FallbackSubs.osDownload(apiKey, r.fileId)
            val cues = text?.let { SubTextParse.parse(it) } ?: emptyList()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                dlg.dismiss()
                if (text == null || cues.isEmpty()) {
                    Toast.makeText(this, R.string.subs_fallback_failed, Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                FallbackSubs.save(this, key, r.fileName, "os", SubTextParse.toSrt(cues))
                FallbackSubs.saved(this, key)?.let { saved ->
                    attachFallback(cues, saved)
                    Toast.makeText(this, r.fileName, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** Download a result, AI-translate to Arabic with progress, attach + persist. */
    private fun runAiTranslate(r: FallbackSubs.OsResult) {
        // Same download and parse steps, then translation on the same worker. Each progress
        // callback posts "done / total" to the dialog while the activity is alive. The result is
        // saved and attached like a normal download.
        val key = trackKey ?: return
        val apiKey = cfg.osApiKey
        val dlg = progressDialog(R.string.subs_fallback_translating)
        thread {
            val text = FallbackSubs.osDownload(apiKey, r.fileId)
            val cues = text?.let { SubTextParse.parse(it) } ?: emptyList()
            if (cues.isEmpty()) {
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    dlg.dismiss()
                    Toast.makeText(this, R.string.subs_fallback_failed, Toast.LENGTH_LONG).show()
                }
                return@thread
            }
            val translated = FallbackSubs.translateToArabic(cues) { done, total ->
                runOnUiThread { if (!isFinishing && !isDestroyed) dlg.setMessage("$done / $total") }
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                dlg.dismiss()
                FallbackSubs.save(this, key, "ترجمة بالذكاء الاصطناعي", "ai", SubTextParse.toSrt(translated))
                FallbackSubs.saved(this, key)?.let { saved ->
                    attachFallback(translated, saved)
                    Toast.makeText(this, "ترجمة بالذكاء الاصطناعي", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Tries the next URL first: with three URLs, attempts 0, 1 and 2 each get a chance before
     * failing. After the last one, a standalone stream gets a dialog and everything else hands off
     * to PlayerActivity.
     */
    private fun tryNextOrFail() {
        if (attempt + 1 < urls.size) { attempt++; playCurrent(); return }
        setLoadingUi(false)
        // Standalone stream: error dialog with an external player / compat engine escape hatch.
        if (trackMode != "VOD" && liveId == null && zapIds == null) {
            // The dialog offers the last candidate to an external player. If no activity can open
            // it, the screen closes.
            val url = urls.lastOrNull() ?: ""
            val diag = if (combinedDiag().isBlank()) "" else "\n\n" + combinedDiag()
            AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.playback_error) + diag)
                .setPositiveButton(R.string.external_player) { _, _ ->
                    try {
                        val i = Intent(Intent.ACTION_VIEW).apply { setDataAndType(Uri.parse(url), "video/*") }
                        startActivity(Intent.createChooser(i, getString(R.string.external_player)))
                    } catch (_: Exception) { finish() }
                }
                .setNeutralButton(R.string.switch_compat_engine) { _, _ ->
                    startActivity(Intent(this, PlayerActivity::class.java).apply { putExtras(intent) })
                    finish()
                }
                .setNegativeButton(R.string.close) { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .create().also { Ui.glassify(it) }.show()
            return
        }
        // Otherwise hand off to the compat engine together with the diagnostics.
        if (adoptLive) LivePlayerHolder.releaseAndClear()
        startActivity(Intent(this, PlayerActivity::class.java).apply {
            putExtras(intent)
            putExtra("EXO_ERROR", combinedDiag())
        })
        finish()
    }

    /**
     * Default Back handling; a running scrub was already cancelled in dispatchKeyEvent.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
    }

    // ---------------- Picture-in-Picture ----------------

    /** Single PiP decision point: enter PiP only if allowed by the setting, the SDK and
     *  the device, wrapped so a failing PiP can never crash the player.
     *  Returns whether PiP was entered. Logged to the StepLog (pip:). */
    private fun maybeEnterPip(): Boolean {
        // The guards run in order and each logs its reason. Android accepts PiP aspect ratios only
        // up to about 2.39:1 either way, so wider or taller videos use 16:9. For example,
        // 3840×1080 (3.56) uses 16:9, while 1920×1080 keeps its own ratio.
        if (Ui.isTv(this)) { StepLog.mark(this, "pip:skip:tv"); return false }   // TV never enters PiP
        if (!SettingsStore.pipEnabled(this)) { StepLog.mark(this, "pip:skip:setting-off"); return false }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { StepLog.mark(this, "pip:skip:sdk"); return false }
        val p = player ?: run { StepLog.mark(this, "pip:skip:no-player"); return false }
        if (!p.isPlaying && !p.playWhenReady) { StepLog.mark(this, "pip:skip:not-playing"); return false }
        return try {
            val size = p.videoSize
            val ratio = if (size.width > 0 && size.height > 0) {
                val r = size.width.toFloat() / size.height
                if (r in 0.42f..2.39f) Rational(size.width, size.height) else Rational(16, 9)
            } else Rational(16, 9)
            val build = PictureInPictureParams.Builder().setAspectRatio(ratio).build()
            setPictureInPictureParams(build)
            val ok = enterPictureInPictureMode(build)
            StepLog.mark(this, "pip:enter attempt=$ok")
            ok
        } catch (t: Throwable) {   // degrade, never crash
            StepLog.mark(this, "pip:enter fail:${t.javaClass.simpleName}")
            false
        }
    }

    /**
     * On entry, the overlays and spinner are hidden so only video shows. On exit, the spinner is
     * cleared if the player is ready, and the zoom is re-fitted both on the next layout pass and
     * through an immediate post.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPip = isInPictureInPictureMode
        StepLog.mark(this, "pip:mode:" + if (inPip) "on" else "off")
        if (inPip) {
            if (::chrome.isInitialized) chrome.visibility = View.GONE
            if (::tvChanName.isInitialized) tvChanName.visibility = View.GONE
            if (::progress.isInitialized) progress.visibility = View.GONE
        } else {
            // Back to full screen: drop the spinner if the player is ready, then re-fit the video.
            if (player?.playbackState == Player.STATE_READY) setLoadingUi(false)
            findViewById<FrameLayout>(R.id.exoRoot)?.let { root ->
                // Re-apply the zoom once the full-size layout has been laid out.
                // One-shot: it removes itself once the root has a real size, so the zoom is
                // re-applied once per PiP exit, not on every later layout.
                root.viewTreeObserver.addOnGlobalLayoutListener(PipRefitLayoutListener(root, this))
                window.decorView.post { applyZoom() }
            }
        }
    }

    /**
     * Home or Recents while playing tries PiP. onPause then sees PiP mode and keeps playing.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Home/Recents: try to enter PiP.
        maybeEnterPip()
    }

    // Rotation / split-screen resize: re-fit the video to the new window.
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Posted so applyZoom reads the root size after the new layout.
        super.onConfigurationChanged(newConfig)
        window.decorView.post { applyZoom() }
    }

    /**
     * Restarts the call watcher, reapplies the subtitle flag, and resumes only if onPause recorded
     * that playback was running.
     */
    override fun onResume() {
        super.onResume()
        callPause?.start()
        // Re-apply the subtitle flag on every return to the foreground.
        (player as? ExoPlayer)?.let { ExoFactory.applySubtitleFlag(it, this) }
        // Return from background → resume if the user had it playing.
        if (resumeOnReturn) {
            resumeOnReturn = false
            player?.play()
        }
    }

    /**
     * Any scrub is dropped and the call watcher stopped. An adopted player is left alone when
     * finishing, keeps playing in PiP, and otherwise pauses. Its own player keeps playing in PiP
     * after saving progress; otherwise it saves, pushes sync for tracked items, and pauses.
     */
    override fun onPause() {
        super.onPause()
        cancelScrub()
        callPause?.stop()
        // Adopted live player: never release it here, its owner keeps it.
        if (adoptLive) {
            if (isFinishing) return  // handled in onDestroy
            // Keep playing under the PiP window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode) {
                StepLog.mark(this, "pip:onpause-keep-playing")
                return
            }
            // Pause while away, then resume on return if it was playing.
            resumeOnReturn = player?.let { it.isPlaying || it.playWhenReady } ?: false
            player?.pause()
            return
        }
        // Picture-in-Picture → keep playing under the PiP window; just save progress.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode) {
            StepLog.mark(this, "pip:onpause-keep-playing")
            saveProgressNow(); return
        }
        // Remember the playing state, save progress, push sync, then pause.
        resumeOnReturn = player?.let { it.isPlaying || it.playWhenReady } == true
        saveProgressNow()
        if (trackKey != null) SyncStore.pushAsync(this)
        player?.pause()
    }

    /**
     * Fallback subtitles and the call watcher are stopped first, then the handler runnables and
     * focus listener are removed. An adopted player only loses this listener and surface; an owned
     * player is released.
     */
    override fun onDestroy() {
        detachFallback()              // drop the fallback subtitles first
        callPause?.stop(); callPause = null
        PlaybackBus.streaming = false
        handler.removeCallbacks(ticker); handler.removeCallbacks(hideChrome)
        handler.removeCallbacks(hideName)
        handler.removeCallbacks(hideUnlock)
        if (::chrome.isInitialized) focusPoke?.let { chrome.viewTreeObserver.removeOnGlobalFocusChangeListener(it) }
        if (adoptLive) {
            // Adopted live player: the owner keeps it; only detach our listener and surface.
            playerListener?.let { player?.removeListener(it) }
            (player as? ExoPlayer)?.clearVideoSurfaceView(surface)
            player = null
            super.onDestroy()
            return
        }
        // Reached only for a player this activity created. Setting player to null makes any late
        // callbacks return early.
        player?.release()
        player = null
        super.onDestroy()
    }
}
