package com.eldenix.specter8k

import android.content.Context
import android.content.SharedPreferences

import java.security.MessageDigest

object SettingsStore {
    private const val PREFS = "specter8k_settings"
    private const val K_PIN = "pin_hash"
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A stored empty string counts as no PIN.
     */
    fun hasPin(ctx: Context): Boolean = !prefs(ctx).getString(K_PIN, null).isNullOrEmpty()
    fun setPin(ctx: Context, pin: String) {
        prefs(ctx).edit().putString(K_PIN, hash(pin)).apply()
    }
    fun clearPin(ctx: Context) { prefs(ctx).edit().remove(K_PIN).apply() }
    fun verifyPin(ctx: Context, pin: String): Boolean {
        // With no stored hash, every PIN is rejected.
        val s = prefs(ctx).getString(K_PIN, null) ?: return false
        return s == hash(pin)
    }
    private fun hash(pin: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The fixed prefix is part of every stored hash. Changing it would make all saved PINs
        // fail verification.
        val b = md.digest("specter8k:$pin".toByteArray())
        // Each byte becomes two lowercase hex characters, giving a 64-character string.
        return b.joinToString("") { "%02x".format(it) }
    }

    // Per-account category keys. Entries are stored as "<account hash>|mode:id" so one
    // account's hidden/locked category IDs never apply to another account's categories.
    private const val K_HIDDEN = "hidden_cats"
    private const val K_LOCKED = "locked_cats"
    private fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    /** Per-account scope: hash of the current username. */
    private fun catAu(ctx: Context): String = sha256Hex(AppStore.username(ctx) ?: "")
    /** Legacy scope: hash of the first saved account's user, used to claim old bare keys. */
    private fun catLegacyAu(ctx: Context): String? =
        try { AccountsStore.accounts(ctx).firstOrNull()?.let { sha256Hex(it.user) } } catch (_: Exception) { null }
    private fun catView(ctx: Context, key: String): Set<String> {
        // The prefix is 64 hex characters plus '|'. Sessions with no username all share the scope
        // of the hashed empty string.
        val prefix = catAu(ctx) + "|"
        val stored = prefs(ctx).getStringSet(key, emptySet())?.toSet() ?: emptySet()
        // Legacy bare entries count only when the first saved account is the current one.
        val migrate = catLegacyAu(ctx)?.let { it == catAu(ctx) } ?: false
        return stored.mapNotNull { e ->
            when {
                e.startsWith(prefix) -> e.substring(prefix.length)
                // An entry with no '|' predates account scoping. For example, "live:12" is bare,
                // while "<hex>|live:12" is scoped.
                !e.contains('|') -> if (migrate) e else null   // legacy bare "mode:id"
                else -> null                                    // another account's
            }
        }.toSet()
    }
    /**
     * Rewrites the whole set: entries scoped to other accounts are kept, and this account's
     * entries are replaced by `effective`. When migrating, bare legacy entries are dropped, so
     * they are claimed once and stored under this account's prefix.
     */
    private fun catSave(ctx: Context, key: String, effective: Set<String>) {
        val au = catAu(ctx); val prefix = "$au|"
        val storedAu = catLegacyAu(ctx)
        // False when there are no saved accounts or the lookup throws, since storedAu is then
        // null. Bare entries are then left untouched.
        val migrate = (storedAu == au)
        val stored = (prefs(ctx).getStringSet(key, emptySet())?.toSet() ?: emptySet())
        // Builds a new set instead of editing the one returned by getStringSet, so the write goes
        // through as a fresh value.
        val keep = stored.filterTo(HashSet()) { e ->
            // keep other accounts' entries; drop own ones (re-added below) and, when migrating, legacy bare ones
            if (e.contains('|')) !e.startsWith(prefix) else !migrate
        }
        keep += effective.map { prefix + it }
        prefs(ctx).edit().putStringSet(key, keep).apply()
    }
    /** Hidden categories: "mode:catId" type keys, e.g. "live:12". */
    fun hidden(ctx: Context): Set<String> = catView(ctx, K_HIDDEN)
    /** Locked categories: same type keys. */
    fun locked(ctx: Context): Set<String> = catView(ctx, K_LOCKED)
    fun setHidden(ctx: Context, keys: Set<String>) = catSave(ctx, K_HIDDEN, keys)
    fun setLocked(ctx: Context, keys: Set<String>) = catSave(ctx, K_LOCKED, keys)
    fun isHidden(ctx: Context, mode: String, catId: String): Boolean =
        hidden(ctx).contains("$mode:$catId")
    fun isLocked(ctx: Context, mode: String, catId: String): Boolean =
        locked(ctx).contains("$mode:$catId")

