/*
 * Keeps saved logins as one JSON array string in a private shared preferences file. Each change
 * reads the whole list through accounts, edits it, and writes it all back through save.
 */
package com.eldenix.specter8k

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Saved panel accounts, keyed by user name. */
object AccountsStore {
    private const val PREFS = "specter8k_accounts"
    private const val K_LIST = "accounts"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun accounts(ctx: Context): List<Account> {
        // With nothing stored the list is empty, and a string that fails to parse also gives an
        // empty list instead of an error.
        val raw = prefs(ctx).getString(K_LIST, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw); val out = mutableListOf<Account>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, and a missing field reads as an empty
                // string through optString.
                val o = arr.optJSONObject(i) ?: continue
                out.add(Account(o.optString("u"), o.optString("p"), o.optString("e")))
            }
            out
        } catch (_: Exception) { emptyList() }
    }

    fun addOrUpdate(ctx: Context, user: String, pass: String, expiry: String) {
        // Any entry with the same user is dropped first, so each name is stored once; the new
        // entry goes last, so an update moves it to the end.
        val list = accounts(ctx).filterNot { it.user == user }.toMutableList()
        list.add(Account(user, pass, expiry))
        save(ctx, list)
    }

    fun remove(ctx: Context, user: String) = save(ctx, accounts(ctx).filterNot { it.user == user })

    private fun save(ctx: Context, list: List<Account>) {
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("u", it.user).put("p", it.pass).put("e", it.expiry)) }
        prefs(ctx).edit().putString(K_LIST, a.toString()).apply()
    }
}
