package com.eldenix.specter8k

import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Handler
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.SubtitleView
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class ExoPlayerActivity : Activity() {
    private var player: Player? = null
    private lateinit var handler: Handler
    private lateinit var hideChrome: Runnable
    private lateinit var hideUnlock: Runnable
    private var controlsLocked = false
    private lateinit var surface: SurfaceView
    private lateinit var tvCur: TextView
    private lateinit var tvTot: TextView
    private lateinit var seek: SeekBar
    private lateinit var btnPlay: Button
    private lateinit var progress: BufferingDotsView
    private lateinit var subView: SubtitleView
    private var urls = listOf<String>()
    private var attempt = 0
    private var zapIds: List<String>? = null     // live channel ids, for Up/Down channel zap
    private var zapQuiet = false                 // suppress loading UI while zapping
    private var liveId: String? = null           // null => VOD
    private var appliedPortrait: Boolean? = null  // TV never auto-rotates; phone rotates to the video's native axis
    private var trackKey: String? = null
    private var trackMode: String? = null
    private var trackId: String? = null
    private var trackName: String? = null
    private var trackImage: String? = null
    private var trackExt: String? = null
    private var userSeeking = false
    private var scrubbing = false
    private var pressDir = 0                      // direction of the held seek key, 0 when none
    private var zoomMode = 0                      // 0 fit (scale-fit, all content), 1 fill (stretch), 2 cover (crop)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP) {
            val dir = when (event.keyCode) { KeyEvent.KEYCODE_DPAD_LEFT -> -1; KeyEvent.KEYCODE_DPAD_RIGHT -> 1; else -> 0 }
            // Key-up ends a held seek only when it matches the direction recorded at key-down. Any
            // other release goes to normal handling.
            if (dir != 0 && pressDir == dir) { seekKeyUp(dir); return true }
        }
        if (event.action == KeyEvent.ACTION_DOWN) {
            // While locked, every key except Back is consumed. Center or Enter also briefly shows
            // the unlock button.
            if (controlsLocked && event.keyCode != KeyEvent.KEYCODE_BACK) {
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) flashUnlock()
                return true
            }
            // Back abandons a scrub in progress before the normal Back handling.
            if (event.keyCode == KeyEvent.KEYCODE_BACK && (scrubbing || pressDir != 0)) cancelScrub()
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // With the chrome hidden, the first Left both reveals the chrome and starts a
                    // seek. Focus moves to the seek bar on a later frame, and only if the chrome
                    // is still showing by then.
                    if (liveId == null && chromeHidden()) { showChrome(); if (::seek.isInitialized) { seek.post { if (!chromeHidden()) seek.requestFocus() }; seekKeyDown(-1, true, event.repeatCount) }; return true }
                    // With the chrome showing, Left seeks only while the seek bar has focus.
                    // Otherwise it falls through so focus can move between buttons.
                    if (liveId == null && ::seek.isInitialized && seek.hasFocus()) { seekKeyDown(-1, false, event.repeatCount); return true }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (liveId == null && chromeHidden()) { showChrome(); if (::seek.isInitialized) { seek.post { if (!chromeHidden()) seek.requestFocus() }; seekKeyDown(1, true, event.repeatCount) }; return true }
                    if (liveId == null && ::seek.isInitialized && seek.hasFocus()) { seekKeyDown(1, false, event.repeatCount); return true }
                }
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_CHANNEL_UP -> if (chromeHidden()) { if (zapIds != null) zap(1) else showChrome(); return true }
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_CHANNEL_DOWN -> if (chromeHidden()) { if (zapIds != null) zap(-1) else showChrome(); return true }
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> showChrome()
                // A press while the chrome is hidden only reveals it and is consumed. Once
                // visible, the press reaches the focused button through super.
                KeyEvent.KEYCODE_DPAD_CENTER -> if (chromeHidden()) { showChrome(); return true } else showChrome()
                KeyEvent.KEYCODE_ENTER -> if (chromeHidden()) { showChrome(); return true } else showChrome()
                // Rewind steps back 10 s, never below 0. Live streams let the key fall through.
                KeyEvent.KEYCODE_MEDIA_REWIND -> { if (liveId == null) { player?.let { it.seekTo(max(0L, it.currentPosition - 10_000)) }; showChrome(); return true } }
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { if (liveId == null) { player?.let { it.seekTo(it.currentPosition + 10_000) }; showChrome(); return true } }
                KeyEvent.KEYCODE_MEDIA_PLAY -> { player?.play(); showChrome(); return true }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> { player?.pause(); showChrome(); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /** True display size with PAR and rotation applied (width > height = landscape). */
    private fun displaySize(vs: VideoSize): Pair<Float, Float> {
        // A missing or non-positive pixel aspect ratio counts as square. Example: 720x576 at PAR
        // 16/15 gives 768x576.
        val par = if (vs.pixelWidthHeightRatio > 0f) vs.pixelWidthHeightRatio else 1f
        var w = vs.width * par; var h = vs.height.toFloat()
        // Rotation the decoder has not applied swaps the axes, so 1920x1080 at 90 degrees becomes
        // 1080x1920 (portrait).
        if (vs.unappliedRotationDegrees == 90 || vs.unappliedRotationDegrees == 270) { val t = w; w = h; h = t }
        return w to h
    }

    /** Rotate phones to the video's native axis. TV and live keep their orientation.
     *  Only ever *acts* on phone when the axis changes. */
    private fun applyOrientationFor(vs: VideoSize) {
        if (vs.width <= 0 || vs.height <= 0) return
        if (Ui.isTv(this)) return                 // golden rule: TV never rotates
        if (liveId != null) return
        val (w, h) = displaySize(vs)
        val portrait = h > w
        // appliedPortrait starts null, so the first valid size always sets an orientation. After
        // that, only an axis change does.
        if (appliedPortrait == portrait) return
        appliedPortrait = portrait
        requestedOrientation = if (portrait) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    fun applyZoom() {
        val exo = player ?: return
        val root = findViewById<android.widget.FrameLayout>(R.id.exoRoot) ?: return
        val pw = root.width; val ph = root.height
        if (pw == 0 || ph == 0) return
        val vs = exo.videoSize
        // Fill only needs the root size. Fit and cover need a known video size.
        if (zoomMode != 1 && (vs.width <= 0 || vs.height <= 0)) return
        val lp = surface.layoutParams as android.widget.FrameLayout.LayoutParams
        when (zoomMode) {
            1 -> { lp.width = pw; lp.height = ph }   // fill: stretch to the screen
            2 -> if (vs.width > 0 && vs.height > 0) {   // cover: fill the screen, center-cropped
                // Cover example: root 1920x1080, video 1440x1080 gives s = max(1.333, 1.0) =
                // 1.333. The surface becomes 1920x1440, centred, with the overflow cropped.
                val (vw, vh) = displaySize(vs); val s = max(pw / vw, ph / vh)
                lp.width = (vw * s).toInt(); lp.height = (vh * s).toInt()
            } else { lp.width = pw; lp.height = ph }
            else -> if (vs.width > 0 && vs.height > 0) {   // fit: largest PAR-correct size inside the screen
                // Fit example, same sizes: s = min(1.333, 1.0) = 1.0, so the surface is 1440x1080,
                // centred with side bars.
                val (vw, vh) = displaySize(vs); val s = min(pw / vw, ph / vh)
                lp.width = (vw * s).toInt(); lp.height = (vh * s).toInt()
            } else { lp.width = ViewGroup.LayoutParams.MATCH_PARENT; lp.height = ViewGroup.LayoutParams.MATCH_PARENT }
        }
        lp.gravity = android.view.Gravity.CENTER
        surface.layoutParams = lp
        StepLog.mark(this, "exo:zoom m=$zoomMode root=${pw}x$ph vs=${vs.width}x${vs.height} par=${vs.pixelWidthHeightRatio} rot=${vs.unappliedRotationDegrees} -> ${lp.width}x${lp.height}")
    }

    private fun fmt(ms: Long): String {
        // Example: 3,725,000 ms is 3725 s, shown as "1:02:05". Under an hour this gives "MM:SS",
        // such as "04:07".
        val s = (ms / 1000).toInt(); val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
    }

    private fun updateSeekUi() {
        val exo = player ?: return
        // A scrub can't continue once the chrome is hidden.
        if (scrubbing && chromeHidden()) cancelScrub()
        // Live has no seek range. While the user drags, updates are skipped so the thumb is not
        // pulled back to the playing position.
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
        val b = MediaItem.Builder().setUri(Uri.parse(url))
        // The live offset and speed range apply only to live .m3u8 URLs.
        if (liveId != null && url.endsWith(".m3u8"))
            b.setLiveConfiguration(MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(5_000L).setMinPlaybackSpeed(0.98f).setMaxPlaybackSpeed(1.02f).build())
        return b.build()
    }

    // Single source of truth for the loading indicator. Centre play button
    // is mutually exclusive with the loading indicator (never both).
    private fun setLoadingUi(loading: Boolean) {
        if (::progress.isInitialized) progress.visibility = if (loading) View.VISIBLE else View.GONE
        if (::btnPlay.isInitialized) btnPlay.visibility = if (loading) View.INVISIBLE else View.VISIBLE
    }

    private fun playCurrent() {
        val exo = player ?: return
        if (!zapQuiet) setLoadingUi(true)
        if (::subView.isInitialized) subView.setCues(emptyList())   // no stale captions on the next item
        // attempt must be a valid index into urls.
        exo.setMediaItem(liveItem(urls[attempt]))
        exo.prepare()
        exo.playWhenReady = true
    }

    private fun saveProgressNow() {
        val key = trackKey ?: return
        val exo = player ?: return
        try {
            val pos = exo.currentPosition; val dur = exo.duration
            // Progress is saved only when both position and duration are positive. Any failure
            // while saving is ignored.
            if (pos > 0 && dur > 0) {
                LibraryStore.saveProgress(this, key, trackMode, trackId, trackName, trackImage, trackExt, pos.toInt(), dur.toInt())
                // Cross-device resume: push the progress (throttled).
                SyncStore.pushThrottled(this)
            }
        } catch (_: Exception) { }
    }

    private fun focusFx(v: View, scale: Float) {
        v.setOnFocusChangeListener { view, hasFocus ->
            view.animate().scaleX(if (hasFocus) scale else 1f).scaleY(if (hasFocus) scale else 1f).setDuration(130).start()
        }
    }

    private fun flashUnlock() {
        val b = findViewById<View>(R.id.btnExoUnlock) ?: return
        b.visibility = View.VISIBLE
        b.alpha = 1f
        // Each flash restarts the 2.5 s hide timer.
        handler.removeCallbacks(hideUnlock)
        handler.postDelayed(hideUnlock, 2500)
        if (Ui.isTv(this)) b.requestFocus()
    }

    private fun lockControls() {
        controlsLocked = true
        // The pending delayed hide is dropped before hiding right away.
        handler.removeCallbacks(hideChrome)
        hideChrome.run()
        Toast.makeText(this, R.string.player_controls_locked, Toast.LENGTH_SHORT).show()
        flashUnlock()
    }

    private fun unlockControls() {
        controlsLocked = false
        handler.removeCallbacks(hideUnlock)
        findViewById<View>(R.id.btnExoUnlock)?.visibility = View.GONE
        showChrome()
    }

    /** Small resolution badge. */
    private fun updateQualityBadge(vs: VideoSize) {
        val tv = findViewById<TextView>(R.id.tvQuality) ?: return
        val label = when {
            // Bands by frame height: 2160 gives 4K, 1080 gives FHD, 720 gives HD, 480 gives SD. A
            // height of 0 hides the badge.
            vs.height >= 2000 -> "4K"
            vs.height >= 1000 -> "FHD"
            vs.height >= 700 -> "HD"
            vs.height > 0 -> "SD"
            else -> ""
        }
        if (label.isBlank()) tv.visibility = View.GONE
        else { tv.text = label; tv.visibility = View.VISIBLE }
    }

    private class VideoOpt(val label: String, val group: Tracks.Group, val index: Int)

    /** Distinct video variants the current tracks expose, best first. */
    private fun videoOptions(exo: ExoPlayer): List<VideoOpt> {
        val opts = ArrayList<VideoOpt>()
        val seen = LinkedHashSet<String>()
        for (g in exo.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }) {
            for (i in 0 until g.length) {
                val f = g.getTrackFormat(i)
                if (f.height <= 0) continue
                // The dedupe key includes bitrate, so one resolution at two bitrates is listed
                // twice.
                val key = "${f.width}x${f.height}@${f.bitrate}"
                if (!seen.add(key)) continue
                // Locale.US keeps a dot as the decimal separator, for example 5,000,000 bps shows
                // as "5.0 Mbps". An unknown bitrate (≤ 0) is left out.
                val br = if (f.bitrate > 0) " · " + String.format(Locale.US, "%.1f Mbps", f.bitrate / 1e6) else ""
                val mark = if (g.isTrackSelected(i)) " ✓" else ""
                opts.add(VideoOpt("${f.height}p$br$mark", g, i))
            }
        }
        /**
         * The sort keeps ties in track order, so same-height variants keep their discovery order.
         */
        return opts.sortedByDescending { it.group.getTrackFormat(it.index).height }
    }

    private fun applyVideo(exo: ExoPlayer, o: VideoOpt?) {
        // Overrides apply only with a DefaultTrackSelector. A null option clears the video
        // override, returning to automatic selection.
        val sel = (exo.trackSelector as? DefaultTrackSelector) ?: return
        sel.setParameters(sel.buildUponParameters().apply {
            if (o == null) clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            else setOverrideForType(TrackSelectionOverride(o.group.mediaTrackGroup, o.index))
        }.build())
    }

    /** Show the ⚙ quality button only once the manifest reveals ≥2 variants. */
    private fun refreshQualityBtn() {
        // Anything other than an ExoPlayer leaves the button unchanged.
        val exo = player as? ExoPlayer ?: return
        findViewById<View>(R.id.btnExoQuality)?.visibility =
            if (videoOptions(exo).size > 1) View.VISIBLE else View.GONE
    }

}
