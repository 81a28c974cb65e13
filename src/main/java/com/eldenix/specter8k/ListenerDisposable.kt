package com.eldenix.specter8k

import com.wireguard.android.backend.Tunnel
import androidx.compose.runtime.DisposableEffectResult

// Listener'ı composable ömrüne bağlı olay aboneliği için DisposableEffect sonucu.
internal class ListenerDisposable(private val listener: (Tunnel.State) -> Unit) : DisposableEffectResult {
    /**
     * Removes the exact listener instance given here, ending the subscription when the effect
     * leaves composition.
     */
    override fun dispose() { WarpTunnel.removeListener(listener) }
}
