package com.eldenix.specter8k

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * The crash report: an uncaught exception is written to [file] before the process dies, and the
 * next start (SplashActivity) shows it in CrashActivity.
 */
object CrashLog {
    fun file(ctx: Context): File = File(ctx.filesDir, "specter_crash.txt")

    @Volatile private var appCtx: Context? = null

    /** Installs the process-wide handler once; the previous handler still runs after the write. */
    fun install(ctx: Context) {
        appCtx = ctx.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        if (prev is Handler) return
        Thread.setDefaultUncaughtExceptionHandler(Handler(prev))
    }

    private class Handler(private val prev: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            try {
                val trace = StringWriter().also { e.printStackTrace(PrintWriter(it)) }
                appCtx?.let { file(it).writeText("thread: ${t.name}\n$trace") }
            } catch (_: Throwable) {}
            prev?.uncaughtException(t, e)
        }
    }
}
