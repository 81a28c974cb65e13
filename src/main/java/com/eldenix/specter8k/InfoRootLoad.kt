/*
 * Fills an InfoState from a panel API response on the IO dispatcher, branching on mode between the
 * movie and series response shapes. Each branch copies the "info" object into display fields,
 * looks up favourite status in LibraryStore and passes the raw name to InfoComposeActivity.enrich.
 * The movie branch also stores the stream id and extension and reads a saved progress entry. The
 * series branch also flattens every season into one list for display. A null response or a thrown
 * exception stops further writes, but fields already assigned keep their values.
 */
package com.eldenix.specter8k

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Loads the item's detail / episode data based on `mode`.
 *
 * VOD: vodInfo → info+movie_data → state fields → resume point → enrich.
 * SERIES: seriesInfo → state fields → enrich → build episode list grouped by season.
 *
 * Any failure sets state.failed = true and shows a toast.
 * Always sets state.loading = false afterwards.
 */
internal suspend fun infoRootLoad(
    state: InfoComposeActivity.InfoState,
    mode: Mode,
    config: PanelConfig,
    user: String,
    pass: String,
    id: String,
    ctx: Context,
    scope: CoroutineScope,
) {
    withContext(Dispatchers.IO) {
        // Every step sits inside runCatching, so an exception from the API, the stores or enrich
        // ends up in onFailure instead of propagating to the caller.
        runCatching {
            if (mode == Mode.VOD) {
                val root = ContentApi.vodInfo(config.primaryHost, user, pass, id)
                    ?: throw IllegalStateException("vodInfo null")
                val info = root.optJSONObject("info") ?: JSONObject()
                val data = root.optJSONObject("movie_data") ?: JSONObject()

                // The title falls back to movie_data's name only when info's name is blank.
                val title = info.optString("name").ifBlank { data.optString("name") }
                state.title = title
                // Blank parts are dropped and the rest joined with bullets. A rating counts only
                // if it parses to a number above zero, so "7.5" stays while "0" or "N/A" is
                // dropped. "2019-05-01" becomes "2019", giving for example "120 min  •  7.5  •
                // Drama  •  2019".
                state.meta = listOf(
                    info.optString("duration"),
                    info.optString("rating").let { if ((it.toDoubleOrNull() ?: 0.0) > 0) it else "" },
                    info.optString("genre"),
                    info.optString("release_date").take(4),
                ).filter { it.isNotBlank() }.joinToString("  •  ")
                state.castLine = listOfNotNull(
                    info.optString("cast").ifBlank { null },
                    info.optString("director").ifBlank { null },
                ).joinToString("\n")
                state.plot = info.optString("plot")

                val poster = info.optString("movie_image").ifBlank { info.optString("cover_big") }
                state.poster = poster
                // The backdrop reuses the poster image, with movie_image preferred over cover_big.
                state.backdrop = poster

                val ext = data.optString("container_extension", "mp4").ifBlank { "mp4" }
                // The requested id is used only when stream_id is absent from movie_data.
                val streamId = data.optString("stream_id", id)
                state.vodStreamId = streamId
                state.vodExt = ext

                // Progress is keyed by stream id, while the favourite below uses the requested id.
                state.resume = LibraryStore.progressFor(ctx, "VOD:$streamId")
                state.favItem = FavItem("VOD", id, title, poster, ext)
                state.isFav = LibraryStore.isFavorite(ctx, "VOD", id)

                // enrich gets info's own name, not the movie_data fallback title; the flag is
                // false here and true in the series branch.
                InfoComposeActivity.enrich(ctx, config, scope, state, info.optString("name"), false)
            } else {
                val root = ContentApi.seriesInfo(config.primaryHost, user, pass, id)
                    ?: throw IllegalStateException("seriesInfo null")
                val info = root.optJSONObject("info") ?: JSONObject()

                val title = info.optString("name")
                state.title = title
                state.meta = listOf(
                    info.optString("rating").let { if ((it.toDoubleOrNull() ?: 0.0) > 0) it else "" },
                    info.optString("genre"),
                    info.optString("releaseDate").take(4),
                ).filter { it.isNotBlank() }.joinToString("  •  ")
                state.castLine = info.optString("cast").let { if (it.isNotBlank()) it else "" }
                state.plot = info.optString("plot")

                val cover = info.optString("cover")
                state.poster = cover
                state.backdrop = cover
                state.seriesCover = cover

                state.favItem = FavItem("SERIES", id, title, cover, "")
                state.isFav = LibraryStore.isFavorite(ctx, "SERIES", id)

                InfoComposeActivity.enrich(ctx, config, scope, state, info.optString("name"), true)

                // Episodes come inlined, grouped by season
                val episodesObj = root.optJSONObject("episodes") ?: JSONObject()
                val eps = ArrayList<Episode>()
                val seasonKeys = ArrayList<String>()
                episodesObj.keys().forEach { seasonKeys.add(it) }
                // Keys sort numerically, and non-numeric keys count as 0, so "10","2","1" becomes
                // "1","2","10", where a string sort would place "10" before "2".
                seasonKeys.sortBy { it.toIntOrNull() ?: 0 }
                for (sk in seasonKeys) {
                    // Keys whose value is not an array are skipped. Non-object entries are skipped
                    // too but still use up an index, so number is the position within the season
                    // array.
                    val arr = episodesObj.optJSONArray(sk) ?: continue
                    for (i in 0 until arr.length()) {
                        val e = arr.optJSONObject(i) ?: continue
                        val epInfo = e.optJSONObject("info")
                        eps.add(
                            Episode(
                                id = e.optString("id"),
                                title = e.optString("title"),
                                ext = e.optString("container_extension", "mp4").ifBlank { "mp4" },
                                season = sk.toIntOrNull() ?: 0,
                                duration = epInfo?.optString("duration") ?: "",
                                image = epInfo?.optString("movie_image") ?: "",
                                number = i + 1,
                            )
                        )
                    }
                }
                // An Int season header goes before each run of episodes, so seasons 1,1,2 give [1,
                // ep, ep, 2, ep]. Starting lastSeason at -1 makes a season 0 get its header as
                // well.
                val display = ArrayList<Any>()
                var lastSeason = -1
                for (ep in eps) {
                    if (ep.season != lastSeason) { display.add(ep.season); lastSeason = ep.season }
                    display.add(ep)
                }
                state.displayItems = display
            }
        }.onFailure {
            state.failed = true
            InfoComposeActivity.toast(ctx, R.string.load_error)
        }
        // This runs after both success and failure because it sits outside runCatching.
        state.loading = false
    }
}
