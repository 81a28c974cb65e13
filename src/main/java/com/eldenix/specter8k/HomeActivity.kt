/*
 * Builds the signed-in home screen. onCreate loads the panel config and the stored credentials,
 * wires the cards, dock and toolbar buttons to other screens, and hides the cards listed as hidden
 * pages. A background thread fetches the Movies and Series rows and passes each item to fillRow as
 * an array of id, name, image and rating on the UI thread. The Continue Watching row is rebuilt
 * from stored progress in onCreate and on every resume. Its cells build stream URLs from cfg, user
 * and pass, so those fields must be set before any row is filled. The clock, the accent tint and
 * the update check each start once, during creation.
 */
package com.eldenix.specter8k

import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread

class HomeActivity : Activity() {

    override fun attachBaseContext(newBase: android.content.Context) {
        // The wrapped context is attached before onCreate runs, so later resource lookups such as
        // getString for the expiry line resolve through it.
        super.attachBaseContext(Lang.wrap(newBase))
    }

    private lateinit var cfg: PanelConfig
    /**
     * Both default to an empty string when nothing is stored. Every ContentApi request and every
     * stream URL built here uses them as they are.
     */
    private var user = ""
    private var pass = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.applyOrientation(this)
        setContentView(R.layout.activity_home)

        cfg = AppStore.loadConfig(this)
        user = AppStore.username(this).orEmpty()
        pass = AppStore.password(this).orEmpty()

        val account = findViewById<TextView>(R.id.tvAccount)
        val expiry = AppStore.expiry(this).orEmpty()
        // With an expiry stored, the account line has two lines: the user name, then the expiry
        // formatted into the account_expiry string. Without an expiry, it shows the name alone.
        account.text = if (expiry.isNotEmpty())
            "$user\n" + getString(R.string.account_expiry, expiry) else user

        val announce = findViewById<TextView>(R.id.tvAnnouncement)
        if (cfg.announcement.isNotBlank()) {
            announce.text = cfg.announcement
            announce.visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.cardLive).setOnClickListener { openLive() }
        findViewById<TextView>(R.id.cardMovies).setOnClickListener { openCategories(Mode.VOD) }
        findViewById<TextView>(R.id.cardSeries).setOnClickListener { openCategories(Mode.SERIES) }
        // The safe call sets the listener only when the layout contains this view. findViewById
        // returns null otherwise.
        findViewById<View>(R.id.cardGuide)?.setOnClickListener {
            startActivity(Intent(this, GuideActivity::class.java))
        }
        findViewById<Button>(R.id.btnWatch).setOnClickListener { openLive() }

        // bottom dock: Live / Movies / Series / Settings
        findViewById<View>(R.id.dockLive)?.setOnClickListener { openLive() }
        findViewById<View>(R.id.dockMovies)?.setOnClickListener { openCategories(Mode.VOD) }
        findViewById<View>(R.id.dockSeries)?.setOnClickListener { openCategories(Mode.SERIES) }
        findViewById<View>(R.id.dockSettings)?.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        // Home dock — already here, nothing to do
        findViewById<View>(R.id.dockHome)?.setOnClickListener { }

        findViewById<Button>(R.id.btnLogout).setOnClickListener {
            AppStore.clearSession(this)
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
        // search, settings and favorites buttons
        findViewById<View>(R.id.btnSettings)?.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<View>(R.id.btnSearch)?.setOnClickListener {
            startActivity(Intent(this, SearchComposeActivity::class.java))
        }
        findViewById<View>(R.id.btnFavorites)?.setOnClickListener {
            startActivity(Intent(this, FavoritesActivity::class.java))
        }

        // hide pages disabled in settings
        val hidden = SettingsStore.hiddenPages(this)
        // Hidden-page keys are compared as plain strings. "VOD" and "SERIES" equal Mode names, and
        // fillRow relies on that to skip hidden rows. Hiding LIVE also hides the Watch button,
        // because both open live TV.
        if (hidden.contains("LIVE")) { findViewById<View>(R.id.cardLive)?.visibility = View.GONE; findViewById<View>(R.id.btnWatch)?.visibility = View.GONE }
        if (hidden.contains("VOD")) findViewById<View>(R.id.cardMovies)?.visibility = View.GONE
        if (hidden.contains("SERIES")) findViewById<View>(R.id.cardSeries)?.visibility = View.GONE

        applyLanguage()
        // On TV the Watch button takes initial focus, so D-pad navigation starts there.
        if (Ui.isTv(this)) findViewById<Button>(R.id.btnWatch).requestFocus()
        // brand accent color from config → UI tints
        applyAccent()
        startClock()
        // loadRows returns at once and fills its rows later. fillContinueRow fills the Continue
        // Watching row synchronously.
        loadRows()
        fillContinueRow()

        // prompt update if a newer version is advertised
        checkForUpdate(cfg)
    }

