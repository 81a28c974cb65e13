package com.eldenix.specter8k

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * TheMovieDB metadata client (user-provided v3 api key).
 *
 * Looks up a backdrop, poster and overview for a provider title. Only results whose titles
 * resemble the query are accepted, and misses are cached as misses.
 */
object Tmdb {
    data class Hit(val backdrop: String, val overview: String, val poster: String = "")

    private val cache = ConcurrentHashMap<String, Hit>()
    /**
     * Sentinel for a cached miss. It is matched by identity, so a real Hit with empty fields is
     * never taken for a miss. ConcurrentHashMap cannot hold null, so misses need a stored value.
     */
    private val MISS = Hit("", "")

    /** Quality tags that carry no title identity. */
    private val QUALITY_TOKENS = setOf(
        "4k", "uhd", "fhd", "hd", "sd", "web", "dl", "webdl", "bluray", "bdrip", "hdtv",
        "hdr", "hdr10", "dv", "dvd", "dvdrip", "x264", "x265", "hevc", "cam", "remux",
        "2160p", "1080p", "720p", "480p",
        "var", "ts", "hdts", "hdcam", "camrip", "tc", "dvdscr", "scr", "webrip", "brrip",
        "hdrip", "h264", "h265", "avc", "imax", "vod", "r5",
    )
    private val DUB_MARKERS = setOf("مترجم", "مدبلج", "arabic", "dubbed", "subbed")
    // Lowercase language codes treated as noise tokens.
    private val LANG_CODES = setOf("ar", "en", "fr", "de", "es", "it", "pt", "tr", "ru",
        "sub", "dub")

    /** Strips bracketed notes, quality/language tags and separators from a provider title;
     *  falls back to the trimmed input when less than two characters remain. */
    fun cleanTitle(name: String): String {
        var t = Regex("\\([^\\)]*\\)").replace(name, " ")
        t = Regex("\\[[^\\]]*\\]").replace(t, " ")
        // A quality tag after a dash cuts everything from the dash on.
        t = Regex("""(?i)\s*[-\u2013\u2014]\s*(4k|uhd|fhd|hd|ar|sd|web|bluray|hdtv|var|ts|hdts|hdcam|webrip|hdrip)\b.*$""")
            .replace(t, " ")
        t = Regex(
            """(?i)\b(4k|uhd|fhd|hd|2160p|1080p|720p|bluray|web-?dl|webrip|hdrip|brrip|hdtv|bdrip|dvdrip|dvdscr|var|hdts|hdcam|camrip|remux)\b""",
        ).replace(t, " ")
        // Uppercase language codes as whole words, plus Arabic dub markers.
        t = Regex("""\b(AR|EN|FR|DE|ES|IT|PT|TR|RU|SUB|DUB|SUBBED|DUBBED|ARABIC|ENGLISH)\b""")
            .replace(t, " ")
        t = t.replace("مترجم", " ").replace("مدبلج", " ")
        t = Regex("[|•·/\\\\]").replace(t, " ")
        t = Regex("\\s+").replace(t, " ").trim().trim('-', '\u2013', '\u2014', ':', ' ')
        /**
         * "[4K]" empties out, so "[4K]" itself is returned.
         */
        if (t.length < 2) t = name.trim()
        return t
    }

