/*
 * Builds and shows a modal dialog for picking an episode from a list of EpEntry items. It walks
 * the list once, in order, and adds a row for each entry with a thumbnail and text lines. When the
 * list spans more than one season, it also adds a season header above each group. Tapping a row
 * closes the dialog and reports that row's list index through the callback. The row at the current
 * index is highlighted, and after the dialog is shown the scroll view is scrolled to that row,
 * which also takes focus.
 */
package com.eldenix.specter8k

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.eldenix.specter8k.ui.AccentState

/** Episodes chooser: per-season headers + thumbnail rows, current one highlighted. */
object EpisodesUi {

    /**
     * The current argument is an index into eps; if it matches no entry, no row is highlighted and
     * no scrolling happens. An empty list returns before any dialog is created.
     */
    fun show(
        activity: Activity, eps: List<EpEntry>, current: Int,
        fallbackImage: String, onPick: (Int) -> Unit,
    ) {
        if (eps.isEmpty()) return
        val d = activity.resources.displayMetrics.density
        val accent = accentColor()
        // Season headers appear only when at least two distinct seasons exist; seasons [1, 1, 2]
        // give two distinct values, so headers are shown.
        val multiSeason = eps.map { it.season }.distinct().size > 1
        val dialog = android.app.Dialog(activity)

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(d, 18), dp(d, 16), dp(d, 18), dp(d, 12))
            setBackgroundResource(R.drawable.bg_glass_dialog)
        }
        root.addView(TextView(activity).apply {
            text = activity.getString(R.string.episodes)
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 17f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        })

        // Remembers the highlighted row so the post-layout scroll can find it.
        var currentRow: View? = null
        // Starting at Int.MIN_VALUE makes the first entry always open a header. A header is added
        // at every change of season, so unsorted seasons [1, 2, 1] produce three headers.
        var lastSeason = Int.MIN_VALUE
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        eps.forEachIndexed { i, ep ->
            if (multiSeason && ep.season != lastSeason) {
                lastSeason = ep.season
                list.addView(TextView(activity).apply {
                    text = activity.getString(R.string.season_n, ep.season)
                    setTextColor(0xFFF5C15C.toInt())
                    textSize = 13f
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                    setPadding(0, dp(d, 12), 0, dp(d, 4))
                })
            }
            val isCur = i == current
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(d, 10), dp(d, 8), dp(d, 10), dp(d, 8))
                setBackgroundResource(if (isCur) R.drawable.bg_glass_bar else R.drawable.bg_pill)
                isFocusable = true
                isClickable = true
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(d, 6) }
                // The dialog is dismissed before onPick runs, and the callback receives the
                // position in eps, not the episode number.
                setOnClickListener { dialog.dismiss(); onPick(i) }
            }
            val thumb = FrameLayout(activity).apply {
                layoutParams = LinearLayout.LayoutParams(dp(d, 100), dp(d, 56))
                setBackgroundColor(0xFF141A42.toInt())
            }
            val iv = ImageView(activity).apply {
                layoutParams = FrameLayout.LayoutParams(-1, -1)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            // Uses the fallback still when the episode has no image. If both are blank, the
            // ImageView is hidden and the episode number is drawn in its place.
            val still = ep.image.ifBlank { fallbackImage }
            if (still.isNotBlank()) ImageLoader.load(still, iv)
            else {
                iv.visibility = View.GONE
                thumb.addView(TextView(activity).apply {
                    text = ep.number.toString()
                    setTextColor(0xFFFFFFFF.toInt())
                    textSize = 22f
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    layoutParams = FrameLayout.LayoutParams(-1, -1)
                })
            }
            thumb.addView(iv)
            // Added after the ImageView so the translucent play overlay draws on top of the
            // thumbnail.
            if (isCur) thumb.addView(TextView(activity).apply {
                text = "▶"; setTextColor(accent); textSize = 16f; gravity = Gravity.CENTER
                setBackgroundColor(0x66000000)
                layoutParams = FrameLayout.LayoutParams(-1, -1)
            })
            row.addView(thumb)

            val texts = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginStart = dp(d, 12) }
            }
            texts.addView(TextView(activity).apply {
                text = activity.getString(R.string.episode_n, ep.number)
                setTextColor(if (isCur) accent else 0xFFFFFFFF.toInt())
                textSize = 15f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                maxLines = 1
            })
            // Joins label and duration with a bullet, so label "Pilot" and duration "42m" give
            // "Pilot  •  42m". The title is used only when both of those are blank.
            val sub = buildString {
                if (ep.label.isNotBlank()) append(ep.label)
                if (ep.duration.isNotBlank()) { if (isNotEmpty()) append("  •  "); append(ep.duration) }
                if (isEmpty() && ep.title.isNotBlank()) append(ep.title)
            }
            if (sub.isNotBlank()) texts.addView(TextView(activity).apply {
                text = sub
                setTextColor(0xB3FFFFFF.toInt())
                textSize = 12f
                maxLines = 1
            })
            row.addView(texts)
            if (isCur) {
                row.addView(TextView(activity).apply {
                    text = "✓"; setTextColor(accent); textSize = 16f
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                })
                currentRow = row
            }
            list.addView(row)
        }
        val scroll = ScrollView(activity).apply {
            // A height of 0 with weight 1 lets the list fill the dialog height left below the
            // title.
            layoutParams = LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(d, 8) }
            addView(list)
        }
        root.addView(scroll)

        dialog.setContentView(root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        Ui.glassify(dialog)
        dialog.show()
        // Sizes the window to 88% of screen width and 78% of screen height; on a 1080 px wide
        // screen that is 950 px.
        dialog.window?.setLayout(
            (activity.resources.displayMetrics.widthPixels * 0.88).toInt(),
            (activity.resources.displayMetrics.heightPixels * 0.78).toInt(),
        )
        // Scroll the current episode into view (after layout).
        currentRow?.let { cur -> scroll.post { scroll.scrollTo(0, cur.top - dp(d, 40).coerceAtLeast(0)); cur.requestFocus() } }
    }

    /**
     * Converts dp to pixels and truncates; at density 2.75, 18 dp becomes 49 px.
     */
    private fun dp(d: Float, v: Int) = (v * d).toInt()

    /**
     * Scales each channel of AccentState.bright by 255 and clamps the result to 0..255, so 0.5
     * becomes 127 and 1.2 becomes 255.
     */
    private fun accentColor(): Int {
        val a = AccentState.bright
        return Color.rgb(
            (a.red * 255).toInt().coerceIn(0, 255),
            (a.green * 255).toInt().coerceIn(0, 255),
            (a.blue * 255).toInt().coerceIn(0, 255),
        )
    }
}