    // ---- Recently Viewed — Live (last 8 category ids, most-recent first) ----
    // Scoped per account+server so one panel's categories never mix with another's.
    private fun liveRecentsKey(ctx: Context): String {
        // The key changes whenever the username or the primary host changes. The older list stays
        // stored but is no longer read.
        val au = sha256Hex(AppStore.username(ctx) ?: "")
        val ah = sha256Hex(AppStore.loadConfig(ctx).primaryHost)
        return "live_recent_cats|$au|$ah"
    }
    fun liveRecentCats(ctx: Context): List<String> =
        prefs(ctx).getString(liveRecentsKey(ctx), null)?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()
    fun pushLiveRecentCat(ctx: Context, key: String) {
        val cur = liveRecentCats(ctx).toMutableList()
        // Removes any existing copy before inserting at the front, so the list holds no
        // duplicates. For example, pushing "b" onto [a, b, c] gives [b, a, c].
        cur.remove(key); cur.add(0, key)
        // Entries are joined with '\n', so a key containing a newline would split into separate
        // entries on read. Only the first 8 entries are stored.
        prefs(ctx).edit().putString(liveRecentsKey(ctx), cur.take(8).joinToString("\n")).apply()
    }

    // ---- Home rows ----
    // One category id per home row; empty = not set.
    fun homeVodCat(ctx: Context): String = prefs(ctx).getString("home_vod_cat", "") ?: ""
    fun setHomeVodCat(ctx: Context, id: String) { prefs(ctx).edit().putString("home_vod_cat", id).apply() }
    fun homeSeriesCat(ctx: Context): String = prefs(ctx).getString("home_series_cat", "") ?: ""
    fun setHomeSeriesCat(ctx: Context, id: String) { prefs(ctx).edit().putString("home_series_cat", id).apply() }

    // ---- List sort ----
    fun listSort(ctx: Context): Int = prefs(ctx).getInt("list_sort", 0)
    fun setListSort(ctx: Context, v: Int) { prefs(ctx).edit().putInt("list_sort", v).apply() }

    // ---- Player engine (default 1) ----
    fun engine(ctx: Context): Int = prefs(ctx).getInt("player_engine", 1)
    fun setEngine(ctx: Context, v: Int) { prefs(ctx).edit().putInt("player_engine", v).apply() }

    // ---- Live stream format: 0 = prefer .ts, 1 = default ----
    fun liveFormat(ctx: Context): Int = prefs(ctx).getInt("live_format", 1)
    fun setLiveFormat(ctx: Context, v: Int) {
        prefs(ctx).edit().putInt("live_format", v).apply()
        // The preference is also pushed into ContentApi at save time, with 0 mapping to true.
        // Storing the value alone would not update it.
        ContentApi.preferTs = v == 0
    }

    // ---- Personal TMDb key (optional) ----
    // Empty = use the panel's key (see effectiveTmdbKey).
    fun tmdbKey(ctx: Context): String = prefs(ctx).getString("tmdb_key", "") ?: ""
    /**
     * Trimmed so that a whitespace-only key is stored as empty and the panel's key is used
     * instead.
     */
    fun setTmdbKey(ctx: Context, key: String) {
        prefs(ctx).edit().putString("tmdb_key", key.trim()).apply()
    }

    // ---- Language (default 0) ----
    // langChosen is false until a language has been saved.
    fun lang(ctx: Context): Int = prefs(ctx).getInt("ui_lang", 0)
    /**
     * Checks presence, not value, so an explicitly saved 0 counts as chosen while the default 0
     * does not.
     */
    fun langChosen(ctx: Context): Boolean = prefs(ctx).contains("ui_lang")
    fun setLang(ctx: Context, v: Int) { prefs(ctx).edit().putInt("ui_lang", v).apply() }

    // ---- Time format ----
    fun timeFormat(ctx: Context): Int = prefs(ctx).getInt("time_format", 0)
    fun setTimeFormat(ctx: Context, v: Int) { prefs(ctx).edit().putInt("time_format", v).apply() }

