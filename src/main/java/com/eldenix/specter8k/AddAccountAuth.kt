/*
 * Verifies the credentials on the IO dispatcher; on success it stores the account, saves it as the
 * session and goes home, and otherwise shows a network or login failure toast.
 */
package com.eldenix.specter8k

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Verifies the new account's credentials, then stores it and switches to it as the active session.
internal suspend fun addAccountAuth(ctx: Context, u: String, p: String, activity: SettingsComposeActivity) {
    val result = withContext(Dispatchers.IO) { addAccountAuth(ctx, u, p) }
    if (result.ok) {
        // expiryUnix is in seconds, so it is scaled to milliseconds for Date; a value of zero or
        // less stores an empty expiry instead.
        val exp = if (result.expiryUnix > 0) SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(result.expiryUnix * 1000)) else ""
        AccountsStore.addOrUpdate(ctx, u, p, exp)
        AppStore.saveSession(ctx, u, p, exp)
        SettingsRoot.toast(ctx, R.string.account_switched)
        SettingsRoot.goHome(ctx, activity)
    } else SettingsRoot.toast(ctx, if (result.message == "network") R.string.login_network_error else R.string.login_failed)
}
