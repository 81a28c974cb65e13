package com.eldenix.specter8k

/**
 * The catalogue search: the panel's whole live, movie and series lists (ContentApi, cached),
 * filtered by a case-insensitive name match.
 */
object SearchSources {
    fun search(cfg: PanelConfig, user: String, pass: String, q: String): List<SearchComposeActivity.Hit> {
        val host = cfg.primaryHost
        val live = ContentApi.liveStreams(host, user, pass, null).filter { it.name.contains(q, ignoreCase = true) }
            .map { SearchComposeActivity.Hit(Mode.LIVE, it.id, it.name, it.icon) }
        val vod = ContentApi.vodStreams(host, user, pass, null).filter { it.name.contains(q, ignoreCase = true) }
            .map { SearchComposeActivity.Hit(Mode.VOD, it.id, it.name, it.icon) }
        val series = ContentApi.seriesList(host, user, pass, null).filter { it.name.contains(q, ignoreCase = true) }
            .map { SearchComposeActivity.Hit(Mode.SERIES, it.id, it.name, it.cover) }
        return live + vod + series
    }
}