    fun lookup(apiKey: String, title: String, isSeries: Boolean): Hit? {
        if (apiKey.isBlank()) return null
        val clean = cleanTitle(title)
        val year = extractYear(title)
        // The key uses the cleaned title and the year, so names that differ only in tags share
        // one entry per media type and year.
        val ck = (if (isSeries) "tv:" else "mv:") + clean.lowercase() + "|" + year
        cache[ck]?.let { return if (it === MISS) null else it }

        // Provider titles may pack several readings; harvest each as a search variant.
        val candidates = titleCandidates(title)
        // Clean comes first, so the list is never empty and first() is the primary query.
        val variants = mutableListOf(clean)
        candidates.forEach { if (variants.none { v -> v.equals(it, true) }) variants += it }
        // The part before " - " is tried as one more reading.
        if (clean.contains(" - ")) {
            val head = clean.substringBefore(" - ").trim()
            if (head.length >= 2 && variants.none { it.equals(head, true) }) variants += head
        }
        // The year is used as a filter, not as part of the query text.
        val searchVariants = if (year != null) {
            // With year 1995, "Heat 1995" searches as "Heat". "1917" with year 1917 would leave
            // under two characters, so it keeps "1917".
            variants.map { v ->
                v.replace(Regex("\\b$year\\b"), " ").replace(Regex("\\s+"), " ").trim()
                    .let { if (it.length < 2) v else it }
            }
                .distinctBy { it.lowercase() }
        } else variants

        // Year-filtered search first, then unfiltered, then the remaining variants.
        var hit: Hit? = null
        // Set when a request threw (network failure, timeout); such a miss is not cached.
        var failed = false
        if (year != null) {
            hit = runCatching { search(apiKey, searchVariants.first(), isSeries, year, true) }.onFailure { failed = true }.getOrNull()
        }
        if (hit == null) {
            hit = runCatching { search(apiKey, searchVariants.first(), isSeries, year, false) }.onFailure { failed = true }.getOrNull()
        }
        if (hit == null) for (q in searchVariants.drop(1)) {
            hit = runCatching { search(apiKey, q, isSeries, year, false) }.onFailure { failed = true }.getOrNull()
            if (hit != null) break
        }
        // Titles with non-Latin letters get one more try as the opposite media type.
        if (hit == null && title.any {
            it.isLetter() && Character.UnicodeBlock.of(it) !in setOf(
                Character.UnicodeBlock.BASIC_LATIN,
                Character.UnicodeBlock.LATIN_1_SUPPLEMENT,
                Character.UnicodeBlock.LATIN_EXTENDED_A,
                Character.UnicodeBlock.LATIN_EXTENDED_B,
            )
        }) {
            val best = searchVariants.firstOrNull() ?: clean
            hit = runCatching { search(apiKey, best, !isSeries, year, false) }.onFailure { failed = true }.getOrNull()
        }
        // Hits and clean misses are cached for the life of the object; a miss where a request
        // threw is tried again on the next lookup.
        if (hit != null || !failed) cache[ck] = hit ?: MISS
        return hit
    }

    /** "Saint Kotetsu 13 (1988)" -> 1988. Only years 1900-2099 count. */
    private fun extractYear(raw: String): Int? =
        Regex("\\b(19\\d{2}|20\\d{2})\\b").find(raw)?.value?.toInt()

    private fun isNoiseToken(tok: String) =
        tok in QUALITY_TOKENS || tok in DUB_MARKERS || tok in LANG_CODES

    /** Tokens of a normalized title that are at least two characters long and not noise. */
    private fun meaningfulTokens(norm: String): Set<String> =
        norm.split(" ").filter { it.length >= 2 && !isNoiseToken(it) }.toSet()

    private fun isNoiseSegment(seg: String): Boolean {
        val t = seg.trim()
        if (t.isEmpty() || t.all { it.isDigit() }) return true
        // A bare dub marker means the segment IS a marker.
        if (t.lowercase() in DUB_MARKERS) return true
        // Short all-Latin-letter segments are treated as codes.
        if (t.length <= 4 && t.all { it in 'A'..'Z' || it in 'a'..'z' }) return true
        // The segment is ONLY quality tags.
        val tokens = t.lowercase().split(Regex("[\\s\\-]+")).filter { it.isNotBlank() }
        if (tokens.isNotEmpty() && tokens.all { it in QUALITY_TOKENS }) return true
        // Every token is noise OR a short uppercase/digit code.
        val rawTokens = t.split(Regex("[\\s\\-]+")).filter { it.isNotBlank() }
        if (rawTokens.isNotEmpty() && rawTokens.all { tok ->
                val l = tok.lowercase()
                l in QUALITY_TOKENS || l in DUB_MARKERS || l in LANG_CODES ||
                    (tok.length <= 3 && tok.all { it.isUpperCase() || it.isDigit() })
            }) return true
        return false
    }

