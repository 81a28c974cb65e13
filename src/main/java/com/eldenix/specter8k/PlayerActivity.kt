/*
 * Plays a stream in a VideoView by trying an ordered list of candidate URLs: each failure or
 * five-second stall moves to the next URL, and after the last one a dialog offers an external
 * player. onCreate reads the launch extras into Live zapping state, VOD resume tracking and the
 * URL list, wires the listeners, then calls playCurrent. playCurrent, the error listener, the
 * watchdog and tryNextOrFail share attempt, playToken and preparedOk to decide what plays next.
 * The main-thread handler runs the progress ticker, the watchdog and the channel-name auto-hide.
 * The companion object builds the launch intents and picks which player activity, or an external
 * chooser, receives them.
 */
package com.eldenix.specter8k

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.VideoView

// Simple player engine: Android MediaPlayer through a VideoView. Each URL in
// the list is tried in turn until one prepares; VOD adds the mp4 variant of
// the URL as a last try.
class PlayerActivity : Activity() {

    /**
     * btnZoom cycles this value 0→1→2→0, and applyZoom turns it into a layout size.
     */
    private var zoomMode = 0 // 0 fit, 1 fill, 2 crop
    /**
     * Index into urls of the candidate now playing. tryNextOrFail advances it and zapTo resets it
     * to 0.
     */
    private var attempt = 0

    // Live zapping: channel list and position.
    private var zapIds: List<String>? = null
    private var zapNames: List<String>? = null
    private var zapIcons: List<String>? = null
    /**
     * Position of the current channel inside zapIds. startZap passes it relative to its trimmed
     * window, not the full channel list.
     */
    private var zapIndex = 0
    /**
     * When this is non-null, onCreate shows the channel actions and records the channel as
     * recently watched.
     */
    private var liveId: String? = null
    /**
     * Seek target in ms, applied by the prepared listener only when above 5000.
     */
    private var resumeMs = 0
    /**
     * Video size from the prepared MediaPlayer. A zero value makes crop mode fall back to the
     * parent size.
     */
    private var videoW = 0
    private var videoH = 0
    /**
     * Cleared by each playCurrent and set by the prepared listener. The watchdog and onResume use
     * it to tell a stalled start from a playing one.
     */
    private var preparedOk = false
    /**
     * Set on completion so that neither the watchdog nor onResume restarts a finished title.
     */
    private var playbackDone = false
    /**
     * Receives three callbacks: is the video playing, pause it, start it. It is started in
     * onResume and stopped in onPause and onDestroy.
     */
    private var callPause: CallPause? = null
    /**
     * Stays false through the first onResume, so that the start onCreate made is not repeated.
     */
    private var hasResumed = false
    /**
     * Channel shown before the last zapTo. While it is null the recall button is hidden.
     */
    private var prevZapIndex: Int? = null
    private lateinit var tvChanName: android.widget.TextView
    /**
     * showChanName posts this to hide the name again after 3500 ms.
     */
    private val hideName = Runnable { tvChanName.visibility = View.GONE }

    // VOD resume-position tracking. trackKey stays null when the launching
    // caller didn't ask for tracking, so Live stays untouched.
    private var trackKey: String? = null
    /**
     * "VOD" adds the mp4 fallback URL in onCreate. The value is also stored with each saved
     * position.
     */
    private var trackMode = ""
    private var trackId = ""
    private var trackName = ""
    private var trackImage = ""
    private var trackExt = ""
    /**
     * Every delayed task here (ticker, watchdog, name hide) runs on the main thread, which is
     * where VideoView is touched.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Saves the position, then posts itself again 5000 ms later. onDestroy removes it.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            saveProgressNow()
            handler.postDelayed(this, 5000)
        }
    }

    /**
     * Ordered playback candidates. playCurrent reads urls[attempt], so attempt must stay below its
     * size.
     */
    private var urls: List<String> = emptyList()
    private lateinit var cfg: PanelConfig
    private var user: String = ""
    private lateinit var progress: ProgressBar
    private lateinit var actions: LinearLayout
    private var video: VideoView? = null
    private var dbgBuf = StringBuilder()
    /**
     * Incremented by every playCurrent. A watchdog compares its captured copy with it, so one left
     * from an earlier attempt does nothing.
     */
    private var playToken = 0
    /**
     * The watchdog posted by the latest playCurrent, or null once it has been disarmed.
     */
    private var playWatchdog: Runnable? = null
    /**
     * what and extra from the last VideoView error, shown in the failure dialog.
     */
    private var lastWhat = 0
    private var lastExtra = 0

