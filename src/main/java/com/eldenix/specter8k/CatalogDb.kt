/*
 * Caches catalogue categories and items in a local SQLite database, with every row scoped by an
 * account key made from digests of the username and host. Writers delete every row in their scope
 * (account, kind and, for items, category) and insert the new list inside one transaction,
 * recording each element's list index in pos. Readers query the same scope ordered by pos, which
 * restores list order. Live, VOD and series items share one nine-column string row, and the typed
 * read and write pairs map each model to and from that row.
 */
package com.eldenix.specter8k

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.security.MessageDigest

/** SQLite catalog store: categories and items are rows, read per kind and category in
 *  stored order; each write replaces the rows of that kind and category.
 *  Everything guarded: any SQLite error no-ops (reads return null). */
object CatalogDb {
    // Entity kinds: LIVE/VOD/SERIES hold item lists, the CAT_* kinds hold category lists.
    const val KIND_LIVE = "LIVE"
    const val KIND_VOD = "VOD"
    const val KIND_SERIES = "SERIES"
    const val KIND_CAT_LIVE = "CAT_LIVE"
    const val KIND_CAT_VOD = "CAT_VOD"
    const val KIND_CAT_SERIES = "CAT_SERIES"

    private const val DB_NAME = "specter_catalog.db"
    /**
     * On any change to this number, Helper.onUpgrade runs and drops every cached row.
     */
    private const val DB_VERSION = 1

    /**
     * Created on the first db() call and kept for later calls. It wraps the application context,
     * so it does not hold on to an Activity.
     */
    @Volatile
    private var helper: Helper? = null

    /**
     * Returns null when the helper or the database cannot be opened, and every caller then returns
     * early.
     */
    private fun db(ctx: Context): SQLiteDatabase? = runCatching {
        (helper ?: Helper(ctx.applicationContext).also { helper = it }).writableDatabase
    }.getOrNull()

    /**
     * Each byte is masked to 0..255 and printed as two lowercase hex digits, so a byte of -1
     * becomes "ff" and a SHA-256 digest becomes 64 characters. accountKey trims the host and
     * strips trailing slashes before hashing, so "h/" and "h" give the same key.
     */
    internal fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** The privacy-safe account key: sha256(username)@sha256(host) — digests only, no raw
     *  credential string is ever stored. */
    fun accountKey(user: String, host: String): String =
        "${sha256Hex(user)}@${sha256Hex(host.trim().trimEnd('/'))}"

    // ---- categories ----
    fun readCategories(ctx: Context, akey: String, kind: String): List<Category>? {
        val d = db(ctx) ?: return null
        return runCatching {
            val out = mutableListOf<Category>()
            d.query(
                "cats", arrayOf("id", "name"), "akey=? AND kind=?",
                arrayOf(akey, kind), null, null, "pos ASC"
            ).use { c ->
                while (c.moveToNext()) out.add(Category(c.getString(0), c.getString(1)))
            }
            // An empty result is turned into null, so callers see "nothing stored" and "read
            // failed" the same way.
            out.ifEmpty { null }
        }.getOrNull()
    }

    fun writeCategories(ctx: Context, akey: String, kind: String, list: List<Category>) {
        val d = db(ctx) ?: return
        runCatching {
            d.beginTransaction()
            try {
                // Clearing the scope first means the stored list always equals the last list
                // written, not a merge with older rows.
                d.delete("cats", "akey=? AND kind=?", arrayOf(akey, kind))
                list.forEachIndexed { i, cat ->
                    d.insert("cats", null, ContentValues().apply {
                        put("akey", akey); put("kind", kind); put("id", cat.id)
                        // The primary key is (akey, kind, id). SQLiteDatabase.insert returns -1 on
                        // a conflict instead of throwing, so a repeated category id is skipped and
                        // the rest of the list is still stored.
                        put("name", cat.name); put("pos", i)
                    })
                }
                // Without this call, endTransaction rolls back, so an exception partway through
                // the loop leaves the previous rows untouched.
                d.setTransactionSuccessful()
            } finally {
                d.endTransaction()
            }
        }
    }

