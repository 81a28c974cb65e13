/*
 * Starts PlayerActivity on one episode, using every episode of the same season as the playlist, in
 * display order. The playlist's ids, titles, extensions, labels, images, numbers and seasons are
 * passed as separate lists, so they all share one order and length.
 */
package com.eldenix.specter8k

import android.content.Context
import com.eldenix.specter8k.InfoComposeActivity.InfoState

/** Plays the tapped episode, with the rest of its season as the playlist. */

internal class StartEpisodeAction(
    private val episode: Episode,
    private val state: InfoState,
    private val context: Context,
    private val cfg: PanelConfig,
    private val user: String,
    private val pass: String,
) : () -> Unit {
    override fun invoke() {
        // This key reads the saved progress from LibraryStore and is also given to the player.
        val epKey = "EP:" + episode.id
        val seasonEps =
            state.displayItems
                .filterIsInstance(Episode::class.java)
                .filter { it.season == episode.season }
        // If the episode is not in the season list, indexOf returns -1 and the start index falls
        // back to 0.
        val epIdx =
            seasonEps.indexOf(episode)
                .coerceAtLeast(0)
        // An episode whose number is 0 or less is numbered by its position plus one, so the third
        // entry becomes 3 in both the label and the number list.
        PlayerActivity.startEpisode(
            context,
            ContentApi.episodeUrl(cfg.primaryHost, user, pass, episode.id, episode.ext),
            state.title + " — " + episode.title,
            epKey,
            episode.id,
            state.seriesCover,
            episode.ext,
            LibraryStore.progressFor(context, epKey),
            seasonEps.map { it.id },
            seasonEps.map { it.title },
            seasonEps.map { it.ext },
            seasonEps.mapIndexed { i, ee ->
                context.getString(
                    R.string.info_season_episode,
                    ee.season,
                    if (ee.number > 0) ee.number else i + 1,
                )
            },
            epIdx,
            state.title,
            seasonEps.map { it.image },
            seasonEps.mapIndexed { i, ee -> if (ee.number > 0) ee.number else i + 1 },
            seasonEps.map { it.season },
        )
    }
}
