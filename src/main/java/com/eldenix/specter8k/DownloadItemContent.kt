/*
 * Renders one download row and wires its action chips to small function objects that call the
 * download engine or the local player. The item's status string decides the status line, whether a
 * progress bar shows and which main chip appears. A delete chip is added for every status. The
 * pause and resume handlers call activity.reload() after the engine call, so the list is rebuilt
 * with the new state; play and delete do not reload. Delete only writes the item into the shared
 * MutableState, so the confirmation is left to whatever reads that state.
 */
package com.eldenix.specter8k

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.NetworkImage
import com.eldenix.specter8k.ui.SpecterColors

// Card content of one download row: poster, title, status, progress and actions.
class DownloadItemContent(
    private val item: DownloadItem,
    private val activity: DownloadsComposeActivity,
    private val context: Context,
    private val state: MutableState<DownloadItem?>
) {

    /**
     * The BoxScope argument is never read; all layout comes from the Column inside.
     */
    @Composable
    fun invoke(@Suppress("UNUSED_PARAMETER") boxScope: BoxScope) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(width = 40.dp, height = 60.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(SpecterColors.navy800),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The image fills the fixed 40x60 dp box, and the clip rounds its corners
                    // together with the navy background drawn behind it.
                    NetworkImage(item.poster, Modifier.fillMaxSize())
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column the width left over after the 40 dp poster and
                // the 12 dp spacer, so a long title ellipsizes after two lines instead of pushing
                // the row wider.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        item.title,
                        style = MaterialTheme.typography.titleMedium,
                        color = SpecterColors.textHigh,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(3.dp))
                    // For example, RUNNING at 42 percent with a known total reads as the
                    // downloading text, then bytes, then " / " and the total. When total is 0 or
                    // less, the "/ total" part is dropped. Any status other than the four named,
                    // including "ERROR", falls to the error string.
                    val statusText = when (item.status) {
                        "RUNNING" -> stringResource(R.string.downloading, item.percent) +
                                "  •  " + activity.fmtBytes(item.bytes) +
                                (if (item.total > 0) " / " + activity.fmtBytes(item.total) else "")
                        "PAUSED" -> stringResource(R.string.download_paused) +
                                "  •  " + activity.fmtBytes(item.bytes)
                        "QUEUED" -> stringResource(R.string.download_queued)
                        "DONE" -> activity.fmtBytes(item.bytes)
                        else -> stringResource(R.string.download_error)
                    }
                    // Only the exact status "ERROR" turns coral. Other unmatched statuses show the
                    // error text in the dim colour.
                    Text(
                        statusText,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (item.status == "ERROR") SpecterColors.coral else SpecterColors.textDim
                    )
                }
            }

            // DONE and ERROR rows get no bar.
            if (item.status == "RUNNING" || item.status == "PAUSED" || item.status == "QUEUED") {
                Spacer(Modifier.height(8.dp))
                // The progress is passed as a function object, so percent is read each time the
                // indicator asks for it.
                LinearProgressIndicator(
                    progress = DownloadProgress(item),
                    modifier = Modifier.fillMaxWidth(),
                    color = SpecterColors.violetBright
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // ERROR shares the resume chip with PAUSED. A status outside these five gets no
                // main chip, only delete.
                when (item.status) {
                    "RUNNING" -> activity.ActionChip(
                        stringResource(R.string.download_pause),
                        R.drawable.ic_pause,
                        { PauseDownload(context, item)(); activity.reload() }
                    )
                    "PAUSED", "ERROR" -> activity.ActionChip(
                        stringResource(R.string.download_resume),
                        R.drawable.ic_download,
                        { ResumeDownload(context, item)(); activity.reload() }
                    )
                    "QUEUED" -> activity.ActionChip(
                        stringResource(R.string.download_pause),
                        R.drawable.ic_pause,
                        { PauseQueuedDownload(context, item)(); activity.reload() }
                    )
                    "DONE" -> activity.ActionChip(
                        stringResource(R.string.play),
                        R.drawable.ic_play,
                        PlayDownload(context, item)
                    )
                }
                // The delete chip sits outside the when, so every row has it.
                activity.ActionChip(
                    stringResource(R.string.download_delete),
                    R.drawable.ic_delete,
                    DeleteDownload(item, state)
                )
            }
        }
    }
}

/** Progress of [item] as the bar's 0..1 fraction. */
internal class DownloadProgress(private val item: DownloadItem) : () -> Float {
    /**
     * Float division maps 42 to 0.42 and 100 to 1.0. Nothing clamps values outside 0..100.
     */
    override fun invoke(): Float = item.percent / 100f
}

internal class PauseDownload(private val ctx: Context, private val item: DownloadItem) : () -> Unit {
    /**
     * The engine finds the download by item.key. The click handler in the row reloads afterwards.
     */
    override fun invoke() = DownloadEngine.pause(ctx, item.key)
}

internal class ResumeDownload(private val ctx: Context, private val item: DownloadItem) : () -> Unit {
    /**
     * Uses the same key as pause, so resuming targets the same engine entry the row was built
     * from.
     */
    override fun invoke() = DownloadEngine.resume(ctx, item.key)
}

/** A queued download is paused before it starts. */
internal class PauseQueuedDownload(private val ctx: Context, private val item: DownloadItem) : () -> Unit {
    /**
     * Makes the same engine call as PauseDownload; the separate class only marks the queued case
     * at the call site.
     */
    override fun invoke() = DownloadEngine.pause(ctx, item.key)
}

/** Plays the finished file, from the saved position. */
internal class PlayDownload(private val ctx: Context, private val item: DownloadItem) : () -> Unit {
    /**
     * Unlike pause and resume, the chip passes this object directly, so no reload follows
     * playback.
     */
    override fun invoke() = InfoComposeActivity.playLocal(ctx, item)
}

/** Asks for the delete confirmation of [item]. */
internal class DeleteDownload(private val item: DownloadItem, private val state: MutableState<DownloadItem?>) : () -> Unit {
    /**
     * Readers of state recompose with this item as the pending target; nothing is deleted here.
     */
    override fun invoke() { state.value = item }
}