    // ---- Hidden Pages & Sections — keys of pages/sections to hide ----
    fun hiddenPages(ctx: Context): Set<String> = prefs(ctx).getStringSet("hidden_pages", emptySet())?.toSet() ?: emptySet()
    fun setHiddenPages(ctx: Context, pages: Set<String>) { prefs(ctx).edit().putStringSet("hidden_pages", pages).apply() }

    // ---- Miniplayer ----
    fun autoplayPreview(ctx: Context): Boolean = prefs(ctx).getBoolean("autoplay_preview", true)
    fun setAutoplayPreview(ctx: Context, v: Boolean) { prefs(ctx).edit().putBoolean("autoplay_preview", v).apply() }
    fun externalDefault(ctx: Context): Boolean = prefs(ctx).getBoolean("external_default", false)
    fun setExternalDefault(ctx: Context, v: Boolean) { prefs(ctx).edit().putBoolean("external_default", v).apply() }
    fun pipEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("pip_enabled", true)
    fun setPipEnabled(ctx: Context, v: Boolean) { prefs(ctx).edit().putBoolean("pip_enabled", v).apply() }

    // ---- Device type override ----
    fun deviceType(ctx: Context): Int = prefs(ctx).getInt("device_type", 0)
    fun setDeviceType(ctx: Context, v: Int) { prefs(ctx).edit().putInt("device_type", v).apply() }

    // ---- Subtitles (0 off, 1 on) ----
    fun subtitles(ctx: Context): Int {
        val p = prefs(ctx)
        // With nothing stored, the panel default is returned without being saved, so it keeps
        // following the panel until setSubtitles is called.
        if (!p.contains("subtitles")) {
            // Not set yet: follow the panel default.
            val seed = if (AppStore.loadConfig(ctx).defaultSubtitles) 1 else 0
            return seed
        }
        // The fallback of 1 is never used here, because the key is known to exist.
        return p.getInt("subtitles", 1)
    }
    fun setSubtitles(ctx: Context, v: Int) { prefs(ctx).edit().putInt("subtitles", v).apply() }

    // ---- Preferred subtitle language ----
    fun subLang(ctx: Context): String = prefs(ctx).getString("sub_lang", "") ?: ""
    fun setSubLang(ctx: Context, v: String) { prefs(ctx).edit().putString("sub_lang", v).apply() }

    // ---- Audio language pre-selection ----
    fun audioLang(ctx: Context): String = prefs(ctx).getString("audio_lang", "") ?: ""
    fun setAudioLang(ctx: Context, v: String) { prefs(ctx).edit().putString("audio_lang", v).apply() }
    // Audio-language prompt toggle; default true.
    fun audioPrompt(ctx: Context): Boolean = prefs(ctx).getBoolean("audio_prompt", true)
    fun setAudioPrompt(ctx: Context, v: Boolean) { prefs(ctx).edit().putBoolean("audio_prompt", v).apply() }

    // ---- Subtitle style preferences ----
    fun subSize(ctx: Context): Int = prefs(ctx).getInt("sub_size", 1)
    fun setSubSize(ctx: Context, v: Int) { prefs(ctx).edit().putInt("sub_size", v).apply() }
    fun subColor(ctx: Context): Int = prefs(ctx).getInt("sub_color", 0)
    fun setSubColor(ctx: Context, v: Int) { prefs(ctx).edit().putInt("sub_color", v).apply() }
    fun subBg(ctx: Context): Int = prefs(ctx).getInt("sub_bg", 1)
    fun setSubBg(ctx: Context, v: Int) { prefs(ctx).edit().putInt("sub_bg", v).apply() }
    fun subPos(ctx: Context): Int = prefs(ctx).getInt("sub_pos", 0)
    fun setSubPos(ctx: Context, v: Int) { prefs(ctx).edit().putInt("sub_pos", v).apply() }
    fun subBold(ctx: Context): Boolean = prefs(ctx).getBoolean("sub_bold", true)
    fun setSubBold(ctx: Context, v: Boolean) { prefs(ctx).edit().putBoolean("sub_bold", v).apply() }

    /** The TMDb key actually used: the user's own key when set, otherwise the panel's key. */
    fun effectiveTmdbKey(ctx: Context, cfg: PanelConfig): String =
        tmdbKey(ctx).ifBlank { cfg.tmdbApiKey }
}
