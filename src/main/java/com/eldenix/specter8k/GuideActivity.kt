/*
 * Builds a now-and-next TV guide for every live channel. A background thread fetches the live
 * stream list and the XMLTV now/next map, then hands both to the UI thread. The UI thread builds a
 * list adapter over the streams. Each row looks up its channel's guide entry and shows the current
 * programme with its time span and a progress bar, plus the next programme. Tapping a row starts
 * live playback of that stream with URLs built from the stored host and credentials.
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

class GuideActivity : Activity() {

    private lateinit var cfg: PanelConfig
    private var user = ""
    private var pass = ""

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

        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.tv_guide)
        val progress = findViewById<ProgressBar>(R.id.progress)
        val tvEmpty = findViewById<TextView>(R.id.tvEmpty)
        val list = findViewById<ListView>(R.id.list)

        // Both fetches run off the main thread; views are touched only inside `runOnUiThread`.
        thread {
            val streams = ContentApi.liveStreams(cfg.primaryHost, user, pass, null)
            val guide = XmltvGuide.nowNext(this, cfg.primaryHost, user, pass)
            runOnUiThread {
                progress.visibility = View.GONE
                // With no streams there is nothing to show, so the guide data is ignored.
                if (streams.isEmpty()) {
                    tvEmpty.text = getString(R.string.no_items)
                    tvEmpty.visibility = View.VISIBLE
                    return@runOnUiThread
                }
                // Captured once when the data arrives, so progress bars reflect that moment and do
                // not advance while the screen stays open.
                val now = System.currentTimeMillis()
                list.adapter = object : BaseAdapter() {
                    override fun getCount() = streams.size
                    override fun getItem(pos: Int) = streams[pos]
                    override fun getItemId(pos: Int) = pos.toLong()
                    override fun getView(pos: Int, convert: View?, parent: ViewGroup): View {
                        val v = convert ?: LayoutInflater.from(this@GuideActivity)
                            .inflate(R.layout.row_guide, parent, false)
                        val s = streams[pos]
                        v.findViewById<TextView>(R.id.rowName).text = s.name
                        ImageLoader.load(s.icon, v.findViewById(R.id.rowIcon))
                        // Guide entry by EPG id first, then by stream id
                        val nn = guide[s.epgId] ?: guide[s.id]
                        val tvNow = v.findViewById<TextView>(R.id.rowNow)
                        val tvNext = v.findViewById<TextView>(R.id.rowNext)
                        val bar = v.findViewById<ProgressBar>(R.id.rowProgress)
                        if (nn != null) {
                            // `cur` is the programme airing now; `nxt` may be null when nothing
                            // follows it in the guide.
                            val (cur, nxt) = nn
                            val clock = SimpleDateFormat("HH:mm", Locale.US)
                            tvNow.text = "${cur.title}  (${clock.format(Date(cur.startMs))}–${clock.format(Date(cur.endMs))})"
                            tvNow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play, 0, 0, 0)
                            // The percentage of the current programme already elapsed: for
                            // 20:00–21:00 at 20:15, 900000 × 100 / 3600000 = 25. Clamping keeps
                            // times outside the span within 0–100. A zero-length or inverted span
                            // yields 0 instead of dividing by zero.
                            bar.progress = if (cur.endMs > cur.startMs)
                                (((now - cur.startMs) * 100) / (cur.endMs - cur.startMs)).toInt().coerceIn(0, 100) else 0
                            // Left blank when there is no next programme, so a recycled row never
                            // shows another channel's text.
                            tvNext.text = nxt?.let { getString(R.string.next_program, it.title, clock.format(Date(it.startMs))) } ?: ""
                        } else {
                            tvNow.text = getString(R.string.no_epg_short)
                            // Every field is reset in this branch too, because recycled rows would
                            // otherwise keep the icon, bar and next line of the channel they last
                            // showed.
                            tvNow.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                            bar.progress = 0
                            tvNext.text = ""
                        }
                        return v
                    }
                }
                list.setOnItemClickListener { _, _, pos, _ ->
                    val s = streams[pos]
                    // The stream's own id, not its EPG id, selects the playback URLs.
                    PlayerActivity.startLive(this,
                        ContentApi.liveUrls(cfg.primaryHost, user, pass, s.id), s.name, s.id, s.icon)
                }
            }
        }
    }
}
