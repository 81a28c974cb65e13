package com.eldenix.specter8k

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Collections
import okhttp3.Response

/**
 * Background download engine.
 *
 * A single daemon worker thread pops QUEUED items in store order and
 * downloads them ONE AT A TIME with progress persistence and resume.
 * Enqueue is rejected when the downloads volume is low on space.
 *
 * Resume uses the .part convention: the downloader appends bytes to the
 * item's .part file, and on completion the .part file is renamed to the
 * final file. On resume it passes the .part length to the download request;
 * an HTTP 206 appends, while a 200 (server ignored the range) restarts the
 * file from zero. [DownloadsStore] partFileFor/fileFor provide the paths.
 *
 * Streaming coexistence: the engine peeks [PlaybackBus.streaming] and the
 * live ExoPlayer; while either says we are streaming it will not start a
 * new item and waits until streaming stops.
 */
object DownloadEngine {

    // Worker idle/park interval and the yield poll while streaming is active.
    private const val PARK_WAIT_MS = 2000L
    private const val DEFER_WAIT_MS = 5000L

    // Reject an enqueue when usable space on the downloads volume is at or
    // under this floor.
    private const val MIN_FREE_BYTES = 268_435_456L // 256 MB

    // Persist byte progress at most this often.
    private const val PROGRESS_STEP_BYTES = 512L * 1024L

    @Volatile private var workerStarted = false
    private val lock = Object()
    @Volatile private var appCtx: Context? = null

    // Live handles for the item currently downloading. currentResponse lets
    // pause()/delete close the stream so a blocked read unwinds immediately;
    // pauseKey marks an in-flight pause; cancelledKeys marks an in-flight
    // delete so the write loop stops and the settle path removes the .part.
    @Volatile private var currentKey: String? = null
    @Volatile private var currentResponse: Response? = null
    @Volatile private var pauseKey: String? = null
    private val cancelledKeys: MutableSet<String> =
        Collections.synchronizedSet(HashSet<String>())

    /**
     * Enqueue [item] and nudge the worker. Space-gated at enqueue: if the
     * downloads volume has no usable room above the floor the item is
     * LOGGED and NOT queued. Returns true if the item was queued (or was
     * already present and is in flight / done).
     */
    fun enqueue(ctx: Context, item: DownloadItem): Boolean {
        val app = ctx.applicationContext
        // The worker reads this context; until one is stored it only parks.
        appCtx = app
        val free = try { DownloadsStore.dir(app).usableSpace } catch (t: Exception) { 0L }
        // Usable space at or below 256 MB is rejected. A failed space query counts as 0 and is
        // rejected too.
        if (free <= MIN_FREE_BYTES) {
            StepLog.mark(app, "dl:reject-space:${item.key}")
            return false
        }
        val existing = DownloadsStore.item(app, item.key)
        if (existing != null) {
            // DONE and in-flight entries are left as they are. PAUSED and ERROR fall through and
            // are re-queued with their partial bytes.
            when (existing.status) {
                "DONE" -> return true
                "RUNNING",
                "QUEUED" -> {
                    kick(app)
                    return true
                }
            }
        }
        // Stale delete and pause markers are cleared so the new run is not stopped on its first
        // loop check.
        cancelledKeys.remove(item.key)
        if (pauseKey == item.key) pauseKey = null
        // Re-enqueue of an existing paused/errored entry keeps its partial
        // bytes; brand-new entries keep the item's own values.
        val merged = if (existing != null) {
            item.copy(
                status = "QUEUED",
                bytes = existing.bytes,
                total = if (existing.total > 0L) existing.total else item.total,
                updatedAt = System.currentTimeMillis(),
            )
        } else {
            item.copy(
                status = "QUEUED",
                updatedAt = System.currentTimeMillis(),
            )
        }
        DownloadsStore.upsert(app, merged)
        StepLog.mark(app, "dl:enqueue:${item.key}")
        kick(app)
        return true
    }

    /**
     * Pause (not delete) [key]. If it is the running item its response is
     * closed and the active download settles PAUSED keeping its .part.
     */
    fun pause(ctx: Context, key: String) {
        val app = ctx.applicationContext
        appCtx = app
        val cur = DownloadsStore.item(app, key) ?: return
        if (cur.status != "RUNNING" &&
            cur.status != "QUEUED") return
        if (cur.status == "RUNNING") {
            // The marker is set before the close so the write loop and the catch path read the
            // closure as a pause, not a failure.
            pauseKey = key
            // Only the response of this key is closed; a RUNNING row left by an earlier process
            // is not the one downloading.
            if (currentKey == key) try { currentResponse?.close() } catch (t: Exception) {}
        }
        // A QUEUED item just becomes PAUSED so the worker skips it.
        DownloadsStore.setStatus(app, key, "PAUSED")
        wake()
    }

