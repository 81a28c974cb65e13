/*
 * Fetches an XMLTV programme guide for one host and user, caches it on disk, and reduces it to one
 * pair of programmes per channel. nowNext passes the stream from openFeed to parse and closes it
 * afterwards. openFeed serves a cache file younger than TTL, otherwise downloads a fresh copy, and
 * falls back to any older cache file when the download fails. Cache files and their timestamp keys
 * are scoped by a digest of host and user. The shared date formatters are locked during each parse
 * because SimpleDateFormat is not thread-safe.
 */
package com.eldenix.specter8k

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.InputStream

object XmltvGuide {
    private const val PREFS = ""
    /**
     * Cache lifetime in milliseconds: 30 × 60 × 1000 = 1,800,000, which is thirty minutes.
     */
    private const val TTL = 30 * 60 * 1000L

    private val client = OkHttpClient.Builder()
        .dns(SpecterNet.dns)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * parseTime uses this formatter on the first 19 characters of a time value, inside a lock.
     */
    private val timeFmt = SimpleDateFormat("", Locale.US)
    /**
     * Second attempt in parseTime, applied to the first 14 characters when the first formatter
     * fails.
     */
    private val timeFmtShort = SimpleDateFormat("", Locale.US)

    // SHA-256 digest of the value, one formatted piece per byte.
    private fun sha256Hex(value: String): String {
        val bytes = value.toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val sb = StringBuilder()
        for (b in digest) sb.append(String.format("", b.toInt() and 0xFF))
        return sb.toString()
    }

    /**
     * Keeps the first 16 characters of the digest. The password is left out, so changing it keeps
     * the same cache file and timestamp key.
     */
    private fun scopeSuffix(host: String, user: String) = sha256Hex("$host|$user").take(16)

    private fun cacheFile(ctx: Context, suffix: String) = File(ctx.filesDir, "" + suffix + ".xml")

    /**
     * Returns an empty map when neither the network nor a cache file yields a stream.
     */
    fun nowNext(ctx: Context, host: String, user: String, pass: String): Map<String, Pair<GuideProg, GuideProg?>> {
        val input = openFeed(ctx, host, user, pass) ?: return emptyMap()
        return input.use { parse(it) }
    }

    private fun openFeed(ctx: Context, host: String, user: String, pass: String): InputStream? {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val suffix = scopeSuffix(host, user)
        val f = cacheFile(ctx, suffix)

        // Remove the legacy unscoped cache files and their timestamp.
        try { File(ctx.filesDir, "xmltv_cache.xml").delete() } catch (_: Exception) {}
        try { File(ctx.filesDir, "xmltv_cache.tmp").delete() } catch (_: Exception) {}
        if (prefs.contains("saved_at")) prefs.edit().remove("saved_at").apply()

        // A missing timestamp reads as 0, so the age is huge and an existing file counts as stale.
        val savedAt = prefs.getLong("saved_at_$suffix", 0L)
        if (f.exists() && System.currentTimeMillis() - savedAt < TTL) {
            // If the cache file cannot be opened, control falls through to a fresh download.
            try { return FileInputStream(f) } catch (_: Exception) {}
        }

        val base = host.trim().trimEnd(*charArrayOf())
        // The user name and password are URL-encoded here because they are concatenated straight
        // into the query.
        val url = base + "" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(pass, "UTF-8")
        try {
            // A URL the request cannot be built from fails like a download that fails.
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "Specter8k/1.0")
                .build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body
                if (resp.isSuccessful && body != null) {
                    val tmp = File(ctx.filesDir, "" + suffix + ".tmp")
                    // The body is written to a temporary file first, so an interrupted download
                    // leaves the current cache file untouched. copyTo returns the number of bytes
                    // copied.
                    val n = body.byteStream().use { input -> FileOutputStream(tmp).use { os -> input.copyTo(os, 16384) } }
                    // An empty body is discarded and not cached, so the stale-file fallback below
                    // applies.
                    if (n <= 0) {
                        tmp.delete()
                    } else {
                        // When renaming fails, the file is copied over the target and then
                        // removed.
                        if (!tmp.renameTo(f)) {
                            tmp.copyTo(f, overwrite = true)
                            tmp.delete()
                        }
                        // The timestamp is saved only after a non-empty file is in place.
                        prefs.edit().putLong("saved_at_$suffix", System.currentTimeMillis()).apply()
                        return FileInputStream(f)
                    }
                }
            }
        } catch (_: Exception) {}

        // Any failure above ends here and serves the cache file whatever its age, or null if none
        // exists.
        return try { if (f.exists()) FileInputStream(f) else null } catch (_: Exception) { null }
    }

    /**
     * Returns 0 when both formats fail, and parse rejects a start time of 0.
     */
    private fun parseTime(s: String): Long {
        val t = s.trim()
        return try {
            synchronized(timeFmt) {
                val core = if (t.length > 19) t.substring(0, 19) else t
                timeFmt.parse(core)?.time ?: 0L
            }
        } catch (_: Exception) {
            try {
                synchronized(timeFmtShort) { timeFmtShort.parse(t.take(14))?.time ?: 0L }
            } catch (_: Exception) { 0L }
        }
    }

    /**
     * An exception mid-document keeps the programmes collected up to that point.
     */
    private fun parse(input: InputStream): Map<String, Pair<GuideProg, GuideProg?>> {
        val now = System.currentTimeMillis()
        val current = HashMap<String, GuideProg>()
        val next = HashMap<String, GuideProg>()
        try {
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setInput(input, "UTF-8")
            var event = parser.eventType
            var chan = ""
            var start = 0L
            var end = 0L
            var inTitle = false
            var title = ""
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "programme" -> {
                            chan = parser.getAttributeValue(null, "channel") ?: ""
                            start = parseTime(parser.getAttributeValue(null, "start") ?: "")
                            end = parseTime(parser.getAttributeValue(null, "stop") ?: "")
                            title = ""
                        }
                        "title" -> inTitle = true
                    }
                    // Text is appended because one title can arrive as several TEXT events. The
                    // title is reset at each programme start.
                    XmlPullParser.TEXT -> if (inTitle) title += parser.text ?: ""
                    XmlPullParser.END_TAG -> when (parser.name) {
                        "title" -> inTitle = false
                        "programme" -> if (chan.isNotEmpty() && start > 0 && end > start) {
                            // A programme is kept only with a channel, a positive start and an end
                            // after its start.
                            val prog = GuideProg(title.trim(), start, end)
                            when {
                                // If programmes overlap, the last airing one in the document wins.
                                // Example: with now = 1000, start 900 and end 1100 is current,
                                // while start 1200 becomes a next candidate.
                                start <= now && now < end -> current[chan] = prog
                                start > now -> {
                                    val n = next[chan]
                                    // Keeps the earliest future start whatever the document order.
                                    // A later entry starting at 1500 does not replace one starting
                                    // at 1200.
                                    if (n == null || start < n.startMs) next[chan] = prog
                                }
                            }
                        }
                    }
                }
                event = parser.next()
            }
        } catch (_: Exception) {}
        val out = HashMap<String, Pair<GuideProg, GuideProg?>>()
        for ((k, v) in current) out[k] = Pair(v, next[k])
        // A channel with only upcoming programmes gets its next programme as the first element and
        // null as the second. Channels with only past programmes are left out.
        for ((k, v) in next) if (!out.containsKey(k)) out[k] = Pair(v, null)
        return out
    }
}
