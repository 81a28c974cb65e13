/*
 * Callback that hands openInfo the fixed mode VOD with the VOD item's id.
 */
package com.eldenix.specter8k

internal class TvHomeRailsOpenVod(
    private val openInfo: (String, String) -> Unit,
    private val v: VodItem,
) : Function0<Unit> {
    override fun invoke() {
        openInfo("VOD", v.id)
    }
}
