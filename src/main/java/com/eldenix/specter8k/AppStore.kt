/*
 * Persists four things in one private preferences file: the panel config as a JSON string, a host
 * override, the current login, and a snapshot of subscription details. loadConfig builds on
 * loadRawConfig and activeHost. It parses the cached config first, then lets the stored host
 * replace primaryHost only if the config still lists that host. Session and subscription values
 * have separate keys, and clearSession leaves the subscription snapshot in place.
 */
package com.eldenix.specter8k

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local persistence:
 *  - cached PanelConfig,
 *  - the active Xtream session (username / password / expiry),
 *  - the host the user last switched to.
 */
object AppStore {
    private const val PREFS = "specter8k_store"
    private const val K_CONFIG = "panel_config_json"
    private const val K_ACTIVE_HOST = "active_host"
    private const val K_USERNAME = "username"
    private const val K_PASSWORD = "password"
    private const val K_EXPIRY = "exp_date"
    private const val K_SUB_STATUS = "sub_status"
    private const val K_SUB_MAXCONN = "sub_maxconn"
    private const val K_SUB_ACTIVECONS = "sub_activecons"
    private const val K_SUB_CREATED = "sub_created"
    private const val K_SUB_TRIAL = "sub_trial"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- panel config cache ----
    fun saveConfig(ctx: Context, cfg: PanelConfig) {
        // Each field goes under a key named after its property, and these keys must match what
        // PanelConfig.fromJson reads in loadRawConfig; extraHosts is stored as a JSON array, not
        // as a string.
        val o = JSONObject()
            .put("version", cfg.version)
            .put("primaryHost", cfg.primaryHost)
            .put("backupHost", cfg.backupHost)
            .put("appEnabled", cfg.appEnabled)
            .put("maintenanceMessage", cfg.maintenanceMessage)
            .put("announcement", cfg.announcement)
            .put("themeAccent", cfg.themeAccent)
            .put("latestVersionCode", cfg.latestVersionCode)
            .put("latestVersionName", cfg.latestVersionName)
            .put("updateUrl", cfg.updateUrl)
            .put("updateMessage", cfg.updateMessage)
            .put("tmdbApiKey", cfg.tmdbApiKey)
            .put("backupHost2", cfg.backupHost2)
            .put("appName", cfg.appName)
            .put("welcomeMessage", cfg.welcomeMessage)
            .put("announcementFrom", cfg.announcementFrom)
            .put("announcementTo", cfg.announcementTo)
            .put("defaultSubtitles", cfg.defaultSubtitles)
            .put("pinnedCategory", cfg.pinnedCategory)
            .put("minVersionCode", cfg.minVersionCode)
            .put("forceUpdate", cfg.forceUpdate)
            .put("forceSince", cfg.forceSince)
            .put("updateVersionName", cfg.updateVersionName)
            .put("liquidGlass", cfg.liquidGlass)
            .put("extraHosts", JSONArray(cfg.extraHosts))
            .put("osApiKey", cfg.osApiKey)
            .put("wgConfig", cfg.wgConfig)
        prefs(ctx).edit().putString(K_CONFIG, o.toString()).apply()
    }

    /** Remember which host the user switched to (overrides the default primary). */
    fun setActiveHost(ctx: Context, host: String) {
        prefs(ctx).edit().putString(K_ACTIVE_HOST, host).apply()
    }

    fun activeHost(ctx: Context): String? =
        prefs(ctx).getString(K_ACTIVE_HOST, null)

    /** Raw cached config, as last saved (before any active-host override). */
    fun loadRawConfig(ctx: Context): PanelConfig {
        // If no config is cached, or the cached string fails to parse, the result is
        // PanelConfig.DEFAULT, so callers always get a config.
        val raw = prefs(ctx).getString(K_CONFIG, null) ?: return PanelConfig.DEFAULT
        return try { PanelConfig.fromJson(JSONObject(raw)) } catch (_: Exception) { PanelConfig.DEFAULT }
    }

    /** Cached config, with the user's last active host applied. */
    fun loadConfig(ctx: Context): PanelConfig {
        val base = loadRawConfig(ctx)
        // With no override stored, the cached config is returned unchanged.
        val active = activeHost(ctx) ?: return base
        // Only honor it if it's still a known host; otherwise forget it.
        return if (active == base.primaryHost) base
               else if (base.hosts().contains(active)) base.copy(primaryHost = active)
               else { prefs(ctx).edit().remove(K_ACTIVE_HOST).apply(); base }
    }

    // ---- Xtream session ----
    fun saveSession(ctx: Context, username: String, password: String, expiry: String) {
        // The three session keys go through one editor, so a single apply writes them together.
        prefs(ctx).edit()
            .putString(K_USERNAME, username)
            .putString(K_PASSWORD, password)
            .putString(K_EXPIRY, expiry)
            .apply()
    }

    /** Cache the last-fetched account snapshot. */
    fun saveSubInfo(ctx: Context, status: String, maxConn: String, activeCons: String, createdAt: Long, trial: Boolean) {
        // createdAt is stored as a Long and trial as a Boolean to match the getters below; the
        // other values stay strings.
        prefs(ctx).edit()
            .putString(K_SUB_STATUS, status).putString(K_SUB_MAXCONN, maxConn)
            .putString(K_SUB_ACTIVECONS, activeCons).putLong(K_SUB_CREATED, createdAt)
            .putBoolean(K_SUB_TRIAL, trial).apply()
    }
    /**
     * A missing value reads as an empty string, 0 or false, the same as a saved empty value.
     */
    fun subStatus(ctx: Context): String = prefs(ctx).getString(K_SUB_STATUS, "") ?: ""
    fun subMaxConn(ctx: Context): String = prefs(ctx).getString(K_SUB_MAXCONN, "") ?: ""
    fun subActiveCons(ctx: Context): String = prefs(ctx).getString(K_SUB_ACTIVECONS, "") ?: ""
    fun subCreated(ctx: Context): Long = prefs(ctx).getLong(K_SUB_CREATED, 0L)
    fun subTrial(ctx: Context): Boolean = prefs(ctx).getBoolean(K_SUB_TRIAL, false)

    fun username(ctx: Context): String? = prefs(ctx).getString(K_USERNAME, null)
    fun password(ctx: Context): String? = prefs(ctx).getString(K_PASSWORD, null)
    fun expiry(ctx: Context): String? = prefs(ctx).getString(K_EXPIRY, null)

    /**
     * A session counts only when a non-empty username is stored; password and expiry are not
     * checked.
     */
    fun hasSession(ctx: Context) = !username(ctx).isNullOrEmpty()

    fun clearSession(ctx: Context) {
        // Only the session keys are removed; the config, active host and subscription snapshot
        // stay.
        prefs(ctx).edit().remove(K_USERNAME).remove(K_PASSWORD).remove(K_EXPIRY).apply()
    }
}
