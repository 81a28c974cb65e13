package com.eldenix.specter8k

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Re-detects the fallback account's host and stores it with a fresh expiry as the active session.
internal suspend fun refreshFallbackAccount(fb: Account, ctx: Context) {
    // If host detection fails, return with the stored host, account and session left unchanged.
    val detected = SettingsRoot.detectHost(ctx, fb.user, fb.pass) ?: return
    val (host, auth) = detected
    val exp = if (auth.expiryUnix > 0) SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(auth.expiryUnix * 1000)) else ""
    // The detected host is set before the session is saved.
    AppStore.setActiveHost(ctx, host)
    AccountsStore.addOrUpdate(ctx, fb.user, fb.pass, exp)
    AppStore.saveSession(ctx, fb.user, fb.pass, exp)
}