    private fun dbg(msg: String) {}
    private val t0 = System.currentTimeMillis()
    private var pass: String = ""



    private var playStartMs = 0L

    /**
     * The order matters: extras are read and urls built before the views and listeners are set up,
     * and playback starts last, once every listener is in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.mark(this, "player:create")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            )
        setContentView(R.layout.activity_player_simple)
        cfg = AppStore.loadConfig(this)
        user = AppStore.username(this).orEmpty()
        pass = AppStore.password(this).orEmpty()
        // trackKey stays null unless the launcher passes one, which turns off progress saving and
        // clearing.
        trackKey = intent.getStringExtra(EXTRA_TRACK_KEY)
        trackMode = intent.getStringExtra(EXTRA_TRACK_MODE) ?: ""
        trackId = intent.getStringExtra(EXTRA_TRACK_ID) ?: ""
        trackName = intent.getStringExtra(EXTRA_TITLE) ?: ""
        trackImage = intent.getStringExtra(EXTRA_TRACK_IMAGE) ?: ""
        trackExt = intent.getStringExtra(EXTRA_TRACK_EXT) ?: ""
        resumeMs = intent.getIntExtra(EXTRA_RESUME, 0)
        liveId = intent.getStringExtra(EXTRA_LIVE_ID)
        liveIcon = intent.getStringExtra(EXTRA_LIVE_ICON) ?: ""
        zapIds = intent.getStringArrayListExtra(EXTRA_ZAP_IDS)
        zapNames = intent.getStringArrayListExtra(EXTRA_ZAP_NAMES)
        zapIcons = intent.getStringArrayListExtra(EXTRA_ZAP_ICONS)
        zapIndex = intent.getIntExtra(EXTRA_ZAP_INDEX, 0)
        // Zap mode: the channel at zapIndex is the one played, and its URLs are built from the
        // configured host and the stored credentials, replacing any URL extras.
        if (zapIds != null) {
            liveId = zapIds!![zapIndex]
            urls = ContentApi.liveUrls(cfg.primaryHost, user, pass, liveId.orEmpty())
            trackName = zapNames?.getOrNull(zapIndex) ?: ""
            liveIcon = zapIcons?.getOrNull(zapIndex) ?: ""
        } else {
            // Without a zap list, the URL list extra is used. Otherwise a single EXTRA_URL is
            // used, and if that is absent too, the list holds one empty string.
            urls = intent.getStringArrayListExtra(EXTRA_URLS)
                ?: listOf(intent.getStringExtra(EXTRA_URL).orEmpty())
        }
        if (trackMode == "VOD") {
            // Add the mp4 variant of the URL as a last try.
            val base = urls.firstOrNull().orEmpty()
            val dot = base.lastIndexOf('.')
            // The dot must come after the last slash, so a dot in the host name is not taken for
            // an extension.
            val ext = if (dot > base.lastIndexOf('/')) base.substring(dot + 1).lowercase() else ""
            // Extensions longer than four characters are skipped; "m3u8" still qualifies.
            if (ext.isNotEmpty() && ext != "mp4" && ext.length <= 4) {
                urls = urls + (base.substring(0, dot + 1) + "mp4")
            }
        }
        progress = findViewById(R.id.playerProgress)
            dbg("onCreate orient=" + resources.configuration.orientation + " win=" + resources.displayMetrics.widthPixels + "x" + resources.displayMetrics.heightPixels + " zap=" + (zapIds != null))
        tvChanName = findViewById(R.id.tvChanName)
        actions = findViewById(R.id.playerActions)
        val vv = findViewById<VideoView>(R.id.video)
        video = vv
        // The lambdas use the nullable video field with try/catch, so a pause or start request
        // never throws out of CallPause.
        callPause = CallPause(this, { video?.isPlaying == true },
            { try { video?.pause() } catch (_: Exception) {} },
            { try { video?.start() } catch (_: Exception) {} })
        // Surface lifecycle diagnostics.
        vv.holder.addCallback(object : android.view.SurfaceHolder.Callback {
            override fun surfaceCreated(h: android.view.SurfaceHolder) { dbg("surfaceCreated") }
            override fun surfaceChanged(h: android.view.SurfaceHolder, f: Int, w: Int, ht: Int) {
                dbg("surfaceChanged " + w + "x" + ht)
            }
            override fun surfaceDestroyed(h: android.view.SurfaceHolder) { dbg("surfaceDestroyed") }
        })
        // Returning false lets VideoView go on with its default handling of info events.
        vv.setOnInfoListener { _, what, extra -> dbg("info what=" + what + " extra=" + extra); false }
        vv.setMediaController(MediaController(this).also { it.setAnchorView(vv) })
        // The watchdog is disarmed first so it cannot switch URLs once a picture is ready. Zoom is
        // applied here because the video size is only known now.
        vv.setOnPreparedListener { mp ->
            dbg("PREPARED in " + (System.currentTimeMillis() - playStartMs) + "ms " + mp.videoWidth + "x" + mp.videoHeight)
            disarmPlayWatchdog()
            preparedOk = true
            playbackDone = false
            progress.visibility = View.GONE
            videoW = mp.videoWidth
            videoH = mp.videoHeight
            applyZoom()
            // Saved positions of 5 s or less start from the beginning.
            if (resumeMs > 5000) {
                try { mp.seekTo(resumeMs) } catch (_: Exception) {}
            }
            mp.start()
            // The ticker runs only for tracked plays and first fires 5 s after playback starts.
            trackKey?.let { handler.postDelayed(progressTicker, 5000) }
        }
        vv.setOnCompletionListener {
            playbackDone = true
            // A finished title has its saved position cleared, so it is not offered for resume.
            trackKey?.let { LibraryStore.clearProgress(this, it) }
        }
        vv.setOnErrorListener { _, what, extra ->
            dbg("ERROR what=" + what + " extra=" + extra + " attempt=" + attempt)
            lastWhat = what
            lastExtra = extra
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            tryNextOrFail()
            true
        }
        // Live playback: favourite, zoom and channel controls are shown, and the channel is added
        // to recents.
        if (liveId != null) {
            // Channel actions for Live.
            actions.visibility = View.VISIBLE
            recordRecent()
            showChanName()
            findViewById<Button>(R.id.btnPrevChan).setOnClickListener { zap(-1) }
            findViewById<Button>(R.id.btnNextChan).setOnClickListener { zap(+1) }
            // Recall = last-two toggle: jump back to the previous channel.
            findViewById<Button?>(R.id.btnRecall)?.setOnClickListener {
                prevZapIndex?.let { idx -> zapTo(idx) }
            }
            updateRecallVisibility()
            findViewById<Button>(R.id.btnZoom).setOnClickListener {
                zoomMode = (zoomMode + 1) % 3
                applyZoom()
            }
            val fav = findViewById<Button>(R.id.btnFavPlayer)
            // The star shows the stored favourite state of this channel when the player opens.
            fav.setCompoundDrawablesWithIntrinsicBounds(
                if (LibraryStore.isFavorite(this, "LIVE", liveId!!)) R.drawable.ic_star_fill else R.drawable.ic_star, 0, 0, 0)
            fav.setOnClickListener {
                // toggleFavorite's result sets the new icon, so the star follows what the store
                // now holds.
                val on = LibraryStore.toggleFavorite(this,
                    FavItem("LIVE", liveId!!, trackName, liveIcon, ""))
                fav.setCompoundDrawablesWithIntrinsicBounds(
                    if (on) R.drawable.ic_star_fill else R.drawable.ic_star, 0, 0, 0)
            }
            // Prev/next are shown only with a zap list. A single Live channel keeps them hidden.
            val multi = zapIds != null
            findViewById<View>(R.id.btnPrevChan).visibility = if (multi) View.VISIBLE else View.GONE
            findViewById<View>(R.id.btnNextChan).visibility = if (multi) View.VISIBLE else View.GONE
        }
        // Guard against an empty URL list, since playCurrent indexes urls[attempt].
        if (urls.isNotEmpty()) playCurrent()
    }

    /** Icon of the current channel. */
    private var liveIcon = ""

