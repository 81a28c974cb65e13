package com.eldenix.specter8k

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.SubtitleView
import kotlin.math.abs

class ExoPlayerActivity : Activity() {

    private lateinit var cfg: PanelConfig
    private var user = ""
    private var pass = ""
    private var urls: List<String> = emptyList()

    private var trackKey: String? = null
    private var trackMode = ""
    private var trackId = ""
    private var trackName = ""
    private var trackImage = ""
    private var trackExt = ""
    private var resumeMs = 0

    private var liveId: String? = null
    private var liveIcon = ""
    private var zapIds: List<String>? = null
    private var zapNames: List<String>? = null
    private var zapIcons: List<String>? = null
    private var zapIndex = 0
    private var prevZapIndex: Int? = null
    private var zapQuiet = false

    private var epIds: List<String>? = null
    private var epNames: List<String>? = null
    private var epExts: List<String>? = null
    private var epLabels: List<String>? = null
    private var epImages: List<String>? = null
    private var epNums: List<Int>? = null
    private var epSeasons: List<Int>? = null
    private var epIndex = 0
    private var epSeriesTitle = ""

    private lateinit var progress: BufferingDotsView
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var chrome: View
    private var controlsLocked = false
    private var userSeeking = false
    private lateinit var btnPlay: Button
    private lateinit var seek: SeekBar
    private lateinit var tvCur: TextView
    private var tvTot: TextView? = null
    private var audioMan: AudioManager? = null
    private lateinit var surface: SurfaceView
    private var seekFlash: TextView? = null
    private lateinit var tvTitle: TextView
    private lateinit var tvChanName: TextView
    private lateinit var brightBox: View
    private lateinit var brightFill: View
    private lateinit var volBox: View
    private lateinit var volFill: View

    private var swipeEngaged = false
    private var swipeMode = 0
    private var swipeStartLevel = 0f
    private var zoomMode = 0

    // Blendet die Helligkeits-/Lautstärke-Anzeigen nach einer Wischgeste wieder aus.
    private val hideSideBoxes = Runnable {
        brightBox.visibility = View.GONE
        volBox.visibility = View.GONE
    }

    // Aktualisiert Scrubber und Zeitanzeigen einmal pro Sekunde.
    private val ticker = object : Runnable {
        override fun run() {
            val pl = player
            // Skips updates while the user drags, so the thumb is not pulled back. Duration is
            // checked for > 0 because it is not positive until the stream length is known.
            if (pl != null && !userSeeking) {
                val dur = pl.duration
                if (dur > 0) {
                    seek.max = dur.toInt()
                    seek.progress = pl.currentPosition.toInt()
                    tvCur.text = fmt(pl.currentPosition)
                    tvTot?.text = fmt(dur)
                }
            }
            // Reschedules itself unconditionally, so it keeps running once started.
            handler.postDelayed(this, 1000)
        }
    }

    private var player: Player? = null
    private var playerListener: Player.Listener? = null
    private var ffmpegNote = ""
    private var lastExoError = ""
    private var subView: SubtitleView? = null

    // Übernimmt die Scrubber-Position nach kurzer Ruhe in den Player.
    private val commitKeySeek = Runnable {
        // Cleared before seeking so the ticker resumes updating the scrubber from the new
        // position.
        userSeeking = false
        player?.seekTo(seek.progress.toLong())
    }
    private var adoptLive = false
    private var fbCtl: FallbackSubController? = null
    private var callPause: CallPause? = null

    private lateinit var focusPoke: ViewTreeObserver.OnGlobalFocusChangeListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.mark(this, "exo:create")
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
        resumeMs = intent.getIntExtra("resume_ms", 0)
        liveId = intent.getStringExtra("live_id")
        liveIcon = intent.getStringExtra("live_icon") ?: ""
        zapIds = intent.getStringArrayListExtra("zap_ids")
        // Adoption requires both the extra and a player still held in LivePlayerHolder; if either
        // is missing, a fresh player is built below.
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
        if (zapIds != null) {
            val z = zapIndex
            // zap_index must be a valid position in zapIds. That channel's stream URLs, id, name
            // and icon replace whatever single-stream extras were passed.
            urls = ContentApi.liveUrls(cfg.primaryHost, user, pass, zapIds!![z])
            liveId = zapIds!![z]
            trackName = zapNames?.getOrNull(z) ?: ""
            liveIcon = zapIcons?.getOrNull(z) ?: ""
        } else {
            // Without a "urls" list, the single "url" extra becomes a one-element list. If that is
            // also absent, the list holds one empty string.
            urls = intent.getStringArrayListExtra("urls") ?: listOf(intent.getStringExtra("url") ?: "")
        }
        // For live streams, HLS candidates are tried first. sortedWith is stable, so [a.ts,
        // b.m3u8, c.ts] becomes [b.m3u8, a.ts, c.ts].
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

