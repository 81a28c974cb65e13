package com.eldenix.specter8k

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import androidx.media3.common.Player

class ExoPlayerActivity : Activity() {

    private lateinit var cfg: PanelConfig
    private var user = ""
    private var pass = ""
    private lateinit var tvTitle: TextView
    private var urls = listOf<String>()
    private var attempt = 0
    private var zoomMode = 0
    private var player: Player? = null
    private var trackId = ""
    private var trackName = ""
    private var trackImage: String? = null
    private var trackExt = ""
    private var trackKey: String? = null
    private var resumeMs = 0
    private var audioChecked = false
    private var epIds: List<String>? = null
    private var epNames: List<String>? = null
    private var epLabels: List<String>? = null
    private var epExts: List<String>? = null
    private var epImages: List<String>? = null
    private var epNums: List<Int>? = null
    private var epSeasons: List<Int>? = null
    private var epSeriesTitle = ""
    private var epIndex = 0
    private lateinit var subView: SubtitleView

    /**
     * group and index together select one video track for applyVideo.
     */
    private class VideoOpt(val label: String, val group: Tracks.Group, val index: Int)

    /**
     * Label arrays are lazy because getString needs the activity's resources, which are not ready
     * at field initialisation.
     */
    private val subSizeLabels by lazy {
        arrayOf(getString(R.string.player_size_small), getString(R.string.player_size_medium),
            getString(R.string.player_size_large), getString(R.string.player_size_xlarge))
    }
    // Alt yazı boyutları (sp): küçük/orta/büyük/çok büyük
    private val subSizeSp = floatArrayOf(14f, 18f, 24f, 32f)
    private val subColorLabels by lazy {
        arrayOf(getString(R.string.player_color_white), getString(R.string.player_color_yellow),
            getString(R.string.player_color_green), getString(R.string.player_color_cyan))
    }
    private val subColorVals = intArrayOf(Color.WHITE, Color.YELLOW, 0xFF8CFF8C.toInt(), 0xFF7FE3FF.toInt())
    private val subBgLabels by lazy {
        arrayOf(getString(R.string.player_bg_transparent), getString(R.string.player_bg_semi),
            getString(R.string.player_bg_opaque))
    }
    /**
     * 0x80 alpha is about 50% black; toInt() is needed because the literal exceeds Int.
     */
    private val subBgVals = intArrayOf(Color.TRANSPARENT, 0x80000000.toInt(), Color.BLACK)
    private val subPosLabels by lazy {
        arrayOf(getString(R.string.player_pos_bottom), getString(R.string.player_pos_mid),
            getString(R.string.player_pos_top))
    }

