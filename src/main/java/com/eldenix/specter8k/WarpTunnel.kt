package com.eldenix.specter8k

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import java.io.BufferedReader
import java.io.StringReader
import java.net.Inet4Address
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WARP tunnel on top of the userspace WireGuard GoBackend, limited to this
 * app's own traffic.
 */
object WarpTunnel {

    const val TUNNEL_NAME = "specterwarp"

    @Volatile private var backend: GoBackend? = null
    // Application context, kept for the tunnel callback and the stats thread.
    @Volatile private var appCtx: Context? = null

    // Whether the stats polling thread is running.
    @Volatile private var statsRunning = false
    @Volatile private var statsGen = 0

    /** Tunnel handle; GoBackend identifies it by [TUNNEL_NAME]. */
    private val tunnel = object : Tunnel {
        override fun getName(): String = TUNNEL_NAME
        override fun onStateChange(newState: Tunnel.State) {
            appCtx?.let { StepLog.mark(it, "warp:state:$newState") }
            // Any state other than UP, including TOGGLE, stops polling.
            if (newState == Tunnel.State.UP) startStats() else stopStats()
            // CopyOnWriteArraySet lets listeners add or remove themselves during this loop; the
            // same lambda instance is stored once.
            for (l in listeners) l(newState)
        }
    }
    private val listeners = CopyOnWriteArraySet<(Tunnel.State) -> Unit>()

    /** Lazily create the userspace backend with the application context. */
    private fun backend(ctx: Context): GoBackend {
        // This is refreshed on every call so the state callback and the stats thread have a
        // context to log with.
        appCtx = ctx.applicationContext
        // Double-checked locking on the volatile field means concurrent first calls create only
        // one GoBackend.
        return backend ?: synchronized(this) {
            backend ?: GoBackend(ctx.applicationContext).also { backend = it }
        }
    }

    /** Poll tunnel statistics every 10s while the tunnel is up and log the
     *  first peer's handshake age and traffic. */
    private fun startStats() {
        if (statsRunning) return
        statsRunning = true
        // Each start makes a new generation; a thread of an older one ends after its sleep.
        val gen = ++statsGen
        Thread({
            // Clearing the flag ends the loop only after the current sleep, up to 10s later.
            while (statsRunning && gen == statsGen) {
                try {
                    val ctx = appCtx ?: break
                    val b = backend(ctx)
                    val t = tunnel
                    val st = b.getStatistics(t)
                    val keys = st.peers()
                    if (keys.isNotEmpty()) {
                        val peer = st.peer(keys[0])
                        if (peer != null) {
                            // Example: a handshake 30000 ms ago logs "hs=30s".
                            val hsAge = (System.currentTimeMillis() - peer.latestHandshakeEpochMillis()) / 1000
                            StepLog.mark(
                                ctx,
                                "warp:stats hs=${hsAge}s rx=${peer.rxBytes()} tx=${peer.txBytes()}"
                            )
                        }
                    }
                } catch (_: Throwable) { /* diagnostics only */ }
                // An interrupt ends the thread; it is a daemon, so it never keeps the process
                // alive.
                try { Thread.sleep(10_000L) } catch (_: InterruptedException) { break }
            }
        }, "warp-stats").apply { isDaemon = true }.start()
    }

    private fun stopStats() { statsRunning = false }

    fun addListener(l: (Tunnel.State) -> Unit) { listeners.add(l) }
    fun removeListener(l: (Tunnel.State) -> Unit) { listeners.remove(l) }

    fun isConfigured(ctx: Context): Boolean =
        AppStore.loadConfig(ctx).wgConfig.isNotBlank()

    /**
     * Any backend error is reported as DOWN rather than thrown.
     */
    fun state(ctx: Context): Tunnel.State =
        runCatching { backend(ctx).getState(tunnel) }.getOrDefault(Tunnel.State.DOWN)

    /** Bring the tunnel up or down. Returns Result so callers never crash. */
    suspend fun setEnabled(ctx: Context, on: Boolean): Result<Tunnel.State> =
        withContext(Dispatchers.IO) {
            runCatching {
                val b = backend(ctx)
                if (!on) {
                    b.setState(tunnel, Tunnel.State.DOWN, null)
                } else {
                    val raw = AppStore.loadConfig(ctx).wgConfig
                    // A blank config fails the Result with this message instead of reaching the
                    // parser.
                    if (raw.isBlank()) throw IllegalArgumentException("WARP is not configured in the panel")
                    val parsed = Config.parse(BufferedReader(StringReader(raw)))
                    b.setState(tunnel, Tunnel.State.UP, transform(ctx, parsed))
                }
            }
        }

    /** Rebuild the panel config: IPv4 DNS servers and IPv4 AllowedIPs only
     *  (falling back to all AllowedIPs if none are IPv4), a 25s keepalive,
     *  and applied only to our own package (includeApplications). */
    private fun transform(ctx: Context, parsed: Config): Config {
        val src = parsed.getInterface()
        val ib = Interface.Builder()
        ib.addAddresses(src.addresses)
        val v4dns = src.dnsServers.filterIsInstance<Inet4Address>()
        // If the panel lists no IPv4 DNS servers, the interface gets no DNS servers at all.
        if (v4dns.isNotEmpty()) ib.addDnsServers(v4dns)
        ib.setKeyPair(src.keyPair)
        // An MTU that fails to re-parse is dropped and the backend's default applies.
        src.mtu.ifPresent { try { ib.parseMtu(it.toString()) } catch (_: Throwable) {} }
        ib.includeApplications(listOf(ctx.packageName))

        val cb = Config.Builder().setInterface(ib.build())
        for (p in parsed.getPeers()) {
            val pb = Peer.Builder()
            pb.setPublicKey(p.publicKey)
            p.endpoint.ifPresent { pb.setEndpoint(it) }
            val ips = p.allowedIps.filter { it.address is Inet4Address }
            pb.addAllowedIps(if (ips.isNotEmpty()) ips else p.allowedIps)
            // The panel's keepalive is always replaced with 25s.
            try { pb.setPersistentKeepalive(25) } catch (_: Throwable) {}
            p.preSharedKey.ifPresent { pb.setPreSharedKey(it) }
            cb.addPeer(pb.build())
        }
        return cb.build()
    }
}
