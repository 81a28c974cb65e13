package com.eldenix.specter8k

import android.content.Context
import androidx.media3.common.C
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

/** Builds the player with the FFmpeg renderers factory first, the default renderers as fallback. */
object ExoFactory {
    /**
     * Holds the last FFmpeg setup failure; reset to empty whenever the FFmpeg factory builds.
     */
    @Volatile var ffmpegDiag: String = ""

    private fun renderersFactory(ctx: Context): DefaultRenderersFactory =
        try {
            NextRenderersFactory(ctx).also { ffmpegDiag = "" }
        } catch (t: Throwable) {
            ffmpegDiag = "FFmpeg off: ${t.javaClass.simpleName}: ${t.message ?: ""}"
            DefaultRenderersFactory(ctx)
        }

    fun create(ctx: Context, live: Boolean = false): ExoPlayer {
        val http = OkHttpDataSource.Factory(SpecterNet.playerClient)
        // Short buffers for a quick start; live gets a larger max buffer and lower
        // playback thresholds. Both prioritize time over size.
        val loadControl = if (live) {
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(1500, 15_000, 250, 1_000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        } else {
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(1500, 8_000, 500, 1_500)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        }
        // Disable text tracks when the setting is OFF; apply the
        // preferred text and audio languages when set.
        val tsFactory = DefaultTrackSelector(ctx).also { ts ->
            val p = ts.buildUponParameters()
            // A subtitles value of 0 means OFF.
            if (SettingsStore.subtitles(ctx) == 0) p.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            // Blank language settings leave the selector's default preference untouched.
            val sl = SettingsStore.subLang(ctx); if (sl.isNotBlank()) p.setPreferredTextLanguage(sl)
            val al = SettingsStore.audioLang(ctx); if (al.isNotBlank()) p.setPreferredAudioLanguage(al)
            ts.parameters = p.build()
        }
        return ExoPlayer.Builder(ctx)
            .setRenderersFactory(renderersFactory(ctx))
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(ctx, http)))
            .setLoadControl(loadControl)
            .setTrackSelector(tsFactory)
            .build()
    }

    /**
     * Applies the subtitle setting to a live player: disables text tracks
     * when OFF (and clears text overrides), re-enables them when ON.
     */
    fun applySubtitleFlag(exo: ExoPlayer, ctx: Context) {
        // Players built with another track selector are left unchanged.
        val ts = exo.trackSelector as? DefaultTrackSelector ?: return
        val p = ts.buildUponParameters()
        if (SettingsStore.subtitles(ctx) == 0) {
            p.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            p.clearOverridesOfType(C.TRACK_TYPE_TEXT)
        } else {
            p.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            val sl = SettingsStore.subLang(ctx); if (sl.isNotBlank()) p.setPreferredTextLanguage(sl)
        }
        // Setting parameters on a running player makes it re-select tracks at once.
        ts.setParameters(p.build())
    }
}
