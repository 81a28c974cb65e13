package com.eldenix.specter8k

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A null rect leaves the pill and entry state untouched.
 */
suspend fun CoroutineScope.pillEntryEffect(drawRect: Rect?, leftAnim: Animatable<Float, AnimationVector1D>,
    rightAnim: Animatable<Float, AnimationVector1D>, activity: HomeComposeActivity, entered: MutableState<Boolean>, pillHasFocus: MutableState<Boolean>, focusDest: MutableState<String?>) {
    // Before the first entry the pill snaps to the rect; afterwards both edges tween toward it.
    val r = drawRect ?: return
    if (!entered.value) {
        leftAnim.snapTo(r.left); rightAnim.snapTo(r.right)
    } else {
        // Ease both edges concurrently; the edge leading in the direction of movement moves faster.
        val moveMid = (r.left + r.right) / 2f
        // E.g. edges 0 and 100 give a tile midpoint of 50; a target of 200..300 gives 250, so not
        // moving left.
        val tileMid = (leftAnim.value + rightAnim.value) / 2f
        val movingLeft = moveMid < tileMid
        // Each edge runs in its own coroutine so both move together; this returns without waiting.
        launch {
            pillLeftAnimEffect(leftAnim, r, movingLeft)
        }.let { launch {
            pillRightAnimEffect(rightAnim, r, movingLeft)
        } }
        return
    }
    // Entry counts only once the pill has focus; until then every call snaps.
    if (pillHasFocus.value) {
        entered.value = true
            StepLog.mark(activity, "n3pill:entry:${focusDest.value ?: "?"}")
    }
}
