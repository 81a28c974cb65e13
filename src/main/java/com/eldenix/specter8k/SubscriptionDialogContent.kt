/*
 * Builds the body of the subscription-details dialog as a Compose column of labelled rows, each
 * drawn through the activity's SubRow helper. The state holders are read during composition, so
 * changing any of them recomposes the rows. The username and status rows always appear. The trial,
 * expiry, days-left, connection and start-date rows appear only when they carry a usable value.
 * Closing the dialog is left to the onDismiss callback attached to the OK button.
 */
package com.eldenix.specter8k

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldenix.specter8k.ui.SpecterColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The caller owns the MutableState fields, and this class only reads their values.
 */
internal class SubscriptionDialogContent(
    private val activity: HomeComposeActivity,
    private val data: HomeComposeActivity.HomeData,
    private val daysLeft: Int?,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val status: MutableState<String>,
    private val trial: MutableState<Boolean>,
    private val expiry: MutableState<String>,
    private val maxConn: MutableState<String>,
    private val activeCons: MutableState<String>,
    private val createdAt: MutableState<Long>
) {
    @Composable
    operator fun invoke(glassBox: BoxScope) {
        Column(Modifier.padding(20.dp)) {
            Text(stringResource(R.string.sub_details_title), color = SpecterColors.textHigh, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            
            activity.SubRow(stringResource(R.string.sub_username), data.user)
            
            // A blank or "Active" status is shown with the localized active label
            val st = status.value
            // Case is ignored, so "ACTIVE" also maps to the active label, while any other
            // non-blank text, such as "Suspended", is shown verbatim in coral.
            if (st.isNotBlank() && !st.equals("Active", ignoreCase = true)) {
                activity.SubRow(stringResource(R.string.sub_status), st, SpecterColors.coral)
            } else {
                activity.SubRow(stringResource(R.string.sub_status), stringResource(R.string.sub_active), SpecterColors.mint)
            }
            
            if (trial.value) {
                activity.SubRow(stringResource(R.string.sub_type), stringResource(R.string.sub_trial), SpecterColors.gold)
            }
            
            if (expiry.value.isNotBlank()) {
                activity.SubRow(stringResource(R.string.sub_expires_on), expiry.value)
            }
            
            // A null or negative count hides the row but zero still shows it, and
            // getQuantityString uses daysLeft both to pick the plural form and as the format
            // argument.
            if (daysLeft != null && daysLeft >= 0) {
                activity.SubRow(stringResource(R.string.sub_days_left), context.resources.getQuantityString(R.plurals.sub_days_value, daysLeft, daysLeft))
            }
            
            if (maxConn.value.isNotBlank()) {
                activity.SubRow(stringResource(R.string.sub_max_conn), maxConn.value)
            }
            
            if (activeCons.value.isNotBlank()) {
                activity.SubRow(stringResource(R.string.sub_active_conn), activeCons.value)
            }
            
            // createdAt holds seconds since the epoch
            val ca = createdAt.value
            if (ca > 0L) {
                // Date expects milliseconds, hence the multiplication, and the text uses the
                // device's default time zone, while Locale.US keeps the digits ASCII.
                val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ca * 1000L))
                activity.SubRow(stringResource(R.string.sub_since), dateStr)
            }
            
            Spacer(Modifier.height(8.dp))
            
            // The align modifier comes from the Column scope and pushes the button to the end
            // edge.
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                Text(stringResource(android.R.string.ok))
            }
        }
    }
}