    /** Feed this channel to the recently-watched rail. */
    private fun recordRecent() {
        // Does nothing outside Live playback.
        val id = liveId ?: return
        LibraryStore.addRecentChannel(this, id, trackName, liveIcon)
    }

    /** Show the channel name with the zap, auto-hide after a moment. */
    private fun showChanName() {
        tvChanName.text = trackName
        tvChanName.visibility = View.VISIBLE
        // Removing the pending hide before posting restarts the 3500 ms timer, so quick zaps keep
        // the name visible.
        handler.removeCallbacks(hideName)
        handler.postDelayed(hideName, 3500)
    }

    private fun zap(delta: Int) {
        val ids = zapIds ?: return
        // Relative move with no wrap-around. Example: at index 0, zap(-1) asks for -1 and is
        // ignored.
        val i = zapIndex + delta
        if (i >= 0 && i < ids.size) zapTo(i)
    }

    /** Jump to an absolute channel on the zap list (recall). */
    private fun zapTo(next: Int) {
        val ids = zapIds ?: return
        // Rejecting the current index keeps prevZapIndex from being overwritten with the channel
        // already on screen.
        if (next < 0 || next >= ids.size || next == zapIndex) return
        prevZapIndex = zapIndex
        zapIndex = next
        liveId = ids[next]
        trackName = zapNames?.getOrNull(next) ?: ""
        liveIcon = zapIcons?.getOrNull(next) ?: ""
        // Builds a new candidate list for the new channel. attempt is reset so the first candidate
        // plays first.
        urls = ContentApi.liveUrls(cfg.primaryHost, user, pass, liveId!!)
        attempt = 0
        resumeMs = 0 // live streams never resume
        recordRecent()
        showChanName()
        findViewById<Button>(R.id.btnFavPlayer).setCompoundDrawablesWithIntrinsicBounds(
            if (LibraryStore.isFavorite(this, "LIVE", liveId!!))
                R.drawable.ic_star_fill else R.drawable.ic_star, 0, 0, 0)
        updateRecallVisibility()
        // No spinner is shown while zapping; the channel-name overlay appears instead.
        playCurrent(showProgress = false)
    }

