/*
 * Shows the category list for movies or series and opens the chosen category; Live mode skips the
 * list and goes to its own screen. Mode comes from the intent extra, credentials and host from
 * AppStore, and the category fetch runs on a background thread that posts its result back to the
 * UI thread. Categories hidden in SettingsStore are dropped before display, and locked ones show a
 * lock icon and must pass PinGate before opening. Orientation and TV mode decide whether a tap
 * opens BrowseActivity or ItemsActivity.
 */
package com.eldenix.specter8k

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.concurrent.thread

class CategoriesActivity : Activity() {
    companion object { const val EXTRA_MODE = "mode" }

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.applyOrientation(this)
        setContentView(R.layout.activity_list)
        Ui.addBackButton(this)
        // A missing extra falls back to LIVE, which the next check turns into a redirect. A string
        // that matches no Mode makes valueOf throw and stops onCreate.
        val mode = Mode.valueOf(intent.getStringExtra(EXTRA_MODE) ?: Mode.LIVE.name)

        // Live skips the categories list and goes straight to the Live screen.
        if (mode == Mode.LIVE) {
            startActivity(Intent(this, LiveComposeActivity::class.java)); finish(); return
        }

        findViewById<TextView>(R.id.tvTitle).text = when (mode) {
            Mode.LIVE -> getString(R.string.live_categories)
            Mode.VOD -> getString(R.string.movie_categories)
            Mode.SERIES -> getString(R.string.series_categories)
        }
        val progress = findViewById<ProgressBar>(R.id.progress)
        val tvEmpty = findViewById<TextView>(R.id.tvEmpty)
        val list = findViewById<ListView>(R.id.list)

        // Missing credentials become empty strings, so the request is still sent instead of
        // stopping here.
        val cfg = AppStore.loadConfig(this)
        val user = AppStore.username(this) ?: ""
        val pass = AppStore.password(this) ?: ""
        val activity = this
        // The network call runs off the main thread, and every view change waits for runOnUiThread
        // below.
        thread {
            val allCats = when (mode) {
                Mode.LIVE -> ContentApi.liveCategories(cfg.primaryHost, user, pass)
                Mode.VOD -> ContentApi.vodCategories(cfg.primaryHost, user, pass)
                Mode.SERIES -> ContentApi.seriesCategories(cfg.primaryHost, user, pass)
            }
            // Hide categories the user chose to hide in Settings
            val cats = allCats.filterNot { SettingsStore.isHidden(activity, mode.name, it.id) }
            runOnUiThread {
                progress.visibility = View.GONE
                // An empty list shows the load-error text. This happens both when nothing comes
                // back and when every category is hidden.
                if (cats.isEmpty()) {
                    tvEmpty.text = getString(R.string.load_error); tvEmpty.visibility = View.VISIBLE; return@runOnUiThread
                }
                // Show a lock next to protected categories
                val adapter = object : ArrayAdapter<Category>(this@CategoriesActivity, R.layout.row_text, cats) {
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        // The cast assumes the root of row_text is a TextView.
                        val v = super.getView(position, convertView, parent) as TextView
                        val c = getItem(position)
                        // The lock state is read again on every bind, so a row shows the current
                        // setting whenever it is redrawn.
                        val locked = c != null && SettingsStore.isLocked(activity, mode.name, c.id)
                        v.text = c?.name ?: ""
                        // A resource id of 0 means no drawable, so unlocked rows have no icon.
                        v.setCompoundDrawablesWithIntrinsicBounds(if (locked) R.drawable.ic_lock else 0, 0, 0, 0)
                        // Turns 6 dp into pixels: at density 2.0 this gives 12 px.
                        v.compoundDrawablePadding = (6 * parent.context.resources.displayMetrics.density).toInt()
                        return v
                    }
                }
                list.adapter = adapter
                list.setOnItemClickListener { _, _, pos, _ ->
                    val cat = cats[pos]
                    // Both the PIN path and the direct path share this one opening routine.
                    fun open() {
                     val isLandscape = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                     val isTv = (activity.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

                     // Landscape or TV opens BrowseActivity with browse_* extras. Portrait phones
                     // open ItemsActivity, which also receives the category name.
                     if (isLandscape || isTv) {
                         val intent = Intent(activity, BrowseActivity::class.java).apply {
                             putExtra("browse_mode", mode.name)
                             putExtra("browse_cat_id", cat.id)
                         }
                         activity.startActivity(intent)
                     } else {
                         startActivity(Intent(activity, ItemsActivity::class.java)
                            .putExtra("mode", mode.name)
                            .putExtra("cat_id", cat.id)
                            .putExtra("cat_name", cat.name))
                     }
                    }
                    // For locked categories, open only runs as PinGate's callback.
                    if (SettingsStore.isLocked(activity, mode.name, cat.id)) PinGate.ask(activity) { open() } else open()
                }
                // Focus on the list lets D-pad or remote navigation start on it right away.
                list.requestFocus()
            }
        }
    }
}
