/*
 * Opens fullscreen when this stream is already the preview stream; otherwise selects it as the
 * channel.
 */
package com.eldenix.specter8k

import kotlin.Unit

internal class ChannelSelectAction(
    private val stream: LiveStream,
    private val activity: LiveComposeActivity
) : Function0<Unit> {
    override fun invoke() {
        if (stream.id == activity.previewStream?.id) activity.openFullscreen()
        else activity.selectChannel(stream, true)
    }
}
