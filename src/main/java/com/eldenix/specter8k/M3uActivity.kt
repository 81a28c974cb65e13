/*
 * Downloads an M3U playlist from the intent's URL on a worker thread, parses it with
 * M3uStore.parse and shows a two-level list: groups with entry counts, then the entries of one
 * group. Tapping an entry passes its URL and name to PlayerActivity.start. The entries and groups
 * fields are filled once on the UI thread after the download. currentGroup records which level is
 * showing, so Back returns from entries to groups before closing the screen.
 */
package com.eldenix.specter8k

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

// Клиент плейлиста: грузит плейлист, парсит #EXTINF и разворачивает
// по группам. Запись → в плеер.
class M3uActivity : Activity() {

    /**
     * Resolves hosts through SpecterNet.dns; connecting may take 15 seconds and each read of the
     * body may wait up to 45 seconds.
     */
    private val client = OkHttpClient.Builder().dns(SpecterNet.dns)
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(45, TimeUnit.SECONDS).build()
    private lateinit var tvTitle: TextView
    private lateinit var list: ListView

    private var entries: List<M3uEntry> = emptyList()
    private var groups: List<String> = emptyList()
    /**
     * Null while the group list is shown; otherwise holds the open group's label, which
     * onBackPressed checks.
     */
    private var currentGroup: String? = null
    private lateinit var playlistName: String

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.applyOrientation(this)
        setContentView(R.layout.activity_list)
        Ui.addBackButton(this)

        tvTitle = findViewById(R.id.tvTitle)
        list = findViewById(R.id.list)
        val progress = findViewById<ProgressBar>(R.id.progress)
        val empty = findViewById<TextView>(R.id.tvEmpty)

        // Missing extras become empty strings; an empty URL makes the request builder throw, and
        // the catch below turns that into the load error.
        playlistName = intent.getStringExtra(EXTRA_NAME) ?: ""
        val url = intent.getStringExtra(EXTRA_URL) ?: ""
        tvTitle.text = playlistName

        thread {
            val body = try {
                val resp = client.newCall(Request.Builder().url(url)
                    .header("User-Agent", "Specter8k/1.0").build()).execute()
                // use closes the response; a non-2xx status yields an empty body, handled the same
                // as a network failure.
                resp.use { if (it.isSuccessful) it.body?.string().orEmpty() else "" }
            } catch (e: Exception) { "" }
            // Views and the entries and groups fields change only here on the UI thread, where the
            // adapters also read them.
            runOnUiThread {
                progress.visibility = View.GONE
                if (body.isBlank()) {
                    empty.text = getString(R.string.load_error)
                    empty.visibility = View.VISIBLE
                } else {
                    entries = M3uStore.parse(body)
                    // Blank groups are shown under a dash label; distinct keeps first-appearance
                    // order, e.g. News, blank, News, Sport gives [News, —, Sport].
                    groups = entries.map { it.group.ifBlank { "—" } }.distinct()
                    showGroups()
                }
            }
        }
    }

    private fun showGroups() {
        currentGroup = null
        tvTitle.text = playlistName
        list.adapter = object : BaseAdapter() {
            override fun getCount() = groups.size
            override fun getItem(i: Int) = groups[i]
            override fun getItemId(i: Int) = i.toLong()
            override fun getView(i: Int, convert: View?, parent: ViewGroup): View {
                val v = convert ?: LayoutInflater.from(this@M3uActivity).inflate(R.layout.row_text, parent, false)
                val g = groups[i]
                // Counts are recomputed over all entries for each row drawn, using the same
                // blank-to-dash mapping as the group list.
                val n = entries.count { it.group.ifBlank { "—" } == g }
                (v as TextView).text = "$g   ($n)"
                return v
            }
        }
        list.setOnItemClickListener { _, _, pos, _ -> showEntries(groups[pos]) }
    }

    private fun showEntries(group: String) {
        currentGroup = group
        tvTitle.text = group
        // Filtered once so the adapter and the click listener share the same positions.
        val items = entries.filter { it.group.ifBlank { "—" } == group }
        list.adapter = object : BaseAdapter() {
            override fun getCount() = items.size
            override fun getItem(i: Int) = items[i]
            override fun getItemId(i: Int) = i.toLong()
            override fun getView(i: Int, convert: View?, parent: ViewGroup): View {
                val v = convert ?: LayoutInflater.from(this@M3uActivity).inflate(R.layout.row_channel, parent, false)
                val e = items[i]
                v.findViewById<TextView>(R.id.rowName).text = e.name
                ImageLoader.load(e.logo, v.findViewById(R.id.rowIcon))
                return v
            }
        }
        list.setOnItemClickListener { _, _, pos, _ ->
            val e = items[pos]
            PlayerActivity.start(this, e.url, e.name)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // From an open group, Back rebuilds the group list instead of leaving the activity.
        if (currentGroup != null) showGroups() else super.onBackPressed()
    }

    companion object { const val EXTRA_NAME = "m3u_name"; const val EXTRA_URL = "m3u_url" }
}
