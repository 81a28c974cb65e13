/*
 * Resumes a continue-watching entry: invoke builds the movie stream URL for a "VOD" entry and the
 * episode stream URL for any other mode, then starts the tracked player with the entry's saved
 * position from LibraryStore.progressFor.
 */
package com.eldenix.specter8k

import android.content.Context

internal class TvHomeRailsResume(
    private val e: ProgressEntry,
    private val ctx: Context,
    private val d: HomeComposeActivity.HomeData,
    private val openInfo: (String, String) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // VOD entries start playback directly; episode entries play their episode.
        if (e.mode == "VOD") {
            // A blank stored extension becomes "mp4" only inside the URL; the raw e.ext is still
            // what the player receives.
            val url =
                ContentApi.movieUrl(
                    d.cfg.primaryHost,
                    d.user,
                    d.pass,
                    e.id,
                    e.ext.ifBlank { "mp4" },
                )
            PlayerActivity.startTracked(
                ctx,
                url,
                e.name,
                e.key,
                "VOD",
                e.id,
                e.image,
                e.ext,
                LibraryStore.progressFor(ctx, e.key),
            )
        } else {
            // An episode entry holds the episode's own id, so it plays that episode.
            val ext = e.ext.ifBlank { "mp4" }
            PlayerActivity.startTracked(ctx, ContentApi.episodeUrl(d.cfg.primaryHost, d.user, d.pass, e.id, ext),
                e.name, e.key, e.mode, e.id, e.image, e.ext, LibraryStore.progressFor(ctx, e.key))
        }
    }
}