    // ---- channel items (per kind+category) ----
    // Item rows carry a superset so the three content kinds share ONE table.
    // Item row order: 0 id,1 name,2 icon,3 rating,4 ext,5 epg,6 arch,7 adays,8 owncat.

    private fun readItems(
        ctx: Context, akey: String, kind: String, cat: String
    ): MutableList<Array<String>>? {
        val d = db(ctx) ?: return null
        return runCatching {
            val out = mutableListOf<Array<String>>()
            d.query(
                "items",
                arrayOf("id", "name", "icon", "rating", "ext", "epg", "arch", "adays", "owncat"),
                "akey=? AND kind=? AND cat=?", arrayOf(akey, kind, cat),
                null, null, "pos ASC"
            ).use { c ->
                while (c.moveToNext()) {
                    // Every slot is filled from the cursor in the column order listed above the
                    // function.
                    val r = Array(9) { "" }
                    r[0] = c.getString(0); r[1] = c.getString(1); r[2] = c.getString(2)
                    r[3] = c.getString(3); r[4] = c.getString(4); r[5] = c.getString(5)
                    // The integer columns arch and adays come back as strings, so a stored 1
                    // becomes "1".
                    r[6] = c.getInt(6).toString(); r[7] = c.getInt(7).toString(); r[8] = c.getString(8)
                    out.add(r)
                }
            }
            out.ifEmpty { null }
        }.getOrNull()
    }

    private fun writeItems(
        ctx: Context, akey: String, kind: String, cat: String, rows: List<Array<String>>
    ) {
        val d = db(ctx) ?: return
        runCatching {
            d.beginTransaction()
            try {
                d.delete("items", "akey=? AND kind=? AND cat=?", arrayOf(akey, kind, cat))
                rows.forEachIndexed { i, r ->
                    d.insert("items", null, ContentValues().apply {
                        put("akey", akey); put("kind", kind); put("cat", cat)
                        put("id", r[0]); put("name", r[1]); put("icon", r[2])
                        put("rating", r[3]); put("ext", r[4]); put("epg", r[5])
                        // A value that is not a number is stored as 0. For example, "yes" becomes
                        // 0.
                        put("arch", r[6].toIntOrNull() ?: 0)
                        put("adays", r[7].toIntOrNull() ?: 0)
                        put("owncat", r[8]); put("pos", i)
                    })
                }
                d.setTransactionSuccessful()
            } finally {
                d.endTransaction()
            }
        }
    }

    /**
     * Items per category of one section ("live", "vod" or "series") for the signed-in account:
     * from the whole-catalogue list when it is stored, else from the stored category lists.
     */
    fun countsForMode(ctx: Context, tag: String): Map<String, Int> {
        val d = db(ctx) ?: return emptyMap()
        // Any tag other than "live" or "vod" is treated as series.
        val kind = when (tag) { "live" -> KIND_LIVE; "vod" -> KIND_VOD; else -> KIND_SERIES }
        // A missing username is hashed as the empty string. The key is built the same way as the
        // keys the writers receive.
        val akey = accountKey(AppStore.username(ctx) ?: "", AppStore.loadConfig(ctx).primaryHost)
        // A query error gives an empty map, and an empty map from the first query triggers the
        // fallback.
        fun count(sql: String): Map<String, Int> = runCatching {
            val out = LinkedHashMap<String, Int>()
            d.rawQuery(sql, arrayOf(akey, kind)).use { c -> while (c.moveToNext()) out[c.getString(0)] = c.getInt(1) }
            out
        }.getOrDefault(emptyMap())
        // Rows stored under cat '' form the whole-catalogue list and are grouped by each item's
        // own category. For example, owncat values "5", "5" and "7" give {"5"=2, "7"=1}. Otherwise
        // the counts come from the per-category lists, grouped by cat.
        return count("SELECT owncat, COUNT(*) FROM items WHERE akey=? AND kind=? AND cat='' GROUP BY owncat")
            .ifEmpty { count("SELECT cat, COUNT(*) FROM items WHERE akey=? AND kind=? AND cat<>'' GROUP BY cat") }
    }

