/*
 * Plays a stream on an IJK media player inside the shared player layout, walking a list of
 * candidate URLs and handing the same intent to ExoPlayerActivity, or showing a choice dialog,
 * once every candidate has failed. onCreate reads the intent extras into track, channel-zap and
 * episode state, builds the URL list and wires the controls, then either creates a new player or
 * adopts the one kept in IjkPlayerHolder. playCurrent and tryNextOrFail form the recovery loop,
 * driven by the player's error listener. Every Runnable is posted to one main-looper handler: a
 * one-second ticker, the chrome and overlay hide timers, and the held-key scrub chain (scrubArm →
 * holdGen → seekInput → commitSeek). Captions come either from native timed text or from a
 * fallback subtitle controller, which is fed by background threads that search, download or
 * translate subtitles.
 */
package com.eldenix.specter8k

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import java.util.Locale

/** IJK-backed playback screen sharing the Exo player layout; hands playback to
 *  ExoPlayerActivity when IJK can't start or play the stream. */
class IjkPlayerActivity : Activity() {

    /**
     * Null until onCreate assigns it and again after onDestroy. In adopted-live mode it is the
     * instance kept by IjkPlayerHolder, so this activity detaches from it instead of releasing it.
     */
    private var player: IjkMediaPlayer? = null
    private lateinit var progress: BufferingDotsView
    private lateinit var chrome: View
    private lateinit var tvChanName: TextView
    private lateinit var tvTitle: TextView
    private lateinit var btnPlay: Button
    private lateinit var seek: SeekBar
    private lateinit var tvCur: TextView
    private lateinit var tvTot: TextView
    private lateinit var surface: SurfaceView
    private lateinit var seekFlash: TextView
    /**
     * True while the user drags or key-steps the bar. updateSeekUi skips refreshing the bar during
     * that time so the thumb does not jump back under the user.
     */
    private var userSeeking = false
    /**
     * While true, touches and every key except Back only flash the unlock button.
     */
    private var controlsLocked = false
    /**
     * Key under which progress and fallback subtitles are stored. When it is null, progress saving
     * and every fallback-subtitle path return early. switchEpisode rewrites it as "EP:<id>".
     */
    private var trackKey: String? = null
    private var callPause: CallPause? = null

    // Playback recovery ladder.
    private var urls: List<String> = emptyList()
    /**
     * Index into urls of the candidate being loaded. It is reset to 0 whenever urls is replaced.
     */
    private var attempt = 0
    /**
     * Set by the prepared listener, or at once when a live player is adopted, and cleared in
     * playCurrent before each load. It gates progress saving, seek-bar refresh, surface-driven
     * zoom and subtitle re-application.
     */
    private var prepared = false
    /**
     * Last error text. It is appended to the failure dialog or passed as the reason to
     * ExoPlayerActivity.
     */
    private var lastIjkError = ""
    private var trackMode = ""
    private var trackId = ""
    private var trackName = ""
    private var trackImage = ""
    private var trackExt = ""
    /**
     * Start position in ms. The prepared listener applies it only when it is over 5000, then
     * zeroes it so a retry on another URL does not seek again.
     */
    private var resumeMs = 0
    private var liveId: String? = null
    private var liveIcon = ""
    /**
     * Non-null means channel-zap mode. zapIndex indexes it together with zapNames and zapIcons,
     * which are read with getOrNull because they may be shorter.
     */
    private var zapIds: List<String>? = null
    private var zapNames: List<String>? = null
    private var zapIcons: List<String>? = null
    private var zapIndex = 0
    /**
     * Suppresses the buffering spinner during a channel zap. The next prepared callback clears it.
     */
    private var zapQuiet = false
    /**
     * 0 fits the video, 1 stretches it to the parent and 2 crops it. The zoom button cycles the
     * mode, and every episode or channel switch resets it to 0.
     */
    private var zoomMode = 0
    /**
     * Parallel episode lists indexed by epIndex. Only epIds is indexed directly; every other list
     * is read with getOrNull.
     */
    private var epIds: List<String>? = null
    private var epNames: List<String>? = null
    private var epExts: List<String>? = null
    private var epLabels: List<String>? = null
    private var epImages: List<String>? = null
    private var epNums: List<Int>? = null
    private var epSeasons: List<Int>? = null
    private var epIndex = 0
    private var epSeriesTitle = ""
    /**
     * Credentials passed to ContentApi when live and episode URLs are rebuilt.
     */
    private var user = ""; private var pass = ""

    // Fallback subtitle controller and the track key it is attached for.
    private var fbCtl: FallbackSubController? = null
    /**
     * trackKey for which fbCtl was last attached. It tells whether an active overlay belongs to
     * the current track.
     */
    private var fbKey: String? = null
    /**
     * Channel index before the last zapTo. The recall button jumps back to it.
     */
    private var prevZapIndex: Int? = null

    // Caption view for native text tracks and fallback subtitles.
    private lateinit var subText: TextView

    /**
     * Every delayed Runnable in this class is posted here. onDestroy removes the ticker and the
     * chrome, name and unlock timers.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Shared interpolators: accelerate for hiding the chrome, decelerate for showing it and for
     * the seek flash.
     */
    private val chromeAccel = AccelerateInterpolator()
    private val chromeDecel = DecelerateInterpolator()

    /**
     * The base context goes through Lang.wrap before super, so every resource lookup in this
     * activity uses the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    /**
     * Reschedules itself every 1000 ms from onCreate until onDestroy removes it. Each tick
     * refreshes the bar, saves progress, keeps the chrome up while paused, publishes the playing
     * state to PlaybackBus.streaming and swaps the play/pause icon.
     */
    private val ticker = object : Runnable {
        override fun run() {
            updateSeekUi()
            saveProgressNow()
            keepChromeWhilePaused()
            player?.let {
                PlaybackBus.streaming = it.isPlaying
                if (::btnPlay.isInitialized) {
                    btnPlay.setCompoundDrawablesWithIntrinsicBounds(if (it.isPlaying) R.drawable.ic_pause_xl else R.drawable.ic_play_xl, 0, 0, 0)
                }
            }
            handler.postDelayed(this, 1000L)
        }
    }
    /**
     * Fades the chrome out over 180 ms while sliding the bar down by barSlide. The end action
     * restores alpha and translation so the next showChrome starts from a known state, and it
     * drops any scrub in progress.
     */
    private val hideChrome = Runnable {
        if (!::chrome.isInitialized) return@Runnable
        if (chrome.visibility == View.VISIBLE) {
            val bar = findViewById<View>(R.id.exoBar)
            chrome.animate().cancel()
            chrome.animate().alpha(0f).setDuration(180).setInterpolator(chromeAccel)
                .withEndAction {
                    chrome.visibility = View.GONE
                    chrome.alpha = 1f
                    bar.translationY = 0f
                    cancelScrub()
                }.start()
            bar.animate().translationY(barSlide()).setDuration(180).setInterpolator(chromeAccel).start()
        }
    }
    private lateinit var cfg: PanelConfig
    private var resumeOnReturn = false
    /**
     * Posted 3.5 s after showChanName.
     */
    private val hideName = Runnable { if (::tvChanName.isInitialized) tvChanName.visibility = View.GONE }
    private val hideUnlock = Runnable { findViewById<View>(R.id.btnExoUnlock)?.visibility = View.GONE }
    /**
     * Posted 700 ms after flashSeek. It fades the label out, then resets alpha for the next flash.
     */
    private val hideFlash = Runnable {
        if (!::seekFlash.isInitialized) return@Runnable
        seekFlash.animate().alpha(0f).setDuration(200)
            .withEndAction { seekFlash.visibility = View.GONE; seekFlash.alpha = 1f }.start()
    }

    // Held-key scrub: repeats move a virtual bar position, and one seek is
    // committed after a short debounce.
    private var scrubDir = 0
    /**
     * Bar position in ms accumulated by scrub inputs. Only commitSeek sends it to the player.
     */
    private var scrubVirtualMs = 0L
    private var scrubWasPlaying = false

