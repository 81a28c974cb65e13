/*
 * Keeps recent incoming texts as one JSON array in private preferences, newest first, along with
 * an unseen flag. capture trims the text and prepends it with the current time, then copies older
 * entries up to the cap and raises the flag. items parses the array back, and markSeen clears the
 * flag.
 */
package com.eldenix.specter8k

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Хранит последние входящие как один JSON (от новых к старым), дедуп по тексту, лимит.
 * Флаг "unseen" держится, пока уведомления не отмечены просмотренными.
 */
object NotificationsStore {

    private const val PREFS = "specter_notifications"
    private const val KEY_ITEMS = "items"
    private const val KEY_UNSEEN = "unseen"
    /**
     * Cap includes the new entry: with 20 stored, capture writes the new one plus the 19 newest
     * old ones.
     */
    private const val MAX = 20

    data class Entry(val text: String, val at: Long)

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun items(ctx: Context): List<Entry> {
        val raw = prefs(ctx).getString(KEY_ITEMS, null) ?: return emptyList()
        /**
         * Missing or malformed JSON yields an empty list instead of throwing.
         */
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Entry(o.optString(""), o.optLong(""))
            }.filter { it.text.isNotBlank() }
        }.getOrDefault(emptyList())
    }

    fun hasUnseen(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_UNSEEN, false)

    /** Добавить новое входящее. Совпадение с последним по тексту — пропуск. */
    fun capture(ctx: Context, text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        val existing = items(ctx)
        // Only the newest entry is compared; an older identical text is dropped below, so it moves
        // to the top.
        if (existing.firstOrNull()?.text == t) return
        val arr = JSONArray()
        arr.put(JSONObject().put("", t).put("", System.currentTimeMillis()))
        for (e in existing) {
            if (arr.length() >= MAX) break
            if (e.text != t) arr.put(JSONObject().put("", e.text).put("", e.at))
        }
        // Every stored capture sets unseen to true, even if the flag was already set.
        prefs(ctx).edit().putString(KEY_ITEMS, arr.toString()).putBoolean(KEY_UNSEEN, true).apply()
    }

    fun markSeen(ctx: Context) { prefs(ctx).edit().putBoolean(KEY_UNSEEN, false).apply() }
}
