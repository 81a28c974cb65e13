/*
 * Shows the stored downloads in a Compose screen, with a storage total in the header and a confirm
 * dialog for deleting an item. The Compose state resumeTick is read inside setContent and passed
 * to DownloadsRoot, and each bump from onResume or reload restarts the effect that re-reads
 * DownloadsStore. A second effect, keyed on the list, polls the store once a second while any item
 * is RUNNING or QUEUED. A third moves focus to the first row. Each row's content gets the activity
 * and the deleteFor state, and setting deleteFor opens the dialog, which calls
 * DownloadEngine.cancelAndDelete and then reloads.
 */
package com.eldenix.specter8k

import com.eldenix.specter8k.ui.GlassBox
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.IsoBackdrop
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.SpecterTheme
import com.eldenix.specter8k.ui.specterFocus

/**
 * Compose Downloads window.
 */
class DownloadsComposeActivity : ComponentActivity() {

    // Bumped in onResume so the list reloads whenever this window returns, and by reload.
    var resumeTick by mutableStateOf(0)
        /**
         * Only this class writes the tick, through onResume and reload.
         */
        private set

    /** Re-reads the list and the storage total, after a row's Pause or Resume. */
    fun reload() { resumeTick++ }

    override fun attachBaseContext(newBase: Context) {
        // Every resource this activity looks up, including the stringResource calls below,
        // resolves through the context returned by Lang.wrap.
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.mark(this, "downloads:create")
        // Orientation is fixed, landscape when Ui.isTv is true and portrait otherwise, so the
        // screen does not rotate with the device.
        requestedOrientation = if (Ui.isTv(this)) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                               else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Because resumeTick is read inside this lambda, each change recomposes it with the new
        // tick.
        setContent { SpecterTheme { DownloadsRoot(resumeTick) } }
    }

    override fun onResume() {
        super.onResume()
        // The new value changes the key of LaunchedEffect(tick) in DownloadsRoot, which cancels
        // that effect and launches it again.
        resumeTick++
    }

    /**
     * Uses binary units and checks them from largest to smallest, so 3_221_225_472 gives "3.0 GB"
     * and 500 gives "500 B". Zero and negative values fall through to bytes, and format follows
     * the default locale's decimal separator.
     */
    fun fmtBytes(b: Long): String = when {
        b >= 1_073_741_824L -> "%.1f GB".format(b / 1_073_741_824.0)
        b >= 1_048_576L     -> "%.0f MB".format(b / 1_048_576.0)
        b >= 1_024L         -> "%.0f KB".format(b / 1024.0)
        else                -> "$b B"
    }

    @Composable
    fun DownloadsRoot(tick: Int) {
        val ctx = LocalContext.current
        StepLog.mark(ctx, "downloads:root")
        // This sits in the composable body, so the watchdog is armed again on every recomposition
        // of DownloadsRoot, not just once.
        StepLog.armWatchdog(ctx, "downloads")
        // The Unit key means this marks the screen as shown only once each time it enters
        // composition.
        LaunchedEffect(Unit) {
            StepLog.mark(ctx, "downloads:shown")
        }
        // These states are remembered across recompositions but not across a recreated activity.
        // They start empty, zero and null until the first load finishes.
        val items = remember { mutableStateOf<List<DownloadItem>>(emptyList()) }
        val used = remember { mutableStateOf(0L) }
        val deleteFor = remember { mutableStateOf<DownloadItem?>(null) }
        val firstFocus = remember { FocusRequester() }

        // Keyed on tick, not on Unit. A resume or a call to reload therefore re-reads the store
        // even while the composable stays on screen.
        LaunchedEffect(tick) {
            // In the store's order. Runs on each new tick, so every resume reloads the list.
            items.value = DownloadsStore.items(ctx)
            used.value = DownloadsStore.usedBytes(ctx)
        }

        IsoBackdrop(Modifier.fillMaxSize(), hazeSource = true) {
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = stringResource(R.string.downloads),
                        style = MaterialTheme.typography.titleLarge,
                        color = SpecterColors.textHigh)
                    Spacer(Modifier.width(12.dp))
                    // The total is left out entirely when the store reports zero bytes.
                    if (used.value > 0L) {
                        Text(text = stringResource(R.string.storage_used, fmtBytes(used.value)),
                            style = MaterialTheme.typography.bodySmall,
                            color = SpecterColors.textDim)
                    }
                }
                Spacer(Modifier.height(18.dp))

