/*
 * Persists saved playlists, each a name and URL, as one JSON array string in private
 * SharedPreferences, and turns M3U text into entries. add and remove read the stored list, filter
 * it by URL and write it back through save, so URL acts as the unique key.
 */
package com.eldenix.specter8k

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

// M3U: локальные плейлисты (имя+URL) и парсер #EXTINF.
object M3uStore {
    private const val PREFS = "specter8k_m3u"
    private const val K_LIST = "playlists"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun playlists(ctx: Context): List<M3uPlaylist> {
        val raw = prefs(ctx).getString(K_LIST, null) ?: return emptyList()
        // Corrupt JSON yields an empty list instead of an exception; non-object array items are
        // skipped.
        return try {
            val a = JSONArray(raw); val out = ArrayList<M3uPlaylist>()
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                out.add(M3uPlaylist(o.optString("name"), o.optString("url")))
            }
            out
        } catch (e: Exception) { emptyList() }
    }

    fun add(ctx: Context, name: String, url: String) {
        // Re-adding a known URL drops the old record and appends the new one at the end.
        val list = playlists(ctx).filter { it.url != url }.toMutableList()
        list.add(M3uPlaylist(name, url))
        save(ctx, list)
    }

    fun remove(ctx: Context, url: String) = save(ctx, playlists(ctx).filter { it.url != url })

    private fun save(ctx: Context, list: List<M3uPlaylist>) {
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("name", it.name).put("url", it.url)) }
        prefs(ctx).edit().putString(K_LIST, a.toString()).apply()
    }

    // Разбор тела M3U; пустые строки/чужие директивы пропускаем.
    fun parse(text: String): List<M3uEntry> {
        val out = ArrayList<M3uEntry>()
        var name = ""; var logo = ""; var group = ""
        // name, logo and group carry the last #EXTINF attributes until a URL line consumes them.
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTINF") -> {
                    group = ""
                    // Example: #EXTINF:-1 tvg-logo="a.png" group-title="News",Channel One gives
                    // name Channel One, logo a.png, group News.
                    name = line.substringAfterLast(",", "").trim()
                    logo = Regex("tvg-logo=\"([^\"]*)\"").find(line)?.groupValues?.get(1).orEmpty()
                    Regex("group-title=\"([^\"]*)\"").find(line)?.groupValues?.get(1)?.let { group = it }
                }
                // Any other non-empty line not starting with # is a stream URL; without a title,
                // the URL itself becomes the name.
                line.isNotEmpty() && !line.startsWith("#") -> {
                    out.add(M3uEntry(name.ifBlank { line }, logo, group, line))
                    name = ""; logo = ""; group = ""
                }
            }
        }
        return out
    }
}
