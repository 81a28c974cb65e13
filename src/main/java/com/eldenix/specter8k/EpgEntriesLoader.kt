/*
 * Fetches a live stream's EPG from the primary host, keeps at most the first 20 entries, and
 * returns an empty list on any failure.
 */
package com.eldenix.specter8k

internal class EpgEntriesLoader(
    private val config: PanelConfig,
    private val user: String,
    private val pass: String,
    private val stream: LiveStream
) {
    suspend fun load(): List<EpgEntry> = runCatching {
        ContentApi.epg(config.primaryHost, user, pass, stream.id).take(20)
    }.getOrElse { emptyList() }
}
