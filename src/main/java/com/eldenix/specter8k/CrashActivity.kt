/*
 * Shows the saved crash report in a full-screen layout built in code, with buttons to open
 * HomeActivity or close. A missing or blank report skips the screen and forwards to
 * SplashActivity. Both the skip path and the Home button delete the report file, and Close leaves
 * it in place.
 */
package com.eldenix.specter8k

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Displays the crash report saved by CrashLog and lets the user open the old
 * Home screen ("Open old Home") or close.
 */
class CrashActivity : Activity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.applyOrientation(this)

        val file = CrashLog.file(this)
        // Read defensively.
        val report = try { if (file.exists()) file.readText() else "" } catch (e: Throwable) { getString(R.string.crash_read_error, e.message ?: "") }
        if (report.isBlank()) {
            // Nothing to show — go on to the splash screen.
            try { file.delete() } catch (_: Throwable) {}
            startActivity(Intent(this, SplashActivity::class.java)); finish(); return
        }

        // Padding values are raw pixels, not dp, so the spacing looks smaller on high-density
        // screens.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#0A0E27")); setPadding(48, 40, 48, 40) }
        root.addView(TextView(this).apply {
            text = getString(R.string.crash_title); setTextColor(Color.parseColor("#FF7A59")); textSize = 20f
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val scroll = ScrollView(this).apply { setPadding(0, 24, 0, 24) }
        scroll.addView(TextView(this).apply {
            text = report; setTextColor(Color.parseColor("#F5F6FC")); textSize = 11f
            typeface = Typeface.MONOSPACE
            movementMethod = ScrollingMovementMethod()
        })
        // Height 0 with weight 1 lets the scroll area take the space left over, so the title and
        // button row always stay visible.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        row.addView(Button(this).apply {
            text = getString(R.string.crash_open_old_home)
            setOnClickListener {
                // The report is removed before leaving, so the same report is not shown again.
                try { file.delete() } catch (_: Throwable) {}
                startActivity(Intent(this@CrashActivity, HomeActivity::class.java)); finish()
            }
        })
        row.addView(Button(this).apply { text = getString(R.string.close); setOnClickListener { finish() } })
        root.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        setContentView(root)
    }
}
