/*
 * Draws one episode row in a Compose layout: a thumbnail, a text column and a download button. The
 * thumbnail shows either the episode's network image or its number, dimmed when watched and with a
 * progress bar while partly viewed. The download button looks up this episode's download entry
 * under the key "EP:" plus the episode id, colours its icon by that entry's status, and hands taps
 * to a DlTapAction built from the same entry. All display flags are passed in already computed,
 * and the instance is rendered by calling it like a composable function.
 */
package com.eldenix.specter8k

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.InfoComposeActivity.InfoState
import com.eldenix.specter8k.ui.NetworkImage
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.specterFocus

/**
 * Holds precomputed values for one episode; epPct is read as a whole percent, and user and pass
 * are only forwarded to the tap action.
 */
class InfoEpisodeBoxContent(
    private val episode: Episode,
    private val context: Context,
    private val state: InfoState,
    private val config: PanelConfig,
    private val epRealStill: Boolean,
    private val epWatched: Boolean,
    private val epPct: Int,
    private val epSub: String,
    private val dlAcc: String,
    private val user: String,
    private val pass: String,
) {

    /**
     * Declaring invoke as an operator lets a caller render the row by writing instance(scope); the
     * BoxScope argument is never read.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") glassBox: BoxScope) {
        Row(
            modifier = Modifier.padding(7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Fixed 104 by 58 dp thumbnail, clipped to rounded corners; the navy background shows
            // wherever the image or placeholder leaves space.
            Box(
                modifier = Modifier
                    .size(104.dp, 58.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(SpecterColors.navy800),
                contentAlignment = Alignment.TopStart,
            ) {
                // epRealStill picks between loading episode.image and drawing the episode number
                // as a placeholder.
                if (epRealStill) {
                    NetworkImage(episode.image, Modifier.fillMaxSize())
                } else {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Numbers of zero or below are shown as 1, so number 0 or -3 renders "1";
                        // the title below uses the same rule.
                        androidx.compose.material3.Text(
                            text = (if (episode.number > 0) episode.number else 1).toString(),
                            color = SpecterColors.violetBright,
                            style = MaterialTheme.typography.headlineMedium,
                        )
                    }
                }
                // Drawn after the image so it sits on top, darkening the thumbnail with navy at
                // 45% alpha.
                if (epWatched) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(SpecterColors.navy950.copy(alpha = 0.45f)),
                    )
                }
                // Watch-progress bar along the bottom edge of the thumbnail.
                if (epPct >= 1 && epPct < 95) {
                    // Shown only for 1 to 94 percent: 0 means not started and 95 or more is
                    // treated as finished, so no bar appears.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(3.dp)
                            .align(Alignment.BottomStart)
                            .background(Color.White.copy(alpha = 0.25f)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Fill width is the fraction epPct/100, so 40 fills 40% of the track.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(epPct / 100f)
                                .fillMaxHeight()
                                .background(SpecterColors.violetBright),
                        )
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives this column all width left over, which keeps the download button at
            // the row's right end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title dims when watched, and a mint check mark follows it.
                    androidx.compose.material3.Text(
                        text = stringResource(R.string.episode_n, if (episode.number > 0) episode.number else 1),
                        color = if (epWatched) SpecterColors.textDim else SpecterColors.textHigh,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                    )
                    if (epWatched) {
                        androidx.compose.material3.Text(
                            text = "  \u2713",
                            color = SpecterColors.mint,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                }
                // The subtitle and its spacer are added only when epSub has visible text, so an
                // empty subtitle leaves no gap.
                if (epSub.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    androidx.compose.material3.Text(
                        text = epSub,
                        color = SpecterColors.textMid,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The duration line follows the same rule, skipped when blank.
                if (episode.duration.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    androidx.compose.material3.Text(
                        text = episode.duration,
                        color = SpecterColors.textDim,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The same key is used for the lookup and passed to the tap action, so both refer to
            // the same download entry.
            val epKey = "EP:${episode.id}"
            // epDl is null when no entry exists; the icon then uses textDim and no label is shown.
            val epDl = InfoComposeActivity.dlLookup(state, dlAcc, epKey)
            // Clip comes before focus and click handling so the focus and ripple stay inside the
            // circle; padding comes after clickable, so the 8 dp margin is part of the touch
            // target.
            Column(
                modifier = Modifier
                    .clip(CircleShape)
                    .specterFocus(CircleShape)
                    .clickable(
                        onClick = remember(context, epDl, epKey, episode, state, config) {
                            // A new action is created only when one of the remember keys changes;
                            // user and pass are not keys, so the remembered action keeps the
                            // values it was built with.
                            DlTapAction(
                                epDl, epKey, episode, state, config, user, pass, context,
                            )
                        },
                    )
                    .padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Status strings map to colours, and null or any other status falls back to
                // textDim.
                Icon(
                    painter = painterResource(R.drawable.ic_download),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = when (epDl?.status) {
                        "RUNNING" -> SpecterColors.violetBright
                        "DONE" -> SpecterColors.mint
                        "ERROR" -> SpecterColors.coral
                        else -> SpecterColors.textDim
                    },
                )
                // While RUNNING, the entry's percent is shown under the icon; the equality check
                // also makes epDl non-null here.
                if (epDl?.status == "RUNNING") {
                    androidx.compose.material3.Text(
                        text = stringResource(R.string.info_percent, epDl.percent),
                        color = SpecterColors.violetBright,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // A finished download shows the play label in mint under the icon.
                if (epDl?.status == "DONE") {
                    androidx.compose.material3.Text(
                        text = stringResource(R.string.play),
                        color = SpecterColors.mint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
