package com.eldenix.specter8k

import android.app.Activity
import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Rational
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import kotlin.concurrent.thread
import kotlin.math.max

class ExoPlayerActivity : Activity() {

    private var adoptLive = false
    private var attempt = 0
    private var callPause: CallPause? = null
    private lateinit var cfg: PanelConfig
    private var focusPoke: ViewTreeObserver.OnGlobalFocusChangeListener? = null
    private var inPip = false
    private var liveId: String? = null
    private var player: Player? = null
    private var playerListener: Player.Listener? = null
    private var resumeOnReturn = false
    private var trackKey: String? = null
    private var zapIds: List<String>? = null
    private var urls: List<String> = emptyList()
    private var trackMode: String? = null

    private lateinit var surface: SurfaceView
    private lateinit var chrome: View
    private lateinit var tvChanName: TextView
    private lateinit var progress: BufferingDotsView
    private lateinit var handler: Handler

    private val ticker = object : Runnable {
        override fun run() {
            val p = player ?: return
            val live = isLive
            val pos = p.currentPosition
            val dur = p.duration

            if (!seeking) {
                // Seek bar runs 0..1000. For example, pos 30000 ms of dur 120000 ms gives 250. The
                // product is a Long, so it does not overflow. While the user is dragging the bar,
                // it is left alone.
                seekBar.progress = if (live) 0 else if (dur > 0) ((pos * 1000) / dur).toInt() else 0
            }
            seekBar.isEnabled = !live

            timeLabel.text = if (live) "بث مباشر" else (fmt(pos) + " / " + fmt(max(0, dur)))

            playPause.text = if (p.isPlaying) "⏸" else "▶"

            // Local per-key progress, persisted on a throttle.
            val key = trackKey
            // Progress is kept only for non-live items with a known positive duration and a track
            // key.
            if (key != null && !live && dur > 0) {
                PlaybackProgress.onTick(this@ExoPlayerActivity, key, pos, dur, p.isPlaying)
            }
            // Re-posts itself every 250 ms until onDestroy removes it. With no player the tick
            // returns early and stops rescheduling.
            handler.postDelayed(this, 250)
        }
    }

    private lateinit var hideChrome: Runnable
    private lateinit var hideName: Runnable
    private lateinit var hideUnlock: Runnable

    // Audio menu entry: (label, group, trackIndex, lang).
    private class AudioOpt(val label: String, val group: Tracks.Group, val index: Int, val lang: String?)

    internal class VideoOpt(val label: String, val group: Tracks.Group, val index: Int)

    // ---- Subtitle fallback search (OpenSubtitles) + AI translate ---------------------

