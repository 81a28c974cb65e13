package com.eldenix.specter8k

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import java.util.Locale
import kotlin.concurrent.thread

class ExoPlayerActivity : Activity() {

    private lateinit var cfg: PanelConfig
    /** Key identifying the current track for saved fallback subtitles; null when there is none. */
    private var trackKey: String? = null
    private var trackName: String = ""
    /** Series title when the current track is an episode; blank otherwise. */
    private var epSeriesTitle: String = ""

    /** Subtitle picker built from the player's text tracks, with an "off" entry on top and,
     *  for non-live content without an Arabic track, an entry for the fallback subtitles. */
    private fun showSubtitlePicker() {
        val exo = player as? ExoPlayer ?: return
        val textGroups = exo.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
        // No text tracks: non-live content goes to the fallback dialog, live just reports none.
        if (textGroups.isEmpty()) {
            if (liveId == null) showFallbackSubsDialog()
            else Toast.makeText(this, R.string.subs_none, Toast.LENGTH_SHORT).show()
            return
        }
        data class Opt(val label: String, val group: Tracks.Group?, val index: Int, val lang: String?)
        val opts = ArrayList<Opt>()
        var anyTextSelected = false
        for (g in textGroups) {
            for (i in 0 until g.length) {
                val f = g.getTrackFormat(i)
                // "und" means an undetermined language and is treated like no language.
                val lang = f.language?.takeIf { it.isNotBlank() && it != "und" }
                // If the display-name lookup fails, the name stays blank.
                val langName = lang?.let { runCatching { Locale(it).getDisplayLanguage(Lang.locale(this)) }.getOrNull() } ?: ""
                // The label comes from the format label, then the display name, then the raw code,
                // then "?".
                val base = f.label?.takeIf { it.isNotBlank() } ?: langName.ifBlank { lang ?: "?" }
                if (g.isTrackSelected(i)) anyTextSelected = true
                val mark = if (g.isTrackSelected(i)) " ✓" else ""
                opts.add(Opt("$base$mark", g, i, lang))
            }
        }
        // "Off" is checked when the setting is off or when the player has no text track selected.
        val subsOff = SettingsStore.subtitles(this) == 0 || !anyTextSelected
        // Inserted after the loop, so "Off" is always at index 0 and is the only entry with a null
        // group.
        opts.add(0, Opt(getString(R.string.subs_off) + if (subsOff) " ✓" else "", null, -1, null))
        val hasArabic = opts.any { o ->
            val l = (o.lang ?: "").lowercase()
            l.startsWith("ar") || o.label.contains("arab", true) || o.label.contains("عربي")
        }
        if (liveId == null && !hasArabic) {
            // Appended last; index -2 marks it, since real track indices are never negative.
            opts.add(Opt("✦ " + getString(R.string.subs_fallback_entry), null, -2, null))
        }
        val labels = opts.map { it.label }.toTypedArray()
        val dlg = android.app.AlertDialog.Builder(this)
            .setTitle(R.string.subs_title)
            .setItems(labels) { _, which ->
                val o = opts[which]
                // -2 is the fallback entry: open the fallback dialog instead of selecting a track.
                if (o.index == -2) { showFallbackSubsDialog(); return@setItems }
                // Without a DefaultTrackSelector, the choice is ignored.
                val selector = exo.trackSelector as? DefaultTrackSelector ?: return@setItems
                if (o.group == null) {
                    // "Off": stop the fallback, disable the text renderer and clear what is shown.
                    detachFallback()
                    selector.setParameters(
                        selector.buildUponParameters()
                            .setRendererDisabled(C.TRACK_TYPE_TEXT, true)
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT).build()
                    )
                    SettingsStore.setSubtitles(this, 0)
                    // subView may not be initialized yet. Without the check, clearing cues would
                    // throw.
                    if (::subView.isInitialized) subView.setCues(emptyList())
                } else {
                    selector.setParameters(
                        selector.buildUponParameters()
                            .setRendererDisabled(C.TRACK_TYPE_TEXT, false)
                            .setOverrideForType(TrackSelectionOverride(o.group.mediaTrackGroup, o.index))
                            .build()
                    )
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
        val key = trackKey ?: return
        if (liveId != null) return
        // Already attached for this track, so there is nothing to do.
        if (fbCtl?.active == true && fbKey == key) return
        // A controller left active for another track is stopped before any other check, so the
        // previous track's cues never show here.
        if (fbCtl?.active == true) detachFallback()
        if (SettingsStore.subtitles(this) == 0) return
        val saved = FallbackSubs.saved(this, key) ?: return
        val exo = player as? ExoPlayer ?: return
        val hasText = exo.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT }
        // Text tracks in the stream take precedence over saved fallback subtitles.
        if (hasText) return
        val cues = FallbackSubs.loadCues(this, key) ?: return
        attachFallback(cues, saved)
        StepLog.mark(this, "s1:autoapply:$key")
    }

    /** Renders fallback subtitle cues; created on first use. */
    private var fbCtl: FallbackSubController? = null
    /** Track key the fallback controller is currently attached for. */
    private var fbKey: String? = null

