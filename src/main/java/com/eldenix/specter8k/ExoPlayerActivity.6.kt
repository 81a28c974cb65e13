package com.eldenix.specter8k

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.SubtitleView
import java.util.Locale

class ExoPlayerActivity : Activity() {

    private var player: Player? = null
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var subView: SubtitleView
    private var liveId: String? = null
    private var audioChecked = false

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
                        detachFallback()
                        val sel = (player as? ExoPlayer)?.trackSelector as? DefaultTrackSelector
                        // Also drops any forced text-track override along with disabling the text
                        // renderer.
                        sel?.setParameters(
                            sel.buildUponParameters().setRendererDisabled(C.TRACK_TYPE_TEXT, true)
                                .clearOverridesOfType(C.TRACK_TYPE_TEXT).build()
                        )
                        SettingsStore.setSubtitles(this, 0)
                        // Clears cues already on screen; the view may not be set up yet.
                        if (::subView.isInitialized) subView.setCues(emptyList())
                    }
                }
            }.create()
        Ui.glassify(dlg); dlg.show()
    }

    /* ===== Audio-track selection ===== */

    /** One selectable audio track, already labelled for display. */
    private class AudioOpt(val label: String, val group: Tracks.Group, val index: Int, val lang: String?)

    private fun audioOptions(exo: ExoPlayer): List<AudioOpt> {
        val out = ArrayList<AudioOpt>()
        val groups = exo.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        for (g in groups) for (i in 0 until g.length) {
            val f = g.getTrackFormat(i)
            // "und" is the undetermined-language code, treated like a missing tag; such a track is
            // never counted and never saved as the preference.
            val lang = f.language?.takeIf { it.isNotBlank() && it != "und" }
            val langName = lang?.let {
                // An unresolvable code gives an empty name, and the raw code is shown instead.
                runCatching { Locale(it).getDisplayLanguage(Lang.locale(this)) }.getOrNull()
            }.orEmpty()
            val codec = f.sampleMimeType?.substringAfter('/')?.uppercase(Locale.ROOT).orEmpty()
            // Label fallback order: track label, display language, raw code, codec. For example,
            // with an English display locale, "de", "audio/ac3", 6 channels and selected gives
            // "German (AC3 · 6ch) ✓".
            val base = f.label?.takeIf { it.isNotBlank() } ?: langName.takeIf { it.isNotBlank() } ?: lang ?: codec
            val extra = listOf(codec, if (f.channelCount > 0) "${f.channelCount}ch" else "")
                .filter { it.isNotBlank() }.joinToString(" · ")
            val sel = if (g.isTrackSelected(i)) " ✓" else ""
            out.add(AudioOpt(base + (if (extra.isNotBlank()) " ($extra)" else "") + sel, g, i, lang))
        }
        return out
    }

    private fun applyAudio(exo: ExoPlayer, o: AudioOpt) {
        // Without a DefaultTrackSelector, nothing is applied or saved.
        val sel = exo.trackSelector as? DefaultTrackSelector ?: return
        sel.setParameters(
            sel.buildUponParameters()
                .setOverrideForType(TrackSelectionOverride(o.group.mediaTrackGroup, o.index)).build()
        )
        // Choosing an untagged track leaves the stored language unchanged.
        o.lang?.let { SettingsStore.setAudioLang(this, it) }
    }

    private fun showAudioPicker() {
        val exo = player as? ExoPlayer ?: return
        val opts = audioOptions(exo)
        // With one option or none there is nothing to choose, so only a toast is shown.
        if (opts.size <= 1) { Toast.makeText(this, R.string.player_audio_single, Toast.LENGTH_SHORT).show(); return }
        val dlg = AlertDialog.Builder(this).setTitle(R.string.player_audio)
            .setItems(opts.map { it.label }.toTypedArray()) { _, w -> applyAudio(exo, opts[w]) }
            .create()
        Ui.glassify(dlg); dlg.show()
    }

    /** When a media file opens with multiple audio languages: auto-pick the preferred
     *  language if present, else (if enabled) prompt once. Live streams and single-language files skip. */
    private fun maybeAudioPrompt() {
        if (liveId != null || audioChecked) return
        val exo = player as? ExoPlayer ?: return
        val opts = audioOptions(exo)
        val langs = opts.mapNotNull { it.lang }.distinct()
        // Untagged and "und" tracks carry no language, so a file whose audio is tagged with fewer
        // than two languages is marked checked and never prompts.
        if (langs.size < 2) { audioChecked = true; return }        // fewer than two languages
        val hint = SettingsStore.audioLang(this)
        // Marked before the auto-pick or the prompt, so this runs at most once per activity even
        // if called again after a later track change.
        audioChecked = true
        if (!hint.isNullOrBlank() && hint in langs) {              // preferred exists → auto, no dialog
            // Skips the override when the preferred track is already playing, so the selector
            // parameters are not rebuilt for nothing.
            opts.firstOrNull { it.lang == hint }?.let { if (!it.group.isTrackSelected(it.index)) applyAudio(exo, it) }
            return
        }
        if (!SettingsStore.audioPrompt(this)) return               // preferred absent + prompt off → keep
        handler.postDelayed({
            // The activity may have closed during the 700 ms delay; no dialog is shown then.
            if (isFinishing || isDestroyed) return@postDelayed
            showAudioPrompt(opts)
        }, 700L)
    }

    private fun showAudioPrompt(opts: List<AudioOpt>) {
        // The options were gathered before the delay, so their ✓ marks show the selection from
        // that moment.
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
            // Keeping the current track only dismisses the dialog and applies no override.
            isFocusable = true; isClickable = true; setOnClickListener { dlg.dismiss() }
        })
        dlg.setContentView(box)
        // A transparent window background leaves only the panel's own background visible.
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
        // The panel takes 86% of the screen width, for example 1651 px on a 1920 px screen.
        dlg.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.86).toInt(), WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

}