                // The empty message also shows briefly before the first load fills the list.
                if (items.value.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(text = stringResource(R.string.no_downloads),
                            style = MaterialTheme.typography.bodyLarge,
                            color = SpecterColors.textDim)
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Only the row at index 0 carries firstFocus. When there are no rows, the
                        // requester is attached to nothing.
                        itemsIndexed(items.value) { index, item ->
                            GlassBox(
                                Modifier.fillMaxWidth().specterFocus(RoundedCornerShape(12.dp))
                                    .then(if (index == 0) Modifier.focusRequester(firstFocus) else Modifier),
                                shape = RoundedCornerShape(12.dp),
                            ) { DownloadItemContent(item, this@DownloadsComposeActivity, ctx, deleteFor).invoke(this) }
                        }
                        // A trailing gap so the last row can scroll clear of the bottom edge.
                        item { Spacer(Modifier.height(40.dp)) }
                    }
                }
            }
        }

        // While a download runs or waits, the rows follow its progress.
        LaunchedEffect(items.value) {
            // Assigning a list that differs from the key recomposes the screen and relaunches this
            // effect, which cancels the running loop at its delay. Either way, polling goes on in
            // one-second steps until no item has either status string.
            while (items.value.any { it.status == "RUNNING" || it.status == "QUEUED" }) {
                kotlinx.coroutines.delay(1000)
                items.value = DownloadsStore.items(ctx)
                used.value = DownloadsStore.usedBytes(ctx)
            }
        }

        // Move focus to the first row once the list has content.
        LaunchedEffect(items.value) {
            if (items.value.isNotEmpty()) {
                // requestFocus throws when the requester is not attached to a node. runCatching
                // drops that failure and leaves focus where it was.
                runCatching { firstFocus.requestFocus() }
            }
        }

        // While an item is pending, the dialog stays up. Confirming deletes it and re-reads the
        // list and the storage total directly.
        deleteFor.value?.let { item ->
            AlertDialog(
                onDismissRequest = { deleteFor.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        DownloadEngine.cancelAndDelete(ctx, item.key)
                        deleteFor.value = null
                        items.value = DownloadsStore.items(ctx)
                        used.value = DownloadsStore.usedBytes(ctx)
                    }) { Text(stringResource(R.string.delete), color = SpecterColors.coral) }
                },
                dismissButton = {
                    TextButton(onClick = { deleteFor.value = null }) {
                        Text(stringResource(R.string.cancel), color = SpecterColors.textHigh)
                    }
                },
                title = { Text(text = item.title,
                               style = MaterialTheme.typography.bodyLarge,
                               color = SpecterColors.textHigh, maxLines = 3) },
                text = { Text(text = stringResource(R.string.delete_download_confirm),
                              color = SpecterColors.textDim) },
                containerColor = SpecterColors.navy850.copy(alpha = 0.97f),
            )
        }
    }

    @Composable
    fun ActionChip(label: String, iconRes: Int, onClick: () -> Unit) {
        // Order matters here. clip comes before background so the fill is rounded, and padding
        // comes after clickable so the whole padded chip responds to a click.
        val modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(SpecterColors.glassStrong)
            .specterFocus(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
        Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description, so the label text is all that accessibility
            // services read for the chip.
            Icon(painter = painterResource(iconRes), contentDescription = null,
                 modifier = Modifier.size(15.dp), tint = SpecterColors.violetBright)
            Spacer(Modifier.width(6.dp))
            Text(label, style = MaterialTheme.typography.labelLarge,
                 color = SpecterColors.textHigh)
        }
    }
}
