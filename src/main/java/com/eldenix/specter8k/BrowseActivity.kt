/*
 * Loads the category list for the chosen mode on a background thread, drops hidden and locked
 * categories, and shows them in a list whose clicks load that category's titles into a horizontal
 * strip of poster cells. Each category load also runs off the main thread. It maps streams or
 * series into RowItem, sorts them by the stored setting, keeps at most 60, and fills the strip
 * only if that category is still the latest one requested. Focusing a cell enlarges it and updates
 * the hero panel, and clicking a cell opens the info screen. cfg, user and pass are set in
 * onCreate before any fetch starts.
 */
package com.eldenix.specter8k

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.concurrent.thread
import java.util.Locale

/**
 * Full-screen browsing for Movies (VOD) or Series: a left category list and a
 * focusable horizontal poster strip, with a hero panel showing the focused item.
 */
class BrowseActivity : Activity() {

    private lateinit var cfg: PanelConfig
    private var user = ""
    private var pass = ""
    private var mode = Mode.VOD

    private var cats = listOf<Category>()
    /**
     * Written only on the main thread (in the runOnUiThread callback and in list clicks) and
     * compared in runOnUiThread, so reads and writes never race.
     */
    private var shownCat: String? = null

    /**
     * A shared shape for VOD streams and series, so the strip and hero code never branch on mode;
     * image comes from icon for VOD and from cover for series.
     */
    data class RowItem(val id: String, val name: String, val image: String, val rating: String)

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.applyOrientation(this)
        setContentView(R.layout.activity_browse)

        cfg = AppStore.loadConfig(this)
        user = AppStore.username(this) ?: ""
        pass = AppStore.password(this) ?: ""

        // An absent extra defaults to VOD, but a string that is not a Mode name makes valueOf
        // throw.
        mode = Mode.valueOf(intent.getStringExtra(EXTRA_MODE) ?: Mode.VOD.name)
        findViewById<TextView>(R.id.tvBrowseTitle).setText(
            getString(if (mode == Mode.VOD) R.string.movies else R.string.series)
        )

        val pb = findViewById<ProgressBar>(R.id.browseProgress)
        val catList = findViewById<ListView>(R.id.browseCats)
        // Read once on the main thread and captured by the worker; entries are keyed
        // "MODE:categoryId", for example "VOD:12" checked against a category with id 12.
        val hidden = SettingsStore.hidden(this)
        val locked = SettingsStore.locked(this)