    private fun updateRecallVisibility() {
        findViewById<View?>(R.id.btnRecall)?.visibility =
            if (prevZapIndex != null) View.VISIBLE else View.GONE
    }

    /** TV remotes: channel +/- keys zap while watching. */
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // Only key-down events with a zap list are handled. Returning true consumes the key, and
        // every other key goes to the default dispatch.
        if (event.action == android.view.KeyEvent.ACTION_DOWN && zapIds != null) {
            when (event.keyCode) {
                android.view.KeyEvent.KEYCODE_CHANNEL_UP,
                android.view.KeyEvent.KEYCODE_DPAD_UP -> { zap(+1); return true }
                android.view.KeyEvent.KEYCODE_CHANNEL_DOWN,
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> { zap(-1); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /** Apply fit/fill/crop by sizing the VideoView against its parent. */
    private fun applyZoom() {
        // Returns early before layout, when the parent still measures 0. onConfigurationChanged
        // posts this call for that reason.
        val vv = video ?: return
        val parent = findViewById<android.widget.FrameLayout>(R.id.playerRoot) ?: return
        val pw = parent.width
        val ph = parent.height
        if (pw == 0 || ph == 0) return
        val lp = vv.layoutParams as android.widget.FrameLayout.LayoutParams
        when (zoomMode) {
            // Fill sets the view to the parent's exact size and ignores the aspect ratio.
            1 -> { lp.width = pw; lp.height = ph } // fill: stretch
            2 -> { // crop: overscale to fill, center-crop
                if (videoW > 0 && videoH > 0) {
                    // Scales by the larger ratio so both sides cover the parent. Example: a
                    // 1920x1080 parent with 1440x1080 video gives s = max(1.333, 1.0) = 1.333, so
                    // the view is 1920x1440 and the overflow is split top and bottom.
                    val s = maxOf(pw.toFloat() / videoW, ph.toFloat() / videoH)
                    lp.width = (videoW * s).toInt()
                    lp.height = (videoH * s).toInt()
                } else { lp.width = pw; lp.height = ph }
            }
            else -> { lp.width = android.widget.FrameLayout.LayoutParams.MATCH_PARENT; lp.height = android.widget.FrameLayout.LayoutParams.MATCH_PARENT } // fit
        }
        // Centering makes an oversized crop view overflow equally on each side.
        lp.gravity = android.view.Gravity.CENTER
        vv.layoutParams = lp
    }

    private fun playCurrent(showProgress: Boolean = true) {
        val vv = video ?: return
        preparedOk = false
        // Incrementing the token makes any watchdog still pending from an earlier attempt ignore
        // itself.
        playToken++
        disarmPlayWatchdog()
        progress.visibility = if (showProgress) View.VISIBLE else View.GONE
        playStartMs = System.currentTimeMillis()
        dbg("play attempt=" + attempt + " ext=" + urls[attempt].substringAfterLast('.', "?"))
        // The previous playback is stopped before the new URI is set on the same view.
        vv.stopPlayback()
        vv.setVideoURI(Uri.parse(urls[attempt]))
        vv.requestFocus()
        // Watchdog: if no first frame in 5s, try the next variant instead
        // of sitting on a frozen spinner.
        val token = playToken
        val wd = Runnable {
            // The watchdog moves on only if it is still the current attempt, nothing has prepared,
            // and playback has not finished.
            if (token == playToken && !preparedOk && !playbackDone) {
                dbg("WATCHDOG fired: no picture in 5s, next format")
                tryNextOrFail()
            }
        }
        playWatchdog = wd
        handler.postDelayed(wd, 5000)
    }

    private fun disarmPlayWatchdog() {
        playWatchdog?.let { handler.removeCallbacks(it) }
        playWatchdog = null
    }

    /**
     * Saves only tracked plays, and only when both position and duration are positive, so
     * unprepared or durationless streams write nothing. Exceptions from the player are ignored.
     */
    private fun saveProgressNow() {
        val key = trackKey ?: return
        val vv = video ?: return
        try {
            val pos = vv.currentPosition
            val dur = vv.duration
            if (pos > 0 && dur > 0) {
                LibraryStore.saveProgress(this, key, trackMode, trackId, trackName, trackImage, trackExt, pos, dur)
            }
        } catch (_: Exception) {}
    }

    private fun tryNextOrFail() {
        disarmPlayWatchdog()
        // Example: with three candidates, errors on attempts 0 and 1 move to 1 and 2, and an error
        // on attempt 2 shows the dialog. The spinner keeps its current state across retries.
        if (attempt + 1 < urls.size) {
            attempt++
            playCurrent(showProgress = progress.visibility == View.VISIBLE)
            return
        }
        progress.visibility = View.GONE
        // The last candidate is the one handed to an external player.
        val lastUrl = urls.lastOrNull().orEmpty()
        // Optional error text carried by the launching intent.
        val exo = intent.getStringExtra(EXTRA_EXO_ERROR).orEmpty()
        // Example detail: a blank launcher error text gives just "\nVV: what=1 extra=-1".
        val detail = buildString {
            if (exo.isNotBlank()) append("\n\n").append(exo)
            append("\nVV: what=").append(lastWhat).append(" extra=").append(lastExtra)
        }
        // Each way out of the dialog finishes the activity, except a successful external launch.
        val d = android.app.AlertDialog.Builder(this)
            .setTitle(R.string.app_name).setMessage(getString(R.string.playback_error) + detail)
            .setPositiveButton(R.string.external_player) { _, _ ->
                try {
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.parse(lastUrl), "video/*"), getString(R.string.external_player)))
                } catch (e: Exception) {
                    finish()
                }
            }
            .setNegativeButton(R.string.close) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .create()
        Ui.glassify(d)
        d.show()
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        dbg("configChanged orient=" + newConfig.orientation)
        super.onConfigurationChanged(newConfig)
        // Posting lets the new layout finish first, so applyZoom sees the new parent size.
        window.decorView.post { applyZoom() }
    }

