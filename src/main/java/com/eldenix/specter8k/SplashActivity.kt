/*
 * Shows an animated splash, then decides where the app goes next. It first checks for a recent
 * crash report and applies the cached panel config. A worker thread fetches fresh config and pings
 * stats, while a second thread waits up to 3 s for that work. The second thread then holds the
 * splash for at least 1400 ms and, when a session exists, waits for home prefetch until 5000 ms
 * after start. Back on the UI thread it routes by config.
 */
package com.eldenix.specter8k

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.eldenix.specter8k.ui.AccentState
import com.eldenix.specter8k.ui.GlassState
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class SplashActivity : Activity() {

    /**
     * Created only after the entrance animation ends; it repeats forever, so onDestroy cancels it.
     */
    private var bobAnimator: ObjectAnimator? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.reset(this)
        CrashLog.install(this)
        StepLog.mark(this, "splash:create")
        Ui.applyOrientation(this)

        try {
            // A crash report is shown only if it is non-blank and was written no earlier than 1 s
            // before the package's last update. For an update at time T, a file modified at T-500
            // ms opens CrashActivity, while an older report is deleted.
            val crashFile = CrashLog.file(this)
            if (crashFile.exists()) {
                val reportText = runCatching { crashFile.readText() }.getOrDefault("")
                val updatedAt = packageManager.getPackageInfo(packageName, 0).lastUpdateTime
                val fresh = reportText.isNotBlank() && crashFile.lastModified() >= updatedAt - 1000
                if (fresh) {
                    startActivity(Intent(this, CrashActivity::class.java))
                    finish()
                    return
                }
                crashFile.delete()
            }
        } catch (_: Throwable) {}
        ContentApi.init(this)
        try {
            LibraryStore.touch(this)
        } catch (_: Throwable) {}
        setContentView(R.layout.activity_splash)

        // TS-first live format
        ContentApi.preferTs = SettingsStore.liveFormat(this) == 0

        val cachedCfg = AppStore.loadConfig(this)
        // The cached accent and glass flag are applied before the intro is built; the fetched
        // config applies them again just before routing.
        AccentState.apply(cachedCfg.themeAccent)
        GlassState.enabled = cachedCfg.liquidGlass

        startIntro(cachedCfg)

        val hasSession = AppStore.hasSession(this)

        val introMin = 1400L
        val prefetchMax = 5000L

        // Prefetch starts at once so it runs alongside the config fetch and the intro animation.
        if (hasSession) HomeComposeActivity.Prefetch.start(applicationContext)

        // Fetch the panel config and ping usage stats on a background thread; the splash waits
        // for it at most 3 seconds before falling back to the cached config.
        val introStart = SystemClock.uptimeMillis()
        // Set by the fetch thread before the latch counts down. It stays null when the fetch
        // returns nothing, and then the cached config is used.
        var freshCfg: PanelConfig? = null
        val netReady = CountDownLatch(1)
        thread {
            // The stats ping runs before countDown, so its time counts toward the 3 s wait.
            freshCfg = PanelSync.fetch()
            freshCfg?.let { AppStore.saveConfig(this, it) }
            PanelSync.pingStats(this)
            netReady.countDown()
        }
        thread {
            try {
                // A timeout or an interrupt simply continues with whatever config is available.
                netReady.await(3000, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {}
            val cfg = freshCfg ?: cachedCfg
            // Example: if the network work took 900 ms, the thread sleeps 500 ms more; if it took
            // 3000 ms, remaining is negative and there is no sleep.
            val remaining = introMin - (SystemClock.uptimeMillis() - introStart)
            if (remaining > 0) try {
                Thread.sleep(remaining)
            } catch (_: InterruptedException) {}
            if (hasSession) {
                // The deadline counts from intro start, not from now. After a 3000 ms latch wait,
                // prefetch is polled every 100 ms for at most 2000 ms more.
                val deadline = introStart + prefetchMax
                while (!HomeComposeActivity.Prefetch.ready(applicationContext) && SystemClock.uptimeMillis() < deadline) {
                    try {
                        Thread.sleep(100)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            }
            runOnUiThread {
                // The activity may have finished or been destroyed during the wait; then nothing
                // is routed.
                if (isFinishing || isDestroyed) return@runOnUiThread
                StepLog.mark(this, "splash:config v=${cfg.version} glass=${cfg.liquidGlass} session=${AppStore.hasSession(this)}")
                AccentState.apply(cfg.themeAccent)
                GlassState.enabled = cfg.liquidGlass
                route(cfg)
            }
        }
    }

    private fun myVersionName(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    @Suppress("DEPRECATION")
    private fun myVersionCode(): Int = try {
        packageManager.getPackageInfo(packageName, 0).versionCode
    } catch (_: Exception) { 0 }

    /**
     * Rules are checked in order. A named update version defers to publishedNewerThan. Otherwise
     * forceSince, read as epoch seconds, is compared with the last install time converted from ms,
     * and a failed lookup gives 0 so the update applies. Otherwise the minimum version code
     * decides.
     */
    private fun updateAppliesToMe(cfg: PanelConfig): Boolean = when {
        cfg.updateVersionName.isNotBlank() ->
            cfg.publishedNewerThan(myVersionName(), myVersionCode())
        cfg.forceSince > 0L -> {
            val installedAt = try {
                packageManager.getPackageInfo(packageName, 0).lastUpdateTime / 1000
            } catch (_: Exception) { 0L }
            installedAt < cfg.forceSince
        }
        else -> cfg.minVersionCode > myVersionCode()
    }

    /**
     * Routing order is forced update, then maintenance, then the language gate, then home or
     * login; each branch ends the splash or blocks it with a non-cancelable dialog.
     */
    private fun route(cfg: PanelConfig) {
        if (cfg.forceUpdate && updateAppliesToMe(cfg)) {
            val msg = cfg.updateMessage.ifBlank { getString(R.string.force_update_msg) }
            val b = AlertDialog.Builder(this)
                .setTitle(cfg.appName)
                .setMessage(msg)
                .setCancelable(false)
            val url = cfg.updateUrl
            if (url.isNotBlank()) {
                // The button tries the in-app updater, then falls back to opening the URL in a
                // viewer app; the splash finishes in every case.
                b.setPositiveButton(R.string.update_now) { _, _ ->
                    try {
                        UpdateActivity.start(this, url, msg, true)
                    } catch (_: Exception) {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (_: Exception) {
                        }
                    }
                    finish()
                }
            } else {
                b.setPositiveButton(android.R.string.ok) { _, _ -> finish() }
            }
            val forcedDlg = b.create()
            Ui.glassify(forcedDlg)
            forcedDlg.show()
            return
        }
        if (!cfg.appEnabled) {
            val msg = cfg.maintenanceMessage.ifBlank { getString(R.string.maintenance_default) }
            val deadDlg = AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
                .create()
            Ui.glassify(deadDlg)
            deadDlg.show(); return
        }
        // The language choice is required before any session-based routing.
        if (!Lang.hasChosen(this)) {
            StepLog.mark(this, "splash:route:LangGate")
            startActivity(Intent(this, LanguageGateActivity::class.java))
            finish()
            return
        }
        val target = if (AppStore.hasSession(this)) HomeComposeActivity::class.java else LoginComposeActivity::class.java
        StepLog.mark(this, "splash:route:${if (AppStore.hasSession(this)) "Home" else "Login"}")
        startActivity(Intent(this, target))
        finish()
    }

    override fun onDestroy() {
        bobAnimator?.cancel()
        super.onDestroy()
    }

    /**
     * The ghost fades, scales and unrotates over 520 ms, then starts a 2200 ms up-and-down bob
     * that repeats forever.
     */
    private fun startIntro(cfg: PanelConfig) {
        val ghost = findViewById<ImageView>(R.id.splashGhost)
        ghost.alpha = 0f
        ghost.scaleX = 0.78f
        ghost.scaleY = 0.78f
        ghost.rotation = -14f
        ghost.animate()
            .alpha(1f).scaleX(1f).scaleY(1f).rotation(0f)
            .setDuration(520)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                bobAnimator = ObjectAnimator.ofFloat(ghost, "translationY", 0f, -6f, 0f).apply {
                    duration = 2200
                    repeatCount = ObjectAnimator.INFINITE
                    interpolator = AccelerateDecelerateInterpolator()
                    start()
                }
            }
            .start()

        val accent = try {
            // An invalid accent string falls back to the same color as the default hex.
            Color.parseColor(cfg.themeAccent.ifBlank { "#8B7CFF" })
        } catch (_: Exception) {
            Color.rgb(139, 124, 255)
        }
        val orbitron = try {
            // A null font leaves the TextViews on the default typeface.
            ResourcesCompat.getFont(this, R.font.orbitron_bold)
        } catch (_: Exception) {
            null
        }

        val row = findViewById<LinearLayout>(R.id.splashLetters)
        val name = cfg.appName.ifBlank { "Specter 8k" }.uppercase()
        val spaceIdx = name.indexOf(' ')
        // Each character gets its own view. Letters at or after the first space use the accent
        // color, so "SPECTER 8K" shows "SPECTER" in white and "8K" in accent, and each space
        // becomes a 14-pixel spacer. Start delays use the string index, including spaces: i=0
        // starts at 260 ms and i=9 at 755 ms.
        name.forEachIndexed { i, ch ->
            if (ch == ' ') {
                row.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(14, 1) })
            } else {
                val tv = TextView(this).apply {
                    text = ch.toString()
                    textSize = 27f
                    typeface = orbitron
                    includeFontPadding = false
                    setTextColor(if (spaceIdx >= 0 && i >= spaceIdx) accent else Color.WHITE)
                    alpha = 0f
                    translationY = 16f
                }
                row.addView(tv)
                tv.animate()
                    .alpha(1f).translationY(0f)
                    .setStartDelay(260L + i * 55L)
                    .setDuration(430)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            }
        }

        findViewById<View>(R.id.splashLine).run {
            // The divider grows from zero width, starting 430 ms in.
            scaleX = 0f
            animate().scaleX(1f).setStartDelay(430L).setDuration(460)
                .setInterpolator(DecelerateInterpolator()).start()
        }

        val brand = findViewById<TextView>(R.id.splashBrand)
        brand.typeface = orbitron
        brand.letterSpacing = 0.22f

        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (_: Exception) {
            ""
        }
        // If versionName is null or the lookup throws, an empty or null value is passed into the
        // version string format.
        findViewById<TextView>(R.id.splashVersion).text = getString(R.string.splash_version, version)
    }
}
