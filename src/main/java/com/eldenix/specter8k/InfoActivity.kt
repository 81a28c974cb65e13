/*
 * Shows a detail screen for one VOD title or one series, fetching its data on a background thread
 * through ContentApi and filling the views on the UI thread. onCreate loads the panel config and
 * credentials into fields that every later request reads, then picks loadVod or loadSeries from
 * the "mode" extra. Both loaders fill the same title, meta, cast, plot and poster views, then call
 * enrichWithTmdb and setupFav. VOD wires a play or resume button, while series builds an episode
 * list grouped by season. Playback goes through PlayerActivity.startTracked with a key under which
 * LibraryStore keeps progress.
 */
package com.eldenix.specter8k

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread
import org.json.JSONObject

class InfoActivity : Activity() {

    companion object {
        /**
         * Carries the item id; the mode travels under a separate literal "mode" extra.
         */
        const val EXTRA_ID = "item_id"
    }

    /**
     * Assigned in onCreate before any loader thread starts; the loaders and enrichWithTmdb read it
     * from their callbacks.
     */
    private lateinit var cfg: PanelConfig
    /**
     * Becomes an empty string when AppStore has no value, and is passed unchanged into every API
     * call and stream URL.
     */
    private var user = ""
    private var pass = ""

    /**
     * Every getString call in this activity resolves through the context that Lang.wrap returns.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(Lang.wrap(newBase))

    /**
     * Set by setupFav once data has loaded; while it is null, the favourite click handler and
     * refreshFavBtn do nothing.
     */
    private var currentFav: FavItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.applyOrientation(this)
        setContentView(R.layout.activity_info)
        Ui.addBackButton(this)
        cfg = AppStore.loadConfig(this)
        user = AppStore.username(this) ?: ""
        pass = AppStore.password(this) ?: ""

