package com.eldenix.specter8k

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
        // Read once during the first composition, before the LaunchedEffect below runs markSeen,
        // so the list is fetched before anything is marked seen.
        val entries = remember { NotificationsStore.items(ctx) }

        // The Unit key runs this once when the composable enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            StepLog.mark(ctx, "notifications:root")
            StepLog.armWatchdog(ctx, "notifications")
            // Помечаем все "новые" события виденными только при ФАКТИЧЕСКОМ показе списка.
            NotificationsStore.markSeen(ctx)
        }

        IsoBackdrop(Modifier.fillMaxSize(), frost = true) {
            NotificationsBackdropContent(entries)
        }

        // Placed after the backdrop so it runs once that first composition has been applied,
        // disarming the watchdog armed above.
        LaunchedEffect(Unit) { StepLog.disarmWatchdog(ctx, "notifications") }
    }
}
