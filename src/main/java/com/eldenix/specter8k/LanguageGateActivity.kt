/*
 * Renders a full-screen list of language names, and turns a press on one of them into a stored
 * choice plus a relaunch of the app from SplashActivity in a new task. Context wrapping,
 * orientation and content are set up in attachBaseContext and onCreate before any composition
 * runs. The composable logs progress through StepLog. It highlights the row at Lang.deviceIndex
 * and, after two frames, gives focus to the first row.
 */
package com.eldenix.specter8k

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.SpecterTheme

/**
 * Language chooser gate. Picking a language stores it and restarts the
 * boot flow at a fresh SplashActivity, so the app then renders in the
 * chosen language.
 */
class LanguageGateActivity : ComponentActivity() {

    /**
     * Whatever Lang.wrap returns becomes this activity's base context, so the stringResource
     * titles below are resolved through it rather than through the raw context.
     */
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(Lang.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Orientation is locked before setContent, so the first layout pass already uses landscape
        // on TV and portrait elsewhere.
        requestedOrientation = if (Ui.isTv(this))
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContent { SpecterTheme { LangGateRoot() } }
    }

    /**
     * idx comes from the row index in Lang.NAMES, so Lang.CODES needs an entry at every index
     * NAMES has. The choice is stored before SplashActivity is started, so the new activity is
     * created after the update; for example, pressing row 2 stores index 2 and logs the CODES
     * entry at 2.
     */
    private fun choose(idx: Int) {
        Lang.choose(this, idx)
        StepLog.mark(this, "langgate:choose:${Lang.CODES[idx]}")
        // Restart the boot flow at a fresh SplashActivity in the chosen language.
        startActivity(
            Intent(this, SplashActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        // CLEAR_TASK already drops the old task; finish() ends this instance as well.
        finish()
    }

    @Composable
    private fun LangGateRoot() {
        // These calls sit in the composable body, so they run again on every recomposition of
        // LangGateRoot, not just once.
        StepLog.mark(this, "langgate:root")
        // Compose-frame heartbeat (proof-of-life through focus/recompose).
        StepLog.armWatchdog(this, "langgate")
        androidx.compose.runtime.LaunchedEffect(Unit) { StepLog.frame(this@LanguageGateActivity, "langgate") }

        // Computed once per composition. A row is highlighted only when its index equals this
        // value, so an out-of-range result highlights no row.
        val deviceIdx = remember { Lang.deviceIndex() }
        // Phone: current language highlighted. TV: first button takes focus.
        val deviceFocus = remember { FocusRequester() }
        androidx.compose.runtime.LaunchedEffect(Unit) {
            // a couple of frames for the lazy list rows to be placed.
            withFrameMillis { }
            withFrameMillis { }
            // requestFocus throws if the requester is not attached to a placed node, for example
            // when Lang.NAMES is empty. runCatching swallows that failure, so the screen still
            // shows without initial focus.
            runCatching { deviceFocus.requestFocus() }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF0A0A12), Color(0xFF17102B), Color(0xFF0A0A12))
                    )
                ),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.lang_choose_title),
                    color = SpecterColors.textHigh,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = stringResource(R.string.lang_choose_sub),
                    color = SpecterColors.textMid,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(22.dp))

                // widthIn caps the list at 520dp and fillMaxWidth fills up to that cap. On wide
                // screens the list stays 520dp wide, centred by the Column.
                LazyColumn(
                    modifier = Modifier
                        .widthIn(max = 520.dp)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    itemsIndexed(Lang.NAMES) { i, name ->
                        val isCurrent = i == deviceIdx
                        // Only the row at index 0 carries the requester, so initial focus goes to
                        // the first row whatever deviceIdx is.
                        val fmod = if (i == 0) Modifier.focusRequester(deviceFocus) else Modifier
                        // The current row gets primary/onPrimary colours and the rest get
                        // surfaceVariant with SpecterColors.textHigh, so the highlight does not
                        // depend on focus.
                        Button(
                            onClick = { choose(i) },
                            modifier = fmod.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (isCurrent) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.surfaceVariant,
                                contentColor = if (isCurrent) MaterialTheme.colorScheme.onPrimary
                                    else SpecterColors.textHigh,
                            ),
                            shape = RoundedCornerShape(16.dp),
                            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 14.dp),
                        ) {
                            Text(
                                text = name,
                                fontWeight = if (isCurrent) FontWeight.Black else FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }
            }
        }
    }
}
