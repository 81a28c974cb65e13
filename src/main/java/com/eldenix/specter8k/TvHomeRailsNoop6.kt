package com.eldenix.specter8k

/**
 * Handler that does nothing when invoked. It is a stateless shared singleton.
 */
internal object TvHomeRailsNoop6 : Function0<Unit> {
    override fun invoke() {
    }
}
