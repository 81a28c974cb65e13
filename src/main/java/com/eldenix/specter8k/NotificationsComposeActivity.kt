/*
 * Shows the stored notifications on a full-screen Compose screen. The activity attaches the
 * context returned by Lang.wrap, logs its creation, applies orientation and sets themed content.
 * NotificationsRoot reads the entries once, then its effects log, arm a watchdog and mark entries
 * seen. NotificationsBackdropContent draws the title and either an empty message or one glass card
 * per entry.
 */
package com.eldenix.specter8k

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.GlassBox
import com.eldenix.specter8k.ui.SpecterColors
import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.eldenix.specter8k.ui.IsoBackdrop
import com.eldenix.specter8k.ui.SpecterTheme

/**
 * Вкладка Notifications на Compose: список событий на фоне IsoBackdrop внутри SpecterTheme.
 */
class NotificationsComposeActivity : ComponentActivity() {
    /**
     * The activity's resources, which stringResource reads below, come from the context returned
     * by Lang.wrap rather than from newBase directly.
     */
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(Lang.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.mark(this, "notifications:create")
        Ui.applyOrientation(this)
        setContent { SpecterTheme { NotificationsRoot() } }
    }

    @Composable
    fun NotificationsRoot() {
        val ctx = LocalContext.current
        // This runs during composition, before the effect below calls markSeen, so the list
        // reflects the store as it was before marking, and it is not re-read on recomposition.
        val entries = remember { NotificationsStore.items(ctx) }

        LaunchedEffect(Unit) {
            StepLog.mark(ctx, "notifications:root")
            StepLog.armWatchdog(ctx, "notifications")
            // Помечаем все "новые" события виденными только при ФАКТИЧЕСКОМ показе списка.
            NotificationsStore.markSeen(ctx)
        }

        IsoBackdrop(Modifier.fillMaxSize(), hazeSource = true) {
            NotificationsBackdropContent(entries)
        }

        // Effects launch in composition order after the backdrop is composed, so this disarm
        // follows the arm above, and both run once because the key is Unit.
        LaunchedEffect(Unit) { StepLog.disarm("notifications") }
    }
}

/** The notifications, newest first, each with its time; an empty store says no_items. */
@Composable
internal fun NotificationsBackdropContent(entries: List<NotificationsStore.Entry>) {
    // The formatter is built once and reused for every row; Locale.US fixes the digit output,
    // while the time zone is the device default.
    val fmt = remember { java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US) }
    androidx.compose.foundation.layout.Column(Modifier.fillMaxSize().padding(20.dp)) {
        Text(stringResource(R.string.notifications), color = SpecterColors.textHigh, style = MaterialTheme.typography.titleLarge)
        androidx.compose.foundation.layout.Spacer(Modifier.height(14.dp))
        if (entries.isEmpty()) Text(stringResource(R.string.no_items), color = SpecterColors.textDim)
        else androidx.compose.foundation.lazy.LazyColumn(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
            items(entries.size) { i ->
                GlassBox(Modifier.fillMaxWidth()) {
                    androidx.compose.foundation.layout.Column(Modifier.padding(14.dp)) {
                        Text(entries[i].text, color = SpecterColors.textHigh)
                        // The value of at is read as epoch milliseconds; an entry with at equal to
                        // 0 or below shows its text only, with no time line.
                        if (entries[i].at > 0) Text(fmt.format(java.util.Date(entries[i].at)), color = SpecterColors.textDim, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

