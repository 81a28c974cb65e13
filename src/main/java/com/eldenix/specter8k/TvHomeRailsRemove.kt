/*
 * Callback that forwards its captured progress entry to onRequestRemove when invoked.
 */
package com.eldenix.specter8k

internal class TvHomeRailsRemove(
    private val onRequestRemove: (ProgressEntry) -> Unit,
    private val e: ProgressEntry,
) : Function0<Unit> {
    override fun invoke() {
        onRequestRemove(e)
    }
}