    /** Search OpenSubtitles for the playing title; AI mode searches any language and translates. */
    private fun runOsSearch(ai: Boolean) {
        val apiKey = cfg.osApiKey
        if (apiKey.isBlank()) {
            Toast.makeText(this, R.string.subs_fallback_need_key, Toast.LENGTH_LONG).show()
            return
        }
        val q = fallbackQuery()
        if (q.isBlank()) return
        val dlg = progressDialog(R.string.subs_fallback_searching)
        thread {
            // Normal mode searches Arabic directly; AI mode searches without a language filter
            // and ranks the results before translating.
            val results = if (ai) {
                // AI mode has no language filter. English results rank first, then higher download
                // counts.
                FallbackSubs.osSearch(apiKey, fallbackQuery(), null).sortedWith(
                    compareByDescending<FallbackSubs.OsResult> { it.language == "en" }
                        .thenByDescending { it.downloads }
                )
            } else {
                FallbackSubs.osSearch(apiKey, fallbackQuery(), "ar")
            }
            runOnUiThread {
                // The search may finish after the activity closed, so the UI is touched only while
                // it is still alive.
                if (isFinishing || isDestroyed) return@runOnUiThread
                dlg.dismiss()
                if (results.isEmpty()) {
                    Toast.makeText(this, R.string.subs_fallback_none, Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                // Only the first 10 results are listed. `which` still indexes `results` directly
                // because the order is unchanged.
                val labels = results.take(10).map { "${it.fileName}  ·  ${it.language}  ·  ⬇ ${it.downloads}" }
                // A failure to build or show the picker is swallowed rather than crashing
                // playback.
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
        val key = trackKey ?: return
        val apiKey = cfg.osApiKey
        val d2 = progressDialog(R.string.subs_fallback_searching)
        thread {
            val text = FallbackSubs.osDownload(apiKey, r.fileId)
            val cues = text?.let { SubTextParse.parse(it) } ?: emptyList()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                d2.dismiss()
                if (text == null || cues.isEmpty()) {
                    Toast.makeText(this, R.string.subs_fallback_failed, Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                FallbackSubs.save(this, key, r.fileName, "os", SubTextParse.toSrt(cues))
                // Attaches the copy read back from storage, so nothing is attached if saving did
                // not persist.
                FallbackSubs.saved(this, key)?.let { saved ->
                    attachFallback(cues, saved)
                    Toast.makeText(this, r.fileName, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** Download a result, AI-translate to Arabic with progress, attach + persist. */
    private fun runAiTranslate(r: FallbackSubs.OsResult) {
        val key = trackKey ?: return
        val apiKey = cfg.osApiKey
        val dlg = progressDialog(R.string.subs_fallback_translating)
        thread {
            val text = FallbackSubs.osDownload(apiKey, r.fileId)
            val cues = text?.let { SubTextParse.parse(it) } ?: emptyList()
            // Also covers a failed download, since null text yields no cues.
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

    private fun tryNextOrFail() {
        // Advances to the next URL in order. Only when the last one has failed does it fall
        // through to the error handling below.
        if (attempt + 1 < urls.size) { attempt++; playCurrent(); return }
        setLoadingUi(false)
        // Standalone stream: error dialog with an external player / compat engine escape hatch.
        if (trackMode != "VOD" && liveId == null && zapIds == null) {
            val url = urls.lastOrNull() ?: ""
            // Diagnostics are appended after a blank line only when there is something to show.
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

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
    }

    // ---------------- Picture-in-Picture ----------------

    /** Single PiP decision point: enter PiP only if allowed by the setting, the SDK and
     *  the device, wrapped so a failing PiP can never crash the player.
     *  Returns whether PiP was entered. Logged to the StepLog (pip:). */
    private fun maybeEnterPip(): Boolean {
        // The checks run cheapest first, and each skip reason is logged.
        if (Ui.isTv(this)) { StepLog.mark(this, "pip:skip:tv"); return false }   // TV never enters PiP
        if (!SettingsStore.pipEnabled(this)) { StepLog.mark(this, "pip:skip:setting-off"); return false }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { StepLog.mark(this, "pip:skip:sdk"); return false }
        val p = player ?: run { StepLog.mark(this, "pip:skip:no-player"); return false }
        // A player that is buffering with playWhenReady set still counts as playing.
        if (!p.isPlaying && !p.playWhenReady) { StepLog.mark(this, "pip:skip:not-playing"); return false }
        return try {
            val size = p.videoSize
            val ratio = if (size.width > 0 && size.height > 0) {
                val r = size.width.toFloat() / size.height
                // Android rejects PiP ratios outside about 1:2.39 to 2.39:1. For example,
                // 1920x1080 (1.78) is kept, while 3840x1080 (3.56) falls back to 16:9.
                if (r in 0.42f..2.39f) Rational(size.width, size.height) else Rational(16, 9)
            } else Rational(16, 9)
            val build = PictureInPictureParams.Builder().setAspectRatio(ratio).build()
            // Stores the params on the activity as well as using them for this entry.
            setPictureInPictureParams(build)
            val ok = enterPictureInPictureMode(build)
            StepLog.mark(this, "pip:enter attempt=$ok")
            ok
        } catch (t: Throwable) {   // degrade, never crash
            StepLog.mark(this, "pip:enter fail:${t.javaClass.simpleName}")
            false
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPip = isInPictureInPictureMode
        StepLog.mark(this, "pip:mode:" + if (inPip) "on" else "off")
        if (inPip) {
            // The lateinit views may not be set yet, and reading an unset one would throw.
            if (::chrome.isInitialized) chrome.visibility = View.GONE
            if (::tvChanName.isInitialized) tvChanName.visibility = View.GONE
            if (::progress.isInitialized) progress.visibility = View.GONE
        } else {
            // Back to full screen: drop the spinner if the player is ready, then re-fit the video.
            if (player?.playbackState == Player.STATE_READY) setLoadingUi(false)
            findViewById<FrameLayout>(R.id.exoRoot)?.let { root ->
                // Re-apply the zoom once the full-size layout has been laid out.
                root.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // One-shot: removes itself so the zoom is re-applied once per PiP exit,
                        // not on every later layout.
                        root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        window.decorView.post { applyZoom() }
                    }
                })
                // Immediate pass as well, in case no further layout pass follows.
                window.decorView.post { applyZoom() }
            }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Home/Recents: try to enter PiP.
        maybeEnterPip()
    }

    // Rotation / split-screen resize: re-fit the video to the new window.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        window.decorView.post { applyZoom() }
    }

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

    override fun onPause() {
        super.onPause()
        cancelScrub()
        callPause?.stop()
        // Adopted live player: never release it here, its owner keeps it.
        if (adoptLive) {
            // When finishing, onDestroy does the detaching, so nothing is paused here.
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
        // Sync is pushed only when there is a track key, matching when progress is saved.
        if (trackKey != null) SyncStore.pushAsync(this)
        player?.pause()
    }

    override fun onDestroy() {
        // Fallback subtitles are detached before the player is released or cleared.
        detachFallback()              // drop the fallback subtitles first
        callPause?.stop(); callPause = null
        PlaybackBus.setStreaming(false)
        handler.removeCallbacks(ticker); handler.removeCallbacks(hideChrome)
        handler.removeCallbacks(hideName)
        handler.removeCallbacks(hideUnlock)
        if (::chrome.isInitialized) focusPoke?.let { chrome.viewTreeObserver.removeOnGlobalFocusChangeListener(it) }
        if (adoptLive) {
            // Adopted live player: the owner keeps it; only detach our listener and surface.
            playerListener?.let { player?.removeListener(it) }
            (player as? ExoPlayer)?.clearVideoSurfaceView(surface)
            // Clearing the field makes the ticker and later callbacks see no player.
            player = null
            super.onDestroy()
            return
        }
        // Only a player this activity created is released. An adopted one is left to its owner
        // above.
        player?.release()
        player = null
        super.onDestroy()
    }
}
