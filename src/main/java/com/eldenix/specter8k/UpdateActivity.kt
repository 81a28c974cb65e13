/*
 * Downloads an update APK over HTTP into a fixed cache file, checks that the archive is a newer
 * build of this same package, and hands it to a package installer through a FileProvider content
 * URI. The companion holds the work as static functions that take the Compose state holders
 * (phase, byte counters, error text, the OkHttp call and the coroutine job) as parameters, so the
 * composable and the helpers share one set of state. cancelDownload and the download coroutine
 * both write errorText and phase, and the coroutine's catch block gives way to cancellation so the
 * stop message stays.
 */
package com.eldenix.specter8k

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.eldenix.specter8k.ui.IsoBackdrop
import com.eldenix.specter8k.ui.SpecterTheme
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Экран обновления: скачивает APK в cacheDir и передаёт его системному установщику.
 */
class UpdateActivity : ComponentActivity() {

    companion object {
        const val EXTRA_URL = "update_url"
        const val EXTRA_MESSAGE = "update_message"
        const val EXTRA_FORCED = "update_forced"

        fun start(ctx: Context, url: String, message: String, forced: Boolean) {
            ctx.startActivity(
                Intent(ctx, UpdateActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_MESSAGE, message)
                    .putExtra(EXTRA_FORCED, forced)
            )
        }

        /**
         * Every download writes to this one path, so a new download overwrites the previous one,
         * and launchInstaller, cancelDownload and cleanupUpdates all find the file by this name
         * alone.
         */
        fun apkFile(ctx: Context): File = File(File(ctx.cacheDir, "updates"), "specter-update.apk")

        /** Removes files a previous update left in the updates folder; the current APK stays. */
        fun cleanupUpdates(ctx: Context) {
            File(ctx.cacheDir, "updates").listFiles()?.filter { it.name != apkFile(ctx).name }?.forEach { it.delete() }
        }

        /**
         * Thin accessors that let callers read or write phase, job and error text without touching
         * .value directly.
         */
        fun readPhase(phase: MutableState<Phase>): Phase = phase.value
        fun writePhase(phase: MutableState<Phase>, value: Phase) { phase.value = value }
        fun readJob(job: MutableState<Job?>): Job? = job.value
        fun writeErrorText(errorText: MutableState<String>, value: String) { errorText.value = value }

        /**
         * Any failure to start a viewer, such as no app handling the URL, is swallowed, so the
         * caller gets no signal.
         */
        fun openBrowser(ctx: Context, url: String) {
            try {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Throwable) {
            }
        }

        fun launchInstaller(ctx: Context, activity: UpdateActivity, errorText: MutableState<String>, phase: MutableState<Phase>) {
            try {
                // The authority is the package name plus ".fileprovider" and must match a provider
                // declared for this app; otherwise getUriForFile throws and the catch below
                // reports the installer failure.
                val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", apkFile(ctx))
                val i = Intent(Intent.ACTION_VIEW)
                i.setDataAndType(uri, "application/vnd.android.package-archive")
                // предпочитаем системный установщик пакетов, если он среди обработчиков
                runCatching {
                    // Target order is the two named installer packages as listed, then any handler
                    // whose package name contains "packageinstaller". If none matches, the intent
                    // stays implicit. A failing query is absorbed by runCatching, so the launch
                    // still goes ahead.
                    val pkgs = ctx.packageManager.queryIntentActivities(i, 0).map { it.activityInfo.packageName }
                    val target = listOf("com.android.packageinstaller", "com.google.android.packageinstaller")
                        .firstOrNull { it in pkgs }
                        ?: pkgs.firstOrNull { it.contains("packageinstaller") }
                    if (target != null) i.setPackage(target)
                }
                // NEW_TASK lets a context that is not an activity start the installer. The read
                // grant lets the installer open the content URI, which it could not read
                // otherwise.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                ctx.startActivity(i)
                StepLog.mark(ctx, "update:install:launched")
            } catch (e: Throwable) {
                errorText.value = ctx.getString(R.string.update_installer_failed)
                phase.value = Phase.ERROR
            }
        }

        fun installSilently(scope: CoroutineScope, ctx: Context, phase: MutableState<Phase>, activity: UpdateActivity, errorText: MutableState<String>) {
            scope.launch(Dispatchers.IO) {
                // INSTALLING is set from inside the IO coroutine, so the phase changes only once
                // that coroutine runs.
                phase.value = Phase.INSTALLING
                updateRootSilentInstall(ctx, phase, activity, errorText)
            }
        }

        fun startDownload(url: String, ctx: Context, scope: CoroutineScope, errorText: MutableState<String>, phase: MutableState<Phase>, downloaded: MutableLongState, total: MutableLongState, activity: UpdateActivity, call: MutableState<Call?>, job: MutableState<Job?>) {
            // A blank URL, including the empty string onCreate substitutes for a missing extra,
            // fails at once without launching any coroutine.
            if (url.isBlank()) {
                errorText.value = ctx.getString(R.string.update_url_unset)
                phase.value = Phase.ERROR
                return
            }
            phase.value = Phase.DOWNLOADING
            downloaded.longValue = 0L
            // -1 marks an unknown size. OkHttp's contentLength also returns -1 when the response
            // declares no length, so the value can stay -1 after the response arrives.
            total.longValue = -1L
            StepLog.mark(ctx, "update:download:start")
            job.value = scope.launch(Dispatchers.IO) {
                try {
                    val file = apkFile(ctx)
                    file.parentFile?.mkdirs()
                    val c = OkHttpClient().newCall(Request.Builder().url(url).build())
                    // Kept so cancelDownload can cancel the HTTP call; that unblocks a pending
                    // read, which cancelling the job alone would not interrupt.
                    call.value = c
                    c.execute().use { resp ->
                        val body = resp.body
                        if (!resp.isSuccessful || body == null) throw IOException("HTTP " + resp.code)
                        total.longValue = body.contentLength()
                        body.byteStream().use { input ->
                            file.outputStream().use { out ->
                                val buf = ByteArray(64 * 1024)
                                // Copies in 64 KiB chunks and checks isActive before each read. A
                                // 150 KiB body takes three reads of at most 64 KiB each, then a
                                // read returning -1 ends the loop with downloaded at 153600.
                                while (isActive) {
                                    val n = input.read(buf)
                                    if (n < 0) break
                                    out.write(buf, 0, n)
                                    downloaded.longValue += n
                                }
                            }
                        }
                    }
                    // The download is installed only when it is a newer build of this app.
                    val newer = runCatching {
                        @Suppress("DEPRECATION")
                        val info = ctx.packageManager.getPackageArchiveInfo(file.path, 0) ?: throw IOException("not an APK")
                        // True only for the same package with a higher versionCode. With installed
                        // code 41, an archive at 42 gives true; an archive at 41 or from another
                        // package gives false; an unparsable file gives a failed Result. Because
                        // myVersionCode falls back to 0, any positive archive code counts as newer
                        // when that lookup fails.
                        info.packageName == ctx.packageName && info.versionCode > activity.myVersionCode()
                    }
                    // Skipped after cancellation, so a stopped download never reaches the outcome
                    // handler; otherwise the outcome is handled on the main thread.
                    if (isActive) withContext(Dispatchers.Main) { updateRootDownloadOutcome(newer, phase, ctx, scope, activity, errorText) }
                } catch (e: Throwable) {
                    // после отмены текст ошибки уже выставлен
                    if (isActive) {
                        // Uses the exception message, for example "HTTP 404" from the check above,
                        // and falls back to toString when the message is null.
                        errorText.value = e.message ?: e.toString()
                        phase.value = Phase.ERROR
                    }
                }
            }
        }

        fun cancelDownload(ctx: Context, scope: CoroutineScope, call: MutableState<Call?>, job: MutableState<Job?>, errorText: MutableState<String>, phase: MutableState<Phase>) {
            try {
                // The call is cancelled first so a blocked read fails. Then the job is cancelled,
                // so the catch in startDownload sees isActive false and keeps the stop message set
                // here.
                call.value?.cancel()
            } catch (e: Throwable) {
            }
            job.value?.cancel()
            errorText.value = ctx.getString(R.string.update_download_stopped)
            phase.value = Phase.ERROR
            // Deletes the partial file in the background; a failed delete is ignored.
            scope.launch(Dispatchers.IO) { runCatching { apkFile(ctx).delete() } }
        }
    }

