package com.eldenix.specter8k

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * Callback that, when run, sets the activity's menu for this stream.
 */
private class LiveStreamMenuAction(
    private val activity: LiveComposeActivity,
    private val stream: LiveStream
) : Function0<Unit> {
    override fun invoke() {
        activity.setMenuFor(stream)
    }
}
