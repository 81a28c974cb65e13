/*
 * Loads a stream's EPG entries on the IO dispatcher, then, back on the caller's context, stores
 * them in the shared EPG state and clears its loading flag; a failed load still ends loading, with
 * an empty list.
 */
package com.eldenix.specter8k

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class EpgLoadJob(
    private val state: ItemsComposeActivity.EpgState,
    private val config: PanelConfig,
    private val user: String,
    private val pass: String,
    private val stream: LiveStream
) {
    suspend fun run() {
        val entries = withContext(Dispatchers.IO) {
            EpgEntriesLoader(config, user, pass, stream).load()
        }
        state.entries = entries
        state.loading = false
    }
}
