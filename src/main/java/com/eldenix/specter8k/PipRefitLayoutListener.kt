package com.eldenix.specter8k

import android.view.ViewTreeObserver
import android.widget.FrameLayout

/** After leaving PiP, re-applies the zoom once the root has been laid out with a non-zero size,
 * then removes itself. */
class PipRefitLayoutListener(
    private val root: FrameLayout,
    private val activity: ExoPlayerActivity,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // During the PiP transition the root can report zero size; keep listening until it is
        // real.
        if (root.width <= 0 || root.height <= 0) return
        // Removed before applyZoom so any layout it triggers cannot run the refit again.
        root.viewTreeObserver.removeOnGlobalLayoutListener(this)
        activity.applyZoom()
        StepLog.mark(activity, "pip:exit:refit ${root.width}x${root.height}")
    }
}