        val p: ExoPlayer = if (adoptLive) {
            LivePlayerHolder.player!!
        } else try {
            // The flag passed is true for both single-channel live and zap lists.
            ExoFactory.create(this, liveId != null || zapIds != null)
        } catch (t: Throwable) {
            // Exo-Erstellung gescheitert → PlayerActivity übernimmt die Wiedergabe statt aufzugeben.
            val i = Intent(this, PlayerActivity::class.java)
            i.putExtras(intent)
            i.putExtra("EXO_ERROR", "Exo start failed: ${t.javaClass.simpleName}: ${t.message.orEmpty()}")
            startActivity(i); finish(); return
        }
        ffmpegNote = ExoFactory.ffmpegDiag
        player = p
        applySubtitleStyle()
        ExoFactory.applySubtitleFlag(p, this)

        // Eingehender Anruf / zweite Audio-Quelle ⇒ Wiedergabe PAUSIEREN.
        callPause = CallPause(this, { player?.isPlaying == true },
            { player?.pause() }, { player?.play() })
        p.setVideoSurfaceView(surface)
        val exoListener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // Buffern nur zeigen, wenn KEIN stiller Kanal-Wechsel läuft (siehe zapQuiet).
                    Player.STATE_BUFFERING -> if (!zapQuiet) setLoadingUi(true)
                    Player.STATE_READY -> {
                        // Der schwarze Übergang ist fertig – Zapping VISUELL wieder anmelden.
                        zapQuiet = false
                        setLoadingUi(false)
                        // Only positions above 5 s are restored; resume_ms 3000 starts from the
                        // beginning. Resetting to 0 stops later READY transitions from jumping
                        // back again.
                        if (resumeMs > 5000) {
                            try { p.seekTo(resumeMs.toLong()) } catch (_: Exception) {}
                            resumeMs = 0
                        }
                        // READY also follows seeks and rebuffering, so playback is resumed and
                        // zoom, audio and fallback checks rerun each time.
                        p.play()
                        applyZoom()
                        maybeAudioPrompt()
                        maybeApplyFallback()
                    }
                    Player.STATE_ENDED -> {
                        // A finished track drops its saved progress so it will not resume near the
                        // end.
                        trackKey?.let { LibraryStore.clearProgress(this@ExoPlayerActivity, it) }
                        val ids = epIds
                        // Auto-advance only when a later episode exists; the last episode simply
                        // stops.
                        if (ids != null && epIndex < ids.size - 1)
                            handler.postDelayed({ switchEpisode(epIndex + 1) }, 600)
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Bevor wir aufgeben, den nächsten Stream-Kandidaten probieren.
                lastExoError = "Exo: ${error.errorCodeName} (${error.errorCode}) ${error.message.orEmpty()}"
                tryNextOrFail()
            }

            override fun onCues(cueGroup: CueGroup) {
                val sv = subView ?: return
                // While the fallback controller is active, Exo cues are ignored so two subtitle
                // sources never overlap.
                if (fbCtl?.active == true) return // Fallback rendert selbst (kein Exo-Sub)
                if (SettingsStore.subtitles(this@ExoPlayerActivity) == 0) { sv.setCues(emptyList()); return }   // „Aus“
                sv.setCues(cueGroup.cues)
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                applyOrientationFor(videoSize)
                applyZoom()
                updateQualityBadge(videoSize) // Qualitäts-Badge aus der Video-Größe
            }