    /**
     * Resume a paused (or errored) item from its persisted .part bytes.
     * The writer reads `already` from the .part length and the download
     * request picks up at that offset.
     */
    fun resume(ctx: Context, key: String) {
        val app = ctx.applicationContext
        appCtx = app
        val cur = DownloadsStore.item(app, key) ?: return
        if (cur.status != "PAUSED" &&
            cur.status != "ERROR") {
            if (cur.status == "QUEUED") kick(app)
            return
        }
        cancelledKeys.remove(key)
        if (pauseKey == key) pauseKey = null
        DownloadsStore.setStatus(app, key, "QUEUED")
        kick(app)
    }

    /** Error retry is just a resume from the persisted .part bytes. */
    fun retry(ctx: Context, key: String) = resume(ctx, key)

    /**
     * Cancel and delete [key]: stop an in-flight transfer, then remove the
     * store entry AND the .part / final files. Use this for an explicit
     * user delete.
     */
    fun cancelAndDelete(ctx: Context, key: String) {
        val app = ctx.applicationContext
        appCtx = app
        // The marker is set before the close so the interrupted read settles as cancelled, not
        // ERROR.
        cancelledKeys.add(key)
        if (currentKey == key) {
            try { currentResponse?.close() } catch (t: Exception) {}
        }
        val cur = DownloadsStore.item(app, key)
        // The row is removed before the files. settleCancelled deletes the .part only once the row
        // is gone, so this order lets either side clean up.
        DownloadsStore.remove(app, key)
        if (cur != null) {
            try { DownloadsStore.fileFor(app, cur).delete() } catch (t: Exception) {}
            try { DownloadsStore.partFileFor(app, cur).delete() } catch (t: Exception) {}
        }
        StepLog.mark(app, "dl:delete:$key")
        wake()
    }

    /** Start (or wake) the singleton worker thread. Safe to call repeatedly. */
    private fun kick(ctx: Context) {
        appCtx = ctx.applicationContext
        synchronized(lock) {
            if (!workerStarted) {
                // The flag is set under the lock so concurrent kicks start only one worker.
                workerStarted = true
                // No worker ran yet in this process, so a RUNNING row is one the last process left:
                // it queues again and resumes from its .part.
                DownloadsStore.queue(ctx).filter { it.status == "RUNNING" }
                    .forEach { DownloadsStore.setStatus(ctx, it.key, "QUEUED") }
                Thread { workerLoop() }.apply {
                    isDaemon = true
                    name = "SpecterDownloads"
                }.start()
            }
            lock.notifyAll()
        }
    }

    /** Wake the parked worker. */
    private fun wake() {
        synchronized(lock) { lock.notifyAll() }
    }

    /** Park on the shared monitor until the next wake or the timeout. */
    private fun park() {
        synchronized(lock) {
            // This returns on wake() or after 2 s. Interrupts are ignored, and the loop rechecks
            // the store either way.
            try { lock.wait(PARK_WAIT_MS) } catch (t: InterruptedException) {}
        }
    }

    /** Yield wait while streaming is active. */
    private fun deferWait() {
        synchronized(lock) {
            try { lock.wait(DEFER_WAIT_MS) } catch (t: InterruptedException) {}
        }
    }

    /** True while playback owns the path: the global [PlaybackBus] flag or
     *  the live ExoPlayer holder define "we are streaming". */
    private fun isStreamingNow(): Boolean {
        if (PlaybackBus.streaming) return true
        return try {
            // Any failure reading the player counts as not streaming, so it cannot hold downloads
            // back.
            val p = LivePlayerHolder.player
            p != null && p.isPlaying
        } catch (t: Throwable) {
            false
        }
    }

    /** True if [key] is the item the user paused mid-download. */
    private fun isPaused(key: String): Boolean = (pauseKey == key)

    /** True if [key] was deleted mid-download. */
    private fun isCancelled(key: String): Boolean = cancelledKeys.contains(key)

    // ---- Worker ----------------------------------------------------------

    private fun workerLoop() {
        while (true) {
            try {
                val ctx = appCtx
                if (ctx == null) { park(); continue }
                // Store order decides priority; only the first QUEUED item runs, one at a time.
                val next = DownloadsStore.queue(ctx).firstOrNull {
                    it.status == "QUEUED"
                }
                if (next == null) {
                    park()
                    continue
                }
                runOne(ctx, next)
            } catch (t: Throwable) {
                try {
                    appCtx?.let { StepLog.mark(it, "dl:error:worker:${t.javaClass.simpleName}") }
                } catch (x: Exception) {}
                park()
            }
        }
    }

