/*
 * Creates IjkMediaPlayer instances with one fixed option set and lists, reads and selects their
 * audio and text tracks. Track types 3 and 4 are both treated as text; tracks filters by type, and
 * selectedTextTrack and applySubtitleFlag apply the subtitle setting after the tracks are known.
 */
package com.eldenix.specter8k

import android.content.Context
import tv.danmaku.ijk.media.player.IjkMediaPlayer

object IjkEngine {
    /** Diagnostic text. */
    @Volatile var diag: String = ""

    /**
     * Options are applied before the player is returned, so callers get it configured before
     * setting a source.
     */
    fun create(ctx: Context): IjkMediaPlayer = IjkMediaPlayer().also { applyOptions(it, ctx) }

    fun applyOptions(p: IjkMediaPlayer, ctx: Context) {
        // Hardware decoding on, including HEVC.
        p.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1L)
        p.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", 1L)
        p.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1L)
        p.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1L)
        p.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1L)
        p.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1L)
        // SDL_FCC_RV32
        p.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", 842225234L)
        // Subtitle rendering is enabled only when the setting equals 1.
        val wantSubs = SettingsStore.subtitles(ctx) == 1
        p.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "subtitle", if (wantSubs) 1L else 0L)
        p.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48L)
        // 20 * 1024 * 1024 = 20,971,520 bytes.
        p.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max-buffer-size", 20 * 1024 * 1024L)
        p.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user_agent", "Specter8k/1.0")
        p.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 100L)
    }

    private fun isTextType(type: Int): Boolean = type == 3 || type == 4

    // IJK track type values: audio=2, TIMEDTEXT=3, SUBTITLE=4.
    class Track(val index: Int, val type: Int, val lang: String, val label: String, val selected: Boolean)

    fun tracks(p: IjkMediaPlayer, type: Int): List<Track> {
        /**
         * A null or throwing trackInfo gives an empty list.
         */
        val info = try { p.trackInfo ?: return emptyList() } catch (_: Throwable) { return emptyList() }
        val sel = try { p.getSelectedTrack(type) } catch (_: Throwable) { -1 }
        val lst = ArrayList<Track>()
        for (i in info.indices) {
            val ti = info[i] ?: continue
            if (ti.trackType != type) continue
            // "und" and blank languages count as no language.
            val lang = try { ti.language?.takeIf { it.isNotBlank() && it != "und" } } catch (_: Throwable) { null }
            val raw = try { ti.infoInline } catch (_: Throwable) { null }
            // The label prefers infoInline, then the language, then "".
            val label = raw ?: lang ?: ""
            // index is the position in the full trackInfo array, the index selectTrack expects.
            lst.add(Track(i, type, lang ?: "", label, i == sel))
        }
        return lst
    }
    fun audioTracks(p: IjkMediaPlayer): List<Track> = tracks(p, 2)
    /**
     * TIMEDTEXT tracks are listed before SUBTITLE ones.
     */
    fun textTracks(p: IjkMediaPlayer): List<Track> = tracks(p, 3) + tracks(p, 4)

    /** Selected subtitle track: first non -1 among TIMEDTEXT(3) and SUBTITLE(4). */
    fun selectedTextTrack(p: IjkMediaPlayer): Int {
        var s = -1
        // Type 3 is checked before type 4; a lookup that throws counts as -1.
        for (t in intArrayOf(3, 4)) { val x = try { p.getSelectedTrack(t) } catch (_: Throwable) { -1 }; if (x >= 0) { s = x; break } }
        return s
    }

    /** Subtitles off: deselects the current text track and returns its index.
     *  Subtitles on: keeps an existing selection, otherwise selects the track at [restoreIndex],
     *  then the preferred language, then the first text track. Returns the selected index or -1. */
    fun applySubtitleFlag(p: IjkMediaPlayer, ctx: Context, restoreIndex: Int = -1): Int {
        val list = textTracks(p)
        // With subtitles off, the index that was deselected is returned so a caller can restore it
        // later.
        if (SettingsStore.subtitles(ctx) == 0) { val sel = selectedTextTrack(p); if (sel >= 0) try { p.deselectTrack(sel) } catch (_: Throwable) {}; return sel }
        if (list.isEmpty()) return -1
        val already = selectedTextTrack(p); if (already >= 0) return already
        val pref = SettingsStore.subLang(ctx)
        // Tries restoreIndex, then the preferred language ignoring case, then the first text
        // track.
        val pick = (if (restoreIndex >= 0) list.firstOrNull { it.index == restoreIndex } else null)
            ?: list.firstOrNull { pref.isNotBlank() && it.lang.equals(pref, ignoreCase = true) }
            ?: list.first()
        try { p.selectTrack(pick.index) } catch (_: Throwable) { return -1 }
        return pick.index
    }
}
