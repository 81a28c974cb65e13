package com.eldenix.specter8k

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import com.eldenix.specter8k.ui.IsoBackdrop
import com.eldenix.specter8k.ui.SpecterTheme
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Compose TV guide screen: loads the live streams and now/next programme data
 * in the background, then shows them over the themed backdrop.
 */
class GuideComposeActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(Lang.wrap(newBase))
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.mark(this, "guide:create")
        // TV devices are held in landscape, everything else in portrait.
        requestedOrientation = if (Ui.isTv(this)) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContent { SpecterTheme { GuideRoot() } }
    }

    @Composable
    private fun GuideRoot() {
        val ctx = LocalContext.current
        StepLog.mark(ctx, "guide:root"); StepLog.armWatchdog(ctx, "guide")
        LaunchedEffect(Unit) { StepLog.frame(ctx, "guide") }
        val cfg = remember { AppStore.loadConfig(ctx) }
        // Missing credentials become empty strings rather than null.
        val user = remember { AppStore.username(ctx) ?: "" }
        val pass = remember { AppStore.password(ctx) ?: "" }
        val loading = remember { mutableStateOf(true) }
        val streams = remember { mutableStateOf<List<LiveStream>>(emptyList()) }
        val guide = remember { mutableStateOf<Map<String, Pair<GuideProg, GuideProg?>>>(emptyMap()) }
        val firstFocus = remember { FocusRequester() }
        // time format 1 selects the 24-hour clock
        val clock = remember { SimpleDateFormat(if (SettingsStore.timeFormat(ctx) == 1) "HH:mm" else "hh:mm a", Locale.US) }
        // Taken once so every row's now/next labels share one reference time; it does not advance
        // while the screen stays open.
        val now = remember { System.currentTimeMillis() }
        // Keyed on Unit, so the load runs once when the screen enters composition, not on each
        // recomposition.
        LaunchedEffect(Unit) {
            withContext(Dispatchers.IO) {
                try {
                    // If the stream fetch throws, the list is reset to empty; a guide failure leaves
                    // the streams without now/next. Loading is cleared in every case.
                    streams.value = ContentApi.liveStreams(cfg.primaryHost, user, pass, null)
                    guide.value = runCatching { XmltvGuide.nowNext(ctx, cfg.primaryHost, user, pass) }.getOrDefault(emptyMap())
                } catch (_: Throwable) { streams.value = emptyList() } finally { loading.value = false }
            }
            // Runs after withContext returns to the effect's own dispatcher; focus is requested
            // only when a list exists to take it, after a frame has laid its first row out, and a
            // failed request is ignored.
            if (streams.value.isNotEmpty()) { withFrameNanos {}; try { firstFocus.requestFocus() } catch (_: Throwable) {} }
        }

        IsoBackdrop(Modifier.fillMaxSize(), hazeSource = true) {
            GuideRootContent(ctx, cfg, clock, loading, streams, firstFocus, guide, user, pass, now)()
        }
    }
}
