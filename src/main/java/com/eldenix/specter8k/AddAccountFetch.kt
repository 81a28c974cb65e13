package com.eldenix.specter8k

import android.content.Context

/**
 * Try each available Xtream host in order for the given credentials.
 * First host to authenticate wins and becomes the active host.
 *
 * The panel config is refreshed first; failures there are ignored.
 * If every host fails we return the first non-network failure, or
 * otherwise the first host's result.
 */
suspend fun addAccountAuth(ctx: Context, u: String, p: String): AuthResult {
    // Try to pull fresh hosts from the panel first.
    runCatching {
        val cfg = PanelSync.fetch()
        if (cfg != null) AppStore.saveConfig(ctx, cfg)
    }
    // Read back after the refresh so a newly fetched config applies to this attempt.
    val cfg = AppStore.loadRawConfig(ctx)
    // Falling back to primaryHost keeps the list non-empty, so first() below and the later !!
    // always have a value.
    val hosts = cfg.hosts().ifEmpty { listOf(cfg.primaryHost) }
    StepLog.mark(ctx, "auth:add hosts=" + hosts.joinToString(","))
    var lastFailure: AuthResult? = null
    var firstNonNetworkFailure: AuthResult? = null
    var usedHost: String = hosts.first()
    for (h in hosts) {
        val r = XtreamApi.authenticate(h, u, p)
        StepLog.mark(ctx, "auth:add " + h + " -> " + if (r.ok) "OK" else r.message)
        // On success lastFailure holds the OK result, which the selection below returns.
        if (r.ok) { lastFailure = r; usedHost = h; break }
        // Prefer the first non-network failure over a network error.
        if (r.message != "network" && firstNonNetworkFailure == null) {
            firstNonNetworkFailure = r
        }
        // Only the first failure is kept, so if every host fails with network, the first host's
        // result is returned.
        if (lastFailure == null) lastFailure = r
    }
    val auth = if (lastFailure?.ok != true && firstNonNetworkFailure != null)
        firstNonNetworkFailure else lastFailure!!
    if (auth.ok) AppStore.setActiveHost(ctx, usedHost)
    return auth
}
