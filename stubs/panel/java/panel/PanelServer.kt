/*
 * Stand-in for the Xtream-style IPTV panel the app signs in to (not the real panel software).
 * It serves player_api.php, the stream paths and the images from catalog.json on 127.0.0.1:
 * credentials are checked on every call, lists filter by category_id, streams honour Range.
 */
package panel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class PanelServer(private val catalog: JSONObject = load()) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** Every request path with its query, in arrival order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** Extra files served as they are (an M3U playlist, an APK …): path → bytes. */
    val files: MutableMap<String, ByteArray> = java.util.concurrent.ConcurrentHashMap()
    val host: String get() = "http://127.0.0.1:${server.address.port}"
    private val account = catalog.getJSONObject("account")
    val user: String = account.getString("username")
    val pass: String = account.getString("password")

    init {
        server.createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { send(ex, 500, "text/plain", e.toString().toByteArray()) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        requests.add(ex.requestURI.toString())
        val q = query(ex.requestURI.rawQuery)
        files[path]?.let { return sendBytes(ex, it, "application/octet-stream") }
        when {
            path == "/player_api.php" -> api(ex, q)
            // Every image path gets a generated 4×4 one-colour PNG, its colour taken from the
            // path's hash, whereas a real panel links each title's artwork; the path need not
            // match any catalogue entry.
            path.startsWith("/img/") -> send(ex, 200, "image/png", png(path.hashCode()))
            else -> stream(ex, path.trim('/').split('/'))
        }
    }

    private fun authorized(u: String?, p: String?) = u == user && p == pass

    private fun api(ex: HttpExchange, q: Map<String, String>) {
        if (!authorized(q["username"], q["password"])) return json(ex, JSONObject().put("user_info", JSONObject().put("auth", 0)))
        val cat = q["category_id"]
        fun filtered(key: String, map: (JSONObject) -> JSONObject): JSONArray {
            val out = JSONArray()
            val arr = catalog.getJSONArray(key)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                if (cat.isNullOrEmpty() || o.getString("category_id") == cat) out.put(map(o))
            }
            return out
        }
        when (q["action"]) {
            // server_info holds only url and port, while a real Xtream panel also sends fields
            // such as https_port, server_protocol, timezone and timestamp_now.
            null, "" -> json(ex, JSONObject()
                .put("user_info", JSONObject().put("auth", 1).put("username", user).put("status", account.getString("status"))
                    .put("exp_date", account.get("exp_date").toString()).put("max_connections", account.getString("max_connections"))
                    .put("active_cons", account.getString("active_cons")).put("created_at", account.getString("created_at"))
                    .put("is_trial", account.getString("is_trial")))
                .put("server_info", JSONObject().put("url", "127.0.0.1").put("port", server.address.port.toString())))
            "get_live_categories" -> json(ex, catalog.getJSONArray("live_categories"))
            "get_vod_categories" -> json(ex, catalog.getJSONArray("vod_categories"))
            "get_series_categories" -> json(ex, catalog.getJSONArray("series_categories"))
            "get_live_streams" -> json(ex, filtered("live") { o ->
                JSONObject(o.toString()).put("stream_type", "live").put("stream_icon", "$host/img/live${o.getInt("stream_id")}.png") })
            "get_vod_streams" -> json(ex, filtered("vod") { o ->
                JSONObject(o.toString()).put("stream_type", "movie").put("stream_icon", "$host/img/vod${o.getInt("stream_id")}.png") })
            "get_series" -> json(ex, filtered("series") { o ->
                JSONObject(o.toString()).apply { remove("seasons") }.put("cover", "$host/img/series${o.getInt("series_id")}.png") })
            // The app names the id parameter of this action in a way the panel cannot know, so
            // any parameter holding a known movie id is taken.
            "get_vod_info" -> {
                val vod = find("vod", "stream_id") { id -> q.values.contains(id) }
                    ?: return json(ex, JSONArray())
                val id = vod.getInt("stream_id")
                // Genre, cast and director are empty, and the release date and 100-minute duration
                // are the same for every film, whereas a real panel returns each title's own
                // metadata.
                json(ex, JSONObject()
                    .put("info", JSONObject().put("name", vod.getString("name")).put("plot", vod.getString("plot"))
                        .put("rating", vod.getString("rating")).put("genre", "").put("cast", "").put("director", "")
                        .put("releasedate", "2024-01-01").put("duration", "01:40:00").put("duration_secs", 6000)
                        .put("movie_image", "$host/img/vod$id.png").put("cover_big", "$host/img/vod$id.png")
                        .put("backdrop_path", JSONArray().put("$host/img/back$id.png")))
                    .put("movie_data", JSONObject().put("stream_id", id).put("name", vod.getString("name"))
                        .put("container_extension", vod.getString("container_extension")).put("category_id", vod.getString("category_id"))))
            }
            "get_series_info" -> {
                val s = find("series", "series_id") { it == q["series_id"] } ?: return json(ex, JSONArray())
                val sid = s.getInt("series_id")
                val seasons = JSONArray(); val episodes = JSONObject()
                val src = s.getJSONObject("seasons")
                for (season in src.keys().asSequence().sorted()) {
                    seasons.put(JSONObject().put("season_number", season.toInt()).put("name", "Season $season").put("cover", "$host/img/series$sid.png"))
                    val eps = JSONArray()
                    val arr = src.getJSONArray(season)
                    for (i in 0 until arr.length()) {
                        val e = arr.getJSONObject(i)
                        // Episode numbers come from list position, and each episode is marked mp4
                        // and 42 minutes with its title reused as plot, whatever the catalogue
                        // entry holds.
                        eps.put(JSONObject().put("id", e.get("id").toString()).put("episode_num", i + 1).put("title", e.getString("title"))
                            .put("container_extension", "mp4").put("season", season.toInt())
                            .put("info", JSONObject().put("movie_image", "$host/img/ep${e.get("id")}.png").put("plot", e.getString("title"))
                                .put("duration", "00:42:00").put("duration_secs", 2520)))
                    }
                    episodes.put(season, eps)
                }
                json(ex, JSONObject().put("seasons", seasons).put("episodes", episodes)
                    .put("info", JSONObject().put("name", s.getString("name")).put("plot", s.getString("plot"))
                        .put("rating", s.getString("rating")).put("cover", "$host/img/series$sid.png").put("genre", "").put("cast", "")
                        .put("backdrop_path", JSONArray().put("$host/img/back$sid.png"))))
            }
            "get_simple_data_table", "get_short_epg" -> {
                val limit = if (q["action"] == "get_short_epg") (q["limit"]?.toIntOrNull() ?: 4) else Int.MAX_VALUE
                json(ex, JSONObject().put("epg_listings", epg(q["stream_id"], limit)))
            }
            else -> json(ex, JSONArray())
        }
    }

    /** EPG rows around now, titles base64 as Xtream panels send them; times in this JVM's zone. */
    private fun epg(streamId: String?, limit: Int): JSONArray {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val now = System.currentTimeMillis() / 60_000 * 60_000
        val out = JSONArray()
        val rows = catalog.getJSONArray("epg")
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i)
            if (r.get("stream_id").toString() != streamId) continue
            val start = now + r.getLong("offset_min") * 60_000
            val end = start + r.getLong("minutes") * 60_000
            if (limit != Int.MAX_VALUE && end < now) continue
            out.put(JSONObject().put("id", "$streamId$i").put("epg_id", "$streamId")
                .put("title", b64(r.getString("title"))).put("description", b64(r.getString("title")))
                .put("start", fmt.format(Date(start))).put("end", fmt.format(Date(end)))
                .put("start_timestamp", (start / 1000).toString()).put("stop_timestamp", (end / 1000).toString())
                .put("now_playing", if (now in start until end) 1 else 0).put("has_archive", r.getInt("has_archive")))
            if (out.length() >= limit) break
        }
        return out
    }

    /** /live/U/P/ID, /U/P/ID, /movie/U/P/ID.ext, /series/U/P/ID.ext, /timeshift/U/P/MIN/START/ID. */
    private fun stream(ex: HttpExchange, parts: List<String>) {
        val (kind, rest) = when (parts.firstOrNull()) {
            "live", "movie", "series", "timeshift" -> parts[0] to parts.drop(1)
            else -> "live" to parts
        }
        if (rest.size < 3 || !authorized(rest[0], rest[1])) return send(ex, 403, "text/plain", "forbidden".toByteArray())
        val id = rest.last().substringBefore('.')
        val movie = if (kind == "movie") find("vod", "stream_id") { it == id } else null
        val known = when (kind) {
            "live", "timeshift" -> find("live", "stream_id") { it == id } != null
            "movie" -> movie != null
            else -> episodeIds().contains(id)
        }
        if (!known) return send(ex, 404, "text/plain", "no such stream".toByteArray())
        if (kind == "timeshift" && rest.size < 5) return send(ex, 400, "text/plain", "bad timeshift".toByteArray())
        if (movie?.has("audio") == true) return sendBytes(ex, matroska(movie), "video/x-matroska")
        // Live and timeshift requests get the same finite 40 s file and the response then ends,
        // whereas a real panel keeps a live stream flowing; timeshift also ignores the requested
        // start and length segments.
        sendBytes(ex, media(kind, id), if (kind == "movie" || kind == "series") "video/mp4" else "video/mp2t")
    }

    /**
     * Made, not fetched: a 40 s Matroska file with one AC-3 track per language in the entry's
     * "audio" and one SubRip track per language in "subtitles" (one cue each); the audio blocks
     * hold no real sound.
     */
    fun matroska(entry: JSONObject): ByteArray {
        fun el(id: Long, body: ByteArray): ByteArray {
            val idBytes = java.math.BigInteger.valueOf(id).toByteArray().dropWhile { it == 0.toByte() }
            val size = java.nio.ByteBuffer.allocate(8).putLong(body.size.toLong() or (1L shl 56)).array()
            return idBytes.toByteArray() + size + body
        }
        fun uint(id: Long, v: Long) = el(id, java.nio.ByteBuffer.allocate(8).putLong(v).array())
        fun float(id: Long, v: Double) = el(id, java.nio.ByteBuffer.allocate(8).putDouble(v).array())
        fun str(id: Long, v: String) = el(id, v.toByteArray())
        fun cat(vararg parts: ByteArray) = parts.fold(ByteArray(0)) { a, b -> a + b }
        val audio = entry.getJSONArray("audio").let { a -> List(a.length()) { a.getString(it) } }
        val subs = entry.optJSONArray("subtitles")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()
        val entries = audio.mapIndexed { i, lang ->
            el(0xAE, cat(uint(0xD7, i + 1L), uint(0x73C5, i + 1L), uint(0x83, 2), str(0x86, "A_AC3"), str(0x22B59C, lang),
                el(0xE1, cat(float(0xB5, 48000.0), uint(0x9F, 2)))))
        } + subs.mapIndexed { i, lang ->
            val n = audio.size + i + 1L
            el(0xAE, cat(uint(0xD7, n), uint(0x73C5, n), uint(0x83, 0x11), str(0x86, "S_TEXT/UTF8"), str(0x22B59C, lang)))
        }
        val blocks = subs.indices.map { i ->
            val cue = "Cue ${i + 1}".toByteArray()
            el(0xA0, cat(el(0xA1, byteArrayOf((0x80 + audio.size + i + 1).toByte(), 0, 0, 0x80.toByte()) + cue), uint(0x9B, 30_000)))
        } + audio.indices.map { i -> el(0xA3, byteArrayOf((0x81 + i).toByte(), 0, 0, 0x80.toByte()) + ByteArray(64)) }
        val header = el(0x1A45DFA3, cat(uint(0x4286, 1), uint(0x42F7, 1), uint(0x42F2, 4), uint(0x42F3, 8),
            str(0x4282, "matroska"), uint(0x4287, 4), uint(0x4285, 2)))
        val info = el(0x1549A966, cat(uint(0x2AD7B1, 1_000_000), float(0x4489, 40_000.0)))
        val cluster = el(0x1F43B675, cat(uint(0xE7, 0), *blocks.toTypedArray()))
        return header + el(0x18538067, cat(info, el(0x1654AE6B, cat(*entries.toTypedArray())), cluster))
    }

    /** Made, not fetched: a 40 s WAV per stream (8 kHz mono G.711 A-law), its tone set by the stream. */
    fun media(kind: String, id: String): ByteArray {
        val seed = "$kind/$id".hashCode()
        val size = 8000 * 40
        val b = java.nio.ByteBuffer.allocate(46 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(38 + size).put("WAVEfmt ".toByteArray()).putInt(18).putShort(6).putShort(1)
            .putInt(8000).putInt(8000).putShort(1).putShort(8).putShort(0).put("data".toByteArray()).putInt(size)
        val step = 1 + (seed and 0x1f)
        for (i in 0 until size) b.put(((i * step) and 0xff).toByte())
        return b.array()
    }

    private fun episodeIds(): Set<String> {
        val out = mutableSetOf<String>()
        val arr = catalog.getJSONArray("series")
        for (i in 0 until arr.length()) {
            val seasons = arr.getJSONObject(i).getJSONObject("seasons")
            for (k in seasons.keys()) { val eps = seasons.getJSONArray(k); for (j in 0 until eps.length()) out.add(eps.getJSONObject(j).get("id").toString()) }
        }
        return out
    }

    private fun find(key: String, idField: String, match: (String) -> Boolean): JSONObject? {
        val arr = catalog.getJSONArray(key)
        for (i in 0 until arr.length()) { val o = arr.getJSONObject(i); if (match(o.get(idField).toString())) return o }
        return null
    }

    private fun sendBytes(ex: HttpExchange, body: ByteArray, type: String) {
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")
        if (range != null) {
            val from = range.substringBefore('-').toLongOrNull() ?: 0L
            val to = range.substringAfter('-').toLongOrNull()?.coerceAtMost(body.size - 1L) ?: (body.size - 1L)
            if (from >= body.size) return send(ex, 416, type, ByteArray(0))
            ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
            return send(ex, 206, type, body.copyOfRange(from.toInt(), to.toInt() + 1))
        }
        send(ex, 200, type, body)
    }

    private fun json(ex: HttpExchange, body: Any) = send(ex, 200, "application/json", body.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        if (ex.requestMethod == "HEAD") { ex.sendResponseHeaders(code, -1); ex.close(); return }
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    companion object {
        fun load(): JSONObject = JSONObject(PanelServer::class.java.getResource("/panel/catalog.json")!!.readText())
        private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

        /** A 4×4 PNG in one colour picked from the seed. */
        fun png(seed: Int): ByteArray {
            val rgb = byteArrayOf((seed shr 16).toByte(), (seed shr 8).toByte(), seed.toByte())
            val raw = java.io.ByteArrayOutputStream()
            repeat(4) { raw.write(0); repeat(4) { raw.write(rgb) } }
            fun chunk(out: java.io.ByteArrayOutputStream, type: String, data: ByteArray) {
                val d = java.io.DataOutputStream(out)
                d.writeInt(data.size); val td = type.toByteArray() + data; d.write(td)
                val crc = java.util.zip.CRC32(); crc.update(td); d.writeInt(crc.value.toInt())
            }
            val out = java.io.ByteArrayOutputStream()
            out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            val ihdr = java.nio.ByteBuffer.allocate(13).putInt(4).putInt(4).put(8).put(2).put(0).put(0).put(0).array()
            chunk(out, "IHDR", ihdr)
            val z = java.io.ByteArrayOutputStream(); java.util.zip.DeflaterOutputStream(z).use { it.write(raw.toByteArray()) }
            chunk(out, "IDAT", z.toByteArray()); chunk(out, "IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}
