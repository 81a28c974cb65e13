/*
 * Syncs playback progress with a remote progress endpoint, using a SHA-256 hash of a fixed secret,
 * the stored username and the primary host as the account key. A pull fetches the remote state on
 * a daemon thread, applies remote clears and tombstones, merges the remote rows into LibraryStore,
 * and starts a push when local data is newer. A push posts every local entry at or above the
 * position floor, plus the clear time and tombstones, then applies the server's reply the same
 * way. lastPushMs is the only mutable state, set at each push start and read by the throttle.
 */
package com.eldenix.specter8k

import android.content.Context
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Cross-device resume sync through a single progress.php endpoint.
 *
 * The backend only ever sees SHA-256(secret, username, host) as the account
 * key, plus {position, duration, title, poster URL, ext, updated-at} per entry.
 * The secret keeps anyone who only knows the login from computing the key.
 *
 * Scope: only VOD + series episodes are read back from the server.
 */
object SyncStore {

    // Positions below this are not synced in either direction.
    private const val MIN_POSITION_MS = 15_000
    /**
     * This value is part of the hashed key, so changing it gives every account a different key and
     * leaves rows stored under the old key unreached.
     */
    private const val SECRET = "YOUR_SYNC_SECRET"
    private const val PUSH_THROTTLE_MS = 30_000L

    /**
     * Volatile because it is written on whichever thread calls startPush and read by pushThrottled
     * on another.
     */
    @Volatile private var lastPushMs = 0L

    /**
     * One shared client resolves names through SpecterNet.dns, and its short timeouts end a
     * stalled background sync within seconds.
     */
    private val http = OkHttpClient.Builder()
        .dns(SpecterNet.dns)
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()
    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    private fun baseUrl(): String =
        "https://specter.example/specter/api.php".replace("api.php", "progress.php")

    /** Pseudonymous account key, or null if no credentials are stored yet. */
    fun accountKey(ctx: Context): String? {
        return try {
            // A missing or blank username returns null, so both pull and push stop before any
            // network call.
            val u = AppStore.username(ctx)?.takeIf { it.isNotBlank() } ?: return null
            val host = AppStore.loadConfig(ctx).primaryHost
            val md = MessageDigest.getInstance("SHA-256")
            val h = md.digest("$SECRET|$u|$host".toByteArray())
            // Each byte is masked to 0..255 and printed as two hex digits, so byte -1 becomes "ff"
            // and the 32-byte digest becomes a 64-character key.
            buildString { for (b in h) append("%02x".format(b.toInt() and 0xff)) }
        } catch (_: Exception) {
            // Any failure, such as a config load error, is treated the same as having no
            // credentials.
            null
        }
    }

    /** Best-effort upload of all qualifying local entries. Never throws. */
    fun pushAsync(ctx: Context) {
        // This skips the throttle check, but startPush still records the time, so a pushThrottled
        // call right after it is held back.
        startPush(ctx)
    }

    /** Throttled upload: at most one push per 30 s. */
    fun pushThrottled(ctx: Context) {
        // With a push at t=100000, throttled calls return until t=130000. The time is stamped
        // before the thread runs, so a failed push still counts.
        if (System.currentTimeMillis() - lastPushMs < PUSH_THROTTLE_MS) return
        startPush(ctx)
    }

