package com.eldenix.specter8k

import android.content.Context
import java.io.File

/**
 * Persistent step trail in specter_steps.txt, so the last marker survives a crash.
 *
 * - [mark] logs transitions for context.
 * - [armWatchdog]/[frame] watch for a frame after a transition. If none arrives
 *   in time, all thread stacks are dumped to specter_hang.txt.
 */
object StepLog {
    private fun file(ctx: Context): File {
        val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        return File(dir, "specter_steps.txt")
    }

    fun reset(ctx: Context) {
        try { file(ctx).delete() } catch (_: Throwable) {}
        mark(ctx, "trail:start")
    }

    fun mark(ctx: Context, step: String) {
        try { file(ctx).appendText("${System.currentTimeMillis()} $step\n") } catch (_: Throwable) {}
    }

    @Volatile private var watchScreen: String? = null
    @Volatile private var watchDone: Boolean = false

    /**
     * Arm a watchdog for [screen]. If no [frame] for that screen arrives within
     * 4 seconds of this call, all thread stacks are dumped to specter_hang.txt.
     */
    @Volatile private var watchPendingFor: String? = null

    // HANG dumps are throttled to one per interval.
    @Volatile private var lastHangDumpMs: Long = 0L
    private const val HANG_MIN_INTERVAL_MS = 60_000L
    private const val HANG_FILE_CAP_BYTES = 512L * 1024L   // hang file is deleted once it grows past this
    private const val HANG_MAX_FRAMES_PER_THREAD = 48      // cap each stack dump's length

    fun armWatchdog(ctx: Context, screen: String) {
        // Only arm once per screen; the watchdog thread lifts this lock when it wakes.
        if (watchPendingFor == screen) return
        watchScreen = screen
        watchDone = false
        watchPendingFor = screen
        val appCtx = ctx.applicationContext
        Thread {
            try {
                Thread.sleep(4000L)
                if (watchPendingFor == screen) watchPendingFor = null  // lift the arm lock for the next transition
                if (watchDone || watchScreen != screen) return@Thread // screen changed / frame arrived
                val now = System.currentTimeMillis()
                if (now - lastHangDumpMs < HANG_MIN_INTERVAL_MS) {
                    mark(appCtx, "$screen:HANG captured (dump throttled)")
                    return@Thread
                }
                lastHangDumpMs = now
                val sb = StringBuilder()
                sb.append("HANG screen=").append(screen).append("").append(now).append('\n')
                val all = Thread.getAllStackTraces()
                val main = all.keys.firstOrNull { it.name == "main" }
                val ordered = listOfNotNull(main) + all.keys.filter { it != main }
                for (t in ordered) {
                    sb.append("\n== Thread: ").append(t.name).append(" state=").append(t.state).append('\n')
                    val st = all[t] ?: continue
                    var frameCount = 0
                    for (frame in st) {
                        if (++frameCount > HANG_MAX_FRAMES_PER_THREAD) {
                            sb.append("    ... (truncated)\n"); break
                        }
                        sb.append("").append(frame.toString()).append('\n')
                    }
                }
                val dir = appCtx.getExternalFilesDir(null) ?: appCtx.filesDir
                val hangFile = File(dir, "specter_hang.txt")
                if (hangFile.length() > HANG_FILE_CAP_BYTES) hangFile.delete()
                hangFile.appendText(sb.toString())
                mark(appCtx, "$screen:HANG captured")
            } catch (_: Throwable) {}
        }.apply { isDaemon = true; start() }
    }

    /** Screen transitions call this to silence the watchdog. Safe to call always. */
    fun disarm(screen: String) {
        if (watchScreen == screen) watchDone = true
    }

    /** Call from a real frame callback. Disarms + marks. */
    fun frame(ctx: Context, screen: String) {
        disarm(screen)
        mark(ctx, "$screen:frame")
    }
}
