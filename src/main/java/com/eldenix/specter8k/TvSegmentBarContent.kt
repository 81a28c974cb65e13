/*
 * Draws the segment bar on the TV home screen as a 72 dp strip fading from nearly opaque navy to
 * transparent, with the segment pill layered over it. The pill's container writes its focus state
 * into barFocus through HomeComposeActivity.setBarFocus. It passes key events first to a
 * TvHomeRootKeyHandler, which shares the coroutine scope, scroll state and watch focus requester.
 * The pill's highlight follows barShow, and a click forwards the chosen destination string to
 * onSegDest.
 */
package com.eldenix.specter8k

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

import com.eldenix.specter8k.ui.SpecterColors

import kotlinx.coroutines.CoroutineScope

/** Inhalt der eingeblendeten Segmentleiste: Verlauf oben, darüber die Segment-Pille. */
internal class TvSegmentBarContent(
    private val scope: CoroutineScope,
    private val scrollState: ScrollState,
    private val barFocus: MutableState<Boolean>,
    private val watchFr: FocusRequester,
    private val activity: HomeComposeActivity,
    private val onSegDest: (String) -> Unit,
    private val barShow: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedVisibilityScope) {
        // Both children align to the top start, so the pill box, declared second, draws on top of
        // the gradient.
        Box(Modifier, Alignment.TopStart) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                SpecterColors.navy950.copy(alpha = 0.94f),
                                Color.Transparent,
                            ),
                        ),
                    ),
            )
            // The 10 dp top padding plus the 48 dp height puts the pill's lower edge at 58 dp,
            // inside the 72 dp gradient band. hasFocus is also true while focus sits inside the
            // pill, so barFocus stays set as focus moves within it. Because onPreviewKeyEvent runs
            // before the pill's own key handling, the root handler sees each key first and can
            // consume it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 96.dp, top = 10.dp, end = 24.dp)
                    .height(48.dp)
                    .onFocusChanged { focusState -> HomeComposeActivity.setBarFocus(barFocus, focusState.hasFocus) }
                    .onPreviewKeyEvent(
                        // Key handling needs the surrounding BoxScope, not the AnimatedVisibilityScope
                        TvHomeRootKeyHandler(
                            scope = scope,
                            boxScope = this,
                            scrollState = scrollState,
                            watchFr = watchFr,
                        ),
                    ),
                Alignment.Center,
            ) { activity.TvSegPill(focused = HomeComposeActivity.readBarShow(barShow), onClick = { dest -> onSegDest(dest) }) }
        }
    }
}
