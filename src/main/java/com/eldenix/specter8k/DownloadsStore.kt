/*
 * Keeps download metadata as one JSON array string in private SharedPreferences and maps each
 * entry to a file under the app's files directory. Every list operation takes the same lock, loads
 * the whole array, builds a changed copy and writes all of it back. This means two
 * read-modify-write calls in one process cannot interleave. items orders running, then queued,
 * then everything else, newest first, while queue keeps stored order. usedBytes adds up the
 * on-disk sizes, falling back to the .part file and then to the recorded byte count.
 */
package com.eldenix.specter8k

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Персистентное локальное хранилище скачиваний.
 *
 * Метаданные очереди живут в SharedPreferences('specter8k_downloads') как JSON-массив.
 * Сами файлы — в <filesDir>/downloads/; недокачанный файл лежит рядом как <name>.part.
 */
object DownloadsStore {

    private const val PREFS = "specter8k_downloads"
    private const val K_ITEMS = "items"

    const val ST_QUEUED = "QUEUED"
    const val ST_RUNNING = "RUNNING"
    const val ST_PAUSED = "PAUSED"
    const val ST_ERROR = "ERROR"
    const val ST_DONE = "DONE"

    private val lock = Any()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun sha256Hex(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder()
        for (b in bytes) {
            // Masking stops sign extension, so byte -1 becomes 255 and prints as "ff"; each byte
            // gives two lowercase hex digits, 64 characters in all.
            val v = b.toInt() and 0xff
            sb.append(String.format("%02x", v))
        }
        return sb.toString()
    }

    /**
     * acc = SHA-256(host|user) в hex — идентификатор текущего аккаунта.
     */
    fun currentAcc(ctx: Context): String {
        val cfg = AppStore.loadConfig(ctx)
        val host = cfg.primaryHost
        // With no username the hash input is just "host|".
        val user = AppStore.username(ctx) ?: ""
        return sha256Hex("$host|$user")
    }

    /**
     * Takes the first 12 hex characters of the account hash.
     */
    fun accPrefix(acc: String): String = acc.take(12)

    /** Часть ключа до '@' (весь ключ, если '@' нет). */
    fun rawKeyOf(key: String): String = key.substringBefore('@')

    // ───────────────── чтение/запись всего списка ─────────────────

    private fun load(ctx: Context): MutableList<DownloadItem> {
        // With nothing stored yet, the queue is empty.
        val raw = prefs(ctx).getString(K_ITEMS, null) ?: return mutableListOf()
        return try {
            val arr = JSONArray(raw)
            val out = ArrayList<DownloadItem>()
            for (i in 0 until arr.length()) {
                // Array elements that are not objects are skipped without error.
                val o = arr.optJSONObject(i) ?: continue
                out.add(DownloadItem(
                    key = o.optString("key"),
                    kind = o.optString("kind"),
                    id = o.optString("id"),
                    title = o.optString("title"),
                    poster = o.optString("poster"),
                    ext = o.optString("ext"),
                    url = o.optString("url"),
                    fileName = o.optString("file"),
                    bytes = o.optLong("bytes"),
                    total = o.optLong("total", -1L),
                    status = o.optString("status", ST_QUEUED),
                    updatedAt = o.optLong("at"),
                    acc = o.optString("acc")
                ))
            }
            out
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    private fun save(ctx: Context, list: List<DownloadItem>) {
        val arr = JSONArray()
        for (d in list) {
            arr.put(JSONObject()
                .put("key", d.key).put("kind", d.kind).put("id", d.id)
                .put("title", d.title).put("poster", d.poster).put("ext", d.ext)
                .put("url", d.url).put("file", d.fileName)
                .put("bytes", d.bytes).put("total", d.total)
                .put("status", d.status).put("at", d.updatedAt).put("acc", d.acc))
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // load already sees this list.
        prefs(ctx).edit().putString(K_ITEMS, arr.toString()).apply()
    }

    // ───────────────── публичное API ─────────────────

    /** Ранг статуса для сортировки: RUNNING, QUEUED — наверху; потом всё остальное. */
    internal fun statusRank(status: String): Int = when (status) {
        ST_RUNNING -> 0
        ST_QUEUED -> 1
        else -> 2
    }

    /**
     * Example: a PAUSED item updated at 900, a QUEUED item at 100 and a RUNNING item at 50 come
     * out as RUNNING, QUEUED, PAUSED.
     */
    fun items(ctx: Context): List<DownloadItem> = synchronized(lock) {
        load(ctx).sortedWith(
            compareBy<DownloadItem> { statusRank(it.status) }
                .thenByDescending { it.updatedAt }
        )
    }

    /** The downloads in store order, unsorted. */
    fun queue(ctx: Context): List<DownloadItem> = synchronized(lock) { load(ctx) }

    fun item(ctx: Context, key: String): DownloadItem? = synchronized(lock) {
        load(ctx).firstOrNull { it.key == key }
    }

    fun upsert(ctx: Context, item: DownloadItem) = synchronized(lock) {
        val list = load(ctx)
        val idx = list.indexOfFirst { it.key == item.key }
        // Matches by key: an existing entry is replaced where it sits, and a new one goes to the
        // front of the stored order.
        if (idx >= 0) list[idx] = item else list.add(0, item)
        save(ctx, list)
    }

    /**
     * Removes only the metadata entry; the downloaded or .part file stays on disk.
     */
    fun remove(ctx: Context, key: String) = synchronized(lock) {
        val list = load(ctx)
        save(ctx, list.filterNot { it.key == key })
    }

    fun updateProgress(ctx: Context, key: String, bytes: Long, total: Long) = synchronized(lock) {
        val list = load(ctx)
        var changed = false
        val out = list.map {
            if (it.key == key) {
                changed = true
                // A non-positive total keeps the stored one, e.g. total 0 leaves a stored 5000
                // unchanged; bytes is always overwritten.
                it.copy(bytes = bytes, total = if (total > 0) total else it.total,
                    updatedAt = System.currentTimeMillis())
            } else it
        }
        // An unknown key causes no write.
        if (changed) save(ctx, out)
    }

    fun setStatus(ctx: Context, key: String, status: String) = synchronized(lock) {
        val list = load(ctx)
        var changed = false
        val out = list.map {
            if (it.key == key) {
                changed = true
                it.copy(status = status, updatedAt = System.currentTimeMillis())
            } else it
        }
        if (changed) save(ctx, out)
    }

    // ───────────────── файлы ─────────────────

    fun dir(ctx: Context): File {
        val d = File(ctx.filesDir, "downloads")
        // A failure to create the directory is ignored, so the returned File may not exist.
        try { if (!d.exists()) d.mkdirs() } catch (e: Exception) { }
        return d
    }

    fun fileFor(ctx: Context, item: DownloadItem): File = File(dir(ctx), item.fileName)
    fun partFileFor(ctx: Context, item: DownloadItem): File = File(dir(ctx), item.fileName + ".part")

    /** Суммарный объём скачиваний: финальный файл, иначе .part, иначе записанные байты. */
    fun usedBytes(ctx: Context): Long {
        var sum = 0L
        // Iterates a snapshot taken under the lock; the file checks run outside it.
        for (d in items(ctx)) {
            val f = fileFor(ctx, d)
            val p = partFileFor(ctx, d)
            val bytes = try {
                when {
                    f.exists() -> f.length()
                    p.exists() -> p.length()
                    else -> d.bytes.coerceAtLeast(0)
                }
            } catch (e: Exception) { d.bytes.coerceAtLeast(0) }
            sum += bytes
        }
        return sum
    }
}
