/*
 * Keeps favourites, recently watched live channels, the last opened live channel and resume points
 * in one private SharedPreferences file, each list stored as a JSON string that holds the rows of
 * every account. Every row carries a hashed user (au) and a hashed host (ah). Each public method
 * first runs the one-time scope migration and computes the current scope from the signed-in user
 * and primary host. It then reads or rewrites only the rows in that scope and writes other scopes'
 * rows back unchanged. Resume-point deletions are tracked per scope as a clear time plus per-key
 * tombstones: local clears update them and push through SyncStore, and applySyncDeletions and
 * mergeRemote consult them so synced data cannot bring removed items back.
 */
package com.eldenix.specter8k

import android.content.Context
import android.content.SharedPreferences
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved items (favourites), recent and last-opened live channels, and resume/progress points,
 * all kept locally in SharedPreferences.
 */
@Suppress("LargeClass")
object LibraryStore {

    private const val PREFS = "specter8k_library"
    private const val K_FAVS = "favorites"
    private const val K_RECENT = "recent_channels"
    private const val K_LAST_LIVE = "last_live_id"
    private const val K_PROG = "progress"
    /**
     * The stored keys add delSuffix to these base names, so each user and host pair has its own
     * clear time and tombstone map.
     */
    private const val K_PROG_CLEARED = "progress_cleared_at"
    private const val K_PROG_TOMB = "progress_tombstones"
    /**
     * Set once ensureScopeMigration has finished; while it is true, the migration returns at once.
     */
    private const val K_SCOPE_MIGRATED_75 = "scope_migrated_75"
    /**
     * Limits recent channels per scope, not the whole stored list.
     */
    private const val MAX_RECENT = 60

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Hashes the UTF-8 bytes and masks each byte to 0..255 before printing it as two lowercase hex
     * digits, so any input gives a 64-character string.
     */
    private fun sha256Hex(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * au is the hashed username and ah the hashed primary host; rows store the same two hashes,
     * and inScope compares against them.
     */
    private data class Scope(val au: String, val ah: String)

    /**
     * Computed anew on every call, so switching user or host changes which rows the next reads and
     * writes see. A missing username is hashed as an empty string rather than failing.
     */
    private fun currentScope(ctx: Context): Scope {
        val user = AppStore.username(ctx).orEmpty()
        val host = AppStore.loadConfig(ctx).primaryHost
        return Scope(sha256Hex(user), sha256Hex(host))
    }

    // The user hash must match; an empty host hash matches any host of that user.
    private fun inScope(entry: ProgressEntry, scope: Scope): Boolean =
        entry.au == scope.au &&
            (entry.ah.isEmpty() || entry.ah == scope.ah)

    /**
     * Same rule as for progress entries, applied to favourites and recent channels, which both use
     * FavItem.
     */
    private fun inScope(item: FavItem, scope: Scope): Boolean =
        item.au == scope.au &&
            (item.ah.isEmpty() || item.ah == scope.ah)

    /**
     * Synchronized on the object so two threads cannot both pass the flag check and migrate at
     * once. It calls only private helpers, never the public methods that would re-enter it.
     */
    @Synchronized
    private fun ensureScopeMigration(ctx: Context) {
        val p = prefs(ctx)
        if (p.getBoolean(K_SCOPE_MIGRATED_75, false)) return
        // Legacy unscoped rows go to the first saved account if there is one, else to the current
        // user; an exception while reading accounts falls back the same way.
        val firstAccountUser = try {
            AccountsStore.accounts(ctx).firstOrNull()?.user
        } catch (_: Exception) {
            null
        }
        val au = firstAccountUser?.let(::sha256Hex) ?: currentScope(ctx).au

        // progress rows without an account hash are dropped
        val before = rawProgressList(ctx)
        val migrated = before.filter { it.au.isNotEmpty() }
        if (migrated.size != before.size) {
            // When no row survives, the key is removed outright instead of storing an empty array.
            if (migrated.isEmpty()) p.edit().remove(K_PROG).apply()
            else saveProgressList(ctx, migrated)
        }

        val favs = rawFavorites(ctx)
        // Legacy favourites get ah "", so by inScope they show under every host of that user. Rows
        // already scoped stay as they are, and the list is saved only if something changed.
        val favMigrated = favs.map { if (it.au.isEmpty()) it.copy(au = au, ah = "") else it }
        if (favMigrated != favs) saveFavorites(ctx, favMigrated)

        val recent = rawRecentChannels(ctx)
        val recentMigrated = recent.map { if (it.au.isEmpty()) it.copy(au = au, ah = "") else it }
        if (recentMigrated != recent) saveRecentChannels(ctx, recentMigrated)

        // The unscoped last-live value moves to the per-user key, built in the same form as
        // lastLiveKey so later lookups find it. An existing non-blank scoped value is not
        // overwritten, and the legacy key is removed either way.
        if (p.contains(K_LAST_LIVE)) {
            val legacyLive = p.getString(K_LAST_LIVE, null)?.takeIf { it.isNotBlank() }
            val scopedKey = "${K_LAST_LIVE}_$au"
            val editor = p.edit().remove(K_LAST_LIVE)
            if (legacyLive != null && p.getString(scopedKey, null).isNullOrBlank()) {
                editor.putString(scopedKey, legacyLive)
            }
            editor.apply()
        }

        // Written last, so if the process stops midway the next call reruns the steps, each of
        // which gives the same result when repeated.
        p.edit().putBoolean(K_SCOPE_MIGRATED_75, true).apply()
        StepLog.mark(ctx, "library:scoped75")
    }

    /**
     * Runs only the migration and returns no data.
     */
    fun touch(ctx: Context) = ensureScopeMigration(ctx)

    // Favourites are scoped to the current account (au = sha256 of the username)
    // raw list in storage order, all scopes
    private fun rawFavorites(ctx: Context): List<FavItem> {
        // A missing key gives an empty list, malformed JSON is caught and also gives an empty
        // list, non-object elements are skipped, and missing fields read as empty strings through
        // optString.
        val raw = prefs(ctx).getString(K_FAVS, null) ?: return emptyList()
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                FavItem(o.optString("mode"), o.optString("id"), o.optString("name"),
                    o.optString("image"), o.optString("ext"),
                    o.optString("au"), o.optString("ah"))
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Keeps storage order, which is newest first because toggleFavorite prepends new items.
     */
    fun favorites(ctx: Context): List<FavItem> {
        ensureScopeMigration(ctx)
        val scope = currentScope(ctx)
        return rawFavorites(ctx).filter { inScope(it, scope) }
    }

    /**
     * Matches on mode and id together; the same id under another mode is a different favourite.
     */
    fun isFavorite(ctx: Context, mode: String, id: String) =
        favorites(ctx).any { it.mode == mode && it.id == id }

    /** Toggle a favourite; returns true if it was added. */
    fun toggleFavorite(ctx: Context, item: FavItem): Boolean {
        ensureScopeMigration(ctx)
        val scope = currentScope(ctx)
        val all = rawFavorites(ctx)
        val mine = all.filter { inScope(it, scope) }
        // Only rows of the active scope count, so another account's favourite with the same mode
        // and id neither blocks an add nor is removed.
        val exists = mine.any { it.mode == item.mode && it.id == item.id }
        val list = if (exists) {
            all.filterNot { inScope(it, scope) && it.mode == item.mode && it.id == item.id }
        } else {
            // stamp with the active account so it can never land in another scope
            listOf(item.copy(au = scope.au, ah = scope.ah)) + all
        }
        saveFavorites(ctx, list)
        return !exists
    }

    /**
     * With no match the list is still rewritten, unchanged.
     */
    fun removeFavorite(ctx: Context, mode: String, id: String) {
        ensureScopeMigration(ctx)
        val scope = currentScope(ctx)
        val list = rawFavorites(ctx).filterNot {
            inScope(it, scope) && it.mode == mode && it.id == id
        }
        saveFavorites(ctx, list)
    }

    /**
     * Writes every scope, so callers must pass the full list rather than a filtered one, or other
     * accounts' favourites are lost.
     */
    private fun saveFavorites(ctx: Context, list: List<FavItem>) {
        val a = JSONArray()
        for (f in list) a.put(JSONObject()
            .put("mode", f.mode).put("id", f.id).put("name", f.name)
            .put("image", f.image).put("ext", f.ext)
            .put("au", f.au).put("ah", f.ah))
        prefs(ctx).edit().putString(K_FAVS, a.toString()).apply()
    }

    // --- Last live channel ---
    private fun lastLiveKey(scope: Scope) = "last_live_id_${scope.au}"

    /**
     * The key depends only on the user hash, so all hosts of the same user share one value.
     */
    fun setLastLive(ctx: Context, id: String) {
        ensureScopeMigration(ctx)
        val scope = currentScope(ctx)
        prefs(ctx).edit().putString(lastLiveKey(scope), id).apply()
    }

    fun lastLiveId(ctx: Context): String? {
        ensureScopeMigration(ctx)
        val scope = currentScope(ctx)
        // A stored blank id is returned as null.
        return prefs(ctx).getString(lastLiveKey(scope), null)?.takeIf { it.isNotBlank() }
    }

    // --- Recent watched live channels ---
    private fun rawRecentChannels(ctx: Context): List<FavItem> {
        val raw = prefs(ctx).getString(K_RECENT, null) ?: return emptyList()
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                // The mode is fixed to LIVE and ext is left empty, because saveRecentChannels
                // stores neither.
                FavItem("LIVE", o.optString("id"), o.optString("name"), o.optString("image"),
                    "", o.optString("au"), o.optString("ah"))
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun recentChannels(ctx: Context): List<FavItem> {
        ensureScopeMigration(ctx)
        val scope = currentScope(ctx)
        return rawRecentChannels(ctx).filter { inScope(it, scope) }
    }

    fun addRecentChannel(ctx: Context, id: String, name: String, icon: String) {
        ensureScopeMigration(ctx)
        val scope = currentScope(ctx)
        val all = rawRecentChannels(ctx)
        // An existing entry for the same id in this scope is removed, so watching it again moves
        // it to the front instead of duplicating it.
        val currentStripped = all.filterNot { inScope(it, scope) && it.id == id }
        val combined = listOf(FavItem("LIVE", id, name, icon, "", scope.au, scope.ah)) + currentStripped
        // cap per scope: another account's entries must not evict mine
        val result = mutableListOf<FavItem>()
        var currentKept = 0
        // ++currentKept runs only for in-scope items. Example: with 60 own entries and 10 of
        // another account, a new channel goes first, the 61st own entry (the oldest) is dropped,
        // and all 10 foreign entries stay.
        for (item in combined) {
            if (!inScope(item, scope)) {
                result.add(item)
            } else if (++currentKept <= MAX_RECENT) {
                result.add(item)
            }
        }
        saveRecentChannels(ctx, result)
    }

    /** Empties only the active account's channel history. */
    fun clearRecentChannels(ctx: Context) {
        ensureScopeMigration(ctx)
        val scope = currentScope(ctx)
        // The list is rewritten even when this scope had no entries.
        val remaining = rawRecentChannels(ctx).filterNot { inScope(it, scope) }
        saveRecentChannels(ctx, remaining)
    }

    /**
     * Like saveFavorites, it expects the full list of all scopes.
     */
    private fun saveRecentChannels(ctx: Context, list: List<FavItem>) {
        val a = JSONArray()
        for (f in list) a.put(JSONObject()
            .put("id", f.id).put("name", f.name).put("image", f.image)
            .put("au", f.au).put("ah", f.ah))
        prefs(ctx).edit().putString(K_RECENT, a.toString()).apply()
    }

    /** Clear the active account's local resume history. The clear time is stored
     *  per scope and pushed to sync; tombstones it already covers are dropped. */
    fun clearAllProgress(ctx: Context) {
        ensureScopeMigration(ctx)
        val scope = currentScope(ctx)
        val remaining = rawProgressList(ctx).filterNot { inScope(it, scope) }
        saveProgressList(ctx, remaining)
        val now = System.currentTimeMillis()
        // maxOf keeps the threshold from moving back when a stored clear time is later than this
        // device's clock.
        val cleared = maxOf(progressClearedAt(ctx), now)
        saveDeletionState(ctx, scope, cleared, progressTombstones(ctx).filterValues { it > cleared })
        // push the scoped clear + tombstones to sync
        SyncStore.pushAsync(ctx)
    }

    /** Clear only one media type's resume history (account scoped). The removed
     *  keys are tombstoned and pushed to sync. */
    fun clearProgressByMode(ctx: Context, mode: String) {
        ensureScopeMigration(ctx)
        val scope = currentScope(ctx)
        val all = rawProgressList(ctx)
        // Keys are collected before the rewrite, so exactly the removed rows get tombstones. If
        // none matched, nothing is tombstoned or pushed, though the list is still saved.
        val doomed = all.filter { inScope(it, scope) && it.mode == mode }.map { it.key }
        saveProgressList(ctx, all.filterNot { inScope(it, scope) && it.mode == mode })
        if (doomed.isNotEmpty()) {
            recordTombstones(ctx, doomed)
            SyncStore.pushAsync(ctx)
        }
    }

    // --- Watch progress (resume points) ---
    private fun delSuffix(scope: Scope) = "${scope.au}_${scope.ah}"

    /**
     * Stored per user and host through delSuffix. It is 0 when the scope was never cleared, which
     * covers no entry with a positive updatedAt.
     */
    fun progressClearedAt(ctx: Context): Long {
        ensureScopeMigration(ctx)
        val scope = currentScope(ctx)
        return prefs(ctx).getLong("${K_PROG_CLEARED}_${delSuffix(scope)}", 0L)
    }

    /**
     * Values that are not numbers read as 0 through optLong; malformed JSON gives an empty map.
     */
    fun progressTombstones(ctx: Context): Map<String, Long> {
        ensureScopeMigration(ctx)
        val scope = currentScope(ctx)
        val raw = prefs(ctx).getString("${K_PROG_TOMB}_${delSuffix(scope)}", null) ?: return emptyMap()
        return try {
            val o = JSONObject(raw)
            val out = mutableMapOf<String, Long>()
            val it = o.keys()
            while (it.hasNext()) { val k = it.next(); out[k] = o.optLong(k) }
            out
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * The clear time and the tombstones go through one editor, so they are committed together.
     * Example: with 130 tombstones, the 100 with the largest times are kept.
     */
    private fun saveDeletionState(ctx: Context, scope: Scope, clearedAt: Long, tombs: Map<String, Long>) {
        // newest-first, capped so the payload can't grow forever
        val capped = tombs.entries.sortedByDescending { it.value }.take(MAX_TOMBSTONES)
        val o = JSONObject()
        for ((k, v) in capped) o.put(k, v)
        prefs(ctx).edit()
            .putLong("${K_PROG_CLEARED}_${delSuffix(scope)}", clearedAt)
            .putString("${K_PROG_TOMB}_${delSuffix(scope)}", o.toString())
            .apply()
    }

    /**
     * Upper bound on stored tombstones per scope, applied in saveDeletionState.
     */
    private const val MAX_TOMBSTONES = 100

    /** Record removals (user deleted these items): tombstone them with the
     *  current time so a sync can't resurrect them. */
    private fun recordTombstones(ctx: Context, keys: Collection<String>) {
        // Empty input returns before any read or write.
        if (keys.isEmpty()) return
        val scope = currentScope(ctx)
        val now = System.currentTimeMillis()
        val tombs = progressTombstones(ctx).toMutableMap()
        // A newer existing time is kept: a tombstone at 5000 stays 5000 when now is 4000.
        for (k in keys) tombs[k] = maxOf(tombs[k] ?: 0L, now)
        // The clear time is reread and saved back unchanged.
        val cleared = progressClearedAt(ctx)
        // drop tombstones the clear threshold already covers
        saveDeletionState(ctx, scope, cleared, tombs.filterValues { it > cleared })
    }

    /**
     * Apply deletions learned from sync: a server-side clear and per-item
     * tombstones. Monotonic (never lowers the local threshold), and locally
     * watched items newer than the deletion survive.
     */
    fun applySyncDeletions(ctx: Context, remoteClearedAt: Long, remoteTombstones: Map<String, Long>) {
        ensureScopeMigration(ctx)
        val scope = currentScope(ctx)
        // Example: local 100 and remote 200 give a threshold of 200; a remote 50 leaves it at 100.
        val cleared = maxOf(progressClearedAt(ctx), remoteClearedAt)
        val tombs = progressTombstones(ctx).toMutableMap()
        for ((k, v) in remoteTombstones) {
            val prev = tombs[k]
            // Per key, the larger deletion time wins.
            if (prev == null || v > prev) tombs[k] = v
        }
        val before = rawProgressList(ctx)
        // Only rows of the current scope are judged, and a tie between tombstone and updatedAt
        // counts as deleted. Example with threshold 200: an entry at 150 is removed, an entry at
        // 250 with tombstone 300 is removed, and an entry at 350 with tombstone 300 is kept.
        val kept = before.filterNot { p ->
            inScope(p, scope) && (
                p.updatedAt <= cleared ||
                    (tombs[p.key]?.let { d -> d >= p.updatedAt } == true)
                )
        }
        if (kept.size != before.size) saveProgressList(ctx, kept)
        // keep only tombstones that can still matter (item not locally resumed)
        val keptTombs = tombs.filter { (k, d) ->
            d > cleared && kept.none { inScope(it, scope) && it.key == k && it.updatedAt > d }
        }
        saveDeletionState(ctx, scope, cleared, keptTombs)
    }

    /**
     * Sync path: merge entries from the cloud WITHOUT bumping their updatedAt
     * (keeps the original watch time). Only copies an entry if it isn't
     * tombstoned by a clear/delete, and only replaces a local row if the remote
     * one is newer — so cloud history never resurrects removed items.
     */
    fun mergeRemote(ctx: Context, entries: List<ProgressEntry>) {
        // Empty input returns before the migration or any read.
        if (entries.isEmpty()) return
        ensureScopeMigration(ctx)
        val scope = currentScope(ctx)
        val cleared = progressClearedAt(ctx)
        val tombs = progressTombstones(ctx)
        var list = rawProgressList(ctx)
        var changed = false
        for (r in entries) {
            // Remote rows are stamped with the current scope whatever au and ah they carried, so
            // merged rows belong to the signed-in user and host.
            val stamped = r.copy(au = scope.au, ah = scope.ah)
            if (stamped.updatedAt <= cleared) continue                  // covered by a clear
            val del = tombs[stamped.key]; if (del != null && del >= stamped.updatedAt) continue // deleted
            val local = list.firstOrNull { inScope(it, scope) && it.key == stamped.key }
            // Replacing a row needs a strictly newer remote time; with equal times the local row
            // stays.
            if (local == null || stamped.updatedAt > local.updatedAt) {
                list = list.filterNot { inScope(it, scope) && it.key == stamped.key } + stamped
                changed = true
            }
        }
        // Sorts newest first, then keeps only the first MAX_PROGRESS rows of this scope, dropping
        // the oldest own rows while keeping every other scope's rows. Nothing is saved if no row
        // changed.
        if (changed) saveProgressList(ctx, list.sortedByDescending { it.updatedAt }.let { sorted ->
            val out = mutableListOf<ProgressEntry>()
            var currentKept = 0
            for (item in sorted) if (!inScope(item, scope) || ++currentKept <= MAX_PROGRESS) out.add(item)
            out
        })
    }

    /**
     * Per-scope limit used by mergeRemote and capCurrentProgress.
     */
    private const val MAX_PROGRESS = 24

    // raw list of all scopes, newest first
    private fun rawProgressList(ctx: Context): List<ProgressEntry> {
        // Sorted newest first on read, so callers get that order whatever order was stored;
        // missing pos and dur read as 0.
        val raw = prefs(ctx).getString(K_PROG, null) ?: return emptyList()
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                ProgressEntry(o.optString("key"), o.optString("mode"), o.optString("id"),
                    o.optString("name"), o.optString("image"), o.optString("ext"),
                    o.optInt("pos"), o.optInt("dur"), o.optLong("at"),
                    o.optString("au"), o.optString("ah"))
            }.sortedByDescending { it.updatedAt }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Progress belonging to the active account (and active host), newest first. */
    fun progressList(ctx: Context): List<ProgressEntry> {
        ensureScopeMigration(ctx)
        val scope = currentScope(ctx)
        return rawProgressList(ctx).filter { inScope(it, scope) }
    }

    /**
     * Returns 0 when this scope has no resume point for the key.
     */
    fun progressFor(ctx: Context, key: String) =
        progressList(ctx).firstOrNull { it.key == key }?.positionMs ?: 0

    // cap per scope: entries of other scopes are always kept
    private fun capCurrentProgress(list: List<ProgressEntry>, scope: Scope): List<ProgressEntry> {
        // Relies on newest-first input: saveProgress puts the new entry first, so it is always
        // kept, and own entries past 24 (the oldest) are dropped. ++currentKept runs only for
        // in-scope rows.
        var currentKept = 0
        return list.filter { !inScope(it, scope) || ++currentKept <= MAX_PROGRESS }
    }

    /** Save a resume point (position + total duration in ms). */
    fun saveProgress(ctx: Context, key: String, mode: String, id: String, name: String,
                     image: String, ext: String, positionMs: Int, durationMs: Int) {
        ensureScopeMigration(ctx)
        // Example with duration 3_600_000: position 10_000 returns here and leaves any earlier
        // entry untouched, 60_000 is saved, and 3_590_000 exceeds 3_580_000, so the entry is
        // cleared and tombstoned. A duration of 0 or less skips the finished check.
        if (positionMs < 15_000) return                                          // barely started — ignore
        if (durationMs > 0 && positionMs > durationMs - 20_000) {               // finished — drop entry (local + synced)
            clearProgress(ctx, key); return
        }
        val scope = currentScope(ctx)
        val withoutCurrentKey = rawProgressList(ctx).filterNot { inScope(it, scope) && it.key == key }
        val entry = ProgressEntry(key, mode, id, name, image, ext, positionMs, durationMs,
            System.currentTimeMillis(), scope.au, scope.ah)
        // re-watching an item explicitly un-tombstones it
        val tombs = progressTombstones(ctx)
        // Deletion state is rewritten only when this key has a tombstone, and the clear time is
        // kept as it is.
        if (tombs.containsKey(key)) {
            saveDeletionState(ctx, scope, progressClearedAt(ctx), tombs - key)
        }
        saveProgressList(ctx, capCurrentProgress(listOf(entry) + withoutCurrentKey, scope))
    }

    fun clearProgress(ctx: Context, key: String) {
        ensureScopeMigration(ctx)
        val scope = currentScope(ctx)
        // The tombstone and the sync push happen even when no local row matched the key.
        val li = rawProgressList(ctx); saveProgressList(ctx, li.filterNot {
            inScope(it, scope) && it.key == key
        })
        // tombstone spans the account's other devices/reinstalls
        recordTombstones(ctx, listOf(key))
        SyncStore.pushAsync(ctx)
    }

    /**
     * Writes the full list of all scopes in the given order, with the same contract as the other
     * save functions.
     */
    private fun saveProgressList(ctx: Context, list: List<ProgressEntry>) {
        val a = JSONArray()
        for (e in list) a.put(JSONObject().put("key", e.key).put("mode", e.mode)
            .put("id", e.id).put("name", e.name).put("image", e.image).put("ext", e.ext)
            .put("pos", e.positionMs).put("dur", e.durationMs).put("at", e.updatedAt)
            .put("au", e.au).put("ah", e.ah))
        prefs(ctx).edit().putString(K_PROG, a.toString()).apply()
    }
}
