/*
 * Keeps one fallback subtitle per key: the text goes to an .srt file named from the key's MD5 hex,
 * and its label, kind and timing offset go as JSON into a private SharedPreferences file under the
 * same key. It also searches and downloads subtitles through the OpenSubtitles REST API, and
 * translates cue text to Arabic through Google's translate endpoint. Every network call is a
 * blocking execute() on one shared OkHttpClient, so it holds the calling thread until it finishes.
 * Failures are swallowed and come back as null, an empty list, or the untranslated text.
 */
package com.eldenix.specter8k

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object FallbackSubs {

    const val AI_LABEL = "ترجمة بالذكاء الاصطناعي"

    private const val PREFS = "fallback_subs"
    /**
     * One client serves search, download and translation, so the 20 s connect and 60 s read limits
     * apply to all of them.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .dns(SpecterNet.dns)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * offsetMs is read from the "offset" field and is 0 when that field is missing.
     */
    data class SavedSub(val label: String, val kind: String, val offsetMs: Long)

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun dir(ctx: Context): File {
        val d = File(ctx.filesDir, "fallback_subs")
        // The result of mkdirs is ignored; if it fails, the later writeText throws and save
        // swallows the error.
        if (!d.exists()) d.mkdirs()
        return d
    }

    private fun fileFor(ctx: Context, key: String): File {
        // Hashing gives a fixed 32-character name whatever the key holds, including slashes. Each
        // byte is written as two hex digits, so byte 10 becomes "0a" and byte -1 becomes "ff".
        val md5 = MessageDigest.getInstance("MD5").digest(key.toByteArray(Charsets.UTF_8))
        val name = md5.joinToString("") { "%02x".format(it) }
        return File(dir(ctx), "$name.srt")
    }

    fun saved(ctx: Context, key: String): SavedSub? {
        val raw = prefs(ctx).getString(key, null) ?: return null
        // An entry counts only when both the metadata and the file exist, so metadata whose file
        // was deleted yields null.
        if (!fileFor(ctx, key).exists()) return null
        return try {
            val o = JSONObject(raw)
            SavedSub(o.optString("label"), o.optString("kind"), o.optLong("offset", 0))
        } catch (e: Exception) { null }
    }

    fun save(ctx: Context, key: String, label: String, kind: String, srtText: String) {
        try {
            // The file is written before the metadata, so a failed write leaves no new metadata
            // entry behind.
            fileFor(ctx, key).writeText(srtText, Charsets.UTF_8)
            val meta = JSONObject()
                .put("label", label).put("kind", kind).put("offset", 0L)
            prefs(ctx).edit().putString(key, meta.toString()).apply()
        } catch (_: Exception) { }
    }

    fun setOffset(ctx: Context, key: String, offsetMs: Long) {
        // Does nothing when saved() finds no entry. Otherwise it rewrites the whole JSON with the
        // current label and kind.
        val cur = saved(ctx, key) ?: return
        try {
            val meta = JSONObject().put("label", cur.label).put("kind", cur.kind).put("offset", offsetMs)
            prefs(ctx).edit().putString(key, meta.toString()).apply()
        } catch (_: Exception) { }
    }

    fun remove(ctx: Context, key: String) {
        try { fileFor(ctx, key).delete() } catch (_: Exception) { }
        // The metadata is cleared even if deleting the file fails.
        prefs(ctx).edit().remove(key).apply()
    }

    /** تحميل الكيوز من الملف المحفوظ. */
    fun loadCues(ctx: Context, key: String): List<SubCue>? {
        val f = fileFor(ctx, key)
        if (!f.exists()) return null
        return try {
            val cues = SubTextParse.parse(f.readText(Charsets.UTF_8))
            // An empty parse is reported as null, the same as a missing file, so callers need only
            // one check. Only the file is checked here, not the metadata.
            if (cues.isNotEmpty()) cues else null
        } catch (e: Exception) { null }
    }

    // ═══ OpenSubtitles ═══

    private fun osRequest(apiKey: String, url: String): Request.Builder =
        Request.Builder().url(url)
            .header("Api-Key", apiKey)
            .header("User-Agent", "Specter8k v3.105")
            .header("Accept", "application/json")

    data class OsResult(val fileId: Int, val fileName: String, val language: String, val downloads: Int)

    /** بحث (query + languages + أكثر تحميلاً). اللغة اختيارية. */
    fun osSearch(apiKey: String, query: String, lang: String?): List<OsResult> {
        val base = "https://api.opensubtitles.com/api/v1/subtitles".toHttpUrlOrNull() ?: return emptyList()
        val url = base.newBuilder().apply {
            addQueryParameter("query", query)
            // A null or blank lang leaves out the languages filter.
            if (!lang.isNullOrBlank()) addQueryParameter("languages", lang)
            addQueryParameter("order_by", "download_count")
        }.build()
        val req = osRequest(apiKey, url.toString()).get().build()
        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return emptyList()
                // These returns leave osSearch itself; use still closes the response first.
                val root = JSONObject(resp.body?.string() ?: return emptyList())
                val data = root.optJSONArray("data") ?: return emptyList()
                val out = ArrayList<OsResult>()
                for (i in 0 until data.length()) {
                    val item = data.optJSONObject(i) ?: continue
                    val attrs = item.optJSONObject("attributes") ?: continue
                    val files = attrs.optJSONArray("files") ?: continue
                    // Only the first file of each result is kept. Items without attributes, files
                    // or a first file are skipped, and a missing file_id or download_count becomes
                    // 0.
                    val f0 = files.optJSONObject(0) ?: continue
                    out.add(OsResult(f0.optInt("file_id"), f0.optString("file_name"), attrs.optString("language"), attrs.optInt("download_count")))
                }
                out
            }
        } catch (e: Exception) { emptyList() }
    }

    /** يحصل على رابط التحميل ثم يجلب محتوى SRT. */
    fun osDownload(apiKey: String, fileId: Int): String? {
        // Download takes two steps: a POST with the file_id returns JSON holding a link, then a
        // plain GET on that link fetches the text.
        val body = JSONObject().put("file_id", fileId).toString()
            .toRequestBody("application/json".toMediaType())
        val req = osRequest(apiKey, "https://api.opensubtitles.com/api/v1/download").post(body).build()
        val link = try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                JSONObject(resp.body?.string() ?: return null).optString("link")
            }
        } catch (e: Exception) { return null }
        // optString gives an empty string when there is no link, so this blank check catches a
        // missing link as well.
        if (link.isNullOrBlank()) return null
        return try {
            val dl = Request.Builder().url(link).header("User-Agent", "Specter8k v3.105").build()
            // The body is returned as fetched, without checking that it parses as SRT.
            client.newCall(dl).execute().use { if (it.isSuccessful) it.body?.string() else null }
        } catch (e: Exception) { null }
    }

    // ═══ ترجمة بالذكاء الاصطناعي (Google، بلا مفتاح) ═══

    /**
     * يترجم الكيوز إلى العربية. يدمج عدة سطور لتسريع الترجمة ثم يوزّعها على
     * الكيوز الأصلية. عند فشل دفعة يحاول سطراً سطراً.
     */
    fun translateToArabic(cues: List<SubCue>, onProgress: (Int, Int) -> Unit): List<SubCue> {
        val result = ArrayList<SubCue>(cues.size)
        // Cues are added until the running count reaches 1200, and the cue that crosses the limit
        // still joins. With 499-character cues, the counts run 500, 1000, 1500, so each batch
        // holds three cues and never fewer than one.
        val budget = 1200
        var i = 0
        var done = 0
        while (i < cues.size) {
            val batch = ArrayList<SubCue>()
            var charSum = 0
            while (i < cues.size && charSum < budget) {
                val c = cues[i]
                batch.add(c)
                charSum += c.text.length + 1
                i++
            }
            // Newlines inside a cue become spaces, so each remaining '\n' separates two cues and
            // the split below can map lines back to cues.
            val joined = batch.joinToString("\n") { it.text.replace('\n', ' ') }
            var lines: List<String>? = translateChunk(joined)?.split('\n')?.map { it.trim() }

            // Lines are matched to cues by position only when the counts agree. A blank translated
            // line keeps the cue's original text.
            if (lines != null && lines.size == batch.size) {
                for (k in batch.indices) result.add(batch[k].copy(text = lines[k].ifBlank { batch[k].text }))
            } else {
                // توزيع/ترجمة غير متطابقة → ترجمة كل سطر على حدة
                for (c in batch) {
                    val single = translateChunk(c.text.replace('\n', ' '))?.trim()
                    result.add(c.copy(text = if (single.isNullOrBlank()) c.text else single))
                }
            }
            // Progress is reported once per batch as a running total, e.g. (3, 10). Empty input
            // returns an empty list and never calls onProgress.
            done += batch.size
            onProgress(done, cues.size)
        }
        return result
    }

    private fun translateChunk(text: String): String? {
        val q = URLEncoder.encode(text, "UTF-8")
        // The whole text is URL-encoded into the query string, and auto-detected source text is
        // translated to Arabic.
        val url = "https://translate.googleapis.com/translate_a/single?client=gtx&sl=auto&tl=ar&dt=t&q=$q"
        val req = Request.Builder().url(url).header("User-Agent", "Specter8k v3.105").get().build()
        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val root = JSONArray(resp.body?.string() ?: return null)
                // The first element of the reply is an array of segments; each segment's first
                // string is one translated piece.
                val segs = root.optJSONArray(0) ?: return null
                val sb = StringBuilder()
                // Pieces are joined in order, and a missing segment adds nothing.
                for (i in 0 until segs.length()) sb.append(segs.optJSONArray(i)?.optString(0) ?: "")
                sb.toString()
            }
        } catch (e: Exception) { null }
    }
}