    /** Best-effort pull + merge; also pushes if local is ahead. */
    fun pullAsync(ctx: Context) {
        val app = ctx.applicationContext
        // Only the application context is captured, so the worker does not keep a caller's
        // Activity alive.
        thread(isDaemon = true) {
            try {
                val k = accountKey(app) ?: return@thread
                val req = Request.Builder()
                    .url("${baseUrl()}?k=$k")
                    .header("User-Agent", "Specter8k/1.0")
                    .build()
                val remote = http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("http ${resp.code}")
                    parseResponse(resp.body?.string().orEmpty())
                }
                // Push when local has anything newer than the remote copy.
                // Positions below the sync floor are ignored.
                val local = LibraryStore.progressList(app).filter { it.positionMs >= MIN_POSITION_MS }
                val remoteAt = HashMap<String, Long>(remote.entries.size).apply {
                    for (e in remote.entries) put(e.key, e.updatedAt)
                }
                val localClearedAt = LibraryStore.progressClearedAt(app)
                val localTombstones = LibraryStore.progressTombstones(app)
                // This is computed before the remote deletions and merge change the local store.
                // An entry the server lacks or has older counts as ahead, and so does a newer
                // clear or a tombstone newer than the remote one, with a missing remote tombstone
                // read as 0.
                val localAhead = local.any { e ->
                    val r = remoteAt[e.key]
                    r == null || e.updatedAt > r
                } ||
                    localClearedAt > remote.clearedAt ||
                    localTombstones.any { (key, at) -> (remote.tombstones[key] ?: 0L) < at }

                // Apply remote deletions before merging remote rows.
                LibraryStore.applySyncDeletions(app, remote.clearedAt, remote.tombstones)
                LibraryStore.mergeRemote(app, remote.entries)
                StepLog.mark(app, "sync:pull:ok n=${remote.entries.size}")
                // This goes through pushAsync, so the throttle does not delay it.
                if (localAhead) pushAsync(app)
            } catch (e: Exception) {
                StepLog.mark(app, "sync:pull:fail:${failName(e)}")
            }
        }
    }

    private fun startPush(ctx: Context) {
        lastPushMs = System.currentTimeMillis()
        val app = ctx.applicationContext
        thread(isDaemon = true) {
            try {
                val k = accountKey(app) ?: return@thread
                val entries = LibraryStore.progressList(app)
                    .filter { it.positionMs >= MIN_POSITION_MS }
                // Items are keyed by entry key, and "tomb" maps each deleted key to its deletion
                // time.
                val body = JSONObject()
                    .put("k", k)
                    .put("items", buildItems(entries))
                    .put("clearedAt", LibraryStore.progressClearedAt(app))
                    .put("tomb", buildTombstones(LibraryStore.progressTombstones(app)))
                    .toString()
                val req = Request.Builder()
                    .url(baseUrl())
                    .header("User-Agent", "Specter8k/1.0")
                    .post(body.toRequestBody(JSON_MEDIA))
                    .build()
                val merged = http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("http ${resp.code}")
                    parseResponse(resp.body?.string().orEmpty())
                }
                // The reply is treated as the server's merged state and applied as a pull would
                // apply it, deletions first.
                LibraryStore.applySyncDeletions(app, merged.clearedAt, merged.tombstones)
                LibraryStore.mergeRemote(app, merged.entries)
                StepLog.mark(app, "sync:push:ok n=${merged.entries.size}")
            } catch (e: Exception) {
                StepLog.mark(app, "sync:push:fail:${failName(e)}")
            }
        }
    }

    private fun failName(e: Exception): String =
        e::class.java.simpleName.ifBlank { "Exception" }

    private fun buildItems(entries: List<ProgressEntry>): JSONObject {
        val items = JSONObject()
        for (e in entries) {
            // put replaces an existing key, so if two entries share a key the later one is sent.
            items.put(
                e.key,
                JSONObject()
                    .put("pos", e.positionMs)
                    .put("dur", e.durationMs)
                    .put("title", e.name)
                    .put("poster", e.image)
                    .put("ext", e.ext)
                    .put("at", e.updatedAt)
            )
        }
        return items
    }

    private fun buildTombstones(t: Map<String, Long>): JSONObject {
        val o = JSONObject()
        for ((k, v) in t) o.put(k, v)
        return o
    }

    /** Parses {ok, items, clearedAt, tomb} into entries + remote delete state. */
    private fun parseResponse(body: String): RemoteState {
        val root = JSONObject(body)
        // A reply without "ok" is accepted. Only a present "ok" that does not read as true throws.
        if (root.has("ok") && !root.optBoolean("ok", false)) {
            throw IllegalStateException("server not ok")
        }
        val items = root.optJSONObject("items")
        val tomb = mutableMapOf<String, Long>()
        root.optJSONObject("tomb")?.let { t ->
            val keys = t.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // optLong yields 0 for a non-numeric value.
                tomb[k] = t.optLong(k)
            }
        }
        return RemoteState(
            entries = if (items == null) emptyList() else parseItems(items),
            clearedAt = root.optLong("clearedAt", 0),
            tombstones = tomb
        )
    }

    private data class RemoteState(
        val entries: List<ProgressEntry>,
        val clearedAt: Long,
        val tombstones: Map<String, Long>
    )

    /** Server rows -> local VOD + EP entries only. */
    private fun parseItems(items: JSONObject): List<ProgressEntry> {
        val out = ArrayList<ProgressEntry>()
        val keys = items.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // "VOD:42" gives mode VOD and id "42". "LIVE:7" or a key without a colon is skipped,
            // and "EP:" is dropped at the next check because its id is empty.
            val mode = when (key.substringBefore(":", "")) {
                "VOD" -> "VOD"
                "EP" -> "EP"
                else -> continue
            }
            val id = key.substringAfter(":", "")
            if (id.isEmpty()) continue
            // Non-object values are skipped, and missing fields default to an empty string or 0.
            val d = items.optJSONObject(key) ?: continue
            out.add(
                ProgressEntry(
                    key = key,
                    mode = mode,
                    id = id,
                    name = d.optString("title"),
                    image = d.optString("poster"),
                    ext = d.optString("ext"),
                    positionMs = d.optInt("pos"),
                    durationMs = d.optInt("dur"),
                    updatedAt = d.optLong("at")
                )
            )
        }
        return out
    }
}
