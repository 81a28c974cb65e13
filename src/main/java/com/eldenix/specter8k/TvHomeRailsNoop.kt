/*
 * Zero-argument callback whose invocation does nothing, usable wherever a () -> Unit is expected.
 */
package com.eldenix.specter8k

internal object TvHomeRailsNoop : Function0<Unit> {
    override fun invoke() {
    }
}