    override fun onResume() {
        super.onResume()
        callPause?.start()
        // Coming back to a player that never prepared: start it again.
        if (hasResumed && !preparedOk && !playbackDone && urls.isNotEmpty()) {
            dbg("onResume restart: player never prepared")
            playCurrent(showProgress = liveId == null)
        }
        hasResumed = true
        // A player that has prepared but not finished resumes where it paused.
        if (preparedOk && !playbackDone) {
            try { if (video?.isPlaying != true) video?.start() } catch (_: Exception) {}
        }
    }

    override fun onPause() {
        super.onPause()
        callPause?.stop()
        // The position is saved before pausing so the stored value matches what was on screen.
        saveProgressNow()
        video?.pause()
    }

    override fun onDestroy() {
        callPause?.stop()
        callPause = null
        // Every callback posted on the handler is removed so none runs after the activity is gone.
        disarmPlayWatchdog()
        handler.removeCallbacks(progressTicker)
        handler.removeCallbacks(hideName)
        video?.stopPlayback()
        super.onDestroy()
    }

    /**
     * Launch helpers and the intent extra keys shared with the other player activities.
     */
    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_URLS = "urls"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TRACK_KEY = "track_key"
        private const val EXTRA_TRACK_MODE = "track_mode"
        private const val EXTRA_TRACK_ID = "track_id"
        private const val EXTRA_TRACK_IMAGE = "track_image"
        private const val EXTRA_TRACK_EXT = "track_ext"
        private const val EXTRA_RESUME = "resume_ms"
        private const val EXTRA_LIVE_ID = "live_id"
        private const val EXTRA_ZAP_IDS = "zap_ids"
        private const val EXTRA_ZAP_NAMES = "zap_names"
        private const val EXTRA_ZAP_ICONS = "zap_icons"
        private const val EXTRA_LIVE_ICON = "live_icon"
        private const val EXTRA_ZAP_INDEX = "zap_index"