    /**
     * Slide distance of the control bar, 26 dp in pixels; at density 2.0 that is 52 px.
     */
    private fun barSlide(): Float = 26f * resources.displayMetrics.density
    private var gestureInputs = 0            // growing step size across a continuous hold chain
    private var pressDir = 0          // direction of the currently-held repeat stream
    private var pressDownMs = 0L
    /**
     * Marks a press that woke the chrome. Repeats of such a press do not scrub until holdGen has
     * started a scrub.
     */
    private var pressFromHidden = false
    /**
     * Set when the 400 ms arm timer fires while a key is still held. holdGen keeps running only
     * while it is true.
     */
    private var armFired = false
    /**
     * Posted 400 ms after a left/right press. If the key is still held, it starts holdGen
     * immediately.
     */
    private val scrubArm = Runnable {
        if (pressDir != 0) { armFired = true; handler.removeCallbacks(holdGen); handler.post(holdGen) }
    }
    /**
     * Every 150 ms while armed and held, feeds one scrub input in pressDir. It stops once
     * seekKeyUp or cancelScrub clears armFired or pressDir, or removes it.
     */
    private val holdGen = object : Runnable {
        override fun run() { if (armFired && pressDir != 0) { seekInput(pressDir, gestureInputs); handler.postDelayed(this, 150L) } }
    }
    /**
     * Performs the single real seek to the virtual position and clears all scrub state. It does
     * nothing if cancelScrub has already ended the scrub.
     */
    private val commitSeek = Runnable {
        if (!scrubbing) return@Runnable
        val target = scrubVirtualMs
        scrubbing = false; scrubDir = 0; gestureInputs = 0; scrubWasPlaying = false; userSeeking = false
        try { player?.seekTo(target) } catch (_: Throwable) {}
        pokeChrome()
    }
    /**
     * Debounced seek for SeekBar changes flagged fromUser, run 600 ms after the last change. It
     * does nothing once a touch release has cleared userSeeking.
     */
    private val commitKeySeek = Runnable {
        if (!userSeeking) return@Runnable
        userSeeking = false; scrubDir = 0
        try { player?.seekTo(seek.progress.toLong()) } catch (_: Throwable) {}
        pokeChrome()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.mark(this, "ijk:create")
        // Keep the screen on and use sticky immersive fullscreen for playback.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        setContentView(R.layout.activity_player_exo)
        // The config is loaded before the URLs are built, because live and episode URLs need
        // primaryHost.
        cfg = AppStore.loadConfig(this)
        user = AppStore.username(this) ?: ""
        pass = AppStore.password(this) ?: ""
        trackKey = intent.getStringExtra("track_key")
        trackMode = intent.getStringExtra("track_mode") ?: ""
        trackId = intent.getStringExtra("track_id") ?: ""
        trackName = intent.getStringExtra("title") ?: ""
        trackImage = intent.getStringExtra("track_image") ?: ""
        trackExt = intent.getStringExtra("track_ext") ?: ""
        resumeMs = intent.getIntExtra("resume_ms", 0)
        liveId = intent.getStringExtra("live_id")
        liveIcon = intent.getStringExtra("live_icon") ?: ""
        zapIds = intent.getStringArrayListExtra("zap_ids")
        // Adoption happens only when the holder actually has a player; otherwise a new player is
        // created below.
        adoptLive = intent.getBooleanExtra("adopt_live", false) && IjkPlayerHolder.player != null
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

        // In zap mode, the channel at zapIndex overrides the live_id, title and icon extras, and
        // the URLs come from ContentApi.liveUrls. Otherwise the "urls" list is used, or the single
        // "url" extra wrapped in a one-element list.
        val zi = zapIds
        urls = if (zi != null) {
            liveId = zi[zapIndex]
            trackName = zapNames?.getOrNull(zapIndex) ?: ""
            liveIcon = zapIcons?.getOrNull(zapIndex) ?: ""
            ContentApi.liveUrls(cfg.primaryHost, user, pass, zi[zapIndex])
        } else {
            intent.getStringArrayListExtra("urls") ?: listOf(intent.getStringExtra("url") ?: "")
        }
        // Live URL lists put .ts candidates first; the rest keep the order given.
        if (liveId != null || zapIds != null) urls = urls.sortedWith(TsFilesFirstComparator())

        progress = findViewById(R.id.exoProgress)
        chrome = findViewById(R.id.exoChrome)
        tvChanName = findViewById(R.id.exoChanName)
        tvTitle = findViewById(R.id.tvExoTitle)
        btnPlay = findViewById(R.id.btnExoPlay)
        seek = findViewById(R.id.seekExo)
        tvCur = findViewById(R.id.tvTimeCur)
        tvTot = findViewById(R.id.tvTimeTot)
        surface = findViewById(R.id.exoSurface)
        seekFlash = findViewById(R.id.exoSeekFlash)
        tvTitle.text = trackName

        // Own caption view; the layout's subtitle view stays hidden.
        findViewById<View>(R.id.exoSubView).visibility = View.GONE
        val root = findViewById<FrameLayout>(R.id.exoRoot)
        // The caption view is added last to the root, so it is drawn over the surface.
        // applySubtitleStyle then sizes, colours and positions it.
        subText = TextView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setPadding(dp(24), dp(4), dp(24), dp(10))
            visibility = View.GONE
        }
        root.addView(subText)
        applySubtitleStyle()

        // An adopted player is already running, so it is marked prepared and not loaded again. If
        // creating a new player throws, playback is handed to Exo and onCreate returns before any
        // wiring.
        player = if (adoptLive) { prepared = true; IjkPlayerHolder.player!! } else {
            try { IjkEngine.create(this) } catch (t: Throwable) { handoffToExo("IJK start failed: ${t.javaClass.simpleName}: ${t.message ?: ""}"); return }
        }
        // Listeners are attached in both cases, so an adopted player reports to this activity.
        attachListeners(player!!)
        surface.holder.addCallback(surfaceCallback)
        // If the surface is already valid, surfaceCreated will not fire again, so the display is
        // bound here.
        surface.holder.surface?.takeIf { it.isValid }?.let { try { player!!.setDisplay(surface.holder) } catch (_: Throwable) {} }
        // CallPause is given three callbacks: an is-playing query, pause and start. It is started
        // in onResume and stopped in onPause and onDestroy.
        callPause = CallPause(this,
            { player?.isPlaying == true },
            { try { player?.pause() } catch (_: Throwable) {} },
            { try { player?.start() } catch (_: Throwable) {} })

