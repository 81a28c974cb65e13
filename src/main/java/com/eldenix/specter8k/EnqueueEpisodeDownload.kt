/*
 * Holds back one episode download until it is invoked. It then calls InfoComposeActivity.enqueueDl
 * with the key, the tag "EP" and the episode id. It also passes a "series — episode" title, the
 * episode image or the series cover if that image is blank, and a stream URL built from the
 * primary host and credentials.
 */
package com.eldenix.specter8k

import android.content.Context
import com.eldenix.specter8k.InfoComposeActivity.InfoState

internal class EnqueueEpisodeDownload(
    private val epKey: String,
    private val episode: Episode,
    private val state: InfoState,
    private val cfg: PanelConfig,
    private val user: String,
    private val pass: String,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        InfoComposeActivity.enqueueDl(
            context,
            epKey,
            "EP",
            episode.id,
            state.title + " — " + episode.title,
            episode.image
                .ifBlank { state.seriesCover },
            episode.ext,
            ContentApi.episodeUrl(cfg.primaryHost, user, pass, episode.id, episode.ext),
        )
    }
}
