/*
 * Shows TvHomeRoot on TV devices, and otherwise HomeRoot followed by ExitConfirmGate.
 */
package com.eldenix.specter8k

import androidx.compose.runtime.Composable

@Composable
fun HomeComposeContent(activity: HomeComposeActivity) {
    if (Ui.isTv(activity)) {
        activity.TvHomeRoot()
    } else {
        activity.HomeRoot()
        activity.ExitConfirmGate()
    }
}
