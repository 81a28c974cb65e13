/*
 * Shows one category's contents, either as a channel list or a poster grid, chosen by the "mode"
 * extra. onCreate reads the category extras, the panel config and the stored credentials, then
 * builds one of the two screens. Each screen fetches its items on a background thread through
 * ContentApi using cfg.primaryHost, user and pass. It then fills an adapter on the UI thread.
 * Channel taps start zapping in PlayerActivity, and a long press offers the EPG or a favorite
 * toggle. Grid taps open InfoActivity, and a long press toggles a favorite.
 */
package com.eldenix.specter8k

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread

/**
 * Two modes:
 * - LIVE: leaf channel list of a category (fetched on demand)
 * - VOD / series: poster grid (fetched on demand) -> each item opens InfoActivity
 */
class ItemsActivity : Activity() {

    /**
     * Set in onCreate before either builder runs, because the fetch threads read cfg.primaryHost.
     */
    private lateinit var cfg: PanelConfig
    /**
     * Missing stored credentials become empty strings, which are passed to every ContentApi call
     * as they are.
     */
    private var user = ""; private var pass = ""

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.applyOrientation(this)
        // A missing extra falls back to LIVE, but a name that is not a Mode constant makes valueOf
        // throw IllegalArgumentException.
        val mode = Mode.valueOf(intent.getStringExtra("mode") ?: Mode.LIVE.name)
        // A missing category id becomes an empty string and is still sent to the fetch calls.
        val catId = intent.getStringExtra(EXTRA_CAT_ID) ?: ""
        val catName = intent.getStringExtra(EXTRA_CAT_NAME) ?: ""
        cfg = AppStore.loadConfig(this)
        user = AppStore.username(this) ?: ""; pass = AppStore.password(this) ?: ""

