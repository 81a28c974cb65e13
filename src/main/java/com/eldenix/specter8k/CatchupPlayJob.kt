/*
 * Fetches catch-up URLs for one EPG entry on the IO dispatcher, then opens the player with them,
 * or shows a short toast when none came back.
 */
package com.eldenix.specter8k

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CatchupPlayJob(
    private val context: Context,
    private val entry: EpgEntry,
    private val config: PanelConfig,
    private val user: String,
    private val pass: String,
    private val state: ItemsComposeActivity.EpgState
) {
    suspend fun run() {
        val urls = withContext(Dispatchers.IO) {
            CatchupUrlsLoader(config, user, pass, state, entry).load()
        }
        // An empty list means either no recording or a failed request, because the loader turns
        // every error into an empty list.
        if (urls.isNotEmpty()) {
            PlayerActivity.start(context, urls, entry.title)
        } else {
            Toast.makeText(context, R.string.no_catchup, Toast.LENGTH_SHORT).show()
        }
    }
}
