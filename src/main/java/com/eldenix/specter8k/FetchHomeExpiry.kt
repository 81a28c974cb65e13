/*
 * Authenticates against the primary host and, on a positive expiry, saves the subscription info,
 * then formats the expiry as a date. The session and the accounts list are rewritten and logged
 * only when that date differs from the stored expiry. Returns the date only when it differs from
 * data.expiry, and null otherwise, including when any step throws.
 */
package com.eldenix.specter8k

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun fetchHomeExpiry(data: HomeComposeActivity.HomeData, context: Context): String? =
    runCatching {
        val auth = XtreamApi.authenticate(
            host = data.cfg.primaryHost,
            username = data.user,
            password = data.pass
        )
        if (auth.ok && auth.expiryUnix > 0L) {
            // Guarda la info de suscripción en AppStore
            AppStore.saveSubInfo(context, auth.status, auth.maxConnections,
                auth.activeCons, auth.createdAtUnix, auth.isTrial)
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Converts seconds to milliseconds, so 1700000000 becomes 1700000000000, and formats
            // the result as yyyy-MM-dd in the default time zone.
            val newExpiry = fmt.format(Date(auth.expiryUnix * 1000L))

            // Actualiza sesión + AccountsStore si cambió
            val currentStored = AppStore.expiry(context).orEmpty()
            if (newExpiry != currentStored) {
                AppStore.saveSession(context, data.user, data.pass, newExpiry)
                AccountsStore.addOrUpdate(context, data.user, data.pass, newExpiry)
                StepLog.mark(context, "home:expiry-refresh $newExpiry")
            }
            // Devuelve el nuevo expiry solo si difiere del que ya muestra la UI
            if (newExpiry != data.expiry) newExpiry else null
        } else null
    }.getOrNull()