        // Every mode other than LIVE, whether VOD or series, takes the grid path.
        if (mode == Mode.LIVE) buildLive(catId, catName) else buildGrid(mode, catId, catName)
    }

    private fun toast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

    // ---- LIVE list ----
    private fun buildLive(catId: String, catName: String) {
        setContentView(R.layout.activity_list)
        Ui.addBackButton(this)
        findViewById<TextView>(R.id.tvTitle).text = catName
        val progress = findViewById<ProgressBar>(R.id.progress)
        val tvEmpty = findViewById<TextView>(R.id.tvEmpty)
        val list = findViewById<ListView>(R.id.list)

        // The fetch runs off the main thread, and views are touched only inside runOnUiThread.
        thread {
            val items = ContentApi.liveStreams(cfg.primaryHost, user, pass, catId)
            runOnUiThread {
                progress.visibility = View.GONE
                // An empty result shows the message and leaves the list with no adapter;
                // return@runOnUiThread exits only this lambda.
                if (items.isEmpty()) { tvEmpty.text = getString(R.string.no_items); tvEmpty.visibility = View.VISIBLE; return@runOnUiThread }
                list.adapter = object : BaseAdapter() {
                    override fun getCount() = items.size
                    override fun getItem(position: Int) = items[position]
                    override fun getItemId(position: Int) = position.toLong()
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        // Reuses a recycled row when the list offers one and inflates a new row
                        // only otherwise.
                        val row = convertView ?: LayoutInflater.from(this@ItemsActivity).inflate(R.layout.row_channel, parent, false)
                        val s = items[position]
                        row.findViewById<TextView>(R.id.rowName).text = s.name
                        ImageLoader.load(s.icon, row.findViewById(R.id.rowIcon))
                        return row
                    }
                }
                // Passes the whole list and the tapped index so the player can step between this
                // category's channels.
                list.setOnItemClickListener { _, _, pos, _ ->
                    // Live mode, zapping over this category's channels.
                    PlayerActivity.startZap(this, items, pos)
                }
                list.setOnItemLongClickListener { _, _, pos, _ ->
                    val s = items[pos]
                    val isFav = LibraryStore.isFavorite(this, "LIVE", s.id)
                    val opts = arrayOf(getString(R.string.epg_guide), getString(if (isFav) R.string.remove_favorite else R.string.add_favorite))
                    // Item 0 is the EPG guide and item 1 the favorite toggle; toggleFavorite
                    // returning true means the item was added. Live favorites are stored under
                    // "LIVE" with an empty extension.
                    AlertDialog.Builder(this).setTitle(s.name).setItems(opts) { _, w ->
                        if (w == 0) showEpg(s)
                        else toast(if (LibraryStore.toggleFavorite(this, FavItem("LIVE", s.id, s.name, s.icon, ""))) R.string.fav_added else R.string.fav_removed)
                    }.show()
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    true
                }
                list.requestFocus()
            }
        }
    }

    /** EPG for a channel. Catch-up rows show a play action (if supported & not future). */
    private fun showEpg(s: LiveStream) {
        // This loading dialog stays up during the fetch and is dismissed before any result dialog
        // is shown.
        val dlg = AlertDialog.Builder(this).setTitle(s.name).setMessage(getString(R.string.loading_config)).show()
        thread {
            // Only the first 20 guide entries are kept, whatever the server returns.
            val arr = ContentApi.epg(cfg.primaryHost, user, pass, s.id).take(20)
            runOnUiThread {
                dlg.dismiss()
                if (arr.isEmpty()) {
                    AlertDialog.Builder(this).setTitle(s.name).setMessage(R.string.no_epg)
                        .setPositiveButton(android.R.string.ok, null).show(); return@runOnUiThread
                }
                val now = System.currentTimeMillis()
                // An entry counts as playable catch-up only if both the channel and the entry
                // allow archive and its end time lies in 1..now-1. An end equal to now is not
                // past, and an end time below 1 never counts.
                fun past(it: EpgEntry) = s.archive && it.hasArchive && ContentApi.epgTimeMs(it.end) in 1 until now
                val labels = arr.map {
                    val t = it.start.trim()
                    // Takes characters 11 to 15, which is HH:mm in a "yyyy-MM-dd HH:mm:ss" layout;
                    // a start shorter than 16 characters is shown whole.
                    val time = if (t.length >= 16) t.substring(11, 16) else t
                    time + "  " + it.title + if (past(it)) getString(R.string.guide_archive_suffix) else ""
                }.toTypedArray()
                AlertDialog.Builder(this).setTitle(s.name)
                    .setItems(labels) { _, w ->
                        val it = arr[w]
                        // Past catch-up entries play, archive entries that have not ended get a
                        // notice, and all other taps do nothing.
                        when {
                            past(it) -> {
                                // An empty URL list is reported with a toast instead of opening
                                // the player.
                                val urls = ContentApi.timeshiftUrls(cfg.primaryHost, user, pass, s.id, it.start, it.end)
                                if (urls.isNotEmpty()) PlayerActivity.start(this, urls, it.title) else toast(R.string.no_catchup)
                            }
                            // An archive entry whose end time is below 1 matches neither branch,
                            // so tapping it does nothing.
                            s.archive && it.hasArchive && ContentApi.epgTimeMs(it.end) >= now -> toast(R.string.catchup_future)
                        }
                    }
                    .setPositiveButton(android.R.string.ok, null).show()
            }
        }
    }

    // ---- VOD / series poster grid ----
    private fun buildGrid(mode: Mode, catId: String, catName: String) {
        setContentView(R.layout.activity_grid)
        findViewById<TextView>(R.id.tvTitle).text = catName
        val progress = findViewById<ProgressBar>(R.id.progress)
        val tvEmpty = findViewById<TextView>(R.id.tvEmpty)
        val grid = findViewById<GridView>(R.id.grid)

        thread {
            // These five lists are parallel: each loop adds exactly one value to each list, so one
            // position indexes the same item in all of them.
            val ids = ArrayList<String>(); val names = ArrayList<String>()
            val icons = ArrayList<String>(); val metas = ArrayList<String>()
            val exts = ArrayList<String>()
            // Sort 1 orders by lowercased name ascending, sort 2 descending, and any other value
            // keeps the server order.
            val sort = SettingsStore.listSort(this)
            if (mode == Mode.VOD) {
                var v = ContentApi.vodStreams(cfg.primaryHost, user, pass, catId)
                v = when (sort) { 1 -> v.sortedBy { it.name.lowercase() }; 2 -> v.sortedByDescending { it.name.lowercase() }; else -> v }
                for (s in v) { ids.add(s.id); names.add(s.name); icons.add(s.icon); metas.add(s.rating); exts.add(s.ext) }
            } else {
                var sr = ContentApi.seriesList(cfg.primaryHost, user, pass, catId)
                sr = when (sort) { 1 -> sr.sortedBy { it.name.lowercase() }; 2 -> sr.sortedByDescending { it.name.lowercase() }; else -> sr }
                // Series carry no extension, so an empty string keeps exts the same length as the
                // other lists.
                for (s in sr) { ids.add(s.id); names.add(s.name); icons.add(s.cover); metas.add(s.rating); exts.add("") }
            }
            runOnUiThread {
                progress.visibility = View.GONE
                if (ids.isEmpty()) { tvEmpty.text = getString(R.string.no_items); tvEmpty.visibility = View.VISIBLE; return@runOnUiThread }
                grid.adapter = object : BaseAdapter() {
                    override fun getCount() = ids.size
                    override fun getItem(position: Int) = ids[position]
                    override fun getItemId(position: Int) = position.toLong()
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val cell = convertView ?: LayoutInflater.from(this@ItemsActivity).inflate(R.layout.cell_poster, parent, false)
                        cell.findViewById<TextView>(R.id.cellName).text = names[position]
                        // A blank rating clears the cell text, so a recycled cell does not keep
                        // the previous item's meta.
                        cell.findViewById<TextView>(R.id.cellMeta).text = if (metas[position].isNotBlank()) metas[position] else ""
                        ImageLoader.load(icons[position], cell.findViewById(R.id.cellPoster))
                        return cell
                    }
                }
                // InfoActivity receives only the mode name and the item id, and looks up the rest
                // itself.
                grid.setOnItemClickListener { _, _, pos, _ ->
                    startActivity(Intent(this, InfoActivity::class.java)
                        .putExtra("mode", mode.name)
                        .putExtra("item_id", ids[pos]))
                }
                // The favorite is typed by mode name; only VOD items carry a real extension.
                grid.setOnItemLongClickListener { _, _, pos, _ ->
                    val added = LibraryStore.toggleFavorite(this,
                        FavItem(mode.name, ids[pos], names[pos], icons[pos], exts[pos]))
                    toast(if (added) R.string.fav_added else R.string.fav_removed)
                    // Consumes the long press, so the cell does not also open InfoActivity.
                    true
                }
                grid.requestFocus()
            }
        }
    }

    companion object {
        const val EXTRA_CAT_ID = "cat_id"
        const val EXTRA_CAT_NAME = "cat_name"

        /** The image URL to load, or null when there is none; a path is resolved against [base]. */
        fun posterUrlOrNull(base: String?, url: String): String? = when {
            url.isBlank() -> null
            // Only a path starting with "/" is joined, with trailing slashes trimmed from the
            // base: base "abc/" and "/p.png" give "abc/p.png". A null base or a relative path
            // returns the url unchanged.
            url.startsWith("/") && base != null -> base.trimEnd('/') + url
            else -> url
        }
    }
}