        pb.visibility = View.VISIBLE
        thread {
            val cs = if (mode == Mode.VOD) {
                ContentApi.vodCategories(cfg.primaryHost, user, pass)
            } else {
                ContentApi.seriesCategories(cfg.primaryHost, user, pass)
            }.filterNot { hidden.contains("${mode.name}:${it.id}") || (locked.contains("${mode.name}:${it.id}") && it.id != intent.getStringExtra(EXTRA_CAT_ID)) }
            runOnUiThread {
                pb.visibility = View.GONE
                cats = cs
                // The adapter reads the cats field rather than cs; reusing convert as a TextView
                // assumes the root of row_text is a TextView.
                catList.adapter = object : BaseAdapter() {
                    override fun getCount() = cats.size
                    override fun getItem(pos: Int) = cats[pos]
                    override fun getItemId(pos: Int) = pos.toLong()
                    override fun getView(pos: Int, convert: View?, parent: ViewGroup): View {
                        val v = convert ?: LayoutInflater.from(this@BrowseActivity)
                            .inflate(R.layout.row_text, parent, false)
                        (v as TextView).text = cats[pos].name
                        return v
                    }
                }
                catList.setOnItemClickListener { _, _, pos, _ -> loadCategory(cats[pos].id) }
                // Resolve incoming category id; fall back to first category
                val initialId = intent.getStringExtra(EXTRA_CAT_ID)
                // If the category list comes back empty, startCat is null, nothing loads, and the
                // strip stays blank.
                val startCat = cats.firstOrNull { it.id == initialId } ?: cats.firstOrNull()
                if (startCat != null) loadCategory(startCat.id)
            }
        }
    }

    private fun loadCategory(catId: String) {
        // The latest category asked for; an earlier one's answer arriving later is dropped.
        shownCat = catId
        val pb = findViewById<ProgressBar>(R.id.browseProgress)
        pb.visibility = View.VISIBLE
        thread {
            val rows = if (mode == Mode.VOD) {
                ContentApi.vodStreams(cfg.primaryHost, user, pass, catId)
                    .map { RowItem(it.id, it.name, it.icon, it.rating) }
            } else {
                ContentApi.seriesList(cfg.primaryHost, user, pass, catId)
                    .map { RowItem(it.id, it.name, it.cover, it.rating) }
            }
            // Setting 1 sorts A to Z and 2 sorts Z to A, both on names lowercased with
            // Locale.ROOT; any other value keeps server order. take(60) runs after sorting, so
            // with 100 titles sorted A to Z the strip shows the first 60 alphabetically.
            val sorted = when (SettingsStore.listSort(this)) {
                1 -> rows.sortedBy { it.name.lowercase(Locale.ROOT) }
                2 -> rows.sortedByDescending { it.name.lowercase(Locale.ROOT) }
                else -> rows
            }.take(60)
            runOnUiThread {
                // For example, after clicking A then B, a late answer for A exits here without
                // touching the progress bar or strip, and B's answer finishes the job.
                if (shownCat != catId) return@runOnUiThread
                pb.visibility = View.GONE
                fillStrip(sorted)
            }
        }
    }

    private fun fillStrip(items: List<RowItem>) {
        val row = findViewById<LinearLayout>(R.id.browseRow)
        // Clears the previous category's cells so the strips don't stack.
        row.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (item in items) {
            val cell = inflater.inflate(R.layout.cell_poster, row, false)
            // Each cell has a fixed width of Ui.sdpPx(70) plus a 10 dp end margin; its height
            // wraps its content.
            val lp = LinearLayout.LayoutParams(Ui.sdpPx(this, 70f), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = dp(10)
            }
            cell.layoutParams = lp
            cell.isFocusable = true
            cell.isClickable = true
            cell.findViewById<TextView>(R.id.cellName).text = item.name
            // Show rating in cell strip
            val metaV = cell.findViewById<TextView>(R.id.cellMeta)
            metaV.text = if (item.rating.isNotBlank()) item.rating else ""
            // A resource id of 0 means no drawable, so a blank rating shows neither text nor star.
            metaV.setCompoundDrawablesWithIntrinsicBounds(
                if (item.rating.isNotBlank()) R.drawable.ic_star_fill else 0, 0, 0, 0
            )
            ImageLoader.load(item.image, cell.findViewById(R.id.cellPoster))
            cell.setOnClickListener { openInfo(item) }
            // Focus scales a cell to 106% over 120 ms and back to 100% on loss; only gaining focus
            // updates the hero.
            cell.setOnFocusChangeListener { v, hasFocus ->
                val s = if (hasFocus) 1.06f else 1.0f
                v.animate().scaleX(s).scaleY(s).setDuration(120).start()
                if (hasFocus) showHero(item)
            }
            row.addView(cell)
        }
        // The hero shows the first item before any cell takes focus; an empty list leaves the hero
        // showing its previous item.
        items.firstOrNull()?.let { showHero(it) }
    }

    private fun showHero(item: RowItem) {
        // A blank image skips the load, so the backdrop keeps whatever image it last showed.
        if (item.image.isNotBlank()) ImageLoader.load(item.image, findViewById(R.id.browseBackdrop))
        findViewById<TextView>(R.id.browseHeroTitle).text = item.name
        val meta = StringBuilder()
        if (item.rating.isNotBlank()) meta.append(item.rating)
        findViewById<TextView>(R.id.browseHeroMeta).text = meta.toString()
        findViewById<TextView>(R.id.browseHeroMeta).setCompoundDrawablesWithIntrinsicBounds(
            if (item.rating.isNotBlank()) R.drawable.ic_star_fill else 0, 0, 0, 0
        )
    }

    private fun openInfo(item: RowItem) {
        startActivity(Intent(this, InfoComposeActivity::class.java).apply {
            // These literal keys "mode" and "item_id" must match what InfoComposeActivity reads.
            putExtra("mode", mode.name)
            putExtra("item_id", item.id)
        })
    }

    /**
     * Converts dp to pixels and truncates, for example 10 at density 2.75 gives 27.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        const val EXTRA_MODE = "browse_mode"
        const val EXTRA_CAT_ID = "browse_cat_id"
    }
}