    /**
     * Incremented on every resume. The LaunchedEffect keyed on it reruns each time, which is how a
     * return from settings is noticed.
     */
    private val resumeTick = androidx.compose.runtime.mutableIntStateOf(0)

    // только язык интерфейса
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }
    override fun onResume() {   // вернулись из настроек «Установка из неизвестных» — авто-разрешение и продолжение
        super.onResume()
        resumeTick.intValue++
    }
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.mark(this, "update:create")
        Ui.applyOrientation(this)
        // Missing extras become empty strings, and forced defaults to false.
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val message = intent.getStringExtra(EXTRA_MESSAGE).orEmpty()
        val forced = intent.getBooleanExtra(EXTRA_FORCED, false)
        setContent { SpecterTheme { UpdateRoot(url, message, forced) } }
    }

    @Suppress("DEPRECATION")
    internal fun myVersionCode(): Int = try {
        packageManager.getPackageInfo(packageName, 0).versionCode
    } catch (e: Exception) {
        0
    }

    /**
     * Below API 26 this is always false, so the screen starts in DOWNLOADING there.
     */
    internal fun needsInstallPermission(): Boolean =
        Build.VERSION.SDK_INT >= 26 && !packageManager.canRequestPackageInstalls()

    enum class Phase { NEED_PERMISSION, DOWNLOADING, INSTALLING, READY, NOT_NEWER, ERROR }

    @Composable
    private fun UpdateRoot(url: String, message: String, forced: Boolean) {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        // получи разрешение — и качать сразу, без лишнего экрана
        val phase = remember { mutableStateOf(if (needsInstallPermission()) Phase.NEED_PERMISSION else Phase.DOWNLOADING) }
        val downloaded = remember { mutableLongStateOf(0L) }
        val total = remember { mutableLongStateOf(-1L) }
        val errorText = remember { mutableStateOf("") }
        val call = remember { mutableStateOf<okhttp3.Call?>(null) }
        val job = remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }

        // Also runs on first composition, where it does nothing while permission is still missing.
        // After the user grants it in settings and comes back, the next resume starts the
        // download. The phase check blocks a second start once DOWNLOADING is set.
        androidx.compose.runtime.LaunchedEffect(resumeTick.intValue) {   // вернулись из настроек — авто-разрешаем и качаем
            if (phase.value == Phase.NEED_PERMISSION && !needsInstallPermission()) {
                startDownload(url, ctx, scope, errorText, phase, downloaded, total, this@UpdateActivity, call, job)
            }
        }
        LaunchedEffect(Unit) { updateRootDownloadGate(ctx, phase, job, url, scope, errorText, downloaded, total, this@UpdateActivity, call) }
        LaunchedEffect(Unit) { updateRootFrameLog(ctx) }

        IsoBackdrop(Modifier.fillMaxSize(), hazeSource = true) {
            UpdateRootContent(message, ctx, forced, this@UpdateActivity, scope, url, phase, total, downloaded, call, job, errorText).Content()
        }

        // Runs once when UpdateRoot enters composition and removes leftover files whose names
        // differ from the current APK.
        LaunchedEffect(Unit) { cleanupUpdates(ctx) }
    }
}
