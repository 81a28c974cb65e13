/*
 * Asks the content API on the primary host for timeshift URLs between one EPG entry's start and
 * end, for the stream held in the EPG state; any failure returns an empty list.
 */
package com.eldenix.specter8k

internal class CatchupUrlsLoader(
    private val config: PanelConfig,
    private val user: String,
    private val pass: String,
    private val state: ItemsComposeActivity.EpgState,
    private val entry: EpgEntry
) {
    suspend fun load(): List<String> = runCatching {
        ContentApi.timeshiftUrls(
            config.primaryHost,
            user,
            pass,
            state.stream.id,
            entry.start,
            entry.end
        )
    }.getOrElse { emptyList() }
}