        // The adopted player is already rendering, so the loading spinner is hidden at once.
        if (adoptLive) progress.visibility = View.GONE
        // Live playback hides the seek row and the ±10 s buttons and shows the live badge instead.
        val isLive = liveId != null
        findViewById<View>(R.id.exoSeekRow).visibility = if (isLive) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnExoRew).visibility = if (isLive) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnExoFwd).visibility = if (isLive) View.GONE else View.VISIBLE
        findViewById<View>(R.id.tvLiveBadge).visibility = if (isLive) View.VISIBLE else View.GONE
        // Episode label under the title.
        epLabels?.let { list -> list.getOrNull(epIndex)?.takeIf { it.isNotBlank() }?.let {
            findViewById<TextView>(R.id.tvExoSub).apply { text = it; visibility = View.VISIBLE }
        } }
        // The episodes and next-episode controls appear only when an episode list was passed.
        findViewById<View>(R.id.btnExoEpisodes).visibility = if (epIds != null) View.VISIBLE else View.GONE
        refreshNextEp()
        findViewById<Button>(R.id.btnExoEpisodes).setOnClickListener { showEpisodesPicker(); pokeChrome() }
        findViewById<Button>(R.id.btnExoNextEp).setOnClickListener { epIds?.let { if (epIndex < it.size - 1) switchEpisode(epIndex + 1) }; pokeChrome() }
        findViewById<Button>(R.id.btnExoQuality).setOnClickListener { showQualityPicker(); pokeChrome() }
        findViewById<Button>(R.id.btnExoLock).setOnClickListener { lockControls() }
        if (Ui.isTv(this)) findViewById<View>(R.id.btnExoLock).visibility = View.GONE
        findViewById<Button>(R.id.btnExoUnlock).setOnClickListener { unlockControls() }

        // Focus scaling: the secondary buttons grow to 1.06, play to 1.07, and prev/next/rew/fwd
        // to 1.13.
        listOf(R.id.btnExoPlay, R.id.btnExoPrev, R.id.btnExoNext, R.id.btnExoRew, R.id.btnExoFwd, R.id.btnExoNextEp, R.id.btnExoEpisodes, R.id.btnExoAudio, R.id.btnExoSubs, R.id.btnExoQuality, R.id.btnExoLock, R.id.btnExoRecall, R.id.btnExoFav, R.id.btnExoZoom).forEach { id ->
            findViewById<View>(id)?.let { focusFx(it, when (id) { R.id.btnExoSubs, R.id.btnExoAudio, R.id.btnExoEpisodes, R.id.btnExoZoom, R.id.btnExoNextEp, R.id.btnExoQuality, R.id.btnExoLock, R.id.btnExoRecall, R.id.btnExoFav -> 1.06f; R.id.btnExoPlay -> 1.07f; else -> 1.13f }) }
        }
        findViewById<View>(R.id.btnExoPrev).visibility = if (zapIds != null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btnExoNext).visibility = if (zapIds != null) View.VISIBLE else View.GONE

        // A confirmed single tap, which waits to rule out a double tap, toggles the chrome. A
        // double tap on the left half seeks back 10 s, clamped at 0, and on the right half seeks
        // forward 10 s. Double taps are ignored for live playback.
        val gd = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent) = true
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean { toggleChrome(); return true }
            override fun onDoubleTap(e: MotionEvent): Boolean {
                val p = player ?: return true
                if (liveId != null || zapIds != null) return true
                val w = surface.width
                if (e.x < w / 2) { p.seekTo(maxOf(0L, p.currentPosition - 10000)); flashSeek("-10") } else { p.seekTo(p.currentPosition + 10000); flashSeek("+10") }
                pokeChrome(); return true
            }
        })
        // While locked, every touch is consumed and only ACTION_DOWN flashes the unlock button.
        surface.setOnTouchListener { _, ev ->
            if (controlsLocked) { if (ev.action == MotionEvent.ACTION_DOWN) flashUnlock(); true } else gd.onTouchEvent(ev)
        }

        btnPlay.setOnClickListener { player?.let { if (it.isPlaying) it.pause() else it.start() }; pokeChrome() }
        // Rewind clamps at 0; forward passes the raw target to the player.
        findViewById<Button>(R.id.btnExoRew).setOnClickListener { player?.let { it.seekTo(maxOf(0L, it.currentPosition - 10000)) }; pokeChrome() }
        findViewById<Button>(R.id.btnExoFwd).setOnClickListener { player?.let { it.seekTo(it.currentPosition + 10000) }; pokeChrome() }
        findViewById<Button>(R.id.btnExoPrev).setOnClickListener { zap(-1) }
        findViewById<Button>(R.id.btnExoNext).setOnClickListener { zap(1) }
        // The recall button stays hidden until the first zapTo records a previous channel.
        findViewById<Button?>(R.id.btnExoRecall)?.setOnClickListener { prevZapIndex?.let { zapTo(it) } }
        findViewById<View?>(R.id.btnExoRecall)?.visibility = View.GONE
        // Cycles 0 → 1 → 2 → 0, re-laying out the surface each time.
        findViewById<Button>(R.id.btnExoZoom).setOnClickListener { zoomMode = (zoomMode + 1) % 3; applyZoom(); pokeChrome() }
        // Favorite toggle, live channels only.
        val favBtn = findViewById<Button>(R.id.btnExoFav)
        // The star reflects LibraryStore's favourite state for this channel, and each click
        // toggles and repaints it.
        if (liveId != null) {
            favBtn.setCompoundDrawablesWithIntrinsicBounds(
                if (LibraryStore.isFavorite(this, "LIVE", liveId!!)) R.drawable.ic_star_fill else R.drawable.ic_star, 0, 0, 0
            )
            favBtn.setOnClickListener {
                val isFav = LibraryStore.toggleFavorite(this, FavItem("LIVE", liveId!!, trackName, liveIcon, ""))
                favBtn.setCompoundDrawablesWithIntrinsicBounds(if (isFav) R.drawable.ic_star_fill else R.drawable.ic_star, 0, 0, 0)
            }
        } else favBtn.visibility = View.GONE
        findViewById<Button>(R.id.btnExoSubs).setOnClickListener { showSubtitleMenu(); pokeChrome() }
        findViewById<Button>(R.id.btnExoAudio).setOnClickListener { showAudioPicker(); pokeChrome() }

        // Programmatic progress updates from updateSeekUi and seekInput arrive with fromUser false
        // and are ignored. A touch drag seeks on release; at that point userSeeking is already
        // false, so the pending commitKeySeek does nothing. Changes made without a touch settle
        // through the 600 ms commitKeySeek.
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, p: Int, fromUser: Boolean) { if (fromUser) { tvCur.text = fmt(p.toLong()); userSeeking = true; handler.removeCallbacks(commitKeySeek); handler.postDelayed(commitKeySeek, 600) } }
            override fun onStartTrackingTouch(sb: SeekBar?) { handler.removeCallbacks(commitKeySeek); userSeeking = true }
            override fun onStopTrackingTouch(sb: SeekBar?) { userSeeking = false; try { player?.seekTo(seek.progress.toLong()) } catch (_: Throwable) {} }
        })

        // At live start the channel is recorded as recent, remembered as the last live channel,
        // and its name is shown briefly.
        if (liveId != null) { recordRecent(); LibraryStore.setLastLive(this, liveId!!); showChanName() }
        showChrome()
        // The first ticker run comes one second after creation.
        handler.postDelayed(ticker, 1000L)
        // Only a new player loads a URL; an adopted one keeps playing its stream.
        if (urls.isNotEmpty() && !adoptLive) playCurrent()
        // The root has no size until layout, so zoom for the adopted player runs after a post.
        if (adoptLive) { surface.post { applyZoom() }; refreshQualityBtn() }
    }

    /**
     * Converts dp to whole pixels; 24 dp at density 2.0 gives 48 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun attachListeners(p: IjkMediaPlayer) {
        // On prepare: clear the quiet flag, hide the spinner, resume, start, fix zoom and the
        // quality button, then apply the subtitle flag and any fallback subtitle.
        p.setOnPreparedListener {
            prepared = true; zapQuiet = false; setLoadingUi(false)
            // Resume only when past 5 s. Clearing resumeMs afterwards keeps a later re-prepare
            // from seeking again.
            if (resumeMs > 5000) { try { p.seekTo(resumeMs.toLong()) } catch (_: Throwable) {}; resumeMs = 0 }
            try { p.start() } catch (_: Throwable) {}
            applyZoom(); refreshQualityBtn()
            // restoredText is passed to IjkEngine.applySubtitleFlag and replaced by its return
            // value, so the value is threaded through every call.
            restoredText = IjkEngine.applySubtitleFlag(p, this, restoredText)
            maybeApplyFallback()
            StepLog.mark(this, "ijk:prepared")
        }
        // On completion, progress is cleared so the track will not resume at its end. If a later
        // episode exists, it starts 600 ms later.
        p.setOnCompletionListener {
            trackKey?.let { LibraryStore.clearProgress(this, it) }
            epIds?.let { if (epIndex < it.size - 1) handler.postDelayed({ switchEpisode(epIndex + 1) }, 600) }
        }
        // Any player error moves on to the next candidate URL. Returning true marks the error as
        // handled.
        p.setOnErrorListener { _, what, extra ->
            lastIjkError = "IJK: what=$what extra=$extra"
            StepLog.mark(this, "ijk:error $lastIjkError")
            tryNextOrFail()
            true
        }
        // Rendering start and buffering end hide the spinner; buffering start shows it unless a
        // quiet zap is running. Returning false leaves the event unconsumed.
        p.setOnInfoListener { _, what, _ ->
            when (what) {
                IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, IMediaPlayer.MEDIA_INFO_BUFFERING_END -> setLoadingUi(false)
                IMediaPlayer.MEDIA_INFO_BUFFERING_START -> if (!zapQuiet) setLoadingUi(true)
            }
            false
        }
        // A size change can alter the aspect ratio and the height-based badge, so both are
        // recomputed.
        p.setOnVideoSizeChangedListener { _, _, _, _, _ -> applyZoom(); updateQualityBadge() }
        // Native text cues go to subText; a blank cue hides the view.
        p.setOnTimedTextListener { _, text ->
            // Native cues are ignored while the fallback overlay is active.
            if (fbCtl?.active == true) return@setOnTimedTextListener
            // A subtitles setting of 0 means off, so the caption is cleared and the cue ignored.
            if (SettingsStore.subtitles(this) == 0) { subText.text = ""; subText.visibility = View.GONE; return@setOnTimedTextListener }
            val t = text?.text ?: ""
            subText.text = t; subText.visibility = if (t.isBlank()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Used in onDestroy so that callbacks from a player that may outlive the activity no longer
     * reach it.
     */
    private fun detachListeners(p: IjkMediaPlayer) {
        try { p.setOnPreparedListener(null); p.setOnCompletionListener(null); p.setOnErrorListener(null)
            p.setOnInfoListener(null); p.setOnVideoSizeChangedListener(null); p.setOnTimedTextListener(null) } catch (_: Throwable) {}
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        // Once an adopted player's display has been handed back to the holder, this activity
        // neither takes nor clears the display.
        override fun surfaceCreated(holder: SurfaceHolder) { val p = player ?: return
            if (adoptLive && IjkPlayerHolder.displayHandedBack) return
            try { p.setDisplay(holder) } catch (_: Throwable) {}; if (prepared) applyZoom() }
        // Size changes re-run the zoom layout once a stream is prepared.
        override fun surfaceChanged(holder: SurfaceHolder, f: Int, w: Int, h: Int) { if (prepared) applyZoom() }
        override fun surfaceDestroyed(holder: SurfaceHolder) { if (adoptLive && IjkPlayerHolder.displayHandedBack) return
            try { player?.setDisplay(null) } catch (_: Throwable) {} }
    }

    /**
     * Binds only when the surface is valid; before surfaceCreated, binding is left to the
     * callback.
     */
    private fun bindDisplay(p: IjkMediaPlayer) {
        surface.holder.surface?.takeIf { it.isValid }?.let { try { p.setDisplay(surface.holder) } catch (_: Throwable) {} }
    }

    /**
     * Each load resets the player, re-applies IjkEngine options, rebinds the display and clears
     * prepared before opening urls[attempt] asynchronously. A throw anywhere in that chain goes to
     * tryNextOrFail, the same path as an error reported later.
     */
    private fun playCurrent() {
        val p = player ?: return
        if (!zapQuiet) setLoadingUi(true)
        // Clears the caption so a cue from the previous stream does not stay on screen.
        subText.text = ""; subText.visibility = View.GONE
        try {
            StepLog.mark(this, "zap:close-old")
            p.reset(); IjkEngine.applyOptions(p, this); bindDisplay(p); prepared = false
            StepLog.mark(this, "zap:open")
            p.setDataSource(urls[attempt]); p.prepareAsync()
            StepLog.mark(this, "ijk:load attempt=$attempt")
        } catch (t: Throwable) { lastIjkError = "IJK load: ${t.javaClass.simpleName}: ${t.message ?: ""}"; tryNextOrFail() }
    }

    /**
     * With three URLs, failures move attempt 0 → 1 → 2; at attempt 2 the check 3 < 3 fails. At
     * that point VOD, episode and live playback is handed to Exo, and anything else gets a dialog
     * offering an external player for the last URL, the PlayerActivity engine with the same
     * extras, or close.
     */
    private fun tryNextOrFail() {
        if (attempt + 1 < urls.size) { attempt += 1; playCurrent(); return }
        setLoadingUi(false)
        if (trackMode == "VOD" || trackMode == "EP" || liveId != null || zapIds != null) { handoffToExo(lastIjkError); return }
        val raw = urls.lastOrNull() ?: ""
        val act = this
        AlertDialog.Builder(this).setTitle(R.string.app_name)
            .setMessage(getString(R.string.playback_error) + if (lastIjkError.isBlank()) "" else "\n\n$lastIjkError")
            .setPositiveButton(R.string.external_player) { _, _ ->
                try { act.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW).apply { setDataAndType(Uri.parse(raw), "video/*") }, getString(R.string.external_player))) } catch (_: Exception) { act.finish() }
            }
            .setNeutralButton(R.string.switch_compat_engine) { _, _ ->
                act.startActivity(Intent(act, PlayerActivity::class.java).apply { putExtras(act.intent) }); act.finish()
            }
            .setNegativeButton(R.string.close) { _, _ -> act.finish() }.create().also { Ui.glassify(it) }.show()
    }

    /** Hands the same intent to ExoPlayerActivity with the error summary attached. */
    private fun handoffToExo(reason: String) {
        // IJK_ERROR and EXO_ERROR carry the same reason. An adopted holder player is released
        // before leaving, since no activity keeps it after this.
        StepLog.mark(this, "ijk:handoff-exo $reason")
        if (adoptLive) IjkPlayerHolder.releaseAndClear()
        startActivity(Intent(this, ExoPlayerActivity::class.java).apply {
            putExtras(intent); putExtra("IJK_ERROR", reason); putExtra("EXO_ERROR", reason)
        }); finish()
    }

    /**
     * Only live channels are recorded; without liveId this does nothing.
     */
    private fun recordRecent() { liveId?.let { LibraryStore.addRecentChannel(this, it, trackName, liveIcon) } }

    /**
     * Saves only when a key exists, the stream is prepared, and both position and duration are
     * positive; each save also requests a throttled sync. It is called every tick, before an
     * episode switch and on pause. Values are truncated to Int ms.
     */
    private fun saveProgressNow() {
        val k = trackKey ?: return; val p = player ?: return
        if (!prepared) return
        try { val pos = p.currentPosition; val d = p.duration
            if (pos > 0 && d > 0) { LibraryStore.saveProgress(this, k, trackMode, trackId, trackName, trackImage, trackExt, pos.toInt(), d.toInt()); SyncStore.pushThrottled(this) }
        } catch (_: Throwable) {}
    }

    /**
     * 3725000 ms gives s = 3725, h = 1, m = 2, sc = 5, so "1:02:05". 65000 ms gives "01:05".
     */
    private fun fmt(ms: Long): String { val s = (ms / 1000).toInt(); val h = s / 3600; val m = (s % 3600) / 60; val sc = s % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, sc) else String.format("%02d:%02d", m, sc) }

    /**
     * A running scrub is dropped once the chrome has hidden. The bar is not refreshed for live
     * streams, while the user seeks, or before prepare. max and progress are in ms.
     */
    private fun updateSeekUi() {
        val p = player ?: return
        if (scrubbing && chromeHidden()) cancelScrub()
        if (liveId != null || userSeeking || !prepared) return
        val d = p.duration
        if (d > 0) { seek.max = d.toInt(); seek.progress = p.currentPosition.toInt(); tvCur.text = fmt(p.currentPosition); tvTot.text = fmt(d) }
    }

    /**
     * The play button becomes INVISIBLE rather than GONE while loading, so the bar layout does not
     * shift.
     */
    private fun setLoadingUi(loading: Boolean) {
        if (::progress.isInitialized) progress.visibility = if (loading) View.VISIBLE else View.GONE
        if (::btnPlay.isInitialized) btnPlay.visibility = if (loading) View.INVISIBLE else View.VISIBLE
    }

    /** Display size of the video: width scaled by the sample aspect ratio
     *  (0/0 or unset is treated as 1:1), raw height. */
    private fun displaySize(p: IjkMediaPlayer): Pair<Float, Float> {
        // For example, 720×576 with SAR 16/15 gives a display width of 768.0 and height 576.0.
        val par = if (p.videoSarNum > 0 && p.videoSarDen > 0) p.videoSarNum.toFloat() / p.videoSarDen else 1f
        return (p.videoWidth * par) to p.videoHeight.toFloat()
    }

    /**
     * Needs the laid-out root size and returns while it is 0. For a 1920×1080 root and 640×480
     * video: fit uses s = min(3, 2.25) = 2.25, giving 1440×1080; crop uses s = max(3, 2.25) = 3,
     * giving 1920×1440, and the overflow is cut.
     */
    private fun applyZoom() {
        val p = player ?: return
        val root = findViewById<FrameLayout>(R.id.exoRoot) ?: return
        val pw = root.width; val ph = root.height
        if (pw == 0 || ph == 0) return
        val vw0 = p.videoWidth; val vh0 = p.videoHeight
        // Fit and crop need a known video size; stretch does not.
        if (zoomMode != 1 && (vw0 <= 0 || vh0 <= 0)) return
        val lp = surface.layoutParams as FrameLayout.LayoutParams
        when (zoomMode) {
            1 -> { lp.width = pw; lp.height = ph }
            2 -> {                                          // Crop — overflow cut by parent.
                if (vw0 <= 0 || vh0 <= 0) { lp.width = pw; lp.height = ph }
                else {
                    val (vw, vh) = displaySize(p); val s = maxOf(pw / vw, ph / vh)
                    lp.width = (vw * s).toInt(); lp.height = (vh * s).toInt()
                }
            }
            else -> {                                       // Fit inside the parent.
                if (vw0 <= 0 || vh0 <= 0) { lp.width = FrameLayout.LayoutParams.MATCH_PARENT; lp.height = FrameLayout.LayoutParams.MATCH_PARENT }
                else {
                    val (vw, vh) = displaySize(p); val s = minOf(pw / vw, ph / vh)
                    lp.width = (vw * s).toInt(); lp.height = (vh * s).toInt()
                }
            }
        }
        // Centering splits any crop overflow evenly on both sides.
        lp.gravity = Gravity.CENTER
        surface.layoutParams = lp
    }

    /**
     * Label from video height: 2160 gives "4K", 1080 "FHD", 720 "HD", 480 "SD". A height of 0 or
     * an unknown player hides the badge.
     */
    private fun updateQualityBadge() {
        val tv = findViewById<TextView>(R.id.tvQuality) ?: return
        val h = player?.videoHeight ?: 0
        val label = when {
            h >= 2000 -> "4K"
            h >= 1000 -> "FHD"
            h >= 700 -> "HD"
            h > 0 -> "SD"
            else -> ""
        }
        if (label.isBlank()) tv.visibility = View.GONE
        else { tv.text = label; tv.visibility = View.VISIBLE }
    }

    /** The quality button is shown only when several video tracks exist. */
    private fun videoTracks(): List<IjkEngine.Track> =
        player?.let { IjkEngine.tracks(it, 1) } ?: emptyList()   // 1 = video track type

    /**
     * Re-run after prepare, since the track list is only known then.
     */
    private fun refreshQualityBtn() {
        findViewById<View?>(R.id.btnExoQuality)?.visibility =
            if (videoTracks().size > 1) View.VISIBLE else View.GONE
    }

    /**
     * The selected track is marked with ✓, and picking a row selects that track by its index.
     */
    private fun showQualityPicker() {
        val p = player ?: return
        val opts = videoTracks()
        if (opts.size <= 1) { Toast.makeText(this,
            R.string.player_quality_single, Toast.LENGTH_SHORT).show(); return }
        // The ✓ suffix marks the track the engine reports as selected.
        val labels = opts.map { trackLabel(it) + if (it.selected) " ✓" else "" }.toTypedArray()
        AlertDialog.Builder(this).setTitle(R.string.player_quality)
            .setItems(labels) { _, which -> try { p.selectTrack(opts[which].index) } catch (_: Throwable) {} }.create().also { Ui.glassify(it) }.show()
    }

    /**
     * Requires trackKey. The controller is created once and reused. Its first callback renders
     * text into subText, hiding it for blank text; the second supplies the playback position.
     * Attaching records the key and turns the subtitles setting on.
     */
    private fun attachFallback(cues: List<SubCue>, saved: FallbackSubs.SavedSub) {
        val key = trackKey ?: return
        fbCtl = fbCtl ?: FallbackSubController(
            { t -> if (::subText.isInitialized) { if (t.isNullOrBlank()) { subText.text = ""; subText.visibility = View.GONE } else { subText.text = t; subText.visibility = View.VISIBLE } } },
            { player?.currentPosition ?: 0L }
        )
        fbCtl?.attach(cues, saved.offsetMs)
        fbKey = key
        SettingsStore.setSubtitles(this, 1)
    }

    /**
     * Clearing fbKey means no later check will treat an overlay as belonging to the current track.
     */
    private fun detachFallback() {
        fbCtl?.detach()
        fbKey = null
    }

    /** Re-attaches a saved fallback subtitle for this track when the stream
     *  has no text tracks of its own. */
    private fun maybeApplyFallback() {
        // Checks, in order: live never gets fallback; the same key already active needs nothing;
        // another key's overlay is detached first; subtitles off, no saved entry, native text
        // tracks or unloadable cues each stop here.
        val key = trackKey ?: return
        if (liveId != null) return
        if (fbCtl?.active == true && fbKey == key) return
        if (fbCtl?.active == true) detachFallback()
        if (SettingsStore.subtitles(this) == 0) return
        val saved = FallbackSubs.saved(this, key) ?: return
        val p = player ?: return
        if (IjkEngine.textTracks(p).isNotEmpty()) return
        val cues = FallbackSubs.loadCues(this, key) ?: return
        attachFallback(cues, saved)
        StepLog.mark(this, "s1:autoapply:$key")
    }

    private var restoredText: Int = -1       // native text track restore pointer

    /**
     * Episode numbers are resolved in order: a positive epNums value, then digits after E or e in
     * the label, then in the name, then position + 1. With no numbers and label "S02E07" the
     * result is 7; a name like "Pilot" with no label falls back to i + 1.
     */
    private fun showEpisodesPicker() {
        val nm = epNames ?: return; if (nm.isEmpty()) return
        val epRe = Regex("[Ee](\\d+)")
        val items = nm.mapIndexed { i, n ->
            val epNum = epNums?.getOrNull(i)?.takeIf { it > 0 }
                ?: epRe.find(epLabels?.getOrNull(i).orEmpty())?.groupValues?.get(1)?.toIntOrNull()
                ?: epRe.find(n)?.groupValues?.get(1)?.toIntOrNull() ?: (i + 1)
            EpEntry(epNum, epSeasons?.getOrNull(i) ?: 0, epLabels?.getOrNull(i).orEmpty(), n, epImages?.getOrNull(i).orEmpty())
        }
        // The picker calls back with the chosen index, which switchEpisode validates.
        EpisodesUi.show(this, items, epIndex, trackImage) { switchEpisode(it) }
    }

    /**
     * Out-of-range indexes and the current episode are ignored. Current progress is saved before
     * the track state changes.
     */
    private fun switchEpisode(i: Int) {
        val ids = epIds ?: return; if (i !in ids.indices || i == epIndex) return
        saveProgressNow(); epIndex = i; trackId = ids[i]
        val n = epNames?.getOrNull(i).orEmpty()
        // The title becomes "Series — Name" when both parts exist; otherwise it is the episode
        // name alone.
        trackName = if (epSeriesTitle.isNotBlank() && n.isNotBlank()) "$epSeriesTitle — $n" else n
        // Defaults to "mp4" when the extension is missing or blank.
        trackExt = epExts?.getOrNull(i)?.takeIf { it.isNotBlank() } ?: "mp4"
        // The episode's own key restores its saved position, which is applied on prepare only when
        // it exceeds 5 s.
        trackKey = "EP:${ids[i]}"; resumeMs = trackKey?.let { LibraryStore.progressFor(this, it) } ?: 0
        // One URL per episode, so a failure goes straight to the handoff branch of tryNextOrFail.
        urls = listOf(ContentApi.episodeUrl(cfg.primaryHost, user, pass, ids[i], trackExt))
        attempt = 0; zoomMode = 0
        tvTitle.text = trackName
        // The sub-label is touched only when the list holds an entry for this index.
        epLabels?.getOrNull(i)?.let { lbl -> findViewById<TextView>(R.id.tvExoSub).apply { text = lbl; visibility = if (lbl.isBlank()) View.GONE else View.VISIBLE } }
        refreshNextEp()
        playCurrent(); pokeChrome()
    }

    private fun refreshNextEp() {
        val b = findViewById<Button>(R.id.btnExoNextEp) ?: return
        val ids = epIds
        // The next-episode button shows only while a later episode exists.
        if (ids != null && epIndex < ids.size - 1) { b.text = getString(R.string.player_next_label); b.visibility = View.VISIBLE }
        else b.visibility = View.GONE
    }

    /**
     * No wrap-around: stepping past either end of the channel list is ignored.
     */
    private fun zap(delta: Int) {
        val zi = zapIds ?: return; val next = zapIndex + delta
        if (next !in zi.indices) return
        zapTo(next)
    }

    /**
     * Records the current channel for recall, rebuilds the URLs for the new one, and reloads
     * quietly so the spinner stays hidden during the zap.
     */
    private fun zapTo(next: Int) {
        val zi = zapIds ?: return; if (next !in zi.indices || next == zapIndex) return
        prevZapIndex = zapIndex
        zapIndex = next; liveId = zi[next]; trackName = zapNames?.getOrNull(next) ?: ""; liveIcon = zapIcons?.getOrNull(next) ?: ""
        tvTitle.text = trackName
        urls = ContentApi.liveUrls(cfg.primaryHost, user, pass, liveId!!)
        attempt = 0; zoomMode = 0
        recordRecent(); LibraryStore.setLastLive(this, liveId!!); showChanName()
        // Repaint the star for the new channel, then reveal the recall button.
        findViewById<Button>(R.id.btnExoFav).setCompoundDrawablesWithIntrinsicBounds(
            if (LibraryStore.isFavorite(this, "LIVE", liveId!!)) R.drawable.ic_star_fill else R.drawable.ic_star, 0, 0, 0)
        findViewById<View?>(R.id.btnExoRecall)?.visibility = View.VISIBLE
        zapQuiet = true; progress.visibility = View.GONE; playCurrent()
        // Keep the shared holder in sync with the tuned channel.
        if (adoptLive) { IjkPlayerHolder.update(liveId!!, trackName, liveIcon) }
    }

    /**
     * Focus scales the view up over 130 ms, and losing focus scales it back to 1.
     */
    private fun focusFx(v: View, scale: Float) {
        v.setOnFocusChangeListener { vv, has -> vv.animate().scaleX(if (has) scale else 1f).scaleY(if (has) scale else 1f).setDuration(130).start() }
    }

    /**
     * Key-up of the held left/right key ends its hold stream. Key-downs are consumed by the
     * handlers below, and anything not consumed falls through to the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP) {
            val d = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> -1
                KeyEvent.KEYCODE_DPAD_RIGHT -> 1
                else -> 0
            }
            if (d != 0 && pressDir == d) { seekKeyUp(d); return true }
        }
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (controlsLocked && event.keyCode != KeyEvent.KEYCODE_BACK) {
                // While locked, center and enter also flash the unlock button, and every key other
                // than Back is consumed.
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) flashUnlock(); return true
            }
            // Back drops any scrub or held press without seeking, then still reaches the default
            // back handling.
            if (event.keyCode == KeyEvent.KEYCODE_BACK && (scrubbing || pressDir != 0)) { cancelScrub() }
            when (event.keyCode) {
                // With the chrome hidden, up and channel-up zap forward and down zaps back;
                // without a channel list they just show the chrome.
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP ->
                    if (chromeHidden()) { if (zapIds != null) zap(1) else showChrome(); return true }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN ->
                    if (chromeHidden()) { if (zapIds != null) zap(-1) else showChrome(); return true }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // The focus request is posted so it runs after the chrome is shown, and it is
                    // skipped if the chrome has hidden again. The press starts as a from-hidden
                    // press, so it only arms the hold timer.
                    if (liveId == null && chromeHidden()) { showChrome(); if (::seek.isInitialized) { seek.post { if (!chromeHidden()) seek.requestFocus() }; seekKeyDown(-1, true, event.repeatCount) }; return true }
                    // With the bar already focused, the press scrubs at once.
                    if (liveId == null && ::seek.isInitialized && seek.hasFocus()) { seekKeyDown(-1, false, event.repeatCount); return true }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (liveId == null && chromeHidden()) { showChrome(); if (::seek.isInitialized) { seek.post { if (!chromeHidden()) seek.requestFocus() }; seekKeyDown(1, true, event.repeatCount) }; return true }
                    if (liveId == null && ::seek.isInitialized && seek.hasFocus()) { seekKeyDown(1, false, event.repeatCount); return true }
                }
                // With the chrome hidden, center only reveals it. When visible, the key falls
                // through so the focused button receives it.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { if (chromeHidden()) { showChrome(); return true }; showChrome() }
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> showChrome()
                // Rewind and fast-forward are ±10 s for non-live streams; for live they fall
                // through.
                KeyEvent.KEYCODE_MEDIA_REWIND -> if (liveId == null) { player?.let { it.seekTo(maxOf(0L, it.currentPosition - 10000)) }; showChrome(); return true }
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> if (liveId == null) { player?.let { it.seekTo(it.currentPosition + 10000) }; showChrome(); return true }
                KeyEvent.KEYCODE_MEDIA_PLAY -> { try { player?.start() } catch (_: Throwable) {}; showChrome(); return true }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> { try { player?.pause() } catch (_: Throwable) {}; showChrome(); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }
    /**
     * A language code becomes its display name in Lang.locale. If that fails or is blank, the
     * track's label is used, then the raw code, then "Track <index>".
     */
    private fun trackLabel(t: IjkEngine.Track): String {
        val l = t.lang.takeIf { it.isNotBlank() }?.let { try { Locale(it).getDisplayLanguage(Lang.locale(this)) } catch (_: Throwable) { null } }
        return l?.takeIf { it.isNotBlank() } ?: t.label.ifBlank { t.lang }.ifBlank { "Track ${t.index}" }
    }

    /**
     * With at most one audio track only a toast is shown. The picked language is stored so it can
     * be preferred later.
     */
    private fun showAudioPicker() {
        val p = player ?: return
        val opts = IjkEngine.audioTracks(p)
        if (opts.size <= 1) { Toast.makeText(this, R.string.player_audio_single, Toast.LENGTH_SHORT).show(); return }
        val labels = opts.map { trackLabel(it) + if (it.selected) " ✓" else "" }.toTypedArray()
        AlertDialog.Builder(this).setTitle(R.string.player_audio)
            .setItems(labels) { _, which ->
                val o = opts[which]
                // Switch the audio track and remember its language.
                try { p.selectTrack(o.index) } catch (_: Throwable) {}
                if (o.lang.isNotBlank()) SettingsStore.setAudioLang(this, o.lang)
            }.create().also { Ui.glassify(it) }.show()
    }
    /**
     * Rows: 0 opens the track picker, 1 the appearance panel, 2 turns subtitles off. Off detaches
     * the fallback, stores 0, re-applies the native flag and clears the caption.
     */
    private fun showSubtitleMenu() {
        val items = arrayOf(getString(R.string.subs_title), getString(R.string.player_sub_appearance), getString(R.string.subs_off))
        val act = this
        AlertDialog.Builder(this).setTitle(R.string.subs_title)
            .setItems(items) { _, which -> when (which) {
                0 -> act.showSubtitlePicker()
                1 -> act.showAppearancePanel()
                2 -> { act.detachFallback(); SettingsStore.setSubtitles(act, 0)
                       player?.let { act.restoredText = IjkEngine.applySubtitleFlag(it, act, act.restoredText) }
                       act.subText.text = ""; act.subText.visibility = View.GONE }
            } }.create().also { Ui.glassify(it) }.show()
    }
    /**
     * Without native text tracks, non-live playback goes straight to the fallback dialog.
     */
    private fun showSubtitlePicker() {
        val p = player ?: return
        val subs = IjkEngine.textTracks(p)
        if (subs.isEmpty()) {
            // No native text tracks: offer the fallback dialog for VOD, otherwise just inform.
            if (liveId == null) showFallbackSubsDialog()
            else Toast.makeText(this, R.string.subs_none, Toast.LENGTH_SHORT).show()
            return
        }
        // Native captions count as on only when the setting is on and the engine reports a
        // selected text track.
        val nativeOn = SettingsStore.subtitles(this) != 0 && IjkEngine.selectedTextTrack(p) >= 0
        val labels = ArrayList<String>()
        labels.add(getString(R.string.subs_off) + if (!nativeOn) " ✓" else "")
        subs.forEach { labels.add(trackLabel(it) + if (it.selected) " ✓" else "") }
        // A track counts as Arabic when its language starts with "ar", or its label contains
        // "arab" in any case or the escaped string literal.
        val hasArabic = subs.any { it.lang.lowercase(Locale.ROOT).startsWith("ar") || trackLabel(it).contains("arab", true) || trackLabel(it).contains("\u0639\u0631\u0628\u064a") }
        // fbRow is the index of the appended row: with two tracks the list holds off plus two, so
        // fbRow is 3. It is -1 when not added, which no row matches.
        val fbRow = if (liveId == null && !hasArabic) labels.size else -1
        if (fbRow >= 0) labels.add("✦ " + getString(R.string.subs_fallback_entry))
        val act = this
        AlertDialog.Builder(this).setTitle(R.string.subs_title)
            .setItems(labels.toTypedArray()) { _, which ->
                if (which == fbRow) { act.showFallbackSubsDialog(); return@setItems }
                if (which == 0) {
                    act.detachFallback()
                    SettingsStore.setSubtitles(act, 0)
                    act.restoredText = IjkEngine.applySubtitleFlag(p, act, act.restoredText)
                    act.subText.text = ""; act.subText.visibility = View.GONE
                } else {
                    // Row 0 is off, so track rows are shifted by one.
                    val o = subs[which - 1]
                    try { p.selectTrack(o.index) } catch (_: Throwable) {}
                    // Picking a native track turns subtitles on and remembers its language.
                    SettingsStore.setSubtitles(act, 1)
                    if (o.lang.isNotBlank()) SettingsStore.setSubLang(act, o.lang)
                }
            }.create().also { Ui.glassify(it) }.show()
    }

    // ── Fallback subtitles ───────────────────────────────────────────────
    /** Search query: the series title inside an episode, else the item title,
     *  cleaned via specterCleanTitle. */
    private fun fallbackQuery(): String {
        val raw = if (epSeriesTitle.isNotBlank()) epSeriesTitle else trackName
        return specterCleanTitle(raw)
    }

    /**
     * labels and acts are built in step, so a tapped row index runs the matching action. With a
     * saved subtitle there are apply, timing, stop (only while this key's overlay is active) and
     * remove rows. Without an API key there is one row that does nothing; with one there are
     * search and translate rows.
     */
    private fun showFallbackSubsDialog() {
        val key = trackKey ?: return
        val saved = FallbackSubs.saved(this, key)
        val hasKey = cfg.osApiKey.isNotBlank()
        val labels = ArrayList<String>()
        val acts = ArrayList<() -> Unit>()
        val act = this
        if (saved != null) {
            labels.add(saved.label + if (fbCtl?.active == true && fbKey == key) " ✓" else "")
            acts.add { FallbackSubs.loadCues(act, key)?.let { act.attachFallback(it, saved) } }
            labels.add(getString(R.string.subs_fallback_timing) + " (${fmtOffset(saved.offsetMs)})")
            acts.add { act.showTimingDialog(key) }
            if (fbCtl?.active == true && fbKey == key) { labels.add(getString(R.string.subs_fallback_stop)); acts.add { act.detachFallback() } }
            // Remove detaches first so the overlay does not keep showing cues from the deleted
            // entry.
            labels.add(getString(R.string.subs_fallback_remove)); acts.add { act.detachFallback(); FallbackSubs.remove(act, key) }
        }
        if (!hasKey) {
            labels.add(getString(R.string.subs_fallback_need_key))
            acts.add {}
        } else {
            labels.add(getString(R.string.subs_fallback_search_os)); acts.add { act.runOsSearch(false) }
            labels.add("\u062a\u0631\u062c\u0645\u0629 \u0628\u0627\u0644\u0630\u0643\u0627\u0621 \u0627\u0644\u0627\u0635\u0637\u0646\u0627\u0639\u064a"); acts.add { act.runOsSearch(true) }
        }
        AlertDialog.Builder(this).setTitle(R.string.subs_fallback_title)
            .setItems(labels.toTypedArray()) { _, which -> acts[which]() }.create().also { Ui.glassify(it) }.show()
    }

    /**
     * -1250 ms gives "−1.2s" and 500 gives "+0.5s"; tenths are truncated, not rounded.
     */
    private fun fmtOffset(ms: Long): String {
        val sign = if (ms < 0) "−" else "+"
        val a = kotlin.math.abs(ms)
        return sign + (a / 1000) + "." + (a % 1000 / 100) + "s"
    }

    /**
     * Long.MIN_VALUE marks the reset row, which sets 0 instead of adding a step. From a current
     * 300 ms, choosing −0.5s stores −200, shown as "−0.2s". Each choice starts from the offset
     * read when the dialog opened.
     */
    private fun showTimingDialog(key: String) {
        val cur = FallbackSubs.saved(this, key)?.offsetMs ?: return
        val steps = longArrayOf(500L, -500L, 100L, -100L, Long.MIN_VALUE)
        val labels = arrayOf("+0.5s", "−0.5s", "+0.1s", "−0.1s", "0")
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.subs_fallback_timing) + " — " + fmtOffset(cur))
            .setItems(labels) { _, which ->
                val next = if (steps[which] == Long.MIN_VALUE) 0L else cur + steps[which]
                FallbackSubs.setOffset(this, key, next)
                // Apply at once when this key's fallback is showing.
                if (fbCtl?.active == true && fbKey == key) fbCtl?.offsetMs = next
                Toast.makeText(this, getString(R.string.subs_fallback_timing) + ": " + fmtOffset(next), Toast.LENGTH_SHORT).show()
            }.create().also { Ui.glassify(it) }.show()
    }

    /**
     * Non-cancelable and shown at once with a placeholder message; the caller dismisses it when
     * its work ends.
     */
    private fun progressDialog(title: Int): AlertDialog =
        AlertDialog.Builder(this).setTitle(title).setMessage("…").setCancelable(false).create().also { Ui.glassify(it); it.show() }

    /**
     * The search runs on a background thread. The translate path searches with no language filter
     * and sorts by downloads, then file name, both descending; the plain path asks for "ar".
     * Results go back to the UI thread, which does nothing if the activity is finishing or
     * destroyed, and the first 10 results are listed.
     */
    private fun runOsSearch(ai: Boolean) {
        val key = cfg.osApiKey
        val dlg = progressDialog(R.string.subs_fallback_searching)
        val act = this
        Thread {
            val list = if (ai) FallbackSubs.osSearch(key, fallbackQuery(), null).sortedWith(compareByDescending<FallbackSubs.OsResult> { it.downloads }.thenByDescending { it.fileName }) else FallbackSubs.osSearch(key, fallbackQuery(), "ar")
            runOnUiThread {
                if (act.isFinishing || act.isDestroyed) return@runOnUiThread
                dlg.dismiss()
                if (list.isEmpty()) { Toast.makeText(act, R.string.subs_fallback_none, Toast.LENGTH_LONG).show(); return@runOnUiThread }
                try {
                    val labels = list.take(10).map { "${it.fileName}  ·  ${it.language}  ·  ⬇ ${it.downloads}" }.toTypedArray()
                    AlertDialog.Builder(act)
                        .setTitle(if (ai) R.string.subs_fallback_ai_pick else R.string.subs_fallback_search_os)
                        .setItems(labels) { _, which -> if (ai) act.runAiTranslate(list[which]) else act.runOsDownload(list[which]) }.create().also { Ui.glassify(it) }.show()
                } catch (_: Throwable) {}
            }
        }.start()
    }

    /**
     * Download and parsing run on a background thread. A null body or zero parsed cues shows a
     * failure toast.
     */
    private fun runOsDownload(picked: FallbackSubs.OsResult) {
        val key = trackKey ?: return; val apiKey = cfg.osApiKey
        val dlg = progressDialog(R.string.subs_fallback_searching)
        val act = this
        Thread {
            val body = FallbackSubs.osDownload(apiKey, picked.fileId)
            val cues = body?.let { SubTextParse.parse(it) } ?: emptyList()
            runOnUiThread {
                if (act.isFinishing || act.isDestroyed) return@runOnUiThread
                dlg.dismiss()
                if (body == null || cues.isEmpty()) { Toast.makeText(act, R.string.subs_fallback_failed, Toast.LENGTH_LONG).show(); return@runOnUiThread }
                // Store as SRT regardless of the downloaded format.
                FallbackSubs.save(act, key, picked.fileName, "os", SubTextParse.toSrt(cues))
                FallbackSubs.saved(act, key)?.let { act.attachFallback(cues, it); Toast.makeText(act, picked.fileName, Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    /** Downloads the picked subtitle, translates it to Arabic and attaches the result. */
    private fun runAiTranslate(picked: FallbackSubs.OsResult) {
        // The translation reports progress as "done / total" in the dialog. An empty download
        // aborts early with a failure toast.
        val key = trackKey ?: return; val apiKey = cfg.osApiKey
        val dlg = progressDialog(R.string.subs_fallback_translating)
        val act = this
        Thread {
            val source = (FallbackSubs.osDownload(apiKey, picked.fileId)
                ?.let { SubTextParse.parse(it) } ?: emptyList())
            if (source.isEmpty()) { runOnUiThread { if (!act.isFinishing && !act.isDestroyed) { dlg.dismiss(); Toast.makeText(act, R.string.subs_fallback_failed, Toast.LENGTH_LONG).show() } }; return@Thread }
            val translated = FallbackSubs.translateToArabic(source) { d, t ->
                runOnUiThread { if (!act.isFinishing && !act.isDestroyed) dlg.setMessage("$d / $t") }
            }
            runOnUiThread {
                if (act.isFinishing || act.isDestroyed) return@runOnUiThread
                dlg.dismiss()
                FallbackSubs.save(act, key, "\u062a\u0631\u062c\u0645\u0629 \u0628\u0627\u0644\u0630\u0643\u0627\u0621 \u0627\u0644\u0627\u0635\u0637\u0646\u0627\u0639\u064a", "ai", SubTextParse.toSrt(translated))
                FallbackSubs.saved(act, key)?.let { act.attachFallback(translated, it); Toast.makeText(act, "\u062a\u0631\u062c\u0645\u0629 \u0628\u0627\u0644\u0630\u0643\u0627\u0621 \u0627\u0644\u0627\u0635\u0637\u0646\u0627\u0639\u064a", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    // ── Subtitle appearance ──────────────────────────────────────────────
    private val subSizeSp = floatArrayOf(14f, 18f, 22f, 27f)
    private val subColorVals = intArrayOf(Color.WHITE, Color.YELLOW, Color.CYAN, 0xFF7CFC00.toInt(), 0xFFFFA500.toInt(), 0xFFFF69B4.toInt())
    /**
     * Background alphas 0x66 and 0xCC are about 40 % and 80 % black.
     */
    private val subBgVals = intArrayOf(Color.TRANSPARENT, 0x66000000, 0xCC000000.toInt())
    /**
     * Lazy because getString needs the activity's context, which is only ready after attach.
     */
    private val subSizeLabels by lazy { arrayOf(getString(R.string.player_sub_size_small), getString(R.string.player_sub_size_medium), getString(R.string.player_sub_size_large), getString(R.string.player_sub_size_xlarge)) }
    private val subColorLabels by lazy { arrayOf(getString(R.string.player_sub_color_white), getString(R.string.player_sub_color_yellow), getString(R.string.player_sub_color_cyan), getString(R.string.player_sub_color_green), getString(R.string.player_sub_color_orange), getString(R.string.player_sub_color_pink)) }
    private val subBgLabels by lazy { arrayOf(getString(R.string.player_sub_bg_none), getString(R.string.player_sub_bg_light), getString(R.string.player_sub_bg_dark)) }
    private val subPosLabels by lazy { arrayOf(getString(R.string.player_sub_pos_bottom), getString(R.string.player_sub_pos_raised), getString(R.string.player_sub_pos_top)) }

    /**
     * Stored indexes are clamped, so a size of 9 uses index 3, which is 27 sp. A text shadow is
     * added only over a transparent background.
     */
    private fun applySubtitleStyle() {
        if (!::subText.isInitialized) return
        subText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, subSizeSp[SettingsStore.subSize(this).coerceIn(0, subSizeSp.lastIndex)])
        subText.setTextColor(subColorVals[SettingsStore.subColor(this).coerceIn(0, subColorVals.lastIndex)])
        val bg = subBgVals[SettingsStore.subBg(this).coerceIn(0, subBgVals.lastIndex)]
        subText.setBackgroundColor(bg)
        if (bg == Color.TRANSPARENT) subText.setShadowLayer(3f, 0f, 1f, Color.BLACK) else subText.setShadowLayer(0f, 0f, 0f, 0)
        subText.typeface = if (SettingsStore.subBold(this)) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        val act = this
        // Posted because the raised position needs the parent's laid-out height. Position 1 lifts
        // the caption by 20 % of it (216 px for a 1080 px parent); 2 pins it 40 dp from the top;
        // any other value keeps it 10 dp above the bottom.
        subText.post {
            val h = (act.subText.parent as? View)?.height ?: 0
            val lp = act.subText.layoutParams as? FrameLayout.LayoutParams ?: return@post
            lp.bottomMargin = 0; lp.topMargin = 0
            when (SettingsStore.subPos(act)) {
                1 -> { lp.gravity = Gravity.BOTTOM; if (h > 0) lp.bottomMargin = (h * 0.2).toInt() }
                2 -> { lp.gravity = Gravity.TOP; lp.topMargin = dp(40) }
                else -> { lp.gravity = Gravity.BOTTOM; lp.bottomMargin = dp(10) }
            }
            act.subText.layoutParams = lp
        }
    }

    /**
     * Single-choice dialog with the current item checked. A tap applies the choice and closes the
     * dialog.
     */
    private fun styleChoice(title: String, labels: Array<String>, current: Int, apply: (Int) -> Unit) {
        AlertDialog.Builder(this).setTitle(title)
            .setSingleChoiceItems(labels, current) { d, which -> apply(which); d.dismiss() }.create().also { Ui.glassify(it) }.show()
    }

    /**
     * Each row shows its current value. Picks persist through SettingsStore and immediately
     * restyle the caption.
     */
    private fun showAppearancePanel() {
        val items = arrayOf(
            getString(R.string.player_appear_size, subSizeLabels[SettingsStore.subSize(this).coerceIn(0, subSizeLabels.lastIndex)]),
            getString(R.string.player_appear_color, subColorLabels[SettingsStore.subColor(this).coerceIn(0, subColorLabels.lastIndex)]),
            getString(R.string.player_appear_bg, subBgLabels[SettingsStore.subBg(this).coerceIn(0, subBgLabels.lastIndex)]),
            getString(R.string.player_appear_pos, subPosLabels[SettingsStore.subPos(this).coerceIn(0, subPosLabels.lastIndex)]),
            getString(R.string.player_appear_bold, if (SettingsStore.subBold(this)) getString(R.string.player_state_on) else getString(R.string.player_state_off)))
        val act = this
        AlertDialog.Builder(this).setTitle(R.string.player_sub_appearance)
            .setItems(items) { _, which -> when (which) {
                0 -> act.styleChoice(act.getString(R.string.player_sub_appearance), act.subSizeLabels, SettingsStore.subSize(act)) { SettingsStore.setSubSize(act, it); act.applySubtitleStyle() }
                1 -> act.styleChoice(act.getString(R.string.player_sub_appearance), act.subColorLabels, SettingsStore.subColor(act)) { SettingsStore.setSubColor(act, it); act.applySubtitleStyle() }
                2 -> act.styleChoice(act.getString(R.string.player_sub_appearance), act.subBgLabels, SettingsStore.subBg(act)) { SettingsStore.setSubBg(act, it); act.applySubtitleStyle() }
                3 -> act.styleChoice(act.getString(R.string.player_sub_appearance), act.subPosLabels, SettingsStore.subPos(act)) { SettingsStore.setSubPos(act, it); act.applySubtitleStyle() }
                // In the bold dialog, row 0 is "on", so the check mark is on 0 when bold is set.
                4 -> act.styleChoice(act.getString(R.string.player_sub_appearance), arrayOf(act.getString(R.string.player_state_on), act.getString(R.string.player_state_off)), if (SettingsStore.subBold(act)) 0 else 1) { SettingsStore.setSubBold(act, it == 0); act.applySubtitleStyle() }
            } }.create().also { Ui.glassify(it) }.show()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Zoom is posted so it runs after the new layout size is known.
        super.onConfigurationChanged(newConfig); window.decorView.post { applyZoom() } }

    /**
     * Takes the display back if it was handed to the holder, re-applies the subtitle flag after
     * prepare, and restarts playback only if it was playing at pause.
     */
    override fun onResume() { super.onResume(); callPause?.start()
        player?.let { val p = it
            if (adoptLive && IjkPlayerHolder.displayHandedBack) { IjkPlayerHolder.displayHandedBack = false; bindDisplay(p) }
            if (prepared) { restoredText = IjkEngine.applySubtitleFlag(p, this, restoredText) }
        }
        if (resumeOnReturn) { resumeOnReturn = false; try { player?.start() } catch (_: Throwable) {} }
    }
    /**
     * An adopted player that is finishing is handed back to the holder and keeps playing. One that
     * is only pausing is paused and resumed later. A normal player also saves progress and starts
     * a sync when it has a trackKey.
     */
    override fun onPause() { super.onPause(); cancelScrub(); callPause?.stop()
        if (adoptLive) {
            if (isFinishing) { IjkPlayerHolder.displayHandedBack = true; return }
            resumeOnReturn = player?.isPlaying == true; try { player?.pause() } catch (_: Throwable) {}; return
        }
        resumeOnReturn = player?.isPlaying == true; saveProgressNow(); if (trackKey != null) SyncStore.pushAsync(this); try { player?.pause() } catch (_: Throwable) {} }


    override fun onDestroy() {
        // Stop the fallback overlay before the player goes away.
        detachFallback()
        // Clearing PlaybackBus.streaming here matters because the ticker, which normally updates
        // it, is removed next.
        callPause?.stop(); callPause = null; PlaybackBus.streaming = false
        handler.removeCallbacks(ticker); handler.removeCallbacks(hideChrome); handler.removeCallbacks(hideName); handler.removeCallbacks(hideUnlock)
        val p = player
        // The adopted player stays alive for IjkPlayerHolder: only listeners and the surface
        // callback are removed, and the holder's hand-back flag is reset.
        if (adoptLive) {
            p?.let { detachListeners(it) }
            surface.holder.removeCallback(surfaceCallback)
            IjkPlayerHolder.displayHandedBack = false
            player = null
            super.onDestroy()
            return
        }
        // An owned player is stopped and released; each step's errors are swallowed so teardown
        // continues.
        p?.let { detachListeners(it); try { it.stop() } catch (_: Throwable) {} ; try { it.release() } catch (_: Throwable) {} }
        player = null
        super.onDestroy()
    }

    // ── Shared chrome + gestures ─────────────────────────────────────────
    private var adoptLive = false
    /**
     * True from the first seekInput until commitSeek or cancelScrub.
     */
    private var scrubbing = false

    /**
     * Shows the channel name and restarts its 3.5 s hide timer.
     */
    private fun showChanName() { tvChanName.text = trackName; tvChanName.visibility = View.VISIBLE; handler.removeCallbacks(hideName); handler.postDelayed(hideName, 3500L) }

    /**
     * When locked, only the unlock button flashes. From hidden, the chrome starts transparent, the
     * bar starts slid down and play starts at 85 % scale before animating in. On TV, play takes
     * focus after the post. The 4 s hide timer is re-armed each time.
     */
    private fun showChrome() {
        if (controlsLocked) { flashUnlock(); return }
        val bar = findViewById<View>(R.id.exoBar)
        chrome.animate().cancel(); bar.animate().cancel(); btnPlay.animate().cancel()
        val hidden = chrome.visibility != View.VISIBLE
        if (hidden) { chrome.visibility = View.VISIBLE; chrome.alpha = 0f; bar.translationY = barSlide(); btnPlay.scaleX = 0.85f; btnPlay.scaleY = 0.85f }
        chrome.animate().alpha(1f).setDuration(200).setInterpolator(chromeDecel).start()
        bar.animate().translationY(0f).setDuration(240).setInterpolator(chromeDecel).start()
        btnPlay.animate().scaleX(1f).scaleY(1f).setDuration(280)
            .setInterpolator(OvershootInterpolator(1.1f)).start()
        if (Ui.isTv(this) && hidden) chrome.post { if (chrome.visibility == View.VISIBLE) { chrome.clearFocus(); btnPlay.requestFocus() } }
        pokeChrome()
    }
    /**
     * Every interaction calls this to push the auto-hide 4 s into the future.
     */
    private fun pokeChrome() { handler.removeCallbacks(hideChrome); handler.postDelayed(hideChrome, 4000L) }
    /**
     * Counts as hidden before the views are bound.
     */
    private fun chromeHidden(): Boolean = !::chrome.isInitialized || chrome.visibility != View.VISIBLE
    /**
     * For non-live, prepared, paused playback, each tick pushes the hide timer back, so visible
     * chrome stays up while paused.
     */
    private fun keepChromeWhilePaused() { if (!::chrome.isInitialized || controlsLocked) return; val p=player ?: return; if (liveId!=null || p.isPlaying || !prepared) return; if (chrome.visibility==View.VISIBLE) pokeChrome() }
    /**
     * Restarts the pop-in animation on each call and moves its 700 ms hide timer.
     */
    private fun flashSeek(txt: String) {
        if (!::seekFlash.isInitialized) return
        seekFlash.text = txt; seekFlash.animate().cancel(); seekFlash.alpha = 0f; seekFlash.scaleX = 0.9f; seekFlash.scaleY = 0.9f
        seekFlash.visibility = View.VISIBLE
        seekFlash.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(140).setInterpolator(chromeDecel).start()
        handler.removeCallbacks(hideFlash); handler.postDelayed(hideFlash, 700L)
    }
    /**
     * Hides at once by running hideChrome directly after cancelling its timer.
     */
    private fun toggleChrome() { if (chrome.visibility == View.VISIBLE) { handler.removeCallbacks(hideChrome); hideChrome.run() } else showChrome() }

    /**
     * Shows the unlock button for 2.5 s and focuses it on TV so a remote can reach it.
     */
    private fun flashUnlock() {
        val b = findViewById<View>(R.id.btnExoUnlock) ?: return
        b.visibility = View.VISIBLE; b.alpha = 1f
        handler.removeCallbacks(hideUnlock); handler.postDelayed(hideUnlock, 2500L)
        if (Ui.isTv(this)) b.requestFocus()
    }
    /**
     * Hides the chrome immediately so nothing stays interactive while locked.
     */
    private fun lockControls() {
        controlsLocked = true; handler.removeCallbacks(hideChrome); hideChrome.run()
        Toast.makeText(this, R.string.player_controls_locked, Toast.LENGTH_SHORT).show(); flashUnlock()
    }
    private fun unlockControls() { controlsLocked = false; handler.removeCallbacks(hideUnlock); findViewById<View>(R.id.btnExoUnlock)?.visibility = View.GONE; showChrome() }

    /** One scrub input (a press or a held repeat): moves the virtual bar
     *  position with a step that grows over the hold chain, and re-arms the
     *  debounced commit. */
    private fun seekInput(d: Int, own: Int) {
        // The first input starts a scrub from the bar's current progress. m is the larger of the
        // key repeat count and the chain count. m 0–3 steps 10 s, 4–9 steps 30 s, and 10 and above
        // steps 60 s, so a long hold accelerates.
        if (!::seek.isInitialized) return
        if (seek.max <= 0) return
        if (!scrubbing) {
            scrubbing = true
            scrubVirtualMs = seek.progress.toLong()
            scrubWasPlaying = try { player?.isPlaying == true } catch (_: Throwable) { false }
            userSeeking = true
        }
        val m = maxOf(own, gestureInputs); gestureInputs = m + 1
        val stepMs = if (m <= 3) 10_000L else if (m <= 9) 30_000L else 60_000L
        scrubDir = d
        scrubVirtualMs = (scrubVirtualMs + d * stepMs)
            .coerceIn(0L, maxOf(0L, seek.max - 500L))
        seek.progress = scrubVirtualMs.toInt()
        tvCur.text = fmt(scrubVirtualMs)
        handler.removeCallbacks(commitSeek)
        handler.postDelayed(commitSeek, 450L)           // one actual seek after the input settles
        pokeChrome()
    }

    /** Left/Right key down. A press that woke the chrome only arms the hold
     *  timer; otherwise the press scrubs at once. */
    private fun seekKeyDown(d: Int, fromHidden: Boolean, repeatCount: Int) {
        // Direction change during a scrub: restart the hold stream in the new direction.
        if (scrubbing && d != scrubDir) {
            pressDir = d; pressFromHidden = false; pressDownMs = SystemClock.uptimeMillis()
            armFired = false
            handler.removeCallbacks(holdGen)
            handler.removeCallbacks(scrubArm)
            handler.postDelayed(scrubArm, 400L)
            seekInput(d, repeatCount)
            return
        }
        // Repeats of the held key scrub, except that a from-hidden press waits until holdGen has
        // started scrubbing.
        if (pressDir == d) {
            if (!pressFromHidden || scrubbing) seekInput(d, repeatCount)
            return
        }
        // A second direction key while one is held, and no scrub is running, is ignored.
        if (pressDir != 0) return
        pressDir = d; pressFromHidden = fromHidden; pressDownMs = SystemClock.uptimeMillis()
        armFired = false
        // The hold stream arms 400 ms after the press; a shorter tap never reaches holdGen.
        handler.removeCallbacks(scrubArm); handler.postDelayed(scrubArm, 400L)
        if (!fromHidden) seekInput(d, repeatCount)  // visible focused bar: seek at once
    }

    /** Key released: stop the hold stream and commit a running scrub after a short debounce. */
    private fun seekKeyUp(d: Int) {
        if (pressDir != d) return
        handler.removeCallbacks(scrubArm); handler.removeCallbacks(holdGen); armFired = false
        pressDir = 0; pressFromHidden = false
        // The real seek follows 420 ms after release, unless another input re-arms the commit
        // first.
        if (scrubbing) {
            handler.removeCallbacks(commitSeek); handler.postDelayed(commitSeek, 420L)
        }
    }

    /**
     * Drops the virtual position without seeking. userSeeking is cleared only when a scrub was
     * running, so a touch drag keeps its own flag.
     */
    private fun cancelScrub() {
        handler.removeCallbacks(scrubArm); handler.removeCallbacks(holdGen); handler.removeCallbacks(commitSeek)
        if (scrubbing) userSeeking = false
        scrubbing = false
        scrubDir = 0; gestureInputs = 0; scrubWasPlaying = false; armFired = false; pressDir = 0; pressFromHidden = false
    }
}
