package com.eldenix.specter8k

import android.content.Context

/** Fetch the categories of the given [modes] and flatten them into rows for a *multi*-pick
 *  list. Key format is `mode:catId`; the title is prefixed with the section so the user can see
 *  Movies/Series/Channels in the flat list. Unreachable sections simply add nothing. */
suspend fun categoryRows(
    modes: List<Mode>,
    ctx: Context,
    cfg: PanelConfig,
    user: String,
    pass: String,
): ArrayList<Triple<String, String, Mode>> {
    val out = ArrayList<Triple<String, String, Mode>>()
    // Rows follow the order of modes, one section after another.
    for (m in modes) {
        // A failed fetch for one section yields no rows for it, while the other sections still
        // load.
        val cats = try {
            when (m) {
                Mode.LIVE   -> ContentApi.liveCategories(cfg.primaryHost, user, pass)
                Mode.VOD    -> ContentApi.vodCategories(cfg.primaryHost, user, pass)
                Mode.SERIES -> ContentApi.seriesCategories(cfg.primaryHost, user, pass)
            }
        } catch (_: Throwable) { emptyList() }
        val pfx = ctx.getString(when (m) { Mode.LIVE -> R.string.live_tv; Mode.VOD -> R.string.movies; Mode.SERIES -> R.string.series })
        // For example, Movies category 12 "Action" gives key "VOD:12" and title "Movies: Action".
        for (c in cats) out.add(Triple("${m.name}:${c.id}", "$pfx: ${c.name}", m))
    }
    return out
}
