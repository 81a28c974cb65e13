package com.eldenix.specter8k

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Числовое сравнение частей версии; недостающие или нечисловые части считаются 0.
 */
fun specterVersionNewer(remote: String, mine: String): Boolean {
    val r = remote.split(*charArrayOf()); val m = mine.split(*charArrayOf())
    for (i in 0 until maxOf(r.size, m.size)) {
        val rv = r.getOrNull(i)?.toIntOrNull() ?: 0
        val mv = m.getOrNull(i)?.toIntOrNull() ?: 0
        if (rv != mv) return rv > mv
    }
    return false
}

/**
 * Вынести в начало списка элемент с `name == pinned` (без учёта регистра). Стабильно:
 * остальной список сохраняет свой взаимный порядок; no-op когда pin пустой, список <2,
 * или элемент не найден / уже первый.
 */
fun <T> pinFirst(list: List<T>, pinned: String, name: (T) -> String): List<T> {
    val p = pinned.trim(); if (p.isEmpty() || list.size < 2) return list
    val idx = list.indexOfFirst { name(it).trim().equals(p, ignoreCase = true) }
    if (idx <= 0) return list
    return listOf(list[idx]) + list.filterIndexed { i, _ -> i != idx }
}

/**
 * Remote panel config: backend hosts, app gating, update info and feature settings.
 */
data class PanelConfig(
    val version: Int,
    val primaryHost: String,
    val backupHost: String,
    val appEnabled: Boolean,
    val maintenanceMessage: String,
    val announcement: String,
    val themeAccent: String,
    val latestVersionCode: Int,
    val latestVersionName: String,
    val updateUrl: String,
    val updateMessage: String,
    val tmdbApiKey: String = "",
    // A second backup host; hosts() lists it after backupHost.
    val backupHost2: String = "",
    val appName: String = "Specter 8k",           // remotely-chosen app name
    val welcomeMessage: String = "",              // welcome text
    // Schedule window for the announcement ("yyyy-MM-dd HH:mm"). The
    // announcement only counts as active when now lies between announcementFrom
    // and announcementTo; blank/unparseable bounds count as "no bound".
    val announcementFrom: String = "",
    val announcementTo: String = "",
    // Whether subtitles default to on.
    val defaultSubtitles: Boolean = true,
    // Category to pin; "" = none.
    val pinnedCategory: String = "",
    // Force-update settings: lowest allowed versionCode (0 = no floor), the
    // master switch, and the epoch-ms timestamp the enforcement applies from.
    val minVersionCode: Int = 0,
    val forceUpdate: Boolean = false,
    val forceSince: Long = 0L,
    // Version name of the newest published release; "" = unknown, in which case
    // latestVersionCode is used for version comparison.
    val updateVersionName: String = "",
    // Liquid-glass UI switch (default on).
    val liquidGlass: Boolean = true,
    // Extra fallback domains; hosts() appends these after backupHost2.
    val extraHosts: List<String> = emptyList(),
    // OpenSubtitles API key. "" = none.
    val osApiKey: String = "",
    // WireGuard config text. "" = unavailable.
    val wgConfig: String = "",
    // Round channel logos in the live lists; the panel sends no such key, so logos stay squared.
    val posterRound: Boolean = false,
) {
    /**
     * True when the published release is strictly newer than the running build.
     * Compares version names when updateVersionName is set, otherwise falls back
     * to latestVersionCode.
     */
    fun publishedNewerThan(myName: String, myCode: Int): Boolean {
        // The name is trimmed so a whitespace-only value counts as unset and falls back to the
        // code comparison.
        val remote = updateVersionName.trim()
        // The code fallback is strict: a latestVersionCode of 5 against a myCode of 5 is not
        // newer.
        return if (remote.isNotEmpty()) specterVersionNewer(remote, myName)
               else latestVersionCode > myCode
    }

    /** Whether the announcement is live right now (non-blank + schedule). */
    fun announcementActive(now: Date = Date()): Boolean {
        // A blank announcement is never active, whatever the schedule says.
        if (announcement.isBlank()) return false
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps digit parsing fixed, and times are read in the device's default time
        // zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        // A parse failure becomes null and so means no bound. parse() needs only a leading match,
        // so any text after the minutes is ignored.
        val from = runCatching { announcementFrom.takeIf { it.isNotBlank() }?.let { fmt.parse(it) } }.getOrNull()
        val to = runCatching { announcementTo.takeIf { it.isNotBlank() }?.let { fmt.parse(it) } }.getOrNull()
        // Both bounds are inclusive because before() and after() are strict, so a now equal to
        // from or to still counts as active. The to bound falls on second zero of its minute, so
        // the window closes as that minute begins.
        if (from != null && now.before(from)) return false
        if (to != null && now.after(to)) return false
        return true
    }

    /** Ordered host list the app should try: primary, then backup, backup2, extras (deduped). */
    fun hosts(): List<String> =
        (listOf(primaryHost, backupHost, backupHost2) + extraHosts)
            .map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    companion object {
        // Fallback config used when no remote config is available.
        val DEFAULT = PanelConfig(
            version = 0,
            primaryHost = "http://panel.example",
            backupHost = "",
            appEnabled = true,
            maintenanceMessage = "",
            announcement = "",
            themeAccent = "#8B7CFF",
            latestVersionCode = 1,
            latestVersionName = "1.0",
            updateUrl = "",
            updateMessage = "",
        )

        fun fromJson(o: JSONObject): PanelConfig {
            val extras = buildList {
                // A missing or non-array key gives null, which leaves extraHosts empty.
                val a = o.optJSONArray("extraHosts")
                if (a != null) for (i in 0 until a.length()) {
                    // Entries are trimmed and blanks are dropped here. Duplicates are removed
                    // later, by hosts().
                    val h = a.optString(i, "").trim()
                    if (h.isNotEmpty()) add(h)
                }
            }
            return PanelConfig(
                version = o.optInt("version", 0),
                primaryHost = o.optString("primaryHost", DEFAULT.primaryHost),
                backupHost = o.optString("backupHost", ""),
                appEnabled = o.optBoolean("appEnabled", true),
                maintenanceMessage = o.optString("maintenanceMessage", ""),
                announcement = o.optString("announcement", ""),
                themeAccent = o.optString("themeAccent", "#8B7CFF"),
                latestVersionCode = o.optInt("latestVersionCode", 1),
                latestVersionName = o.optString("latestVersionName", "1.0"),
                updateUrl = o.optString("updateUrl", ""),
                updateMessage = o.optString("updateMessage", ""),
                tmdbApiKey = o.optString("tmdbApiKey", ""),
                backupHost2 = o.optString("backupHost2", ""),
                appName = o.optString("appName", "Specter 8k").ifBlank { "Specter 8k" },
                welcomeMessage = o.optString("welcomeMessage", ""),
                announcementFrom = o.optString("announcementFrom", ""),
                announcementTo = o.optString("announcementTo", ""),
                defaultSubtitles = o.optBoolean("defaultSubtitles", true),
                pinnedCategory = o.optString("pinnedCategory", ""),
                minVersionCode = o.optInt("minVersionCode", 0),
                forceUpdate = o.optBoolean("forceUpdate", false),
                forceSince = o.optLong("forceSince", 0L),
                updateVersionName = o.optString("updateVersionName", ""),
                liquidGlass = o.optBoolean("liquidGlass", true),
                extraHosts = extras,
                osApiKey = o.optString("osApiKey", ""),
                wgConfig = o.optString("wgConfig", ""),
            )
        }
    }
}
