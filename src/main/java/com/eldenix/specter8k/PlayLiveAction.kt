/*
 * When invoked, it fetches the live URLs for the captured stream and starts PlayerActivity with
 * them and the stream's name, id and icon.
 */
package com.eldenix.specter8k

import android.content.Context

class PlayLiveAction(
    private val ctx: Context,
    private val config: PanelConfig,
    private val user: String,
    private val pass: String,
    private val stream: LiveStream,
) : () -> Unit {
    override fun invoke() {
        val urls = ContentApi.liveUrls(config.primaryHost, user, pass, stream.id)
        PlayerActivity.startLive(ctx, urls, stream.name, stream.id, stream.icon)
    }
}