            override fun onTracksChanged(tracks: Tracks) {
                refreshQualityBtn()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                PlaybackBus.setStreaming(isPlaying)   // nur Wiedergabe-Zustand (Pause/Abspielen)
                // Play/Pause-Glyph im Mittel-Button direkt am Zustand.
                btnPlay.setCompoundDrawablesWithIntrinsicBounds(
                    if (isPlaying) R.drawable.ic_pause_xl else R.drawable.ic_play_xl, 0, 0, 0)
            }
        }
        playerListener = exoListener
        p.addListener(exoListener)

        // Adopted a running LIVE player → its first frame is already up.
        if (adoptLive) progress.visibility = View.GONE

        // Zap mode also counts as live, because liveId was set from zapIds above.
        val isLive = liveId != null
        // Live: kein Scrubber, aber Play/Pause bleibt;
        // Rückspulen/Vorspulen entfallen.
        findViewById<View>(R.id.exoSeekRow).visibility = if (isLive) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnExoRew).visibility = if (isLive) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnExoFwd).visibility = if (isLive) View.GONE else View.VISIBLE
        findViewById<View>(R.id.tvLiveBadge).visibility = if (isLive) View.VISIBLE else View.GONE

        // Episoden-Untertitel + Folgen-Buttons.
        epLabels?.getOrNull(epIndex)?.takeIf { it.isNotBlank() }?.let {
            findViewById<TextView>(R.id.tvExoSub).apply { text = it; visibility = View.VISIBLE }
        }
        findViewById<View>(R.id.btnExoEpisodes).visibility =
            if (epIds != null) View.VISIBLE else View.GONE
        refreshNextEp()
        findViewById<Button>(R.id.btnExoEpisodes).setOnClickListener { showEpisodesPicker(); pokeChrome() }
        findViewById<Button>(R.id.btnExoNextEp).setOnClickListener {
            if (epIds != null && epIndex < epIds!!.size - 1) switchEpisode(epIndex + 1)
            pokeChrome()
        }

        findViewById<Button>(R.id.btnExoQuality).setOnClickListener { showQualityPicker(); pokeChrome() }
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
        chrome.viewTreeObserver.addOnGlobalFocusChangeListener(focusPoke)

        // Channel prev/next buttons exist only when a zap list was passed.
        val notInWall = zapIds != null
        findViewById<View>(R.id.btnExoPrev).visibility = if (notInWall) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btnExoNext).visibility = if (notInWall) View.VISIBLE else View.GONE

        // Gesten: senkrechtes Wischen = Pegel (linke/rechte Bildhälfte),
        // Doppeltipp = spulen, Einzeltipp = Chrome.
        val gestures = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent) = true
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean { toggleChrome(); return true }
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // Double-tap seeking is disabled for live and zap playback, but the tap is still
                // consumed.
                if (liveId != null || zapIds != null) return true
                // Left half seeks back 10 s, right half forward. At 4000 ms, a left double-tap
                // lands on 0 because of the clamp.
                val dir = if (e.x < surface.width / 2) -1 else 1
                p.seekTo((p.currentPosition + dir * 10000).coerceAtLeast(0))
                flashSeek("${if (dir < 0) "-" else "+"}10")
                pokeChrome(); return true
            }
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                // Returning false here lets taps through; on TV, swipe levels are never used.
                if (e1 == null || Ui.isTv(this@ExoPlayerActivity)) return false
                // Positive when the finger moved up, so an upward swipe raises the level.
                val totalDy = e1.y - e2.y
                val totalDx = e2.x - e1.x
                if (!swipeEngaged) {
                    // The dead zone is 24 dp, e.g. 48 px at density 2.0.
                    val dead = 24f * resources.displayMetrics.density
                    if (abs(totalDy) < dead) return false            // unter Deadzone: kein Tap-Raub
                    // The gesture must be at least 1.4× more vertical than horizontal: with a
                    // horizontal travel of 100 px, it engages only from 140 px vertical.
                    if (abs(totalDy) < abs(totalDx) * 1.4f) return false  // Schräg/horizontal → ignorieren
                    swipeEngaged = true
                    // 1 = left half, 2 = right half. The mode is fixed for the whole gesture even
                    // if the finger crosses the middle.
                    swipeMode = if (e1.x < surface.width / 2) 1 else 2
                    // The start level is captured once, so the level follows total travel from the
                    // touch-down point, not accumulated deltas.
                    swipeStartLevel = currentSwipeLevel()
                    handler.removeCallbacks(hideSideBoxes)
                }
                // On a 1000 px tall surface, 300 px upward gives frac 0.5, i.e. half the range.
                val frac = totalDy / (surface.height * 0.6f)       // ~0.6 Bildhöhe = Vollbereich
                applySwipeLevel(swipeStartLevel + frac)
                return true
            }
        })
        // Returning true while locked consumes every event, so neither gestures nor chrome
        // toggling can fire.
        surface.setOnTouchListener { _, ev ->
            if (controlsLocked) {
                // Sperre gilt für JEDE Eingabe: zeigt den einzig erlaubten
                // Button und schluckt den Tipp.
                if (ev.action == MotionEvent.ACTION_DOWN) flashUnlock()
                true
            } else {
                // Ending a swipe resets the mode and hides the level boxes 800 ms later. Any
                // earlier pending hide is removed so only one is queued.
                if ((ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL)
                    && swipeEngaged) {
                    swipeEngaged = false; swipeMode = 0
                    handler.removeCallbacks(hideSideBoxes)
                    handler.postDelayed(hideSideBoxes, 800)
                }
                gestures.onTouchEvent(ev)
            }
        }

        btnPlay.setOnClickListener { if (p.isPlaying) p.pause() else p.play(); pokeChrome() }
        findViewById<Button>(R.id.btnExoRew).setOnClickListener {
            // Rewind is clamped at 0; forward relies on the player's own bounds.
            p.seekTo((p.currentPosition - 10_000).coerceAtLeast(0)); pokeChrome() }
        findViewById<Button>(R.id.btnExoFwd).setOnClickListener {
            p.seekTo(p.currentPosition + 10_000); pokeChrome() }
        findViewById<Button>(R.id.btnExoPrev).setOnClickListener { zap(-1) }
        findViewById<Button>(R.id.btnExoNext).setOnClickListener { zap(1) }
        findViewById<Button?>(R.id.btnExoRecall)?.setOnClickListener {
            // Does nothing until a previous channel has been recorded.
            prevZapIndex?.let { zapTo(it) } // zurück auf den vorherigen Kanal
        }
        findViewById<View?>(R.id.btnExoRecall)?.visibility = View.GONE // anfangs ausgeblendet
        findViewById<Button>(R.id.btnExoZoom).setOnClickListener {
            // Cycles through 0, 1, 2 and back to 0.
            zoomMode = (zoomMode + 1) % 3 // drei Zoom-Modi reihum
            applyZoom(); pokeChrome()
        }
        val favBtn = findViewById<Button>(R.id.btnExoFav)
        if (liveId != null) { // Kanal favorisieren (nur Live)
            fun restar(fav: Boolean) = favBtn.setCompoundDrawablesWithIntrinsicBounds(
                if (fav) R.drawable.ic_star_fill else R.drawable.ic_star, 0, 0, 0)
            // Only reached when liveId is non-null, so the !! here and in the click handler hold.
            restar(LibraryStore.isFavorite(this, "LIVE", liveId!!))
            favBtn.setOnClickListener {
                restar(LibraryStore.toggleFavorite(this, FavItem("LIVE", liveId!!, trackName, liveIcon, "")))
            }
        } else favBtn.visibility = View.GONE                       // VOD-Leiste bleibt aufgeräumt
        findViewById<Button>(R.id.btnExoSubs).setOnClickListener { showSubtitleMenu(); pokeChrome() }
        findViewById<Button>(R.id.btnExoAudio).setOnClickListener { showAudioPicker(); pokeChrome() }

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
            // A touch drag cancels any pending key seek; the final position is committed on
            // release instead.
            override fun onStartTrackingTouch(sb: SeekBar) { handler.removeCallbacks(commitKeySeek); userSeeking = true }
            // Releasing the thumb seeks immediately, with no debounce.
            override fun onStopTrackingTouch(sb: SeekBar) { userSeeking = false; p.seekTo(seek.progress.toLong()) }
        })

        audioMan = getSystemService(AUDIO_SERVICE) as AudioManager
        brightFill = findViewById(R.id.brightFill)
        volFill = findViewById(R.id.volFill)

        if (liveId != null) {
            // Recents and last-live state are recorded at open time, before playback has
            // succeeded.
            recordRecent(); LibraryStore.setLastLive(this, liveId!!); showChanName()
        }

        showChrome()
        // The ticker starts here and keeps rescheduling itself.
        handler.postDelayed(ticker, 1000)
        // An adopted player is already playing its stream, so it is not restarted.
        if (urls.isNotEmpty() && !adoptLive) playCurrent()
        // Posted so zoom is applied after the surface has been laid out and has a size.
        if (adoptLive) surface.post { applyZoom() } // adoptierte Live-Surface: anwenden, sobald sie Rahmen+Größe hat
    }

}
