/*
 * Lists the user's saved favourites and lets them be opened or removed. Each time the screen
 * resumes, `reload` reads the list from `LibraryStore` and rebuilds the adapter and click handlers
 * around that snapshot. Tapping a live entry starts playback through `PlayerActivity.startLive`,
 * using the panel host and credentials read once in `onCreate`. Tapping any other mode opens
 * `InfoActivity` with the mode and item id. A long press asks for confirmation, removes the entry,
 * then reloads.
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
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

class FavoritesActivity : Activity() {

    private lateinit var cfg: PanelConfig
    private var user = ""
    private var pass = ""
    /**
     * Replaced on every reload; the adapter and both listeners index into it by position, so they
     * always read the latest snapshot.
     */
    private var favs: List<FavItem> = emptyList()

    /**
     * Wraps the context before any resources load, so strings come out in the chosen app language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.applyOrientation(this)
        setContentView(R.layout.activity_list)
        Ui.addBackButton(this)
        cfg = AppStore.loadConfig(this)
        user = AppStore.username(this) ?: ""
        pass = AppStore.password(this) ?: ""
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.favorites)
        // No spinner is needed: favourites are read synchronously from local storage in `reload`.
        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Reloading here rather than in `onCreate` picks up favourites added or removed on other
        // screens when the user comes back.
        reload()
    }

    private fun reload() {
        favs = LibraryStore.favorites(this)
        val tvEmpty = findViewById<TextView>(R.id.tvEmpty)
        val list = findViewById<ListView>(R.id.list)
        if (favs.isEmpty()) {
            tvEmpty.text = getString(R.string.no_favorites)
            tvEmpty.visibility = View.VISIBLE
            // Clearing the adapter drops rows left over from an earlier non-empty load, such as
            // after the last favourite is removed.
            list.adapter = null
            return
        }
        tvEmpty.visibility = View.GONE
        list.adapter = object : BaseAdapter() {
            override fun getCount() = favs.size
            override fun getItem(pos: Int) = favs[pos]
            override fun getItemId(pos: Int) = pos.toLong()
            override fun getView(pos: Int, convert: View?, parent: ViewGroup): View {
                val v = convert
                    ?: LayoutInflater.from(this@FavoritesActivity).inflate(R.layout.row_channel, parent, false)
                val f = favs[pos]
                val nameV = v.findViewById<TextView>(R.id.rowName)
                nameV.text = f.name
                // "LIVE" gets the TV icon, "VOD" the film icon, and every other mode falls back to
                // the series icon.
                nameV.setCompoundDrawablesWithIntrinsicBounds(when (f.mode) {
                    "LIVE" -> R.drawable.ic_tv
                    "VOD" -> R.drawable.ic_film
                    else -> R.drawable.ic_series
                }, 0, 0, 0)
                // Converts 6 dp to pixels; at a display density of 2.0 this gives 12 px.
                nameV.compoundDrawablePadding = (6 * parent.context.resources.displayMetrics.density).toInt()
                ImageLoader.load(f.image, v.findViewById(R.id.rowIcon))
                return v
            }
        }
        list.setOnItemClickListener { _, _, pos, _ ->
            val f = favs[pos]
            if (f.mode == "LIVE") {
                PlayerActivity.startLive(this,
                    ContentApi.liveUrls(cfg.primaryHost, user, pass, f.id), f.name, f.id, f.image)
            } else {
                startActivity(Intent(this, InfoActivity::class.java)
                    .putExtra("mode", f.mode).putExtra("item_id", f.id))
            }
        }
        list.setOnItemLongClickListener { _, _, pos, _ ->
            val f = favs[pos]
            AlertDialog.Builder(this)
                .setTitle(f.name)
                .setMessage(R.string.remove_favorite_q)
                .setPositiveButton(R.string.remove_favorite) { _, _ ->
                    LibraryStore.removeFavorite(this, f.mode, f.id); reload()
                }
                .setNegativeButton(R.string.close, null)
                .show()
            // Returning true consumes the long press, so the normal item click does not also fire.
            true
        }
    }
}
