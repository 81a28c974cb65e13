/*
 * Zero-argument callback that passes its stream to the activity's setMenuFor.
 */
package com.eldenix.specter8k

import kotlin.Unit

internal class LiveStreamMenuAction(
    private val activity: LiveComposeActivity,
    private val stream: LiveStream
) : Function0<Unit> {
    override fun invoke() {
        activity.setMenuFor(stream)
    }
}
