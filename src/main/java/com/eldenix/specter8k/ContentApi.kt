package com.eldenix.specter8k

import android.content.Context
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object ContentApi {
    private const val TTL_CATS = 1_800_000L
    private const val TTL_EPG = 180_000L
    private const val TTL_INFO = 1_800_000L
    private const val TTL_LISTS = 600_000L

    @Volatile var forceNextRails: Boolean = false
    @Volatile var preferTs: Boolean = false   // caller prefers the alternate live URL form first

    private val client: OkHttpClient = OkHttpClient.Builder().dns(SpecterNet.dns)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // A separate client with a long read window for the whole-catalog GETs (get_live/vod/series_streams with no category),
    // which are streamed to disk and parsed as they are read.
    private val clientLong: OkHttpClient = OkHttpClient.Builder().dns(SpecterNet.dns)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    // Status of the last list/info load: "" when healthy, otherwise "timeout", "http <code>", "parse" or an exception name.
    @Volatile var lastListError: String = ""
        private set

    // Keys with a background cache refresh already in flight.
    private val refreshing = Collections.synchronizedSet(HashSet<String>())

    // Per-key lock objects for forced fetches.
    private val fetchLocks = ConcurrentHashMap<String, Any>()
    private fun lockFor(key: String): Any = fetchLocks.computeIfAbsent(key) { Any() }

    @Volatile private var appCtx: android.content.Context? = null

    // The app context when the device is in light mode, else null.
    private fun lightCtx(): android.content.Context? { val c = appCtx ?: return null; return if (DeviceProfile.isLight(c)) c else null }

    // Context for the compact catalog DB.
    private fun dbCtx(): android.content.Context? = appCtx

    @Volatile private var cacheDir: File? = null

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        if (cacheDir != null) return  // already initialised
        val d = File(ctx.cacheDir, "api_cache"); d.mkdirs(); cacheDir = d
        try {
            // Evict the oldest files (by mtime) until the cache is at most 80 MB.
            val files = d.listFiles()?.sortedBy { it.lastModified() } ?: emptyList()
            var total = files.sumOf { it.length() }
            var i = 0
            while (total > 80L * 1024 * 1024 && i < files.size) { total -= files[i].length(); files[i].delete(); i++ }
        } catch (_: Exception) {}
    }

    private fun cacheFile(key: String): File? {
        val d = cacheDir ?: return null
        val h = CatalogDb.sha256Hex(key)
        return File(d, h)
    }

    private fun readCache(key: String): Pair<Long, String>? {
        val f = cacheFile(key) ?: return null
        return try {
            if (!f.exists()) return null
            val text = f.readText(Charsets.UTF_8)
            val nl = text.indexOf('\n'); if (nl < 0) return null
            Pair(text.substring(0, nl).toLongOrNull() ?: 0L, text.substring(nl + 1))
        } catch (e: Exception) { null }
    }

    private fun writeCache(key: String, body: String) {
        val f = cacheFile(key) ?: return
        try {
            // Write to a sibling temp file, then rename it over the cache file.
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(System.currentTimeMillis().toString() + "\n" + body, Charsets.UTF_8)
            if (!tmp.renameTo(f)) { tmp.copyTo(f, true); tmp.delete() }  // no-rename fallback
        } catch (_: Exception) {}
    }

    private fun fetchBody(url: HttpUrl, long: Boolean = false): String? {
        val req = Request.Builder().url(url).header("User-Agent", "Specter8k/1.0").build()
        return try {
            (if (long) clientLong else client).newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) { lastListError = "http ${resp.code}"; null } else resp.body?.string()?.trim()
            }
        } catch (e: Exception) {
            lastListError = if (e is java.net.SocketTimeoutException) "timeout" else e.javaClass.simpleName
            null
        }
    }

    private fun parseBody(body: String): Any? = when {
        body.startsWith("[") -> try { JSONArray(body) } catch (_: Exception) { null }
        body.startsWith("{") -> try { JSONObject(body) } catch (_: Exception) { null }
        else -> null
    }

    private fun apiUrl(
        host: String,
        user: String,
        pass: String,
        action: String,
        extra: Map<String, String> = emptyMap()
    ): HttpUrl? {
        val base = host.trim().trimEnd(*charArrayOf())
        val url = (base + "/player_api.php").toHttpUrlOrNull() ?: return null
        val b = url.newBuilder()
            .addQueryParameter("username", user)
            .addQueryParameter("password", pass)
        if (action.isNotEmpty()) b.addQueryParameter("action", action)
        extra.forEach { (k, v) -> b.addQueryParameter(k, v) }
        return b.build()
    }

    private fun getJson(url: HttpUrl, ttlMs: Long = TTL_LISTS, force: Boolean = false): Any? {
        val key = url.toString()
        if (!force) {
            val cached = readCache(key)
            if (cached != null) {
                val age = System.currentTimeMillis() - cached.first
                // Stale → serve the cached body now and refresh in the background (stale-while-revalidate).
                if (age >= ttlMs && refreshing.add(key)) thread {
                    try { val b = fetchBody(url); if (b != null && (b.startsWith("[") || b.startsWith("{"))) writeCache(key, b) }
                    // An OOM must not kill the process — drop this refresh and let a later open retry.
                    catch (_: OutOfMemoryError) {} finally { refreshing.remove(key) }
                }
                val parsed = try { parseBody(cached.second) } catch (_: OutOfMemoryError) { null }
                if (parsed != null) return parsed
                try { cacheFile(key)?.delete() } catch (_: Exception) {}  // unparseable cache file
            }
        }
        else {
            // Forced: under the per-key lock, reuse a cache file written by another caller since we started waiting;
            // otherwise fetch.
            val waitStart = System.currentTimeMillis()
            return synchronized(lockFor(key)) {
                val fresh = readCache(key)
                val justFetched = fresh != null && fresh.first >= waitStart
                val reparsed = if (justFetched) try { parseBody(fresh!!.second) } catch (_: OutOfMemoryError) { null } else null
                if (reparsed != null) { lastListError = ""; reparsed }
                else fetchFresh(url, key)
            }
        }
        return fetchFresh(url, key)
    }

    // Blocking fetch on the long-read client; caches the body when it looks like JSON.
    private fun fetchFresh(url: HttpUrl, key: String): Any? {
        val body = try { fetchBody(url, true) } catch (_: OutOfMemoryError) { lastListError = ""; return null }
        if (body == null) return null
        if (body.startsWith("[") || body.startsWith("{")) writeCache(key, body)
        val parsedF: Any? = try { parseBody(body) } catch (_: OutOfMemoryError) { lastListError = ""; null }
        if (parsedF == null && lastListError.isEmpty()) lastListError = "parse"
        if (parsedF != null) lastListError = ""
        return parsedF
    }

    private fun categories(host: String, user: String, pass: String, action: String, force: Boolean = false): List<Category> {
        val url = apiUrl(host, user, pass, action) ?: return emptyList()
        val arr = getJson(url, TTL_CATS, force) as? JSONArray ?: return emptyList()
        val out = mutableListOf<Category>()
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { o ->
                out.add(Category(o.optString("category_id"), o.optString("category_name")))
            }
        }
        return out
    }

    // Account key: username + primary host.
    private fun dbKey(ctx: android.content.Context): String =
        CatalogDb.accountKey(AppStore.username(ctx) ?: "", AppStore.loadConfig(ctx).primaryHost)

    // Serves categories from the compact catalog DB when present (refreshing it in the background); otherwise fetches
    // and writes the result to the DB.
    private fun dbCategories(kind: String, force: Boolean, fetch: () -> List<Category>): List<Category> {
        val ctx = dbCtx() ?: return fetch()
        if (force) {
            val fresh = fetch()
            if (fresh.isNotEmpty()) thread { CatalogDb.writeCategories(ctx, dbKey(ctx), kind, fresh) }
            return fresh
        }
        val akey = dbKey(ctx)
        val cached = CatalogDb.readCategories(ctx, akey, kind)
        if (cached != null) {
            // Serve the DB copy; one-shot background refresh (dbRefreshing guard) so the next open is fresh.
            val key = "" + kind
            if (dbRefreshing.add(key)) thread {
                try { val fresh = fetch(); if (fresh.isNotEmpty()) CatalogDb.writeCategories(ctx, akey, kind, fresh) }
                catch (_: Exception) {} finally { dbRefreshing.remove(key) }
            }
            return cached
        }
        val fresh = fetch()
        if (fresh.isNotEmpty()) thread { CatalogDb.writeCategories(ctx, akey, kind, fresh) }
        return fresh
    }
    fun liveCategories(h: String, u: String, p: String, force: Boolean = false): List<Category> =
        dbCategories(CatalogDb.KIND_CAT_LIVE, force) { categories(h, u, p, "get_live_categories", force) }
    fun vodCategories(h: String, u: String, p: String, force: Boolean = false): List<Category> =
        dbCategories(CatalogDb.KIND_CAT_VOD, force) { categories(h, u, p, "get_vod_categories", force) }
    fun seriesCategories(h: String, u: String, p: String, force: Boolean = false): List<Category> =
        dbCategories("CAT_SERIES", force) { categories(h, u, p, "get_series_categories", force) }

    // DB keys with a background refill already in flight.
    private val dbRefreshing = java.util.Collections.synchronizedSet(HashSet<String>())

    /** Background refills of the catalog DB still running. */
    val refillsInFlight: Int get() = dbRefreshing.size
    fun liveStreams(h: String, u: String, p: String, catId: String?, force: Boolean = false): List<LiveStream> {
        val serveCtx = dbCtx()
        if (serveCtx != null) {
            val akey = dbKey(serveCtx); val cat = catId ?: ""
            if (!force) {
                val cached = CatalogDb.readLive(serveCtx, akey, cat)
                if (cached != null) {
                    val key = "LIVE:" + cat
                    if (dbRefreshing.add(key)) thread { try { val fresh = liveStreamsJson(h, u, p, catId, false); if (fresh.isNotEmpty()) CatalogDb.writeLive(serveCtx, akey, cat, fresh) } catch (_: Exception) {} finally { dbRefreshing.remove(key) } }
                    return cached
                }
            }
            val fresh = liveStreamsJson(h, u, p, catId, force)
            if (fresh.isNotEmpty()) thread { CatalogDb.writeLive(serveCtx, akey, cat, fresh) }
            return fresh
        }
        return liveStreamsJson(h, u, p, catId, force)
    }
    private fun liveStreamsJson(host: String, user: String, pass: String, catId: String?, force: Boolean = false): List<LiveStream> {
        val url = apiUrl(host, user, pass, "get_live_streams", if (catId.isNullOrEmpty()) emptyMap() else mapOf("category_id" to catId)) ?: return emptyList()
        // No category = the whole live catalog: stream it to disk and parse as we read, on clientLong.
        // Scoped lists are small → the normal buffered path.
        if (catId.isNullOrEmpty()) return getStreamedList(url, force) { m ->
            LiveStream(m["stream_id"] ?: "", m["name"] ?: "", m["stream_icon"] ?: "", m["epg_channel_id"] ?: "", truthy(m["tv_archive"]), m["tv_archive_duration"]?.toIntOrNull() ?: 0, m["category_id"] ?: "")
        }
        val arr = getJson(url, TTL_LISTS, force) as? JSONArray ?: return emptyList()
        val out = mutableListOf<LiveStream>()
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { o ->
                out.add(
                    LiveStream(
                        o.optString("stream_id"),
                        o.optString("name"),
                        o.optString("stream_icon"),
                        o.optString("epg_channel_id"),
                        truthy(o.opt("tv_archive")),
                        o.optString("tv_archive_duration").toIntOrNull() ?: o.optInt("tv_archive_duration", 0),
                        o.optString("category_id")
                    )
                )
            }
        }
        return out
    }

    fun vodStreams(h: String, u: String, p: String, catId: String?, force: Boolean = false): List<VodItem> {
        val serveCtx = dbCtx()
        if (serveCtx != null) {
            val akey = dbKey(serveCtx); val cat = catId ?: ""
            if (!force) {
                val cached = CatalogDb.readVod(serveCtx, akey, cat)
                if (cached != null) { val key = "" + cat; if (dbRefreshing.add(key)) thread { try { val fresh = vodStreamsJson(h, u, p, catId, false); if (fresh.isNotEmpty()) CatalogDb.writeVod(serveCtx, akey, cat, fresh) } catch (_: Exception) {} finally { dbRefreshing.remove(key) } }; return cached }
            }
            val fresh = vodStreamsJson(h, u, p, catId, force)
            if (fresh.isNotEmpty()) thread { CatalogDb.writeVod(serveCtx, akey, cat, fresh) }
            return fresh
        }
        return vodStreamsJson(h, u, p, catId, force)
    }
    private fun vodStreamsJson(host: String, user: String, pass: String, catId: String?, force: Boolean = false): List<VodItem> {
        val url = apiUrl(host, user, pass, "get_vod_streams", if (catId.isNullOrEmpty()) emptyMap() else mapOf("category_id" to catId)) ?: return emptyList()
        if (catId.isNullOrEmpty()) return getStreamedList(url, force) { m ->
            VodItem(m["stream_id"] ?: "", m["name"] ?: "", m["stream_icon"] ?: "", m["rating"] ?: "", m["container_extension"] ?: "", m["category_id"] ?: "")
        }
        val arr = getJson(url, TTL_LISTS, force) as? JSONArray ?: return emptyList()
        val out = mutableListOf<VodItem>()
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { o ->
                out.add(
                    VodItem(
                        o.optString("stream_id"),
                        o.optString("name"),
                        o.optString("stream_icon"),
                        o.optString("rating"),
                        o.optString("container_extension", ""),
                        o.optString("category_id")
                    )
                )
            }
        }
        return out
    }

    fun seriesList(h: String, u: String, p: String, catId: String?, force: Boolean = false): List<SeriesItem> {
        val serveCtx = dbCtx()
        if (serveCtx != null) {
            val akey = dbKey(serveCtx); val cat = catId ?: ""
            if (!force) {
                val cached = CatalogDb.readSeries(serveCtx, akey, cat)
                if (cached != null) { val key = "" + cat; if (dbRefreshing.add(key)) thread { try { val fresh = seriesListJson(h, u, p, catId, false); if (fresh.isNotEmpty()) CatalogDb.writeSeries(serveCtx, akey, cat, fresh) } catch (_: Exception) {} finally { dbRefreshing.remove(key) } }; return cached }
            }
            val fresh = seriesListJson(h, u, p, catId, force)
            if (fresh.isNotEmpty()) thread { CatalogDb.writeSeries(serveCtx, akey, cat, fresh) }
            return fresh
        }
        return seriesListJson(h, u, p, catId, force)
    }
    private fun seriesListJson(host: String, user: String, pass: String, catId: String?, force: Boolean = false): List<SeriesItem> {
        val url = apiUrl(host, user, pass, "get_series", if (catId.isNullOrEmpty()) emptyMap() else mapOf("category_id" to catId)) ?: return emptyList()
        if (catId.isNullOrEmpty()) return getStreamedList(url, force) { m ->
            SeriesItem(m["series_id"] ?: "", m["name"] ?: "", m["cover"] ?: "", m["rating"] ?: "", m["category_id"] ?: "")
        }
        val arr = getJson(url, TTL_LISTS, force) as? JSONArray ?: return emptyList()
        val out = mutableListOf<SeriesItem>()
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { o ->
                out.add(
                    SeriesItem(
                        o.optString("series_id"),
                        o.optString("name"),
                        o.optString("cover"),
                        o.optString("rating"),
                        o.optString("category_id")
                    )
                )
            }
        }
        return out
    }

    fun vodInfo(h: String, u: String, p: String, vodId: String): JSONObject? {
        val url = apiUrl(h, u, p, "get_vod_info", mapOf("" to vodId)) ?: return null
        return getJson(url, TTL_INFO) as? JSONObject
    }

    fun seriesInfo(h: String, u: String, p: String, seriesId: String): JSONObject? {
        val url = apiUrl(h, u, p, "get_series_info", mapOf("series_id" to seriesId)) ?: return null
        return getJson(url, TTL_INFO) as? JSONObject
    }

    // Full EPG table for a stream (get_simple_data_table), titles base64-decoded.
    fun epg(h: String, u: String, p: String, streamId: String): List<EpgEntry> {
        val url = apiUrl(h, u, p, "get_simple_data_table", mapOf("stream_id" to streamId)) ?: return emptyList()
        val root = getJson(url, TTL_EPG) as? JSONObject ?: return emptyList()
        val arr = root.optJSONArray("epg_listings") ?: return emptyList()
        val out = mutableListOf<EpgEntry>()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { o ->
            out.add(EpgEntry(decode64(o.optString("title")), o.optString("start"), o.optString("end"), truthy(o.opt("has_archive"))))
        }
        return out
    }

    fun shortEpg(h: String, u: String, p: String, streamId: String): List<EpgEntry> {
        val url = apiUrl(h, u, p, "get_short_epg", mapOf("stream_id" to streamId, "limit" to "2")) ?: return emptyList()
        val root = getJson(url, TTL_EPG) as? JSONObject ?: return emptyList()
        val arr = root.optJSONArray("epg_listings") ?: return emptyList()
        val out = mutableListOf<EpgEntry>()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { o ->
            out.add(EpgEntry(decode64(o.optString("title")), o.optString("start"), o.optString("end"), truthy(o.opt("has_archive"))))
        }
        return out
    }

    // EPG/archive flags arrive as 0/1 ints, "0"/"1" strings, or booleans depending on the panel.
    // Numbers are true when non-zero, strings when "1" or "true" (any case).
    private fun truthy(v: Any?): Boolean = when (v) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v == "1" || v.equals("true", true)
        else -> false
    }

    // Catch-up timeshift URLs for a past programme: /timeshift/<user>/<pass>/<dur>/<start>/<id>.
    fun timeshiftUrls(host: String, u: String, p: String, streamId: String, start: String, end: String): List<String> {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        fun parse(s: String): java.util.Date? = try { fmt.parse(s) } catch (_: Exception) { null }
        val s = parse(start) ?: return emptyList(); val e = parse(end) ?: return emptyList()
        val dur = ((e.time - s.time) / 60000).toInt(); if (dur <= 0) return emptyList()
        val startStr = SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US).format(s)
        val h = host.trim().trimEnd(*charArrayOf())
        return listOf(
            "$h/timeshift/$u/$p/$dur/$startStr/$streamId" + "",
            "$h/timeshift/$u/$p/$dur/$startStr/$streamId" + ""
        )
    }

    // "yyyy-MM-dd HH:mm:ss" (local) → epoch ms; 0 if unparseable.
    fun epgTimeMs(s: String): Long = try {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s)?.time ?: 0L
    } catch (_: Exception) { 0L }

    // Xtream EPG titles are base64-encoded.
    private fun decode64(s: String): String = try {
        String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8)
    } catch (_: Exception) { s }

    fun liveUrl(host: String, u: String, p: String, streamId: String): String {
        val h = host.trim().trimEnd(*charArrayOf())
        return "$h/live/$u/$p/$streamId" + ""
    }

    // All candidate live URLs in preference order; preferTs moves the alternate form to the front.
    fun liveUrls(host: String, u: String, p: String, streamId: String): List<String> {
        val h = host.trim().trimEnd(*charArrayOf())
        val primary = listOf("$h/live/$u/$p/$streamId" + "", "$h/$u/$p/$streamId" + "")
        val alternate = "$h/live/$u/$p/$streamId" + ""
        return if (preferTs) listOf(alternate) + primary else primary + alternate
    }

    // A streaming GET for the download path: returns the live response so the caller can pump it to disk.
    // `fromBytes > 0` adds a `Range: bytes=N-` header to resume an interrupted file. The caller owns (and closes) the
    // response; null on failure.
    fun openDownload(url: String, fromBytes: Long): Response? {
        val b = Request.Builder().url(url).header("User-Agent", "Specter8k/1.0")
        if (fromBytes > 0) b.header("Range", "bytes=$fromBytes-")
        return try { client.newCall(b.build()).execute() } catch (_: Exception) { null }
    }

    fun movieUrl(host: String, u: String, p: String, vodId: String, ext: String): String =
        host.trim().trimEnd(*charArrayOf()) + "/movie/$u/$p/$vodId.$ext"

    fun episodeUrl(host: String, u: String, p: String, epId: String, ext: String): String =
        host.trim().trimEnd(*charArrayOf()) + "/series/$u/$p/$epId.$ext"

    // ---- streaming body reads to disk + incremental parse -----------------------------------------

    // Reads one flat JSON object into a map of its string/number/boolean fields; other values are skipped.
    private fun readFlatObject(r: JsonReader): Map<String, String> {
        val out = HashMap<String, String>()
        r.beginObject()
        while (r.hasNext()) {
            val name = r.nextName()
            when (r.peek()) {
                JsonToken.STRING, JsonToken.NUMBER -> out[name] = r.nextString() ?: ""
                JsonToken.BOOLEAN -> out[name] = r.nextBoolean().toString()
                else -> r.skipValue()
            }
        }
        r.endObject()
        return out
    }

    // Parses a top-level JSON array off the stream one object at a time; non-object elements are skipped.
    // The flag is true only if the array ended cleanly.
    private fun <T> parseStreamedArray(input: InputStream, map: (Map<String, String>) -> T?): Pair<List<T>, Boolean> {
        val out = ArrayList<T>()
        var completed = false
        try {
            val r = JsonReader(InputStreamReader(input, Charsets.UTF_8))
            r.isLenient = true
            if (r.peek() == JsonToken.BEGIN_ARRAY) {
                r.beginArray()
                while (r.hasNext()) {
                    if (r.peek() == JsonToken.BEGIN_OBJECT) {
                        val item = map(readFlatObject(r))
                        if (item != null) out.add(item)
                        continue
                    }
                    r.skipValue()
                }
                r.endArray()
                completed = true
            }
            r.close()
        } catch (_: Exception) {}
        return Pair(out, completed)
    }

    // Parses the cached list file incrementally. Returns (writtenAtMs, items), or null if it is missing, unreadable or truncated.
    private fun <T> parseCacheFileStreamed(key: String, map: (Map<String, String>) -> T): Pair<Long, List<T>>? {
        val f = cacheFile(key) ?: return null
        if (!f.exists()) return null
        return try {
            BufferedInputStream(FileInputStream(f), 8192).use { ins ->
                // First line: the write timestamp.
                val lineBytes = ByteArrayOutputStream()
                var b = ins.read()
                while (b >= 0 && b != '\n'.code) { lineBytes.write(b); b = ins.read() }
                val savedAt = String(lineBytes.toByteArray(), Charsets.UTF_8).trim().toLongOrNull() ?: 0L
                val (list, done) = parseStreamedArray(ins, map)
                if (done) Pair(savedAt, list) else null
            }
        } catch (_: Exception) { null }
    }

    // Streams `url` to the disk cache while parsing it; the cache file is replaced only on a complete parse.
    // Returns null on failure or a truncated body.
    private fun <T> fetchStreamed(url: HttpUrl, map: (Map<String, String>) -> T): List<T>? {
        val key = url.toString()
        val req = Request.Builder().url(url).header("User-Agent", "Specter8k/1.0").build()
        return try {
            clientLong.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) { lastListError = "http ${resp.code}"; return null }
                val body = resp.body ?: return null
                val f = cacheFile(key)
                if (f == null) {
                    // No cache dir: parse straight off the network stream.
                    val (list, done) = body.byteStream().use { parseStreamedArray(it, map) }
                    return if (done) list else null
                }
                val tmp = File(f.parentFile, f.name + ".streamtmp")
                var parsed: List<T>? = null
                try {
                    BufferedOutputStream(FileOutputStream(tmp), 8192).use { out ->
                        out.write((System.currentTimeMillis().toString() + "\n").toByteArray(Charsets.UTF_8))
                        // Copies every byte the parser reads into the temp file.
                        val tee = object : FilterInputStream(body.byteStream()) {
                            override fun read(): Int {
                                val x = super.read()
                                if (x >= 0) out.write(x)
                                return x
                            }

                            override fun read(b: ByteArray, off: Int, len: Int): Int {
                                val n = super.read(b, off, len)
                                if (n > 0) out.write(b, off, n)
                                return n
                            }
                        }
                        val (list, done) = parseStreamedArray(tee, map)
                        if (done) parsed = list
                    }
                } catch (_: Exception) { parsed = null }
                val doneList = parsed
                if (doneList != null) {
                    try { if (!tmp.renameTo(f)) { tmp.copyTo(f, true); tmp.delete() } } catch (_: Exception) {}
                    doneList
                } else {
                    try { tmp.delete() } catch (_: Exception) {}
                    null
                }
            }
        } catch (_: OutOfMemoryError) {
            lastListError = ""
            null
        } catch (e: Exception) {
            lastListError = if (e is SocketTimeoutException) "timeout" else e.javaClass.simpleName
            null
        }
    }

    // Like getJson() but for the whole-catalog lists: stream to disk + parse incrementally, return a List<T>.
    // force=true → fetch now under the per-key lock, falling back to the existing file and then an empty list.
    // Otherwise serve the cache file and refresh it once in the background when older than TTL_LISTS; on a cold miss
    // fetch, then fall back to the file (or empty).
    private fun <T> getStreamedList(url: HttpUrl, force: Boolean, map: (Map<String, String>) -> T): List<T> {
        val key = url.toString()
        if (force) return synchronized(lockFor(key)) {
            val nf = fetchStreamed(url, map)
            if (nf != null) { if (nf.isNotEmpty()) lastListError = ""; nf }
            else parseCacheFileStreamed(key, map)?.second ?: emptyList()
        }
        val cached = parseCacheFileStreamed(key, map)
        if (cached != null && cached.second.isNotEmpty()) {
            if (System.currentTimeMillis() - cached.first >= TTL_LISTS && refreshing.add(key)) thread {
                try { fetchStreamed(url, map) } catch (_: OutOfMemoryError) {} finally { refreshing.remove(key) }
            }
            lastListError = ""
            return cached.second
        }
        val fresh = fetchStreamed(url, map)
        if (fresh != null) { if (fresh.isNotEmpty()) lastListError = ""; return fresh }
        return parseCacheFileStreamed(key, map)?.second ?: emptyList()
    }
}
