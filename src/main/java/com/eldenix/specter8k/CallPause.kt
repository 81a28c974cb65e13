package com.eldenix.specter8k

import android.app.Activity
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Pauses local playback when another app takes audio focus (for example an incoming phone call)
 * and resumes it when focus is handed back, but only if this class paused it.
 *
 * Lifecycle: [start] arms the focus request, [stop] abandons it. Both are idempotent and
 * swallow audio-system errors.
 */
class CallPause(
    private val activity: Activity,
    private val isPlaying: () -> Boolean,
    private val pausePlayback: () -> Unit,
    private val resumePlayback: () -> Unit,
) {
    /**
     * Null when the audio service is unavailable; start and stop then do nothing.
     */
    private val audioManager: AudioManager? = activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    // Set only when a focus loss paused playback, so a later gain resumes only what we paused.
    private var pausedByFocus: Boolean = false
    private var registered: Boolean = false
    private var focusRequest: AudioFocusRequest? = null

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            // Transient and permanent losses both pause, while a ducking loss falls through and
            // playback continues. Playback that is already paused is left alone, so a later gain
            // will not resume it.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS -> {
                if (!pausedByFocus && isPlaying()) {
                    pausedByFocus = true
                    StepLog.mark(activity, "callpause:focus-loss change=$change")
                    pausePlayback()
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (pausedByFocus) {
                    pausedByFocus = false
                    StepLog.mark(activity, "callpause:focus-gain resume")
                    resumePlayback()
                }
            }
        }
    }

    /** Requests audio focus and starts listening for focus changes. Idempotent. */
    fun start() {
        if (registered) return
        val am = audioManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(focusListener, Handler(Looper.getMainLooper()))
                    .build()
                // Kept so stop can abandon this exact request. Before API 26, focus is abandoned
                // by listener instead.
                focusRequest = req
                am.requestAudioFocus(req)
            } else {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(
                    focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
            // Set only after the request call returns without throwing, so a failed start can be
            // retried.
            registered = true
            StepLog.mark(activity, "callpause:armed (audio focus)")
        } catch (t: Throwable) {
            StepLog.mark(activity, "callpause:arm-failed ${t.javaClass.simpleName}")
        }
    }

    /** Abandons audio focus so a later focus gain no longer resumes playback. Idempotent. */
    fun stop() {
        if (!registered) return
        // Cleared before abandoning, so a throwing abandon still leaves the object ready to start
        // again.
        registered = false
        val am = audioManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                @Suppress("NewApi")
                focusRequest?.let { am.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(focusListener)
            }
        } catch (_: Throwable) {
        }
        focusRequest = null
        // Reset so that a gain after a later start cannot resume playback that was paused before
        // stop.
        pausedByFocus = false
    }
}