    private fun attachFallback(cues: List<SubCue>, saved: FallbackSubs.SavedSub) {
        val key = trackKey ?: return
        if (fbCtl == null) {
            // Blank text clears the view. Position reads 0 when the player is not an ExoPlayer.
            fbCtl = FallbackSubController({ txt ->
                if (::subView.isInitialized) {
                    subView.setCues(if (txt.isNullOrBlank()) emptyList()
                                    else listOf(Cue.Builder().setText(txt).build()))
                }
            }) { (player as? ExoPlayer)?.currentPosition ?: 0L }
        }
        fbCtl?.attach(cues, saved.offsetMs)
        fbKey = key
        // Attaching turns the subtitles setting on, so maybeApplyFallback re-attaches on later
        // tracks.
        SettingsStore.setSubtitles(this, 1)
    }

    /**
     * Clearing fbKey makes every "active for this key" check fail until the next attach.
     */
    private fun detachFallback() { fbCtl?.detach(); fbKey = null }

    /** Query for subtitle search: the series title when this is an episode, otherwise the
     *  track name, cleaned. */
    private fun fallbackQuery() = specterCleanTitle(if (epSeriesTitle.isNotBlank()) epSeriesTitle else trackName)

    /** Fallback subtitles menu: controls for the saved subtitles of this track (apply, timing,
     *  stop, remove), then OpenSubtitles search and AI translation, or a hint when no API key is set. */
    private fun showFallbackSubsDialog() {
        val key = trackKey ?: return
        val saved = FallbackSubs.saved(this, key)
        val apiKey = cfg.osApiKey
        val items = ArrayList<String>()
        // items and actions grow in pairs so the clicked index picks the matching action.
        val actions = ArrayList<() -> Unit>()
        if (saved != null) {
            val on = if (fbCtl?.active == true && fbKey == key) " ✓" else ""
            items.add(saved.label + on)
            actions.add { FallbackSubs.loadCues(this, key)?.let { attachFallback(it, saved) } }
            items.add(getString(R.string.subs_fallback_timing) + " (${fmtOffset(saved.offsetMs)})")
            actions.add { showTimingDialog(key) }
            if (fbCtl?.active == true && fbKey == key) {
                items.add(getString(R.string.subs_fallback_stop)); actions.add { detachFallback() }
            }
            items.add(getString(R.string.subs_fallback_remove))
            // The fallback is detached first so the controller stops before its saved subtitles
            // are removed.
            actions.add { detachFallback(); FallbackSubs.remove(this, key) }
        }
        if (apiKey.isBlank()) {
            // The hint entry gets a no-op action only to keep both lists aligned.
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

    private fun fmtOffset(ms: Long): String {
        val s = if (ms < 0) "−" else "+"
        val a = Math.abs(ms)
        // Tenths are truncated, not rounded. For example, -1250 gives "−1.2s" and 1299 gives
        // "+1.2s".
        return "$s${a / 1000}.${(a % 1000) / 100}s"
    }

    /** Timing dialog for the saved fallback subtitles: shift by ±0.5s / ±0.1s or reset to 0.
     *  Applies at once when the fallback for this track is active. */
    private fun showTimingDialog(key: String) {
        val saved = FallbackSubs.saved(this, key) ?: return
        // Both arrays are index-aligned with each other, so entries must be added or reordered in
        // pairs. Long.MIN_VALUE can never be a real delta, so it is safe as the reset marker.
        val deltas = longArrayOf(500L, -500L, 100L, -100L, Long.MIN_VALUE) // MIN = reset 0
        val actions = arrayOf("+0.5s", "\u22120.5s", "+0.1s", "\u22120.1s", "0")
        val dlg = AlertDialog.Builder(this)
            .setTitle(getString(R.string.subs_fallback_timing) + " — " + fmtOffset(saved.offsetMs))
            .setItems(actions) { _, which ->
                val next = if (deltas[which] == Long.MIN_VALUE) 0L else saved.offsetMs + deltas[which]
                FallbackSubs.setOffset(this, key, next)
                if (fbCtl?.active == true && fbKey == key) fbCtl?.offsetMs = next   // live preview
                Toast.makeText(this, getString(R.string.subs_fallback_timing) + ": " + fmtOffset(next),
                    Toast.LENGTH_SHORT).show()
            }
            .create()
        Ui.glassify(dlg); dlg.show()
    }

    /** Non-cancelable progress dialog, shown at once; the caller dismisses it. */
    private fun progressDialog(titleRes: Int): AlertDialog {
        val dlg = AlertDialog.Builder(this).setTitle(titleRes).setMessage("\u2026").setCancelable(false).create()
        Ui.glassify(dlg)
        dlg.show()
        return dlg
    }

    /** Runs the subtitle search off the main thread while a progress dialog is shown. */
    private fun runOsSearch(ai: Boolean) {
        if (trackKey == null) return
        // The key is read on the main thread, and the dialog is already showing before the worker
        // thread starts.
        val apiKey = cfg.osApiKey
        val progress = progressDialog(R.string.subs_fallback_searching)
        thread { runOsSearchTask(ai, apiKey, this, progress) }
    }

}