    private fun openCategories(mode: Mode) {
        // The category screen receives the enum name as a string in the "mode" extra, for example
        // "VOD".
        val i = Intent(this, CategoriesActivity::class.java); i.putExtra("mode", mode.name); startActivity(i)
    }
    private fun openLive() { startActivity(Intent(this, LiveComposeActivity::class.java)) }

    /** Brush the branded accent color across views tagged "accent". */
    private fun applyAccent() {
        val color = try {
            android.graphics.Color.parseColor(cfg.themeAccent)
        } catch (e: Exception) { return }
        val csl = android.content.res.ColorStateList.valueOf(color)
        // Walks the whole content tree depth first. Any view whose tag equals the string "accent"
        // gets the tint, whatever its type.
        fun walk(v: View) {
            if (v.tag == "accent") {
                try { v.backgroundTintList = csl } catch (e: Exception) {}
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(findViewById(android.R.id.content))
    }

    private fun startClock() {
        val tv = findViewById<TextView>(R.id.tvClock) ?: return
        // Format 1 gives a 24-hour clock. Any other value gives 12-hour time with AM/PM.
        // Locale.ENGLISH keeps day and month names in English whatever the app language.
        val pattern = if (SettingsStore.timeFormat(this) == 1) "EEE, MMM dd   HH:mm"
                      else "EEE, MMM dd   hh:mm a"
        val fmt = java.text.SimpleDateFormat(pattern, java.util.Locale.ENGLISH)
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        val tick = object : Runnable {
            // Reschedules itself every 30 s until the activity is destroyed. The display shows
            // minutes only, so a change can appear up to 30 s late.
            override fun run() { if (isDestroyed) return; tv.text = fmt.format(java.util.Date()); handler.postDelayed(this, 30_000) }
        }
        // The first tick is posted right away, so the clock shows the time without waiting 30 s.
        handler.post(tick)
    }

    /** Apply English labels when language setting 1 is chosen. */
    private fun applyLanguage() {
        // Only value 1 replaces the layout labels with these fixed English strings. Any other
        // value leaves the labels from the layout untouched.
        if (SettingsStore.lang(this) != 1) return
        findViewById<TextView?>(R.id.cardLive)?.text = "Live TV"
        findViewById<TextView?>(R.id.cardMovies)?.text = "Movies"
        findViewById<TextView?>(R.id.cardSeries)?.text = "Series"
        findViewById<TextView?>(R.id.cardGuide)?.text = "TV Guide"
        findViewById<Button?>(R.id.btnWatch)?.text = "Watch Now"
        findViewById<Button?>(R.id.btnSearch)?.text = "Search"
        findViewById<Button?>(R.id.btnFavorites)?.text = "Favorites"
        findViewById<Button?>(R.id.btnSettings)?.text = "Settings"
        findViewById<TextView?>(R.id.tvDockSettings)?.text = "Settings"
        findViewById<Button?>(R.id.btnLogout)?.text = "Logout"
        findViewById<TextView?>(R.id.tvMoviesRowTitle)?.text = "Latest Movies"
        findViewById<TextView?>(R.id.tvSeriesRowTitle)?.text = "Latest Series"
        findViewById<TextView?>(R.id.tvContinueTitle)?.text = "Continue Watching"
    }

    /** Focused-poster preview text + backdrop image. */
    private fun showFocusBackdrop(name: String, image: String, meta: String) {
        val bd = findViewById<ImageView?>(R.id.homeBackdrop)
        // The backdrop changes only when an image URL is given, so a blank image keeps the
        // previous backdrop.
        if (bd != null && image.isNotBlank()) ImageLoader.load(image, bd)
        findViewById<TextView?>(R.id.tvFocusInfo)?.apply {
            // For example, "Film" with meta "85%" gives "Film   85%". Blank meta shows the name
            // alone.
            text = if (meta.isNotBlank()) "$name   $meta" else name
            visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs after onCreate, so the row is built twice at startup. The point is to
        // refresh progress after returning from playback.
        fillContinueRow()
    }

    private fun fillContinueRow() {
        val title = findViewById<TextView?>(R.id.tvContinueTitle) ?: return
        val scroll = findViewById<HorizontalScrollView?>(R.id.scrollContinue) ?: return
        val row = findViewById<LinearLayout?>(R.id.rowContinue) ?: return
        val list = LibraryStore.progressList(this)
        // With no saved progress, both the title and the scroller are hidden and the row is left
        // as it was.
        if (list.isEmpty()) {
            title.visibility = View.GONE; scroll.visibility = View.GONE; return
        }
        title.visibility = View.VISIBLE; scroll.visibility = View.VISIBLE
        // Clearing first stops repeated rebuilds, from resume or removal, from stacking duplicate
        // cells.
        row.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (p in list) {
            val cell = inflater.inflate(R.layout.cell_poster, row, false)
            // Each cell is sized by Ui.sdpPx(67f) and spaced with a 10 dp end margin.
            val lp = LinearLayout.LayoutParams(Ui.sdpPx(this, 67f), ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.marginEnd = dp(10)
            cell.layoutParams = lp
            cell.isFocusable = true; cell.isClickable = true
            cell.findViewById<TextView>(R.id.cellName).text = p.name
            // percent with a play icon
            cell.findViewById<TextView>(R.id.cellMeta).text = "${p.percent}%"
            cell.findViewById<TextView>(R.id.cellMeta)
                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play, 0, 0, 0)
            ImageLoader.load(p.image, cell.findViewById(R.id.cellPoster))
            cell.setOnClickListener {
                // A blank extension becomes "mp4" for the URL only. startTracked still receives
                // the raw p.ext.
                val ext = p.ext.ifBlank { "mp4" }
                // Only mode "EP" builds an episode URL. Every other mode is treated as a movie.
                val url = if (p.mode == "EP") ContentApi.episodeUrl(cfg.primaryHost, user, pass, p.id, ext)
                          else ContentApi.movieUrl(cfg.primaryHost, user, pass, p.id, ext)
                PlayerActivity.startTracked(this, url, p.name, p.key, p.mode, p.id, p.image, p.ext, p.positionMs)
            }
            cell.setOnLongClickListener {
                AlertDialog.Builder(this).setTitle(p.name)
                    .setMessage(R.string.remove_continue_q)
                    .setPositiveButton(R.string.remove_favorite) { _, _ ->
                        LibraryStore.clearProgress(this, p.key); fillContinueRow()
                    }.setNegativeButton(R.string.close, null).show(); true
            }
            cell.setOnFocusChangeListener { v, hasFocus ->
                v.animate().scaleX(if (hasFocus) 1.06f else 1f).scaleY(if (hasFocus) 1.06f else 1f).setDuration(120).start()
                if (hasFocus) showFocusBackdrop(p.name, p.image, "${p.percent}%")
            }
            row.addView(cell)
        }
    }

    /** Populate Latest Movies / Latest Series posters on the home screen. */
    private fun loadRows() {
        // The network calls run off the main thread. Results reach views only through
        // runOnUiThread.
        thread {
            // live lists are requested first; their results are not used here
            try {
                // A failure in these live requests is swallowed and does not stop the Movies and
                // Series requests below.
                ContentApi.liveCategories(cfg.primaryHost, user, pass)
                ContentApi.liveStreams(cfg.primaryHost, user, pass, null)
            } catch (e: Exception) {
                // ignored
            }
            // Movies and Series each have their own try block, so a failure in one still lets the
            // other row load.
            try {
                val cats = ContentApi.vodCategories(cfg.primaryHost, user, pass)
                if (cats.isNotEmpty()) {
                    val preferred = SettingsStore.homeVodCat(this)
                    // Uses the category whose id matches the saved preference. If none matches,
                    // the first category is used.
                    val cat = cats.firstOrNull { it.id == preferred } ?: cats[0]
                    // At most 12 items are shown, in the order the API returns them.
                    val items = ContentApi.vodStreams(cfg.primaryHost, user, pass, cat.id).take(12)
                    runOnUiThread {
                        // The array order (id, name, image, rating) must match the indexes fillRow
                        // reads.
                        fillRow(Mode.VOD, items.map { arrayOf(it.id, it.name, it.icon, it.rating) })
                    }
                }
            } catch (e: Exception) { }
            try {
                val cats = ContentApi.seriesCategories(cfg.primaryHost, user, pass)
                if (cats.isNotEmpty()) {
                    val preferred = SettingsStore.homeSeriesCat(this)
                    val cat = cats.firstOrNull { it.id == preferred } ?: cats[0]
                    val items = ContentApi.seriesList(cfg.primaryHost, user, pass, cat.id).take(12)
                    runOnUiThread {
                        fillRow(Mode.SERIES, items.map { arrayOf(it.id, it.name, it.cover, it.rating) })
                    }
                }
            } catch (e: Exception) { }
        }
    }

    private fun fillRow(mode: Mode, items: List<Array<String>>) {
        if (items.isEmpty()) return
        // Checked again here because a row can arrive after loading finishes. The key is
        // mode.name, the same strings onCreate checks.
        if (SettingsStore.hiddenPages(this).contains(mode.name)) return
        val row: LinearLayout; val title: TextView; val scroll: HorizontalScrollView
        // These lookups are non-null, so the layout must contain both rows, their titles and their
        // scrollers.
        if (mode == Mode.VOD) { row = findViewById(R.id.rowMovies); title = findViewById(R.id.tvMoviesRowTitle); scroll = findViewById(R.id.scrollMovies) }
        else { row = findViewById(R.id.rowSeries); title = findViewById(R.id.tvSeriesRowTitle); scroll = findViewById(R.id.scrollSeries) }
        title.visibility = View.VISIBLE; scroll.visibility = View.VISIBLE
        row.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (it in items) {
            val id = it[0]
            val name = it[1]
            val icon = it[2]
            // A missing fourth element gives an empty rating instead of an index error.
            val rating = it.getOrElse(3){""}
            val cell = inflater.inflate(R.layout.cell_poster, row, false)
            val lp = LinearLayout.LayoutParams(Ui.sdpPx(this, 67f), ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.marginEnd = dp(10)
            cell.layoutParams = lp
            cell.isFocusable = true; cell.isClickable = true
            cell.findViewById<TextView>(R.id.cellName).text = name
            cell.findViewById<TextView>(R.id.cellMeta).text = ""
            ImageLoader.load(icon, cell.findViewById(R.id.cellPoster))
            cell.setOnClickListener {
                val i = Intent(this, InfoActivity::class.java)
                // The info screen receives the mode name and the item id as extras.
                i.putExtra("mode", mode.name); i.putExtra("item_id", id); startActivity(i)
            }
            cell.setOnFocusChangeListener { v, hasFocus ->
                v.animate().scaleX(if (hasFocus) 1.06f else 1f).scaleY(if (hasFocus) 1.06f else 1f).setDuration(120).start()
                if (hasFocus) showFocusBackdrop(name, icon, Ui.fmtRating(rating))
            }
            row.addView(cell)
        }
        // initial preview = first item
        items.firstOrNull()?.let { showFocusBackdrop(it[1], it[2], Ui.fmtRating(it.getOrElse(3){""})) }
    }

    /**
     * Converts dp to pixels, truncating. For example, at density 2.0, dp(10) gives 20.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** Shows an "Update available" dialog if the panel advertises a newer build. */
    private fun checkForUpdate(cfg: PanelConfig) {
        if (cfg.updateUrl.isBlank()) return
        val current = try {
            packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: Exception) { 0 }
        // For example, installed 5 and advertised 6 shows the dialog. Equal or lower codes show
        // nothing.
        if (cfg.latestVersionCode > current) {
            val msg = buildString {
                append(getString(R.string.update_available))
                append(" (").append(cfg.latestVersionName).append(")")
                if (cfg.updateMessage.isNotBlank()) append("\n").append(cfg.updateMessage)
            }
            AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(msg)
                .setPositiveButton(R.string.update_now) { _, _ ->
                    try {
                        // Opens the update URL with ACTION_VIEW. If no app can handle it, the
                        // exception is swallowed and the dialog simply closes.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(cfg.updateUrl)))
                    } catch (e: Exception) {}
                }
                .setNegativeButton(R.string.later, null)
                .show()
        }
    }

    @Suppress("unused")
    private fun isTelevision(): Boolean {
        val ui = getSystemService(UI_MODE_SERVICE) as UiModeManager
        return ui.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
