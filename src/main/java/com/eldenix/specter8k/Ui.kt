package com.eldenix.specter8k

import android.app.Activity
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

import java.text.NumberFormat
import java.util.Locale

/**
 * Device- and display-aware UI helpers so the app looks like a native TV
 * app on living-room TVs and a portrait app on phones.
 */
object Ui {

    /**
     * Scale a base dp-equivalent value up on large/TV displays so rows of
     * buttons and cards keep their text and touch targets comfortable. The
     * factor is [smallestScreenWidthDp] / 300, or 1.2 when it is unknown.
     */
    fun sdpPx(ctx: Context, units: Float): Int {
        val sw = ctx.resources.configuration.smallestScreenWidthDp.toFloat()
        val factor = if (sw > 0f) (sw / 300f) else 1.2f
        return (units * factor * ctx.resources.displayMetrics.density).toInt()
    }

    /** Font size in sp that scales the same way on large screens. */
    fun ssp(ctx: Context, units: Float): Float {
        val sw = ctx.resources.configuration.smallestScreenWidthDp.toFloat()
        val factor = if (sw > 0f) (sw / 300f) else 1.2f
        return units * factor
    }

    fun fmtCount(n: Int): String = NumberFormat.getNumberInstance(Locale.US).format(n)
    
    fun fmtRating(raw: String): String {
        val f = raw.toFloatOrNull()
        return if (f != null) String.format(Locale.US, "", f) else raw
    }

    fun isTv(ctx: Context): Boolean {
        return when (SettingsStore.deviceType(ctx)) {
            1 -> true
            2 -> false
            else -> {
                val ui = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            }
        }
    }

    /** Force portrait on phones and landscape on TVs. */
    fun applyOrientation(activity: Activity) {
        activity.requestedOrientation = if (isTv(activity)) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * On API 31+ with a non-light profile, blur the content *behind* a dialog
     * window so the popup floats over a frosted-glass card. Always applies the
     * translucent glass drawable. Cheap to call.
     */
    fun glassify(dialog: Dialog) {
        try {
            val w = dialog.window ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !DeviceProfile.isLight(dialog.context)) {
                w.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                val a = w.attributes
                a.blurBehindRadius = 72
                a.dimAmount = 0.30f
                w.attributes = a
            }
            w.setBackgroundDrawableResource(R.drawable.bg_glass_dialog)
        } catch (_: Throwable) {}
    }
    
    fun addBackButton(activity: Activity) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val tag = "specter_back"
        if (root.findViewWithTag<View>(tag) != null) return
        
        val b = ImageView(activity).apply {
            setImageResource(R.drawable.ic_chevron_left)
            this.tag = tag
            setBackgroundResource(R.drawable.bg_back_chip)
            isFocusable = true
            isClickable = true
            contentDescription = "Back"
            setOnClickListener { activity.finish() }
        }
        val dens = activity.resources.displayMetrics.density
        val size = (46 * dens).toInt()
        val m = (12 * dens).toInt()
        val pad = (11 * dens).toInt()
        b.setPadding(pad, pad, pad, pad)
        
        val lp = FrameLayout.LayoutParams(size, size).apply {
            gravity = Gravity.TOP or Gravity.LEFT
            setMargins(m, m, m, m)
        }
        root.addView(b, lp)
        b.bringToFront()
    }
}
