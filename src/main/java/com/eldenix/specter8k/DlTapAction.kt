/*
 * Bundles everything an episode's download button needs into a no-argument function. When invoked,
 * it passes the current download entry, which may be null, to InfoComposeActivity.dlTap together
 * with an unrun EnqueueEpisodeDownload. The enqueue happens only if dlTap invokes that object.
 */
package com.eldenix.specter8k

import android.content.Context
import com.eldenix.specter8k.InfoComposeActivity.InfoState

/** Download button tap for an episode; enqueues the episode download when needed. */

internal class DlTapAction(
    private val epDl: DownloadItem?,
    private val epKey: String,
    private val episode: Episode,
    private val state: InfoState,
    private val cfg: PanelConfig,
    private val user: String,
    private val pass: String,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        InfoComposeActivity.dlTap(
            context,
            epDl,
            EnqueueEpisodeDownload(
                epKey,
                episode,
                state,
                cfg,
                user,
                pass,
                context,
            ),
        )
    }
}
