/*
 * Callback that passes the favourite's own mode and id to openInfo.
 */
package com.eldenix.specter8k

internal class TvHomeRailsOpenFav(
    private val openInfo: (String, String) -> Unit,
    private val f: FavItem,
) : Function0<Unit> {
    override fun invoke() {
        openInfo(f.mode, f.id)
    }
}