    /**
     * Download one queued item to completion, pause, error, or cancel.
     * Settles its own terminal status.
     */
    private fun runOne(ctx: Context, queued: DownloadItem) {
        val key = queued.key
        // This is published so cancelAndDelete() closes the response only when its key is the
        // running one.
        currentKey = key
        var resp: Response? = null
        try {
            // Re-read fresh: it may have been paused/deleted since dequeue.
            val cur0 = DownloadsStore.item(ctx, key) ?: return
            if (cur0.status != "QUEUED") return

            // Streaming priority: hold off starting until playback idles.
            if (isStreamingNow()) {
                StepLog.mark(ctx, "dl:defer-streaming:$key")
                while (true) {
                    if (!isStreamingNow()) break
                    // This polls every 5 s, or sooner on wake().
                    deferWait()
                    // A pause/delete during the wait must still apply.
                    val check = DownloadsStore.item(ctx, key) ?: return
                    if (check.status != "QUEUED") return
                }
            }
            val item = DownloadsStore.item(ctx, key) ?: return
            if (item.status != "QUEUED") return
            // A delete marker still set for a live QUEUED row is dropped, and the item is skipped
            // for this pass.
            if (isCancelled(key)) { cancelledKeys.remove(key); return }

            DownloadsStore.setStatus(ctx, key, "RUNNING")
            // Bail if the row is gone after the status write.
            if (DownloadsStore.item(ctx, key) == null) return
            val part = DownloadsStore.partFileFor(ctx, item)
            var already = try { if (part.exists()) part.length() else 0L }
                catch (t: Exception) { 0L }
            var total = item.total

            StepLog.mark(ctx, "dl:start:$key from=$already")

            try {
                val r = ContentApi.openDownload(item.url, already)
                resp = r
                // This is published so pause() and cancelAndDelete() can close the response from
                // another thread.
                currentResponse = r
                if (r == null) {
                    fail(ctx, key, "OpenFailed")
                    return
                }
                // A pause or delete that arrived while the request was opening found no response
                // to close, so it is caught here before any bytes are written.
                if (isCancelled(key)) {
                    settleCancelled(ctx, key, part); return
                }
                if (isPaused(key)) {
                    settlePaused(ctx, key, already, total); return
                }

                val code = r.code
                if (code != 200 && code != 206) {
                    fail(ctx, key, "Http$code")
                    return
                }
                // 206 appends; 200 (server ignored Range) restarts cleanly.
                val append = (already > 0L && code == 206)
                // A 200 means the body starts at byte zero, so `already` resets and the .part is
                // opened without append, which truncates it. For example, a 3 MB .part answered
                // with 200 is rewritten from scratch.
                if (!append) already = 0L

                val body = r.body ?: run { fail(ctx, key, "EmptyBody"); return }
                // OkHttp reports -1 when the length is unknown, and a failed query is treated the
                // same way.
                var bodyLen = try { body.contentLength() } catch (t: Exception) { -1L }
                total = when {
                    // A 206 body holds only the remaining bytes, so total is the offset plus the
                    // body length: 3,000,000 already plus a 7,000,000-byte body gives 10,000,000.
                    // An unknown length falls back to the stored total, else -1.
                    code == 206 && bodyLen >= 0L -> already + bodyLen
                    code == 200 && bodyLen >= 0L -> bodyLen
                    else -> if (item.total > 0L) item.total else -1L
                }
                // Persist the resolved total unless the row was deleted
                // meanwhile; never re-upsert a deleted row.
                if (DownloadsStore.item(ctx, key) != null && !isCancelled(key)) {
                    DownloadsStore.updateProgress(ctx, key, already, total)
                }

                var lastPersisted = already
                var paused = false
                var cancelled = false
                FileOutputStream(part, append).use { fos ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(65536)
                        while (true) {
                            if (isCancelled(key)) { cancelled = true; break }
                            if (isPaused(key)) { paused = true; break }
                            val n = input.read(buf)
                            if (n < 0) break
                            fos.write(buf, 0, n)
                            already += n
                            // With 64 KiB reads, this writes progress about every 8 reads (512
                            // KiB) instead of on every chunk.
                            if (already - lastPersisted >= PROGRESS_STEP_BYTES) {
                                // Never re-upsert a deleted item: guard
                                // every mid-stream persist on existence.
                                if (!isCancelled(key) &&
                                    DownloadsStore.item(ctx, key) != null) {
                                    DownloadsStore.updateProgress(ctx, key, already, total)
                                }
                                // This advances even when the write was skipped for a deleted row,
                                // so the check does not fire on every later chunk.
                                lastPersisted = already
                            }
                        }
                        fos.flush()
                    }
                }

                // The markers are rechecked because a closed stream may also just end the loop
                // with -1, which would otherwise look like completion.
                if (cancelled || isCancelled(key)) {
                    settleCancelled(ctx, key, part); return
                }
                if (paused || isPaused(key)) {
                    settlePaused(ctx, key, already, total); return
                }

                // Finalize: rename .part -> final, only while the row still
                // exists and is RUNNING.
                val fresh = DownloadsStore.item(ctx, key) ?: return
                // The row left RUNNING, for example paused after the last read. The .part is kept
                // and its bytes recorded instead of finalizing.
                if (fresh.status != "RUNNING") {
                    DownloadsStore.updateProgress(ctx, key, already, total)
                    return
                }
                val finalFile = DownloadsStore.fileFor(ctx, fresh)
                var renamed = false
                if (part.exists()) {
                    try {
                        // The target is cleared first so the rename does not meet an older final
                        // file.
                        if (finalFile.exists()) finalFile.delete()
                    } catch (t: Exception) {}
                    try {
                        renamed = part.renameTo(finalFile)
                    } catch (t: Exception) { renamed = false }
                    if (!renamed && part.exists()) {
                        // Copy fallback when the rename fails.
                        try {
                            FileInputStream(part).use { inp ->
                                FileOutputStream(finalFile, false).use { o -> inp.copyTo(o) }
                            }
                            // The copy counts as success only when the lengths match. Otherwise
                            // the .part is kept and the item fails with RenameFailed.
                            if (finalFile.exists() && finalFile.length() == part.length()) {
                                part.delete()
                                renamed = true
                            }
                        } catch (t: Exception) { renamed = false }
                    }
                }
                if (!renamed || !finalFile.exists()) {
                    fail(ctx, key, "RenameFailed")
                    return
                }
                val finalLen = finalFile.length()
                // A row deleted during finalize must not come back as DONE, and the finished file
                // is removed.
                val doneItem = DownloadsStore.item(ctx, key) ?: run {
                    // deleted while finalizing: ensure the file is gone too.
                    try { finalFile.delete() } catch (t: Exception) {}
                    return
                }
                // Bytes and total both take the final file length, replacing whatever the server
                // reported.
                DownloadsStore.upsert(
                    ctx,
                    doneItem.copy(
                        status = "DONE",
                        bytes = finalLen,
                        total = finalLen,
                        updatedAt = System.currentTimeMillis(),
                    )
                )
                StepLog.mark(ctx, "dl:done:$key bytes=$finalLen")
            } catch (t: Throwable) {
                // Closing the response from pause() or cancelAndDelete() can make the blocked read
                // throw. The markers are checked first so that closure settles as paused or
                // cancelled instead of ERROR.
                if (isCancelled(key)) settleCancelled(ctx, key, part)
                else if (isPaused(key)) settlePaused(ctx, key, already, total)
                else fail(ctx, key, t.javaClass.simpleName)
            }
        } finally {
            val r = resp
            if (r != null) {
                try { r.close() } catch (t: Exception) {}
                // The identity check clears the handle only if no later run replaced it.
                if (currentResponse === r) currentResponse = null
            }
            if (currentKey == key) currentKey = null
        }
    }

    /** Item cancelled mid-run: drop the marker and, if the store entry is
     *  gone, the .part file. */
    private fun settleCancelled(ctx: Context, key: String, part: File) {
        cancelledKeys.remove(key)
        // Only remove the .part once the store entry has been removed.
        if (DownloadsStore.item(ctx, key) == null) {
            try { part.delete() } catch (t: Exception) {}
        }
    }

    /** Item paused mid-run: persist PAUSED and the bytes-so-far. Re-reads
     *  fresh so a delete that raced in is never resurrected. */
    private fun settlePaused(ctx: Context, key: String, already: Long, total: Long) {
        if (pauseKey == key) pauseKey = null
        val base = DownloadsStore.item(ctx, key) ?: return
        // Progress is written for a row that still exists (pause() may have written PAUSED
        // already); PAUSED only for a row still RUNNING, so a row whose status changed keeps it.
        DownloadsStore.updateProgress(ctx, key, already, total)
        if (base.status == "RUNNING") DownloadsStore.setStatus(ctx, key, "PAUSED")
        StepLog.mark(ctx, "dl:paused:$key at=$already")
    }

    /** Item errored: persist ERROR so a later resume continues from the
     *  .part bytes. Skipped when the row is gone or was paused/cancelled. */
    private fun fail(ctx: Context, key: String, tag: String) {
        val base = DownloadsStore.item(ctx, key)
        // A paused or cancelled item is settled by its own path, so it is not marked ERROR here.
        // The log line is still written.
        if (base != null && !isCancelled(key) && !isPaused(key)) {
            DownloadsStore.setStatus(ctx, key, "ERROR")
        }
        StepLog.mark(ctx, "dl:error:$key:$tag")
    }
}