        /** Engine for tracked plays: Exo when the engine setting is 0,
            otherwise this simple MediaPlayer engine. */
        private fun target(ctx: Context): Class<*> = when (SettingsStore.engine(ctx)) {
            0 -> ExoPlayerActivity::class.java
            else -> PlayerActivity::class.java
        }

        /** Per-device engine: Ijk on light devices, Exo otherwise. */
        private fun strongEngine(ctx: Context): Class<*> =
            if (DeviceProfile.isLight(ctx)) IjkPlayerActivity::class.java
            else ExoPlayerActivity::class.java

        /**
         * Wraps one URL as a one-element candidate list.
         */
        fun start(ctx: Context, url: String, title: String) = start(ctx, listOf(url), title)

        /** Hand a stream to an external player chooser.
            false if that fails (caller keeps the in-app engine). */
        private fun launchExternal(ctx: Context, url: String): Boolean {
            // A blank URL, or any exception from the launch, returns false so the caller falls
            // back to the in-app engine. The chooser title falls back to a fixed text if the
            // string lookup fails.
            if (url.isBlank()) return false
            return try {
                ctx.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"),
                    runCatching { ctx.getString(R.string.external_player) }.getOrDefault("External player")))
                true
            } catch (e: Exception) { false }
        }

        fun start(ctx: Context, urls: List<String>, title: String) {
            // With the external-default setting, the first URL goes to the chooser. If that fails,
            // playback continues in-app with the full list.
            if (SettingsStore.externalDefault(ctx) && urls.isNotEmpty() && launchExternal(ctx, urls[0])) return
            // The full list goes in EXTRA_URLS and its first entry in EXTRA_URL.
            ctx.startActivity(Intent(ctx, strongEngine(ctx))
                .putStringArrayListExtra(EXTRA_URLS, ArrayList(urls))
                .apply { if (urls.isNotEmpty()) putExtra(EXTRA_URL, urls[0]) }
                .putExtra(EXTRA_TITLE, title))
        }

        /** Live launch. [icon] = channel logo URL. */
        fun startLive(ctx: Context, urls: List<String>, title: String,
                      streamId: String, icon: String,
                      adopt: Boolean = false) {
            if (SettingsStore.externalDefault(ctx) && urls.isNotEmpty() && launchExternal(ctx, urls[0])) return
            ctx.startActivity(Intent(ctx, strongEngine(ctx))
                .putStringArrayListExtra(EXTRA_URLS, ArrayList(urls))
                .apply { if (urls.isNotEmpty()) putExtra(EXTRA_URL, urls[0]) }
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_LIVE_ID, streamId)
                .putExtra(EXTRA_LIVE_ICON, icon)
                .apply { if (adopt) putExtra("adopt_live", true) })
        }

        /** Live launch with a zap list of up to 100 channels on either side
            of the chosen one. */
        fun startZap(ctx: Context, channels: List<LiveStream>, index: Int,
                    adopt: Boolean = false) {
            // Example: 500 channels with index 450 gives from 350 and to 500 (551 capped), a
            // 150-entry window, and a zap index of 100.
            val from = (index - 100).coerceAtLeast(0)
            val to = (index + 101).coerceAtMost(channels.size)
            val window = channels.subList(from, to)
            if (SettingsStore.externalDefault(ctx)) {
                val cfg = AppStore.loadConfig(ctx)
                val user = AppStore.username(ctx).orEmpty()
                val pass = AppStore.password(ctx).orEmpty()
                // index - from is the chosen channel's position inside the window.
                val zapped = window[index - from]
                val urls = ContentApi.liveUrls(cfg.primaryHost, user, pass, zapped.id)
                if (urls.isNotEmpty() && launchExternal(ctx, urls[0])) return
            }
            ctx.startActivity(Intent(ctx, strongEngine(ctx))
                .putExtra(EXTRA_TITLE, window[index - from].name)
                .putExtra(EXTRA_LIVE_ID, window[index - from].id)
                .putExtra(EXTRA_LIVE_ICON, window[index - from].icon)
                .putStringArrayListExtra(EXTRA_ZAP_IDS, ArrayList(window.map { it.id }))
                .putStringArrayListExtra(EXTRA_ZAP_NAMES, ArrayList(window.map { it.name }))
                .putStringArrayListExtra(EXTRA_ZAP_ICONS, ArrayList(window.map { it.icon }))
                .putExtra(EXTRA_ZAP_INDEX, index - from)
                .apply { if (adopt) putExtra("adopt_live", true) })
        }

        fun startTracked(
            ctx: Context, url: String, title: String,
            trackKey: String, trackMode: String, trackId: String,
            image: String, ext: String, resumeMs: Int,
        ) {
            if (SettingsStore.externalDefault(ctx) && launchExternal(ctx, url)) return
            // "VOD" and "EP" plays always use the per-device engine. Other modes follow the engine
            // setting.
            val cls = if (trackMode == "VOD" || trackMode == "EP") strongEngine(ctx)
            else target(ctx)
            ctx.startActivity(Intent(ctx, cls)
                .putStringArrayListExtra(EXTRA_URLS, arrayListOf(url))
                .putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TRACK_KEY, trackKey).putExtra(EXTRA_TRACK_MODE, trackMode)
                .putExtra(EXTRA_TRACK_ID, trackId).putExtra(EXTRA_TRACK_IMAGE, image)
                .putExtra(EXTRA_TRACK_EXT, ext).putExtra(EXTRA_RESUME, resumeMs))
        }

        /** Play a local downloaded file in the Exo engine. */
        fun startLocal(
            ctx: Context, filePath: String, title: String,
            trackKey: String, trackMode: String, trackId: String,
            image: String, ext: String, resumeMs: Int,
        ) {
            // A file URI string stands in for a stream URL, so the target reads it through the
            // same extras.
            val uri = Uri.fromFile(java.io.File(filePath)).toString()
            ctx.startActivity(Intent(ctx, ExoPlayerActivity::class.java)
                .putStringArrayListExtra(EXTRA_URLS, arrayListOf(uri))
                .putExtra(EXTRA_URL, uri).putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TRACK_KEY, trackKey).putExtra(EXTRA_TRACK_MODE, trackMode)
                .putExtra(EXTRA_TRACK_ID, trackId).putExtra(EXTRA_TRACK_IMAGE, image)
                .putExtra(EXTRA_TRACK_EXT, ext).putExtra(EXTRA_RESUME, resumeMs))
        }

        /** Episode play, carrying the season's episode list for Prev/Next. */
        fun startEpisode(
            ctx: Context, url: String, title: String,
            trackKey: String, trackId: String, image: String, ext: String, resumeMs: Int,
            epIds: List<String>, epNames: List<String>, epExts: List<String>, epLabels: List<String>,
            epIndex: Int, seriesTitle: String,
            epImages: List<String> = emptyList(),
            epNums: List<Int> = emptyList(),
            epSeasons: List<Int> = emptyList(),
        ) {
            // Episode lists are sent as parallel lists. Number and season lists are integer extras
            // and may be empty.
            if (SettingsStore.externalDefault(ctx) && launchExternal(ctx, url)) return
            ctx.startActivity(Intent(ctx, strongEngine(ctx))
                .putStringArrayListExtra(EXTRA_URLS, arrayListOf(url))
                .putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TRACK_KEY, trackKey).putExtra(EXTRA_TRACK_MODE, "EP")
                .putExtra(EXTRA_TRACK_ID, trackId).putExtra(EXTRA_TRACK_IMAGE, image)
                .putExtra(EXTRA_TRACK_EXT, ext).putExtra(EXTRA_RESUME, resumeMs)
                .putStringArrayListExtra(EXTRA_EP_IDS, ArrayList(epIds))
                .putStringArrayListExtra(EXTRA_EP_NAMES, ArrayList(epNames))
                .putStringArrayListExtra(EXTRA_EP_EXTS, ArrayList(epExts))
                .putStringArrayListExtra(EXTRA_EP_LABELS, ArrayList(epLabels))
                .putStringArrayListExtra(EXTRA_EP_IMAGES, ArrayList(epImages))
                .putIntegerArrayListExtra(EXTRA_EP_NUMS, ArrayList(epNums))
                .putIntegerArrayListExtra(EXTRA_EP_SEASONS, ArrayList(epSeasons))
                .putExtra(EXTRA_EP_INDEX, epIndex)
                .putExtra(EXTRA_EP_SERIES, seriesTitle))
        }

        private const val EXTRA_EP_IDS = "ep_ids"
        private const val EXTRA_EP_NAMES = "ep_names"
        private const val EXTRA_EP_EXTS = "ep_exts"
        private const val EXTRA_EP_LABELS = "ep_labels"
        private const val EXTRA_EP_IMAGES = "ep_images"
        private const val EXTRA_EP_NUMS = "ep_nums"
        private const val EXTRA_EP_SEASONS = "ep_seasons"
        private const val EXTRA_EP_INDEX = "ep_index"
        private const val EXTRA_EP_SERIES = "ep_series"

        /**
         * tryNextOrFail reads this key and adds its text to the failure dialog when present.
         */
        private const val EXTRA_EXO_ERROR = "EXO_ERROR"

    }
}