    fun readLive(ctx: Context, akey: String, cat: String): List<LiveStream>? =
        readItems(ctx, akey, KIND_LIVE, cat)?.map {
            // archive is true only when the stored arch is exactly "1". writeLive always stores 1
            // or 0.
            LiveStream(it[0], it[1], it[2], it[5], it[6] == "1", it[7].toIntOrNull() ?: 0, it[8])
        }

    fun writeLive(ctx: Context, akey: String, cat: String, list: List<LiveStream>) =
        writeItems(ctx, akey, KIND_LIVE, cat, list.map {
            // Live items have no rating or extension, so those slots are left blank.
            arrayOf(
                it.id, it.name, it.icon, "", "", it.epgId, if (it.archive) "1" else "0",
                it.archiveDays.toString(), it.catId
            )
        })

    fun readVod(ctx: Context, akey: String, cat: String): List<VodItem>? =
        readItems(ctx, akey, KIND_VOD, cat)?.map {
            // Slots 5 to 7 (epg, arch, adays) are ignored for VOD.
            VodItem(it[0], it[1], it[2], it[3], it[4], it[8])
        }

    fun writeVod(ctx: Context, akey: String, cat: String, list: List<VodItem>) =
        writeItems(ctx, akey, KIND_VOD, cat, list.map {
            // VOD rows store an empty epg and zero archive fields to satisfy the NOT NULL columns.
            arrayOf(it.id, it.name, it.icon, it.rating, it.ext, "", "0", "0", it.catId)
        })

    fun readSeries(ctx: Context, akey: String, cat: String): List<SeriesItem>? =
        readItems(ctx, akey, KIND_SERIES, cat)?.map {
            SeriesItem(it[0], it[1], it[2], it[3], it[8])
        }

    fun writeSeries(ctx: Context, akey: String, cat: String, list: List<SeriesItem>) =
        writeItems(ctx, akey, KIND_SERIES, cat, list.map {
            // The series cover goes into the icon column, and readSeries reads it back from slot
            // 2.
            arrayOf(it.id, it.name, it.cover, it.rating, "", "", "0", "0", it.catId)
        })

    private class Helper(ctx: Context) : SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE cats (akey TEXT NOT NULL, kind TEXT NOT NULL, " +
                    "id TEXT NOT NULL, name TEXT NOT NULL, pos INTEGER NOT NULL, " +
                    "PRIMARY KEY (akey, kind, id))"
            )
            db.execSQL(
                "CREATE TABLE items (akey TEXT NOT NULL, kind TEXT NOT NULL, " +
                    "cat TEXT NOT NULL, id TEXT NOT NULL, name TEXT NOT NULL, " +
                    "icon TEXT NOT NULL, rating TEXT NOT NULL, ext TEXT NOT NULL, " +
                    "epg TEXT NOT NULL, arch INTEGER NOT NULL, adays INTEGER NOT NULL, " +
                    "owncat TEXT NOT NULL, pos INTEGER NOT NULL)"
            )
            // The index follows the readItems filter (akey, kind, cat) and its pos ordering.
            db.execSQL("CREATE INDEX idx_items ON items (akey, kind, cat, pos)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldV: Int, newV: Int) {
            // Schema bump = clean rebuild.
            db.execSQL("DROP TABLE IF EXISTS cats")
            db.execSQL("DROP TABLE IF EXISTS items")
            // Rebuilding from scratch discards every account's cached categories and items.
            onCreate(db)
        }
    }
}
