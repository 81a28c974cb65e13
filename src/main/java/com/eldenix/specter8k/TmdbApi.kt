/*
 * Looks up a title on TMDB and turns the first search hit into a TmdbInfo. enrich first cleans the
 * raw title with cleanTitle. It then sends a search request, takes the first result's id and
 * fetches that entry's details with credits appended. Both requests go through get and the one
 * shared client. A blank key, failed request, empty result list or non-positive id returns null
 * rather than throwing.
 */
package com.eldenix.specter8k

import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.text.RegexOption

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Minimal TMDB (v3) client for enriching VOD entries with a dynamic backdrop,
 * rating, overview and cast photos.
 *
 * Without a key, enrichment is skipped silently.
 */
object TmdbApi {

    private const val BASE = "https://api.themoviedb.org/3"
    private const val IMG = "https://image.tmdb.org/t/p/"

    /**
     * Every request uses this single client, which resolves hosts through SpecterNet.dns; each
     * lookup is capped at 10s to connect and 15s to read.
     */
    private val client = OkHttpClient.Builder()
        .dns(SpecterNet.dns)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Returns null for a non-2xx status, a network error, or a body that does not parse as JSON (a
     * missing body becomes "", which JSONObject rejects and the catch absorbs); use closes the
     * response on every path.
     */
    private fun get(url: String): JSONObject? {
        val req = Request.Builder().url(url).header("User-Agent", "Specter8k/1.0").build()
        return try {
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) null else JSONObject(r.body?.string() ?: "")
            }
        } catch (_: Exception) { null }
    }

    /**
     * Strip common IPTV noise from a title so TMDB search actually finds the movie.
     * Returns the cleaned title and the year matched in the raw title (or "").
     */
    fun cleanTitle(raw: String): Pair<String, String> {
        var t = raw
        val yearMatch = Regex("").find(t)
        val year = yearMatch?.value ?: ""
        t = t.replace(Regex("#+"), " ")
        t = t.replace(Regex(""), " ")
        var prev: String
        // Repeat until nothing more is removed
        do {
            prev = t
            t = t.replace(Regex(""), "")
            t = t.replace(Regex(""), "")
        } while (t != prev)
        t = t.replace(Regex("", RegexOption.IGNORE_CASE), " ")
        t = t.replace(Regex(""), " ")
        t = t.replace(Regex(""), " ")
        t = t.replace(Regex(""), " ").trim()
        return Pair(t, year)
    }

    /**
     * Resolve a title into a TmdbInfo (or null if not found).
     */
    fun enrich(apiKey: String, rawTitle: String, isSeries: Boolean): TmdbInfo? {
        if (apiKey.isBlank()) return null
        val (title, year) = cleanTitle(rawTitle)
        // A cleaned title under two characters is too short to search, so no request is made.
        if (title.length < 2) return null
        val kind = if (isSeries) "" else "movie"
        // Encoding keeps spaces and symbols intact in the query string; the year filter is added
        // only when cleanTitle found a year, under a different parameter for series than for
        // movies.
        val q = URLEncoder.encode(title, "UTF-8")
        val yearParam = if (year.isEmpty()) "" else if (isSeries) "&first_air_date_year=$year" else "&year=$year"
        val search = get("$BASE/search/$kind?api_key=$apiKey&query=$q$yearParam&language=ar-EG")
            ?: return null
        val results = search.optJSONArray("results") ?: return null
        if (results.length() == 0) return null
        val first = results.optJSONObject(0)
        val id = first?.optInt("", -1) ?: -1
        if (id <= 0) return null
        val details = get("$BASE/$kind/$id?api_key=$apiKey&append_to_response=credits&language=ar-EG")
            ?: return null

        val backdrop = details.optString("backdrop_path")
        val castArr = details.optJSONObject("credits")?.optJSONArray("cast")
        val cast = mutableListOf<Pair<String, String>>()
        if (castArr != null) {
            // Reads at most the first ten cast entries and skips nameless ones; a blank or literal
            // "null" profile path gives an empty photo URL rather than a broken link.
            for (i in 0 until minOf(10, castArr.length())) {
                val c = castArr.optJSONObject(i) ?: continue
                val name = c.optString("name")
                val photo = c.optString("profile_path")
                if (name.isNotBlank()) cast.add(name to (if (photo.isNotBlank() && photo != "null") "${IMG}w185$photo" else ""))
            }
        }
        val rating = details.optDouble("vote_average", 0.0)
        val overview = details.optString("overview")
        // A missing rating defaults to 0.0, and any rating not above zero yields an empty string
        // instead of a formatted number.
        val ratingStr = if (rating > 0) String.format(Locale.US, "", rating) else ""
        // As with cast photos, a blank or literal "null" path is treated as no backdrop.
        val backdropUrl = if (backdrop.isNotBlank() && backdrop != "null") "${IMG}w1280$backdrop" else ""
        return TmdbInfo(overview, ratingStr, backdropUrl, cast)
    }
}