    /** Removes episode tags such as "S02E03", "13x11", "E05", "Episode 109", "الحلقة 109". */
    private fun stripEpisodeMarkers(t: String): String {
        var s = Regex("(?i)\\bS\\d{1,2}E\\d{1,3}\\b").replace(t, " ")
        s = Regex("\\b\\d{1,2}x\\d{1,3}\\b").replace(s, " ")
        s = Regex("(?i)\\bE\\d{1,3}\\b").replace(s, " ")
        s = Regex("(?i)\\bEpisode\\s*\\d+\\b").replace(s, " ")
        s = Regex("الحلقة\\s*\\d+").replace(s, " ")
        return Regex("\\s+").replace(s, " ").trim()
    }

    private fun titleCandidates(raw: String): List<String> {
        var s = raw
        // A short all-letter head before the first colon ("PH: Starry Nights") is dropped.
        val colon = s.indexOf(':')
        // The head must be 1 to 4 characters. "PH: Starry Nights" leaves " Starry Nights".
        if (colon in 1..4) {
            val headCode = s.substring(0, colon).trim()
            if (headCode.isNotEmpty() && headCode.all { it.isLetter() }) s = s.substring(colon + 1)
        }
        s = s.replace(Regex("\\([^)]*\\)"), " ")
                .replace(Regex("\\[[^\\]]*\\]"), " ")
        // A dash splits only when it has spaces around it, so "Spider-Man" stays whole.
        val segments = s.split(Regex("\\s+-\\s+|\\s*\\|\\s*|•|/"))
        val out = ArrayList<String>()
        for (seg in segments) {
            var t = seg.trim()
            if (t.isEmpty() || isNoiseSegment(t)) continue
            t = stripEpisodeMarkers(t)
            t = t.replace("مترجم", " ").replace("مدبلج", " ")
            t = cleanTitle(t)
            // Cleaning can reduce a segment to a code, so the noise check runs again.
            if (t.length >= 2 && !isNoiseSegment(t)) out += t
        }
        // Longest reading first.
        return out.distinctBy { it.lowercase() }.sortedByDescending { it.length }
    }