    private fun showQualityPicker() {
        val exo = player as? ExoPlayer ?: return
        val opts = videoOptions(exo)
        // With one option or none there is nothing to choose, so the dialog is skipped.
        if (opts.size <= 1) {
            Toast.makeText(this, R.string.player_quality_single, Toast.LENGTH_SHORT).show()
            return
        }
        val labels = mutableListOf(getString(R.string.player_quality_auto))
        labels.addAll(opts.map { it.label })
        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.player_quality)
            .setItems(labels.toTypedArray()) { _, which ->
                applyVideo(exo, if (which == 0) null else opts[which - 1])
            }.create()
        Ui.glassify(dlg); dlg.show()
    }

    // ── Sıradaki bölüm düğmesi + bölüm geçişi ──
    private fun refreshNextEp() {
        val btn = findViewById<Button>(R.id.btnExoNextEp) ?: return
        val ids = epIds
        // The button is shown only when a later episode exists, so it is hidden on the last one.
        if (ids != null && epIndex < ids.size - 1) {
            btn.text = getString(R.string.player_next_label); btn.visibility = View.VISIBLE
        } else btn.visibility = View.GONE
    }

    private fun switchEpisode(i: Int) {
        val ids = epIds ?: return
        // An out-of-range index or the current episode is ignored, so nothing is saved and
        // playback is not restarted.
        if (i !in ids.indices || i == epIndex) return
        saveProgressNow()                       // ayrılmadan önceki bölümün konumunu kaydet
        epIndex = i
        trackId = ids[i]
        val n = epNames?.getOrNull(i) ?: ""
        // The series title is prefixed only when both parts are non-blank, as in "Show — Pilot";
        // otherwise the bare episode name is used.
        trackName = if (epSeriesTitle.isNotBlank() && n.isNotBlank()) "$epSeriesTitle — $n" else n
        trackExt = epExts?.getOrNull(i) ?: ""
        // A blank extension falls back to mp4 when the URL is built.
        if (trackExt.isBlank()) trackExt = "mp4"
        trackKey = "EP:${ids[i]}"
        // Progress is keyed as "EP:<id>"; an episode without saved progress starts at 0.
        resumeMs = trackKey?.let { LibraryStore.progressFor(this, it) } ?: 0
        urls = listOf(ContentApi.episodeUrl(cfg.primaryHost, user, pass, ids[i], trackExt))
        // The URL list and retry counter are reset together so retries only try the new episode's
        // URL.
        attempt = 0
        zoomMode = 0
        tvTitle.text = trackName
        // The subtitle line is touched only when a label exists and is hidden when that label is
        // blank.
        epLabels?.getOrNull(i)?.let { lbl ->
            findViewById<TextView>(R.id.tvExoSub).apply {
                text = lbl; visibility = if (lbl.isNotBlank()) View.VISIBLE else View.GONE
            }
        }
        refreshNextEp()
        audioChecked = false
        playCurrent()
        pokeChrome()
    }

    private fun showEpisodesPicker() {
        val names = epNames ?: return
        if (names.isEmpty()) return
        // Bölüm numarası: önce panelin değeri (>0), yoksa etiketteki ya da addaki E..,
        // o da yoksa sıra numarası.
        val epRe = Regex("[Ee](\\d+)")
        fun epNo(i: Int): Int {
            epNums?.getOrNull(i)?.takeIf { it > 0 }?.let { return it }
            val lbl = epLabels?.getOrNull(i).orEmpty()
            // A label such as "S02E05" gives 5; if no E-number is found, index 2 gives 3.
            epRe.find(lbl)?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
            epRe.find(names[i])?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
            return i + 1
        }
        val items = names.indices.map { i ->
            EpEntry(epNo(i), epSeasons?.getOrNull(i) ?: 0, epLabels?.getOrNull(i).orEmpty(),
                names[i], epImages?.getOrNull(i).orEmpty())
        }
        EpisodesUi.show(this, items, epIndex, trackImage) { i -> switchEpisode(i) }
    }

    // ── Alt yazı appearance — live-apply (etki anlık) ──
    private fun applySubtitleStyle() {
        // Style changes can arrive before subView is set; they are dropped then.
        if (!::subView.isInitialized) return
        val sv = subView
        // Embedded styles and sizes are off so the user's settings always override the stream's
        // caption formatting.
        sv.setApplyEmbeddedStyles(false)
        sv.setApplyEmbeddedFontSizes(false)
        sv.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP,
            subSizeSp[SettingsStore.subSize(this).coerceIn(0, subSizeSp.lastIndex)])
        sv.setStyle(CaptionStyleCompat(
            subColorVals[SettingsStore.subColor(this).coerceIn(0, subColorVals.lastIndex)],
            subBgVals[SettingsStore.subBg(this).coerceIn(0, subBgVals.lastIndex)],
            Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE,
            Color.BLACK,
            if (SettingsStore.subBold(this)) Typeface.DEFAULT_BOLD else Typeface.DEFAULT))
        // pozisyonu post'ta uygula (üst görünümün yüksekliği ölçüldükten sonra)
        sv.post {
            val parentH = (sv.parent as? View)?.height ?: 0
            val lp = sv.layoutParams as? FrameLayout.LayoutParams ?: return@post
            when (SettingsStore.subPos(this)) {
                // Mid and top positions set the view's height from the parent, e.g. 1080 px gives
                // 864 (mid) or 345 (top), anchored at the top so captions sit higher; -1
                // (MATCH_PARENT) is the fallback while the parent is unmeasured.
                1 -> { lp.height = if (parentH > 0) (parentH * 0.8).toInt() else -1; lp.gravity = Gravity.TOP }
                2 -> { lp.height = if (parentH > 0) (parentH * 0.32).toInt() else -1; lp.gravity = Gravity.TOP }
                else -> { lp.height = -1; lp.gravity = Gravity.BOTTOM } // alt (varsayılan)
            }
            // The params are reassigned so the new height and gravity trigger a relayout.
            sv.layoutParams = lp
        }
    }

    private fun styleChoice(title: String, labels: Array<String>, current: Int, apply: (Int) -> Unit) {
        val d = AlertDialog.Builder(this).setTitle(title)
            .setSingleChoiceItems(labels, current) { dd, w -> apply(w); dd.dismiss() }
            .create()
        Ui.glassify(d); d.show()
    }

    private fun showAppearancePanel() {
        val items = arrayOf(
            getString(R.string.player_appear_size, subSizeLabels[SettingsStore.subSize(this).coerceIn(0, subSizeLabels.lastIndex)]),
            getString(R.string.player_appear_color, subColorLabels[SettingsStore.subColor(this).coerceIn(0, subColorLabels.lastIndex)]),
            getString(R.string.player_appear_bg, subBgLabels[SettingsStore.subBg(this).coerceIn(0, subBgLabels.lastIndex)]),
            getString(R.string.player_appear_pos, subPosLabels[SettingsStore.subPos(this).coerceIn(0, subPosLabels.lastIndex)]),
            getString(R.string.player_appear_bold, if (SettingsStore.subBold(this)) getString(R.string.player_state_on) else getString(R.string.player_state_off))
        )
        val d = AlertDialog.Builder(this).setTitle(R.string.player_sub_appearance)
            .setItems(items) { _, w ->
                when (w) {
                    0 -> styleChoice(getString(R.string.player_sub_size_title), subSizeLabels, SettingsStore.subSize(this)) { SettingsStore.setSubSize(this, it); applySubtitleStyle() }
                    1 -> styleChoice(getString(R.string.player_sub_color_title), subColorLabels, SettingsStore.subColor(this)) { SettingsStore.setSubColor(this, it); applySubtitleStyle() }
                    2 -> styleChoice(getString(R.string.player_sub_bg_title), subBgLabels, SettingsStore.subBg(this)) { SettingsStore.setSubBg(this, it); applySubtitleStyle() }
                    3 -> styleChoice(getString(R.string.player_sub_pos_title), subPosLabels, SettingsStore.subPos(this)) { SettingsStore.setSubPos(this, it); applySubtitleStyle() }
                    4 -> styleChoice(getString(R.string.player_sub_bold_title),
                            arrayOf(getString(R.string.player_state_on), getString(R.string.player_state_off)),
                            if (SettingsStore.subBold(this)) 0 else 1) { SettingsStore.setSubBold(this, it == 0); applySubtitleStyle() }
                }
            }.create()
        Ui.glassify(d); d.show()
    }
}
