/*
 * Picks the light profile for TVs, and for other devices whose memoryClass is below 256. For
 * example, 192 gives light and 512 gives the full profile.
 */
package com.eldenix.specter8k

import android.app.ActivityManager
import android.content.Context

/**
 * Tells whether the device should get the light visual profile.
 */
object DeviceProfile {
    fun isLight(ctx: Context): Boolean {
        if (Ui.isTv(ctx)) return true // TV devices → light profile
        // Returns false if the ActivityManager service is unavailable.
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return am.memoryClass < 256
    }
}