        // A missing extra defaults to VOD, and any other mode goes to loadSeries; valueOf throws
        // on a string that names no Mode constant.
        val mode = Mode.valueOf(intent.getStringExtra("mode") ?: Mode.VOD.name)
        // A missing id becomes an empty string and is still requested.
        val id = intent.getStringExtra(EXTRA_ID) ?: ""
        if (mode == Mode.VOD) loadVod(id) else loadSeries(id)
    }

    private fun loadVod(vodId: String) {
        val progress = findViewById<ProgressBar>(R.id.progress)
        // The network call runs on a plain thread, and all view work is posted back with
        // runOnUiThread, because views may only be touched on the main thread.
        thread {
            val root = ContentApi.vodInfo(cfg.primaryHost, user, pass, vodId)
            runOnUiThread {
                progress.visibility = View.GONE
                // A null root means the fetch failed, so the method returns before the play and
                // favourite buttons are set up.
                if (root == null) { toastError(); return@runOnUiThread }
                val info = root.optJSONObject("info") ?: JSONObject()
                val movie = root.optJSONObject("movie_data") ?: JSONObject()
                // Falls back to the movie_data name when info has no usable name.
                val title = info.optString("name").ifBlank { movie.optString("name") }
                findViewById<TextView>(R.id.infoTitle).text = title
                // Blank parts are dropped so no stray separators appear, and the date is cut to
                // its first four characters. For example, "01:45:00", "", "Drama", "2019-05-03"
                // gives "01:45:00  •  Drama  •  2019".
                findViewById<TextView>(R.id.infoMeta).text = listOf(
                    info.optString("duration"),
                    info.optString("rating"),
                    info.optString("genre"),
                    info.optString("release_date").take(4)
                ).filter { !it.isBlank() }.joinToString("  •  ")
                // Cast and director each get their own line, and only when they are non-blank.
                findViewById<TextView>(R.id.infoCast).text = listOfNotNull(
                    info.optString("cast").takeIf { it.isNotBlank() },
                    info.optString("director").takeIf { it.isNotBlank() }
                ).joinToString("\n")
                findViewById<TextView>(R.id.infoPlot).text = info.optString("plot")
                val poster = info.optString("movie_image").ifBlank { info.optString("cover_big") }
                ImageLoader.load(poster, findViewById(R.id.infoPoster))

                // This passes the info name, not the fallback title, so a title found only in
                // movie_data skips enrichment because enrichWithTmdb returns on a blank title.
                enrichWithTmdb(info.optString("name"), isSeries = false)

                // The optString default only applies when the key is absent; ifBlank also covers a
                // key that is present but empty.
                val ext = movie.optString("container_extension", "mp4").ifBlank { "mp4" }
                // The stream_id drives both the URL and the progress key, with vodId used only
                // when the field is missing; the favourite entry below is keyed by vodId.
                val streamId = movie.optString("stream_id", vodId)
                val trackKey = "VOD:$streamId"
                // Any saved position above zero switches the label to resume.
                val resume = LibraryStore.progressFor(this, trackKey)
                val btn = findViewById<Button>(R.id.btnPlay)
                btn.text = getString(if (resume > 0) R.string.resume_watch else R.string.play)
                btn.visibility = View.VISIBLE
                btn.setOnClickListener {
                    // Progress is read again at click time rather than reusing resume, so a
                    // position saved after the screen was built is used.
                    PlayerActivity.startTracked(
                        this,
                        ContentApi.movieUrl(cfg.primaryHost, user, pass, streamId, ext),
                        title, trackKey, "VOD", streamId, poster, ext,
                        LibraryStore.progressFor(this, trackKey)
                    )
                }
                setupFav(FavItem("VOD", vodId, title, poster, ext))
                // Leaves focus on the primary action once the content appears.
                btn.requestFocus()
            }
        }
    }

    private fun loadSeries(seriesId: String) {
        val progress = findViewById<ProgressBar>(R.id.progress)
        thread {
            val root = ContentApi.seriesInfo(cfg.primaryHost, user, pass, seriesId)
            runOnUiThread {
                progress.visibility = View.GONE
                if (root == null) { toastError(); return@runOnUiThread }
                val info = root.optJSONObject("info") ?: JSONObject()
                val title = info.optString("name")
                findViewById<TextView>(R.id.infoTitle).text = title
                findViewById<TextView>(R.id.infoMeta).text = listOf(
                    info.optString("rating"), info.optString("genre"),
                    info.optString("releaseDate").take(4)
                ).filter { !it.isBlank() }.joinToString("  •  ")
                findViewById<TextView>(R.id.infoCast).text = info.optString("cast").ifBlank { "" }
                findViewById<TextView>(R.id.infoPlot).text = info.optString("plot")
                // Series plots are capped at four lines.
                findViewById<TextView>(R.id.infoPlot).maxLines = 4

                val poster = info.optString("cover")
                ImageLoader.load(poster, findViewById(R.id.infoPoster))

                enrichWithTmdb(info.optString("name"), isSeries = true)

                setupFav(FavItem("SERIES", seriesId, title, poster, ""))

                // Each key of this object is a season label that maps to an array of episodes.
                val episodesObj = root.optJSONObject("episodes") ?: JSONObject()
                val episodes = ArrayList<Episode>()
                val seasonKeys = ArrayList<String>()
                val keys = episodesObj.keys()
                while (keys.hasNext()) seasonKeys.add(keys.next())
                // JSONObject key order is not guaranteed, so keys are sorted numerically, and
                // non-numeric keys sort as 0. For example, "10", "2", "1" becomes "1", "2", "10"
                // rather than the string order "1", "10", "2".
                seasonKeys.sortBy { it.toIntOrNull() ?: 0 }
                for (sk in seasonKeys) {
                    // Season values that are not arrays are skipped.
                    val arr = episodesObj.optJSONArray(sk) ?: continue
                    for (i in 0 until arr.length()) {
                        // An episode's number is its position i + 1 within the season array, so a
                        // skipped non-object entry still uses up a number.
                        val e = arr.optJSONObject(i) ?: continue
                        val einfo = e.optJSONObject("info")
                        episodes.add(
                            Episode(
                                id = e.optString("id"),
                                title = e.optString("title"),
                                ext = e.optString("container_extension", "mp4").ifBlank { "mp4" },
                                season = sk.toIntOrNull() ?: 0,
                                duration = einfo?.optString("duration") ?: "",
                                image = einfo?.optString("movie_image") ?: "",
                                number = i + 1
                            )
                        )
                    }
                }
                // With no episodes, the heading and list are left as laid out.
                if (episodes.isEmpty()) return@runOnUiThread

                findViewById<TextView>(R.id.tvEpisodesTitle).apply {
                    text = getString(R.string.episodes); visibility = View.VISIBLE
                }

                // display items: season headers + episodes
                val items = ArrayList<Any>()
                // -1 matches no season, so the first episode always emits a header, season 0
                // included.
                var currentSeason = -1
                for (ep in episodes) {
                    if (ep.season != currentSeason) {
                        items.add(getString(R.string.season_n, ep.season))
                        currentSeason = ep.season
                    }
                    items.add(ep)
                }
                val list = findViewById<ListView>(R.id.episodeList)
                val seriesImage = info.optString("cover")
                // The adapter works over a mixed list: String entries are season headers and
                // Episode entries are playable rows.
                list.adapter = object : BaseAdapter() {
                    override fun getCount() = items.size
                    override fun getItem(pos: Int) = items[pos]
                    override fun getItemId(pos: Int) = pos.toLong()
                    // Two view types keep ListView from recycling a header row into an episode
                    // slot or the reverse.
                    override fun getViewTypeCount() = 2
                    override fun getItemViewType(pos: Int) = if (items[pos] is String) 0 else 1
                    // Header rows cannot be clicked or selected.
                    override fun isEnabled(pos: Int) = items[pos] is Episode

                    override fun getView(pos: Int, convert: View?, parent: ViewGroup): View {
                        val item = items[pos]
                        if (item is String) {
                            // The tag check guards reuse, so a recycled view only serves as a
                            // header if it was inflated as one.
                            val v = (convert as? TextView)?.takeIf { it.tag == "hdr" }
                                ?: (LayoutInflater.from(this@InfoActivity)
                                    .inflate(R.layout.row_season, parent, false) as TextView).also { it.tag = "hdr" }
                            v.text = item
                            return v
                        }
                        val ep = item as Episode
                        val v = if (convert != null && convert.tag == "ep") convert
                        else LayoutInflater.from(this@InfoActivity)
                            .inflate(R.layout.row_episode, parent, false).also { it.tag = "ep" }
                        val titleView = v.findViewById<TextView>(R.id.epTitle)
                        titleView.text = ep.title
                        // Mirrors the row's focus onto the title's selected state.
                        v.setOnFocusChangeListener { _, f -> titleView.isSelected = f }
                        v.findViewById<TextView>(R.id.epMeta).text = buildString {
                            append(getString(R.string.season_n, ep.season))
                            if (ep.number > 0) append("  •  ").append(getString(R.string.episode_n, ep.number))
                            if (ep.duration.isNotBlank()) append("  •  ").append(ep.duration)
                        }
                        // Episodes without their own image show the series cover.
                        val img = ep.image.ifBlank { seriesImage }
                        ImageLoader.load(img, v.findViewById(R.id.epThumb))
                        return v
                    }
                }
                // Taps on header positions fail the cast and return.
                list.setOnItemClickListener { _, _, pos, _ ->
                    val ep = items[pos] as? Episode ?: return@setOnItemClickListener
                    // The "EP:" prefix keeps episode progress keys apart from the "VOD:" keys.
                    val key = "EP:${ep.id}"
                    PlayerActivity.startTracked(
                        this,
                        ContentApi.episodeUrl(cfg.primaryHost, user, pass, ep.id, ep.ext),
                        "$title — ${ep.title}",
                        key, "EP", ep.id,
                        info.optString("cover"), ep.ext,
                        LibraryStore.progressFor(this, key)
                    )
                }
            }
        }
    }

    /**
     * The item is stored in currentFav so the click handler reads whatever item is current when
     * clicked.
     */
    private fun setupFav(item: FavItem) {
        currentFav = item
        val btn = findViewById<Button>(R.id.btnFav)
        btn.visibility = View.VISIBLE
        refreshFavBtn()
        btn.setOnClickListener {
            val fav = currentFav ?: return@setOnClickListener
            // toggleFavorite returns the new state, which chooses the toast text.
            val nowFav = LibraryStore.toggleFavorite(this, fav)
            refreshFavBtn()
            Toast.makeText(
                this,
                if (nowFav) R.string.fav_added else R.string.fav_removed,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun refreshFavBtn() {
        val fav = currentFav ?: return
        val btn = findViewById<Button>(R.id.btnFav)
        // The label comes from LibraryStore by mode and id, so it matches the stored state rather
        // than a local flag.
        val isFav = LibraryStore.isFavorite(this, fav.mode, fav.id)
        btn.text = getString(if (isFav) R.string.remove_favorite else R.string.add_favorite)
    }

    private fun toastError() {
        Toast.makeText(this, R.string.load_error, Toast.LENGTH_LONG).show()
    }

    /**
     * Converts dp to whole pixels by truncation; 8 dp at density 2.75 gives 22.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun enrichWithTmdb(rawTitle: String, isSeries: Boolean) {
        // Without a key or a title, no request is made.
        val key = SettingsStore.effectiveTmdbKey(this, cfg)
        if (key.isBlank() || rawTitle.isBlank()) return
        thread {
            val t = TmdbApi.enrich(key, rawTitle, isSeries) ?: return@thread
            runOnUiThread {
                // Skips view updates once the activity is finishing.
                if (isFinishing) return@runOnUiThread
                if (t.backdropUrl.isNotBlank()) {
                    findViewById<ImageView>(R.id.infoBackdrop).apply {
                        visibility = View.VISIBLE
                        ImageLoader.load(t.backdropUrl, this)
                    }
                }
                // The TMDB overview replaces the plot only when it is longer, for example a
                // 120-character overview over an 80-character plot.
                if (t.overview.isNotBlank() && t.overview.length > (findViewById<TextView>(R.id.infoPlot).text?.length ?: 0)) {
                    findViewById<TextView>(R.id.infoPlot).text = t.overview
                }
                if (t.cast.isNotEmpty()) {
                    findViewById<View>(R.id.castScroll).visibility = View.VISIBLE
                    val row = findViewById<LinearLayout>(R.id.castRow)
                    // The row is cleared before it is filled, so cards are not added on top of
                    // earlier ones.
                    row.removeAllViews()
                    // Each cast entry breaks into a name and a photo, which become one card with a
                    // round image above the name.
                    for ((name, photo) in t.cast) {
                        val card = LinearLayout(this@InfoActivity).apply {
                            orientation = LinearLayout.VERTICAL
                            gravity = Gravity.CENTER_HORIZONTAL
                            layoutParams = LinearLayout.LayoutParams(Ui.sdpPx(this@InfoActivity, 76f), LinearLayout.LayoutParams.WRAP_CONTENT)
                                .apply { marginEnd = dp(8) }
                        }
                        val img = ImageView(this@InfoActivity).apply {
                            layoutParams = LinearLayout.LayoutParams(Ui.sdpPx(this@InfoActivity, 70f), Ui.sdpPx(this@InfoActivity, 70f))
                            ImageLoader.loadCircle(photo, this)
                        }
                        val tv = TextView(this@InfoActivity).apply {
                            text = name
                            setTextColor(getColor(R.color.text_dim))
                            textSize = Ui.ssp(this@InfoActivity, 7f)
                            maxLines = 2
                            ellipsize = TextUtils.TruncateAt.END
                            gravity = Gravity.CENTER
                        }
                        card.addView(img); card.addView(tv)
                        row.addView(card)
                    }
                }
            }
        }
    }
}