    private fun search(apiKey: String, query: String, isSeries: Boolean, year: Int?, strictYear: Boolean): Hit? {
        val type = if (isSeries) "tv" else "movie"
        val q = URLEncoder.encode(query, "UTF-8")
        var url = "https://api.themoviedb.org/3/search/$type?api_key=$apiKey&query=$q&include_adult=false"
        if (strictYear && year != null) {
            val param = if (isSeries) "first_air_date_year" else "primary_release_year"
            url += "&$param=$year"
        }
        val body = httpGet(url) ?: return null
        val results = JSONObject(body).optJSONArray("results") ?: return null
        var best: Hit? = null
        var bestScore = Int.MIN_VALUE
        // Results with only a poster are ranked separately and used when no backdrop matches.
        var poster: Hit? = null
        var posterScore = Int.MIN_VALUE
        var scanned = 0
        var scannedPoster = 0
        val length = results.length()
        for (i in 0 until length) {
            if (scanned >= 8 && scannedPoster >= 8) break
            val o = results.optJSONObject(i) ?: continue
            val bd = o.optString("backdrop_path")
            // org.json's optString returns the text "null" for a JSON null, so that value counts
            // as absent.
            val hasBd = bd.isNotBlank() && bd != "null"
            val pp = o.optString("poster_path")
            val hasPp = pp.isNotBlank() && pp != "null"
            if (!hasBd && !hasPp) continue
            // At most 8 results per lane are scored.
            if (hasBd) { if (scanned >= 8) continue; scanned++ } else { if (scannedPoster >= 8) continue; scannedPoster++ }
            val cand = listOf(
                o.optString("title"), o.optString("name"),
                o.optString("original_title"), o.optString("original_name"),
            )
            val titleMatch = cand.maxOf { c -> titleScore(query, c) }
            if (titleMatch < 0) continue
            var score = titleMatch
            if (year != null) {
                val date = o.optString("release_date").ifBlank { o.optString("first_air_date") }
                val resultYear = date.take(4).toIntOrNull()
                if (resultYear != null) {
                    // A different year is only accepted for strong title matches.
                    if (resultYear != year && titleMatch < 600) continue
                    score += if (resultYear == year) 150 else -75
                }
            }
            if (hasBd) {
                // A strict comparison keeps the earlier result on ties, which preserves TMDB's own
                // ordering.
                if (score > bestScore) {
                    bestScore = score
                    val synopsis = o.optString("overview").trim()
                    val poster = if (hasPp) "https://image.tmdb.org/t/p/w780$pp" else ""
                    best = Hit("https://image.tmdb.org/t/p/w1280$bd", synopsis, poster)
                }
            } else {
                if (score > posterScore) {
                    posterScore = score
                    val synopsis = o.optString("overview").trim()
                    poster = Hit("", synopsis, "https://image.tmdb.org/t/p/w780$pp")
                }
            }
        }
        // Any backdrop result wins over a poster-only one, whatever their scores.
        return best ?: poster
    }

    /** -1 when the candidate does not resemble the query, otherwise a rank:
     *   - 1000: identical letters-and-digits form;
     *   - 600: one joined form contains the other;
     *   - 100..200: shared meaningful tokens scaled by the smaller token set. */
    private fun titleScore(query: String, cand: String): Int {
        if (!resembles(query, cand)) return -1
        val a = normTitle(query)
        val b = normTitle(cand)
        val aj = a.replace(" ", "")
        val bj = b.replace(" ", "")
        if (aj == bj) return 1000
        val at = meaningfulTokens(a)
        val bt = meaningfulTokens(b)
        if (at.isEmpty() || bt.isEmpty()) return -1
        if (bj.contains(aj)) return 600
        // This rule is asymmetric. A query inside the candidate always scores 600. A candidate
        // inside the query needs two meaningful tokens and five joined characters, so a short
        // title cannot claim a long query.
        if (aj.contains(bj) && bt.size >= 2 && bj.length >= 5) return 600
        val shared = at.intersect(bt).size
        // For example, 3 and 2 tokens with 1 shared give 1*100/2+100 = 150. The result always
        // stays within 100..200.
        return shared * 100 / minOf(at.size, bt.size) + 100
    }

    private fun normTitle(s: String) =
        s.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").replace(Regex("\\s+"), " ").trim()

    private fun resembles(query: String, cand: String): Boolean {
        val a = normTitle(query)
        val b = normTitle(cand)
        // Empty optString values fail here, so a missing title field scores -1.
        if (a.length < 2 || b.length < 2) return false
        val aj = a.replace(" ", "")
        val bj = b.replace(" ", "")
        if (aj == bj || aj.contains(bj) || bj.contains(aj)) return true
        val at = meaningfulTokens(a)
        val bt = meaningfulTokens(b)
        if (at.isEmpty() || bt.isEmpty()) return false
        // At least half of the smaller token set must be shared, for example 1 of 2.
        return at.intersect(bt).size * 2 >= minOf(at.size, bt.size)
    }

    private fun httpGet(url: String): String? {
        val conn = (URL(url).openConnection() as HttpURLConnection)
        return try {
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.setRequestProperty("User-Agent", "Specter8k")
            // A non-200 response returns null. finally still disconnects.
            if (conn.responseCode != 200) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

}
